/*
 * Collects an email and password, checks them on the device, and posts a registration request
 * whose reply either stores the new user and opens the task list or passes the server's error code
 * to RequestExceptionHandler. While a request is in flight, the register and privacy views lose
 * their click listener and the progress bar shows. enableButtons undoes this from both handler
 * callbacks. The close view finishes the activity on phones or hides the tablet panels. A data
 * code of 303 in the reply also opens a dialog that leads to log-in with the typed email:
 * LogInActivity on phones, a LogInFragment in the settings holder on tablets.
 */
package fragments;

import analytics.Analytics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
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

import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import other.Functions;
import other.RequestClient;
import other.RequestExceptionHandler;
import other.RequestParamsCreator;
import other.ToastShower;

import ru.belmetro.ctrlmanager.LogInActivity;
import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.TaskListActivityPhone;
import ru.belmetro.ctrlmanager.TaskListActivityTablet;
import ru.belmetro.ctrlmanager.WebActivity;

public class RegisterFragment extends Fragment {

    EditText editEmail;
    EditText editPass;
    TextView textRegister;
    TextView textPrivacy2;
    private TextView textClose;


    ProgressBar pBar;
    /**
     * Static, so one value is shared by every instance: set true just before the request is posted
     * and back to false in enableButtons, which both reply callbacks call.
     */
    static boolean registering = false;
    /**
     * Application context, so the reply handler can still reach preferences and the User singleton
     * after the activity is gone.
     */
    Context context;
    ViewGroup container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((Analytics) getActivity().getApplication()).sendTrackEvent("RegisterScreen");

        context = getActivity().getApplicationContext();

        this.container = container;
        // The holder is shown each time this view is built. This assumes the fragment is always
        // added to a real, non-null container.
        this.container.setVisibility(View.VISIBLE);

