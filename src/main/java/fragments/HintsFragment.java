/*
 * Shows swipeable hint pages, a row of dots that marks the current page, and a close button that
 * leaves the hints. Phones use five dots, while tablets hide the last two. onCreateView makes the
 * host container visible, and onViewCreated wires the pager, the dots and the close button.
 */
package fragments;

import adapters.HintsAdapter;

import analytics.Analytics;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import other.Functions;

import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.TaskListActivityTablet;

public class HintsFragment extends Fragment{
	ViewGroup container;
	ImageView img0;
	ImageView img1;
	ImageView img2;
	ImageView img3;
	ImageView img4;
	ViewPager pager;

	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup parentContainer, Bundle savedInstanceState){
		((Analytics) getActivity().getApplication()).sendTrackEvent("TipsScreen");
		// Keeps the parent and makes it visible so that the hints appear in it.
		container = parentContainer;
		container.setVisibility(View.VISIBLE);
		View rootView = inflater.inflate(R.layout.fragment_hints, container, false);
		return rootView;
	}

	public void onViewCreated(View view, Bundle savedInstanceState){
		// setOnClickListener makes the root clickable even with a null listener, so taps on empty
		// areas are consumed instead of reaching views underneath.
		view.setOnClickListener(null);
		img0 = (ImageView) view.findViewById(R.id.imageView0);
		img1 = (ImageView) view.findViewById(R.id.imageView1);
		img2 = (ImageView) view.findViewById(R.id.imageView2);
		img3 = (ImageView) view.findViewById(R.id.imageView3);
		img4 = (ImageView) view.findViewById(R.id.imageView4);
		if (!Functions.isPhone) {
			img3.setVisibility(View.GONE);
			img4.setVisibility(View.GONE);
		}
		// The first page starts selected, so its dot starts blue.
		img0.setImageResource(R.drawable.hint_dot_blue);
		final ViewPager pager = (ViewPager)view.findViewById(R.id.hints_view_pager);
		HintsAdapter adapter = new HintsAdapter(getActivity());
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Greys every dot in use and then turns the dot for the selected position blue;
				// positions above 4 leave every dot grey.
				if (Functions.isPhone) {
					img0.setImageResource(R.drawable.hint_dot_grey);
					img1.setImageResource(R.drawable.hint_dot_grey);
					img2.setImageResource(R.drawable.hint_dot_grey);
					img3.setImageResource(R.drawable.hint_dot_grey);
					img4.setImageResource(R.drawable.hint_dot_grey);
				}
				else {
					img0.setImageResource(R.drawable.hint_dot_grey);
					img1.setImageResource(R.drawable.hint_dot_grey);
					img2.setImageResource(R.drawable.hint_dot_grey);
				}
				switch (position){
					case 0:
						img0.setImageResource(R.drawable.hint_dot_blue);
						break;
					case 1:
						img1.setImageResource(R.drawable.hint_dot_blue);
						break;
					case 2:
						img2.setImageResource(R.drawable.hint_dot_blue);
						break;
					case 3:
						img3.setImageResource(R.drawable.hint_dot_blue);
						break;
					case 4:
						img4.setImageResource(R.drawable.hint_dot_blue);
						break;
					default:
						break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		TextView closeBtn = (TextView)view.findViewById(R.id.text_close);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close finishes the phone activity, or on tablets collapses the host's holder,
				// settings and fragment panels.
				if (Functions.isPhone)
					getActivity().finish();
				else {
					((TaskListActivityTablet)getActivity()).hideFragmentHolder();
					((TaskListActivityTablet)getActivity()).hideSettings();
					((TaskListActivityTablet)getActivity()).hideFragmentsRL();
				}
			}
		});
	}
}
