/*
 * Feedback and info screen: inflates its layout, applies the regular font to each text row and
 * shows the app version name. Taps go through one listener that first logs a row-specific
 * analytics event and then opens the market page, a feedback email, a recommendation or the hints.
 * "Not like" and "request function" both send the feedback email and differ only in the event
 * logged. Hints open as a separate activity on phone and as a fragment in the settings holder on
 * tablet.
 */
package fragments;

import analytics.Analytics;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import data.Fonts;

import other.Functions;
import other.FunctionsMarketing;

import ru.belmetro.ctrlmanager.HintsActivity;
import ru.belmetro.ctrlmanager.R;

public class TabInfo extends Fragment {

	public TabInfo() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((Analytics) getActivity().getApplication()).sendTrackEvent("FeedbackScreen");

		View rootView = inflater.inflate(R.layout.fragment_info, container, false);
		// Passing null still makes the root clickable, so taps on empty space do not fall through
		// to views behind this tab.
		rootView.setOnClickListener(null);
		initValues(rootView);

		return rootView;
	}

	private void initValues(View view) {

		Typeface font = Fonts.getInstance(getActivity()).getRegularFont();

		LinearLayout likeMe = (LinearLayout) view.findViewById(R.id.layout_like_me);
		likeMe.setOnClickListener(buttonPressedListener);

		TextView textForLikeMe = (TextView) view.findViewById(R.id.text_like_me);
		textForLikeMe.setTypeface(font);

		TextView notLikeMe = (TextView) view.findViewById(R.id.not_like_me);
		notLikeMe.setTypeface(font);
		notLikeMe.setOnClickListener(buttonPressedListener);

		TextView requestFunction = (TextView) view.findViewById(R.id.request_function);
		requestFunction.setTypeface(font);
		requestFunction.setOnClickListener(buttonPressedListener);

		TextView recommendToFriend = (TextView) view.findViewById(R.id.recommend_to_friend);
		recommendToFriend.setTypeface(font);
		recommendToFriend.setOnClickListener(buttonPressedListener);

		TextView lookHints = (TextView) view.findViewById(R.id.look_hints);
		lookHints.setTypeface(font);
		lookHints.setOnClickListener(buttonPressedListener);

		// App version
		String version = "";
		try {
			// Flags 0 request no extra package details; only versionName is read.
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView appVersionTV = (TextView) view.findViewById(R.id.version);
		appVersionTV.setText(version);
	}

	View.OnClickListener buttonPressedListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

				case R.id.layout_like_me:
					((Analytics) getActivity().getApplication()).sendTrackEvent("googlePlayCommentBtnClk");
					FunctionsMarketing.openAppMarketPage(getActivity());
					break;

				case R.id.not_like_me:
					((Analytics) getActivity().getApplication()).sendTrackEvent("dontLikeBtnClk");
					FunctionsMarketing.sendFeedBackEmail(getActivity());
					break;

				case R.id.request_function:
					((Analytics) getActivity().getApplication()).sendTrackEvent("offerFunctionBtnClk");
					FunctionsMarketing.sendFeedBackEmail(getActivity());
					break;

				case R.id.recommend_to_friend:
					((Analytics) getActivity().getApplication()).sendTrackEvent("tellFriendBtnClk");
					FunctionsMarketing.recommendToFriend(getActivity());
					break;

				case R.id.look_hints:
					((Analytics) getActivity().getApplication()).sendTrackEvent("showTipsBtnClk");

					if (Functions.isPhone) {
						Intent intent = new Intent(getActivity(), HintsActivity.class);
						startActivity(intent);
					} else
						getFragmentManager().beginTransaction().replace(R.id.settings_fragment_holder, new HintsFragment(), "HintsFragment").commit();

					break;
			}
		}
	};
}
