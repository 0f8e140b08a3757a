/*
 * Collects the old and new password, checks that each has at least five characters and that the
 * network is connected, then posts both with the device language to the change-password path
 * through RequestClient. While the request is in flight, disableButtons sets the static processing
 * flag, shows the progress bar and detaches the click listener from both Close and Done. Both
 * response callbacks call enableButtons to restore them. On success a phone finishes the activity,
 * while a tablet hides the keyboard and makes the container captured in onCreateView invisible.
 */
package fragments;

import analytics.Analytics;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import data.Fonts;

import java.util.Locale;

import org.apache.http.Header;

import other.Functions;
import other.RequestClient;
import other.RequestParamsCreator;
import other.ToastShower;

import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.TaskListActivityTablet;

public class SetPasswordFragment extends Fragment {

	public SetPasswordFragment() {
	}

	/**
	 * Static, so it is shared by every instance and readable from other classes; it is true from
	 * disableButtons until either response callback runs enableButtons.
	 */
	public static boolean processing = false;

	ViewGroup container;
	TextView textClose, textDone;
	ProgressBar progress;
	EditText editOld, editNew;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewContainer, Bundle savedInstanceState) {
		((Analytics) getActivity().getApplication()).sendTrackEvent("ChangePasswordScreen");

		// Kept so that onSuccess can hide this same holder on tablet; it is made visible again
		// each time the view is created.
		container = viewContainer;
		container.setVisibility(View.VISIBLE);

		View rootView = inflater.inflate(R.layout.fragment_set_password, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Typeface font = Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont();

		TextView textTitle = (TextView) view.findViewById(R.id.text_title);
		textTitle.setTypeface(font);

		textClose = (TextView) view.findViewById(R.id.text_close);
		textClose.setTypeface(font);
		textClose.setOnClickListener(buttonsListener);


		textDone = (TextView) view.findViewById(R.id.text_done);
		textDone.setTypeface(font);
		textDone.setOnClickListener(buttonsListener);


		progress = (ProgressBar) view.findViewById(R.id.progress_bar);


		editOld = (EditText) view.findViewById(R.id.edit_old_pass);
		editOld.setTypeface(font);

		editNew = (EditText) view.findViewById(R.id.edit_new_pass);
		editNew.setTypeface(font);

		// Enter or D-pad center on the new password submits the form as Done would, once per
		// press (on key down). Returning false lets the field still handle the key itself.
		editNew.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER))
					textDone.performClick();
				return false;
			}
		});
	}

	View.OnClickListener buttonsListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

				case R.id.text_close:
					// On tablet the activity is cast to TaskListActivityTablet, so this fragment
					// must be hosted by that activity there; any other host would throw
					// ClassCastException.
					if (Functions.isPhone) getActivity().finish();
					else {
						Functions.hideKeyboard(getActivity());
						((TaskListActivityTablet) getActivity()).hideFragmentHolder();
						((TaskListActivityTablet) getActivity()).hideSettings();
						((TaskListActivityTablet) getActivity()).hideFragmentsRL();
					}

					break;

				case R.id.text_done:

					// Checks by character count: "abcd" (4) shows the toast, "abcde" (5) passes.
					// The old password is checked first, and break leaves the switch without
					// sending, so at most one toast appears.
					if (editOld.getText().toString().length() < 5) {
						ToastShower.show(getActivity().getApplicationContext(), getString(R.string.text_check_pass_length), Gravity.CENTER);
						break;
					}

					if (editNew.getText().toString().length() < 5) {
						ToastShower.show(getActivity().getApplicationContext(), getString(R.string.text_check_pass_length), Gravity.CENTER);
						break;
					}

					if (!Functions.isNetworkConnected(getActivity().getApplicationContext())) {
						ToastShower.show(getActivity().getApplicationContext(), getString(R.string.check_internet), Gravity.CENTER);
						break;
					}

					// Must run before post so that a second Done tap, or Enter via the key
					// listener's performClick, finds no listener and cannot send a duplicate
					// request.
					disableButtons();

					// lang is the default locale's language code, for example "ru" under a Russian
					// locale.
					RequestClient client = new RequestClient(true, getString(R.string.path_change_password),
							new RequestParamsCreator(
									"password", editOld.getText().toString(),
									"new_password", editNew.getText().toString(),
									"lang", Locale.getDefault().getLanguage()).getParams(), responseHandler, getActivity().getApplicationContext());
					client.post();

					break;

				default:
					break;
			}
		}
	};

	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// Buttons are restored first so the screen is usable whatever happens next.
			enableButtons();
			ToastShower.show(getActivity().getApplicationContext(), getString(R.string.password_change_success), Gravity.CENTER);

			if (Functions.isPhone) {
				getActivity().finish();
			} else {
				Functions.hideKeyboard(getActivity());
				// Only the container is hidden here, unlike Close, which calls the activity's
				// three hide methods.
				container.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// The screen stays open with both fields unchanged, so the user can retry.
			enableButtons();
			ToastShower.show(getActivity().getApplicationContext(), getString(R.string.password_change_failure), Gravity.CENTER);
		}

	};

	void disableButtons() {
		processing = true;
		progress.setVisibility(View.VISIBLE);
		// Listeners are cleared rather than the views disabled; enableButtons reattaches the same
		// buttonsListener instance. The pressed background is the visual cue that a request is
		// running.
		textClose.setOnClickListener(null);
		textDone.setOnClickListener(null);
		textDone.setBackgroundResource(R.drawable.rounded_button_green_pressed);
	}

	void enableButtons() {
		processing = false;
		progress.setVisibility(View.GONE);
		textClose.setOnClickListener(buttonsListener);
		textDone.setOnClickListener(buttonsListener);
		textDone.setBackgroundResource(R.drawable.rounded_button_green_push);
	}
}
