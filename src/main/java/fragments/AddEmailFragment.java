/*
 * Shows a form to add an email address. The field turns green while the input is valid, and Save
 * posts the address and the device language through RequestClient. While the request is in flight
 * the controls are locked and the shared AddEmailActivity.processing flag is set; either reply
 * unlocks them. On success the email object returned by the server is appended to the JSON list
 * kept in User, and a dialog that can't be dismissed closes the screen (phone) or swaps in
 * SetEmailFragment (tablet). Close does the same exit without saving.
 */
package fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import data.Fonts;
import data.User;

import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import other.Functions;
import other.RequestClient;
import other.RequestParamsCreator;
import other.ToastShower;

import ru.belmetro.ctrlmanager.AddEmailActivity;
import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.TaskListActivityTablet;

public class AddEmailFragment extends Fragment {



    public AddEmailFragment() {
        // Required empty public constructor
    }

    TextView textSave;
    TextView textClose;
    EditText editEmail;
    ProgressBar pBar;
    ViewGroup container;
    /**
     * The application context, kept for a reply that arrives after the fragment has left its
     * activity (tablet back while the request is in flight).
     */
    Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup _container,
                             Bundle savedInstanceState) {

        // The container is kept and made visible each time the view is created.
        container = _container;
        context = getActivity().getApplicationContext();
        container.setVisibility(View.VISIBLE);

        View rootView = inflater.inflate(R.layout.fragment_add_email, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        //перехватываем нажатия на корневой view
        view.setOnClickListener(null);

        Typeface regularFont = Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont();

        textClose = (TextView)view.findViewById(R.id.text_close);
        textClose.setTypeface(regularFont);
        textClose.setOnClickListener(buttonsListener);

        textSave = (TextView)view.findViewById(R.id.text_save);
        textSave.setTypeface(regularFont);
        textSave.setOnClickListener(buttonsListener);

        editEmail = (EditText)view.findViewById(R.id.edit_email);
        editEmail.setTypeface(regularFont);
        // Returns false so the key still reaches the EditText. Enter or D-pad centre acts as Save
        // only while no request is running.
        editEmail.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if(!AddEmailActivity.processing &&(keyCode==KeyEvent.KEYCODE_ENTER||keyCode==KeyEvent.KEYCODE_DPAD_CENTER))
                    textSave.performClick();
                return false;
            }
        });

        editEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Runs on every edit, so the colour always matches the current text: green_text
                // when valid, white_text otherwise.
                if(Functions.emailIsValid(charSequence.toString())){
                    editEmail.setTextColor(getResources().getColor(R.color.green_text));
                }else
                    editEmail.setTextColor(getResources().getColor(R.color.white_text));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        pBar = (ProgressBar)view.findViewById(R.id.progress_bar);

    }


    //Обработчик кнопочек
    View.OnClickListener buttonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.text_close:
                    // On a phone the hosting activity is finished with RESULT_OK. On a tablet the
                    // fragment lives inside TaskListActivityTablet, so the keyboard is hidden and
                    // the holder, settings and fragment panels are hidden instead.
                    if(Functions.isPhone) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }else {
                        Functions.hideKeyboard(getActivity());
                        ((TaskListActivityTablet) getActivity()).hideFragmentHolder();
                        ((TaskListActivityTablet)getActivity()).hideSettings();
                        ((TaskListActivityTablet)getActivity()).hideFragmentsRL();
                    }
                    break;
                case R.id.text_save:
                    // Invalid input and missing network each show a toast and send nothing, so the
                    // controls stay enabled.
                    if(Functions.emailIsValid(editEmail.getText().toString())) {

                        ((InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).
                                hideSoftInputFromWindow(editEmail.getWindowToken(), 0);

                        if(Functions.isNetworkConnected(getActivity().getApplicationContext())) {
                            RequestClient client = new RequestClient(true, getString(R.string.path_email), new RequestParamsCreator("email", editEmail.getText().toString()
                                    , "lang", Locale.getDefault().getLanguage()).getParams(), emailHandler, getActivity().getApplicationContext());
                            client.post();
                            // Locks the controls right after the post starts, so a second tap
                            // can't send a duplicate request before the reply comes.
                            disableButtons();
                        }else
                            ToastShower.show(getActivity().getApplicationContext(),getString(R.string.check_internet), Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                    }
                    else
                        ToastShower.show(getActivity().getApplicationContext(), getString(R.string.text_check_email), Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Both callbacks call enableButtons first, so the lock set by disableButtons is always
     * released whatever the reply.
     */
    AsyncHttpResponseHandler emailHandler = new AsyncHttpResponseHandler(){
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            enableButtons();
            try {
                // Expects a body shaped as {"data":{"email":{...}}}. If parsing fails the stack
                // trace is printed, the stored list is left unchanged, and the dialog still shows.
                JSONObject response = new JSONObject(new String(bytes));
                JSONObject data = response.getJSONObject("data");
                JSONObject emailObject = data.getJSONObject("email");

                // Reads the stored array, appends the new object and writes it back; with the
                // default "[]" the result is a one-element array. There is no duplicate check, so
                // the same email returned twice is stored twice.
                JSONArray emailsArray = new JSONArray(User.getInstance(context).getEmails());
                emailsArray.put(emailObject);
                User.getInstance(context).setEmails(emailsArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Once the fragment has left its activity there is no screen to show the dialog on.
            if (getActivity() == null)
                return;
            // The dialog can't be cancelled, even by a touch outside it, so the only way out is
            // OK, which leaves this screen.
            AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.add_email_alert_title)
                    .setMessage(R.string.add_email_alert_text)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            //закрываем активити
                            if(Functions.isPhone) {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }else // или переводим плашку снова на setEmail
                                getFragmentManager().beginTransaction().replace(R.id.settings_fragment_holder, new SetEmailFragment(), "set_email_fragment").commit();
                        }
                    }).setCancelable(false);
            AlertDialog alertDialog = adBuilder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            enableButtons();
            // Uses the saved application context because the fragment may no longer have an
            // activity; the toast reads like "Error!404".
            ToastShower.show(context,"Error!"+statusCode, Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            super.onFailure(statusCode, headers, bytes, throwable);
        }

    };

    /**
     * Must be paired with enableButtons. Besides showing the progress bar, it clears the click
     * listeners and disables the field, so neither button nor typing acts during the request.
     */
    void disableButtons(){
        AddEmailActivity.processing = true;
        pBar.setVisibility(View.VISIBLE);
        textSave.setBackgroundResource(R.drawable.rounded_button_green_pressed);
        textSave.setOnClickListener(null);
        textClose.setOnClickListener(null);
        editEmail.setEnabled(false);
    }

    /**
     * Restores exactly what disableButtons changed: it reattaches the same buttonsListener and
     * clears the shared processing flag.
     */
    void enableButtons(){
        AddEmailActivity.processing = false;
        pBar.setVisibility(View.GONE);
        textSave.setBackgroundResource(R.drawable.rounded_button_green_push);
        textSave.setOnClickListener(buttonsListener);
        textClose.setOnClickListener(buttonsListener);
        editEmail.setEnabled(true);
    }

}
