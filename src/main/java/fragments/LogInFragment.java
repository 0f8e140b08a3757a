/*
 * Runs the login screen: an email and password form whose login button validates the input, checks
 * the network and posts the credentials with this device's id to the server through RequestClient.
 * While the request is in flight the buttons are detached and the public static loggingIn flag is
 * true; loginHandler restores both and hands the JSON reply to parseResponse, which fills the User
 * singleton or passes a server error code to RequestExceptionHandler. After a successful call the
 * task list activity for phone or tablet is started and this activity finishes. The
 * forgot-password link opens a web page, as an activity on phones or as a WebFragment in the
 * tablet's settings holder.
 */
package fragments;

import analytics.Analytics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;

import data.Fonts;
import data.User;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import other.Functions;
import other.RequestClient;
import other.RequestExceptionHandler;
import other.RequestParamsCreator;
import other.ToastShower;

import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.TaskListActivityPhone;
import ru.belmetro.ctrlmanager.TaskListActivityTablet;
import ru.belmetro.ctrlmanager.WebActivity;

public class LogInFragment extends Fragment {

	/**
	 * Views are looked up in onViewCreated, so they are null until then; buttonsListener and
	 * enableButtons depend on them.
	 */
	EditText editEmail, editPass;
	TextView textLogIn, textForgot, textClose;
	ProgressBar pBar;
	Context context;
	ViewGroup container;
	User user;

	/**
	 * Static, so it is shared by every instance and readable from other classes: set true just
	 * before the login request is posted and cleared in enableButtons when any reply arrives.
	 */
	public static boolean loggingIn = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		((Analytics) getActivity().getApplication()).sendTrackEvent("LoginScreen");
		// The application context, unlike the activity, is kept in a field so the response handler
		// can reach SharedPreferences.
		context = getActivity().getApplicationContext();
		user = User.getInstance(getActivity());
		this.container = container;
		// The host container is made visible here, so adding this fragment is enough to show it.
		container.setVisibility(View.VISIBLE);

		View rootView = inflater.inflate(R.layout.fragment_log_in, container, false);

		return rootView;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Setting any click listener, even null, makes the root view clickable, so taps land on it
		// instead of reaching views behind the form.
		view.setOnClickListener(null);

		Typeface font = Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont();

		pBar = (ProgressBar) view.findViewById(R.id.progress_bar);

