/*
 * Lets the user choose where the task counter badge is shown: on persons, on projects, or on both.
 * The three rows share buttonListener, which restyles all three so that only the tapped row looks
 * selected, swaps the preview picture and caption, and stores a mode in User: 1 for persons, 2 for
 * projects, 0 for both. onViewCreated resolves the colours, binds the views in initViews and then
 * calls setStartState, which reads the stored mode and clicks the matching row so the saved choice
 * is drawn through the same listener. On tablet the drawer list adapter is refreshed after each
 * choice.
 */
package fragments;

import analytics.Analytics;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import data.Fonts;
import data.User;

import other.Functions;

import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.TaskListActivityTablet;

public class TabImportAndCounter extends Fragment {

	public TabImportAndCounter() {
	}

	View view;
	/**
	 * Resolved once in onViewCreated: the selected row gets dark text and the other two get white.
	 */
	int whiteTextColor, darkTextColor;
	Resources res;
	RelativeLayout peopleBtn, projectBtn, anywhereBtn;
	ImageView tickPeople, tickProjects, tickAnywhere, picture;
	TextView personsTV, projectsTV, anywhereTV, text;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((Analytics) getActivity().getApplication()).sendTrackEvent("SettingsScreen");
		((Analytics) getActivity().getApplication()).sendTrackEvent("listBadgeSettingsScreen");

		View rootView = inflater.inflate(R.layout.fragment_counter, container, false);
		// Passing null still marks the root clickable, so taps on empty areas are consumed here
		// instead of reaching views beneath it.
		rootView.setOnClickListener(null);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Stored before initViews, which finds every child through this field.
		this.view = view;
		res = getActivity().getResources();
		whiteTextColor = res.getColor(R.color.white_text);
		darkTextColor = res.getColor(R.color.dark_text);

		initViews();
		// Must follow initViews, because it triggers clicks that use the listeners and all the
		// view fields set there.
		setStartState();
	}

	private void initViews() {
		Typeface font = Fonts.getInstance(getActivity()).getRegularFont();

		picture = (ImageView) view.findViewById(R.id.picture);

		text = (TextView) view.findViewById(R.id.text);
		text.setTypeface(font);

		personsTV = (TextView) view.findViewById(R.id.text_people);
		projectsTV = (TextView) view.findViewById(R.id.text_projects);
		anywhereTV = (TextView) view.findViewById(R.id.text_anywhere);
		personsTV.setTypeface(font);
		projectsTV.setTypeface(font);
		anywhereTV.setTypeface(font);

		tickPeople = (ImageView) view.findViewById(R.id.tick1);
		tickProjects = (ImageView) view.findViewById(R.id.tick2);
		tickAnywhere = (ImageView) view.findViewById(R.id.tick3);

		peopleBtn = (RelativeLayout) view.findViewById(R.id.people_rl);
		peopleBtn.setOnClickListener(buttonListener);

		projectBtn = (RelativeLayout) view.findViewById(R.id.project_rl);
		projectBtn.setOnClickListener(buttonListener);

		anywhereBtn = (RelativeLayout) view.findViewById(R.id.anywhere_rl);
		anywhereBtn.setOnClickListener(buttonListener);
	}

	View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each case sets the background, text colour and tick of all three rows, so the result
			// does not depend on which row was selected before.
			switch (v.getId()) {
				case R.id.people_rl:
					peopleBtn.setBackgroundResource(R.drawable.button_counter_rounded_top_selected);
					projectBtn.setBackgroundResource(R.drawable.button_counter_push);
					anywhereBtn.setBackgroundResource(R.drawable.button_counter_rounded_bottom_push);
					personsTV.setTextColor(darkTextColor);
					projectsTV.setTextColor(whiteTextColor);
					anywhereTV.setTextColor(whiteTextColor);
					tickPeople.setVisibility(View.VISIBLE);
					tickProjects.setVisibility(View.GONE);
					tickAnywhere.setVisibility(View.GONE);
					picture.setImageResource(R.drawable.badges_inside_people_2x);
					// The caption is the show_counter string, a space, then the label for the
					// chosen scope.
					text.setText(res.getString(R.string.show_counter) + " " + res.getString(R.string.in_persons));
					// The mode is written on every click, including the one from setStartState,
					// which just rewrites the stored value.
					User.getInstance(getActivity()).setShowTasksCounterMode(1);
					break;
				case R.id.project_rl:
					peopleBtn.setBackgroundResource(R.drawable.button_counter_rounded_top_push);
					projectBtn.setBackgroundResource(R.drawable.button_counter_selected);
					anywhereBtn.setBackgroundResource(R.drawable.button_counter_rounded_bottom_push);
					personsTV.setTextColor(whiteTextColor);
					projectsTV.setTextColor(darkTextColor);
					anywhereTV.setTextColor(whiteTextColor);
					tickPeople.setVisibility(View.GONE);
					tickProjects.setVisibility(View.VISIBLE);
					tickAnywhere.setVisibility(View.GONE);
					picture.setImageResource(R.drawable.badges_inside_projects_2x);
					text.setText(res.getString(R.string.show_counter) + " " + res.getString(R.string.in_projects));
					User.getInstance(getActivity()).setShowTasksCounterMode(2);
					break;
				case R.id.anywhere_rl:
					peopleBtn.setBackgroundResource(R.drawable.button_counter_rounded_top_push);
					projectBtn.setBackgroundResource(R.drawable.button_counter_push);
					anywhereBtn.setBackgroundResource(R.drawable.button_counter_rounded_bottom_selected);
					personsTV.setTextColor(whiteTextColor);
					projectsTV.setTextColor(whiteTextColor);
					anywhereTV.setTextColor(darkTextColor);
					tickPeople.setVisibility(View.GONE);
					tickProjects.setVisibility(View.GONE);
					tickAnywhere.setVisibility(View.VISIBLE);
					picture.setImageResource(R.drawable.badges_inside_all_2x);
					text.setText(res.getString(R.string.show_counter) + " " + res.getString(R.string.in_persons_and_projects));
					User.getInstance(getActivity()).setShowTasksCounterMode(0);
					break;
			}

			// On tablet the host must be TaskListActivityTablet; its drawer adapter is notified so
			// the list redraws with the new mode.
			if (!Functions.isPhone) {
				TaskListActivityTablet activity = (TaskListActivityTablet) getActivity();
				activity.drawerListAdapter.notifyDataSetChanged();
			}
		}
	};

	private void setStartState() {
		// A stored mode other than 0, 1 or 2 clicks nothing, so the rows keep their layout
		// defaults and no mode is written.
		switch (User.getInstance(getActivity()).getShowTasksCounterMode()) {
			case 0:
				anywhereBtn.performClick();
				break;
			case 1:
				peopleBtn.performClick();
				break;
			case 2:
				projectBtn.performClick();
				break;
		}
	}

}
