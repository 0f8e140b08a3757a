/*
 * Shows the stored notifications in a RecyclerView, reading the list from the CMData singleton and
 * wrapping it in a RecyclerViewNotifAdapter. initViews builds everything and runs from
 * onCreateView and again from each onResume, so the list, adapter and empty-state text are
 * refreshed whenever the screen returns.
 */
package fragments;

import adapters.RecyclerViewNotifAdapter;

import analytics.Analytics;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cylaro.CMNotification;

import data.CMData;
import data.Fonts;

import java.util.ArrayList;

import ru.belmetro.ctrlmanager.R;

public class NotificationsFragment extends Fragment{


    /**
     * Stored in onAttach and passed to CMData and the adapter, so initViews must not run before
     * attachment.
     */
    Activity activity;
    private RecyclerView recyclerView;
	private TextView noNotifTV;
	private View rootView;

	private RecyclerViewNotifAdapter adapter;

	private ArrayList<CMNotification> arraylistForAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((Analytics) getActivity().getApplication()).sendTrackEvent("NotificationsScreen");

		rootView = inflater.inflate(R.layout.fragment_notifications,
				container, false);

		initViews();

		return rootView;
	}

	/**
	 * On first display this runs twice, once from onCreateView and once from onResume, each time
	 * re-reading the views and data.
	 */
	private void initViews() {
		Typeface font = Fonts.getInstance(getActivity()).getRegularFont();

		noNotifTV = (TextView) rootView.findViewById(R.id.no_notif_tv);
		noNotifTV.setTypeface(font);

		((TextView)rootView.findViewById(R.id.notif_header_tv)).setTypeface(font);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(mLayoutManager);

		// The adapter is given this list itself, so the list CMData returns is what gets shown.
		arraylistForAdapter = CMData.getInstance(activity)
				.getNotificationList();

		// An empty list hides the recycler and shows the placeholder text, a non-empty one the
		// reverse; a resume may find either.
		if (arraylistForAdapter.size() > 0) {
			noNotifTV.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
		} else {
			recyclerView.setVisibility(View.GONE);
			noNotifTV.setVisibility(View.VISIBLE);
		}

		// A new adapter is made on every call rather than notifying the old one.
		adapter = new RecyclerViewNotifAdapter(arraylistForAdapter,activity);
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding here picks up notifications that arrived while the fragment was in the
		// background.
		initViews();
	}

}