		editEmail = (EditText) view.findViewById(R.id.edit_email);
		editEmail.setTypeface(font);
		// An "email" argument, when given, pre-fills the email field.
		if (getArguments() != null && getArguments().getString("email") != null)
			editEmail.setText(getArguments().getString("email"));
		editPass = (EditText) view.findViewById(R.id.edit_pass);
		editPass.setTypeface(font);
		editPass.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter or D-pad center submits the form
				if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					textLogIn.performClick();
				}
				// Returning false leaves the key event unconsumed, so the EditText still handles
				// it normally.
				return false;
			}
		});

		textLogIn = (TextView) view.findViewById(R.id.text_log_in);
		textLogIn.setTypeface(font);
		textLogIn.setOnClickListener(buttonsListener);
		textForgot = (TextView) view.findViewById(R.id.text_forgot);
		textForgot.setTypeface(font);
		textForgot.setOnClickListener(buttonsListener);

		pBar = (ProgressBar) view.findViewById(R.id.progress_bar);

		textClose = (TextView) view.findViewById(R.id.text_close);
		// Only some layouts contain a close button, so its absence is tolerated.
		if (textClose != null)
		{
			textClose.setTypeface(font);
			textClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On tablets the hosting activity must be TaskListActivityTablet, or these
					// casts throw; closing there hides the keyboard and three panels instead of
					// finishing.
					if (Functions.isPhone) {
						getActivity().finish();
					}
					else
					{
						Functions.hideKeyboard(getActivity());
						((TaskListActivityTablet) getActivity()).hideFragmentHolder();
						((TaskListActivityTablet) getActivity()).hideSettings();
						((TaskListActivityTablet) getActivity()).hideFragmentsRL();
					}
				}
			});
		}
	}

	/**
	 * Shared by the login and forgot-password views and told apart by view id; it is detached from
	 * both while a request runs.
	 */
	View.OnClickListener buttonsListener  = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.text_log_in:

				InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Checks run in order: email format first, then password length; each failure
				// shows a centred toast, focuses the offending field and raises the keyboard.
				if (!Functions.emailIsValid(editEmail.getText().toString()))
				{
					Toast toast = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.text_check_email), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					editEmail.requestFocusFromTouch();
					imm.showSoftInput(editEmail, InputMethodManager.SHOW_IMPLICIT);
				}
				else
				{
					// Five characters is the minimum: "abcd" is rejected, "abcde" passes.
					if (editPass.getText().toString().length() < 5)
					{
						Toast toast = Toast.makeText(getActivity().getApplicationContext(), getString(R.string.text_check_pass_length), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						editPass.requestFocusFromTouch();
						imm.showSoftInput(editPass, InputMethodManager.SHOW_IMPLICIT);
					}
					else
					{
						// Each hide call is wrapped on its own, so a failure on one field still
						// lets the other be tried.
						try {
							imm.hideSoftInputFromWindow(editPass.getWindowToken(), 0);
						}
						catch (Exception e) {}
						try {
							imm.hideSoftInputFromWindow(editEmail.getWindowToken(), 0);
						}
						catch (Exception e) {}

						if (Functions.isNetworkConnected(getActivity().getApplicationContext()))
						{
							// Removing both listeners and showing the pressed background blocks a
							// second request until enableButtons runs.
							loggingIn = true;
							textLogIn.setOnClickListener(null);
							textForgot.setOnClickListener(null);
							textLogIn.setBackgroundResource(R.drawable.rounded_button_white_pressed);
							pBar.setVisibility(View.VISIBLE);

							RequestClient client = new RequestClient(false,
									getString(R.string.path_log_in),
									new RequestParamsCreator(
											"email", editEmail.getText().toString(),
											"password", editPass.getText().toString(),
											"device_id", Functions.getDeviceId(getActivity().getApplicationContext()),
											"device_type", "android").getParams(),
											loginHandler,
											getActivity().getApplicationContext());
							client.post();
						}
						else {
							ToastShower.show(getActivity().getApplicationContext(), getString(R.string.check_internet), Gravity.CENTER);
						}
					}
				}
				break;
			case R.id.text_forgot:

				if (Functions.isPhone)
				{
					startActivity(new Intent(getActivity(), WebActivity.class).putExtra("url", getString(R.string.path_forgot)));
				}
				else
				{
					Bundle b = new Bundle();
					b.putString("url", getString(R.string.path_forgot));

					WebFragment webFragment = new WebFragment();
					webFragment.setArguments(b);

					getFragmentManager().beginTransaction().replace(R.id.settings_fragment_holder, webFragment).commit();

					((TaskListActivityTablet) getActivity()).showFragmentHolder();
					((TaskListActivityTablet) getActivity()).showFragmentsRL();
				}

				break;
			}

		}
	};

	AsyncHttpResponseHandler loginHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
		{
			// Runs before parsing, so the form is usable again even if the body holds bad JSON.
			enableButtons();
			parseResponse(new String(responseBody));

			// Called after parseResponse so the push token is formed with the freshly stored user
			// fields.
			user.formPushToken();

			// Clearing the flag lets the subscription-ended dialog show again after a fresh login.
			SharedPreferences sPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sPref.edit();
			ed.putBoolean("subscriptionEndedDialogShowed", false);
			ed.apply();

			// The task list is opened after any successful HTTP response, whatever code the JSON
			// body carried.
			startActivity(new Intent(getActivity(), Functions.isPhone ? TaskListActivityPhone.class : TaskListActivityTablet.class));
			getActivity().finish();
			if (Functions.isPhone) {
				Intent intent = new Intent("redraw_settings_activity");
				getActivity().sendBroadcast(intent);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,	byte[] responseBody, Throwable e) {
			enableButtons();

			// An error body goes through the same parser, so a 409 reply in a failure response
			// still reaches RequestExceptionHandler; with no body a fixed error toast is shown.
			if (responseBody != null) parseResponse(new String(responseBody));
			else ToastShower.show(getActivity().getApplicationContext(), "Непредвиденная ошибка!", Gravity.CENTER);
		}
	};

	/**
	 * Undoes the in-flight state set by the login click: clears loggingIn, reattaches both
	 * listeners, restores the normal button background and hides the progress bar.
	 */
	void enableButtons() {
		loggingIn = false;
		textLogIn.setOnClickListener(buttonsListener);
		textForgot.setOnClickListener(buttonsListener);
		textLogIn.setBackgroundResource(R.drawable.rounded_button_white_push);
		pBar.setVisibility(View.GONE);
	}

	/**
	 * Expects a top-level "code" and a "data" object; a missing key throws JSONException, which is
	 * only printed, and by then some User setters may already have run.
	 */
	private void parseResponse(String json)
	{
		try
		{
			JSONObject ans = new JSONObject(json);
			JSONObject data = null;
			int code = 0;

			data = ans.getJSONObject("data");
			code = ans.getInt("code");

			int id;
			String token, email, name, accountType;
			JSONObject account = null;
			long untilDate;
			int type;

			switch (code) {
			case 200:
			case 201:
			case 202:

				// Codes 200, 201 and 202 are handled alike: the user object under data is stored
				// field by field; any code other than these and 409 stores nothing.
				data = data.getJSONObject("user");
				id = data.getInt("id");
				token = data.getString("token");
				email = data.getString("email");
				name = data.getString("first_name");
				user.setToken(token);
				user.setEmail(email);
				user.setId(id);
				// A first name sent as the literal text "null" is stored as an empty string.
				user.setName((name.equals("null") ? "" : name));

				account = data.getJSONObject("account");
				accountType = account.getString("type_name");
				// The server gives seconds, stored as milliseconds: 1700000000 becomes
				// 1700000000000.
				untilDate = account.getLong("until_date") * 1000;
				type = account.getInt("type");
				user.setAccountType(accountType);
				user.setUntilDate(untilDate);
				user.setType(type);

				break;

			case 409:

				// For 409 the specific error code sits inside data and selects the handling in
				// RequestExceptionHandler.
				int errorCode = data.getInt("code");
				new RequestExceptionHandler(errorCode, "", RequestExceptionHandler.RequestType.LOGIN, getActivity().getApplicationContext()).handle();

				break;
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