        View rootView = inflater.inflate(R.layout.fragment_register, this.container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // setOnClickListener makes a view clickable even with a null listener, so taps on empty
        // parts of this screen are consumed here and do not reach views underneath.
        view.setOnClickListener(null);

        Typeface font;

        editEmail = (EditText) view.findViewById(R.id.edit_email);
        font = Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont();
        editEmail.setTypeface(font);

        editPass = (EditText) view.findViewById(R.id.edit_pass);
        font = Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont();
        editPass.setTypeface(font);
        editPass.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter or the D-pad centre acts like tapping register. Returning false still lets
                // the key take its default handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    textRegister.performClick();
                    return false;
                } else
                // If it's not the "enter" key then return false. This is needed since this method
                // is called for every key press and release.
                {
                    return false;
                }
            }
        });

        textRegister = (TextView) view.findViewById(R.id.text_register);
        font = Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont();
        textRegister.setTypeface(font);
        textRegister.setOnClickListener(buttonsListener);

        textPrivacy2 = (TextView) view.findViewById(R.id.text_privasy2);
        font = Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont();
        textPrivacy2.setTypeface(font);
        textPrivacy2.setOnClickListener(buttonsListener);

        TextView textPrivacy1 = (TextView) view.findViewById(R.id.text_privasy1);
        font = Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont();
        textPrivacy1.setTypeface(font);

        pBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        textClose = (TextView) view.findViewById(R.id.text_close);
        font = Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont();
        textClose.setTypeface(font);
        textClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Phones host this screen in its own activity, so closing finishes it. Tablets
                // show it inside TaskListActivityTablet, where the keyboard and the panels are
                // hidden instead.
                if(Functions.isPhone)
                    getActivity().finish();
                else{
                    Functions.hideKeyboard(getActivity());
                    ((TaskListActivityTablet)getActivity()).hideFragmentHolder();
                    ((TaskListActivityTablet)getActivity()).hideSettings();
                    ((TaskListActivityTablet)getActivity()).hideFragmentsRL();
                }
            }
        });

    }


    View.OnClickListener buttonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.text_register:
                    InputMethodManager imm = (InputMethodManager)
                            getActivity().getApplicationContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    // Checks run in order: email format, then password length, then network. Each
                    // failure shows its message, breaks out before any request, and leaves the
                    // buttons enabled.
                    if (!Functions.emailIsValid(editEmail.getText().toString())) {
                        Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                getString(R.string.text_check_email), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        editEmail.requestFocusFromTouch();
                        imm.showSoftInput(editEmail, InputMethodManager.SHOW_IMPLICIT);

                        break;
                    }
                    // At least five characters: "abcd" is refused, "abcde" passes. On failure the
                    // keyboard is brought up on the password field.
                    if (editPass.getText().toString().length() < 5) {
                        Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                                getString(R.string.text_check_pass_length), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        editPass.requestFocusFromTouch();
                        imm.showSoftInput(editPass, InputMethodManager.SHOW_IMPLICIT);

                        break;
                    }

                    // Each keyboard hide has its own try with an empty catch, so a failure on one
                    // field neither skips the other nor stops the request.
                    try {
                        imm.hideSoftInputFromWindow(editPass.getWindowToken(), 0);
                    } catch (Exception e1) {
                    }
                    try {
                        imm.hideSoftInputFromWindow(editEmail.getWindowToken(), 0);
                    } catch (Exception e2) {
                    }

                    if(!Functions.isNetworkConnected(getActivity().getApplicationContext())){
                        ToastShower.show(getActivity().getApplicationContext(), getString(R.string.check_internet), Gravity.CENTER);
                        break;
                    }

                    // The listeners are removed before posting, so a second tap or Enter press
                    // cannot send a duplicate request. enableButtons restores each of these four
                    // steps.
                    registering = true;
                    textRegister.setOnClickListener(null);
                    textPrivacy2.setOnClickListener(null);
                    textRegister.setBackgroundResource(R.drawable.rounded_button_green_pressed);
                    pBar.setVisibility(View.VISIBLE);

                    // Sends the email, the password, the device id, the fixed type "android", and
                    // the default locale's language code (for example "en").
                    RequestClient client = new RequestClient(false,
                            getString(R.string.path_register),
                            new RequestParamsCreator("email", editEmail.getText().toString(), "password", editPass.getText().toString(), "device_id", Functions.getDeviceId(getActivity().getApplicationContext()), "device_type", "android", "lang", Locale.getDefault().getLanguage())
                                    .getParams(), registerHandler, getActivity().getApplicationContext());
                    client.post();
                    break;


                case R.id.text_privasy2:
                    // Opens the privacy page from the path_privacy string in WebActivity.
                    startActivity(new Intent(getActivity(), WebActivity.class).putExtra("url", getString(R.string.path_privacy)));
                    break;
            }
        }
    };


    /**
     * Both callbacks call enableButtons before anything else, so the form is usable again whatever
     * the reply holds.
     */
    AsyncHttpResponseHandler registerHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Reset the "subscription ended" dialog flag for the new account
            SharedPreferences sPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sPref.edit();
            // The flag is cleared through the stored application context, so the write still
            // happens if the screen has closed.
            ed.putBoolean("subscriptionEndedDialogShowed", false);
            ed.apply();


            // Runs before parsing, so the buttons come back even when the body cannot be parsed.
            enableButtons();
            // A body whose code is not 200 stores no user, and a screen that is already gone has
            // no list to restart: both stay where they are.
            if (!parseResponse(new String(responseBody)) || getActivity() == null)
                return;

            // Opens the phone or tablet task list to match the device, then finishes the activity
            // that hosted this form.
            startActivity(new Intent(getActivity(), Functions.isPhone ? TaskListActivityPhone.class : TaskListActivityTablet.class));
            getActivity().finish();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // A failed request still re-enables the form. Any body it carries is parsed so the
            // server's error code reaches RequestExceptionHandler.
            enableButtons();
            // No body when the request failed before reaching the server
            if (responseBody != null)
                parseResponse(new String(responseBody));
        }
    };

    void enableButtons() {
        registering = false;
        textRegister.setOnClickListener(buttonsListener);
        textPrivacy2.setOnClickListener(buttonsListener);
        textRegister.setBackgroundResource(R.drawable.rounded_button_green_push);
        pBar.setVisibility(View.GONE);
    }

    /**
     * Expects {"code":..., "data":{...}}. A missing "data" object throws before "code" is read.
     * Code 200 fills the User singleton and returns true. Any other code is handled by data.code.
     * A JSONException is only logged. Returns false unless the user was stored.
     */
    private boolean parseResponse(String text) {
        JSONObject ans = null;
        JSONObject dataJson = null;
        try {
            // Logs the whole reply body under the "statuscode" tag before parsing.
            Log.d("statuscode", text);
            ans = new JSONObject(text);
            dataJson = ans.getJSONObject("data");
            int code = ans.getInt("code");

            switch (code) {
                case 200:
                    // The user fields are read one by one. The User singleton is only written
                    // after all four reads succeed, so a missing field throws first and nothing is
                    // stored.
                    JSONObject userJSON = dataJson.getJSONObject("user");
                    int id = userJSON.getInt("id");
                    String token = userJSON.getString("token");
                    String email = userJSON.getString("email");
                    String name = userJSON.getString("first_name");
                    User user = User.getInstance(context);
                    user.setId(id);
                    user.setToken(token);
                    user.setEmail(email);

                    // org.json returns a JSON null from getString as the text "null", so it is
                    // stored as an empty name.
                    if (name.equals("null"))
                        name = "";
                    user.setName(name);
                    return true;

                default:
                    // A screen that is already gone shows nothing.
                    if (getActivity() == null)
                        break;
                    // Reads the nested data.code, not the outer one. A 303 opens the dialog, and
                    // RequestExceptionHandler is still called for every non-200 code.
                    if(dataJson.getInt("code") ==303)
                        createAlertDialog(editEmail.getText().toString());
                    new RequestExceptionHandler(dataJson.getInt("code"), "", RequestExceptionHandler.RequestType.REGISTER, getActivity().getApplicationContext()).handle();

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Dialog builder for the data code 303. Cancel and a touch outside only dismiss it; the
     * positive button carries the captured email to the log-in screen.
     */
    private void createAlertDialog(final String email) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.user_exists))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        builder.setPositiveButton(getString(R.string.log_in), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // On phones LogInActivity is started on top of this screen, which stays open
                // underneath.
                if(Functions.isPhone){
                    Intent intent = new Intent(getActivity(), LogInActivity.class);
                    intent.putExtra("email", email);

                    startActivity(intent);
                }
                else{
                    LogInFragment f = new LogInFragment();
                    Bundle b = new Bundle();
                    b.putString("email", email);
                    f.setArguments(b);
                    // On tablets the log-in fragment replaces whatever is in the settings holder,
                    // and the holder and fragment panels are then made visible.
                    getFragmentManager().beginTransaction().replace(R.id.settings_fragment_holder, f, "LogInFragment").commit();

                    ((TaskListActivityTablet)getActivity()).showFragmentHolder();
                    ((TaskListActivityTablet)getActivity()).showFragmentsRL();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

}
