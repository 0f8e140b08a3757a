/*
 * Shows one of the user's stored email addresses for editing and lets the user save a changed
 * address, resend the activation mail, delete the entry or close the screen. The address JSON and
 * its list index come from the activity intent on phones or from fragment arguments on tablets;
 * onCreateView reads them before onViewCreated wires the views. A text watcher switches between
 * the resend and save panels as the text moves away from or back to the loaded address. Each
 * request first locks the buttons and sets both the local and the activity-wide processing flag.
 * Save and delete share emailHandler, which rewrites the stored email list at the loaded index on
 * success, while failures re-enable the buttons.
 */
package fragments;

import analytics.Analytics;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

import ru.belmetro.ctrlmanager.EditEmailActivity;
import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.TaskListActivityTablet;

public class EditEmailFragment extends Fragment{
    EditText editEmail;
    /**
     * Position of this address in the user's stored email list; emailHandler replaces or removes
     * the element at this position.
     */
    int index;
    /**
     * The address object as received; its id builds every request path and its activated value (1
     * or 0) decides which panels show.
     */
    JSONObject email;
    /**
     * The address text at load time; the text watcher compares the field against it to tell an
     * edited address from the original.
     */
    String emailStr;
    TextView textNotActivated;
    ImageView imageNotActivated;
    RelativeLayout layoutResend;
    RelativeLayout layoutSave;
    TextView textResend;
    TextView textSave;
    TextView textDelete;
    TextView textClose;
    ProgressBar progressSave;
    ProgressBar progressResend;
    ProgressBar progressDelete;
    /**
     * True after the first tap on delete arms it; an edit, a tap on resend or save, or a
     * background tap disarms it through disableDelete.
     */
    boolean deleting = false;
    /**
     * True while a request is in flight; the key listener checks it so Enter cannot trigger
     * another click.
     */
    boolean processing = false;
    /**
     * The application context, kept for replies that arrive after the fragment has left its
     * activity (tablet back while a request is in flight).
     */
    Context context;

    /**
     * Reads the address and its index before the view exists, so onViewCreated can rely on email;
     * if the JSON can't be parsed the exception is only printed and email stays null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((Analytics) getActivity().getApplication()).sendTrackEvent("ChangeEmailScreen");
        context = getActivity().getApplicationContext();
        View rootView = inflater.inflate(R.layout.fragment_edit_email, container, false);
        try {
            // Phones host this fragment in its own activity and pass the data in the intent, while
            // tablets pass it as arguments; in both cases a missing index defaults to 0.
            if (Functions.isPhone) {
                email = new JSONObject(getActivity().getIntent().getStringExtra("email"));
                index = getActivity().getIntent().getIntExtra("index", 0);
            }
            else {
                email = new JSONObject(getArguments().getString("email"));
                index = getArguments().getInt("index", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return rootView;
    }

    /**
     * Binds the views, hides the not-activated warning and the resend button for an activated
     * address, fills the field, and then attaches the key and text listeners.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        Typeface font = Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont();
        ((TextView)view.findViewById(R.id.text_title)).setTypeface(font);
        textNotActivated = (TextView)view.findViewById(R.id.text_not_activated);
        textNotActivated.setTypeface(font);
        imageNotActivated = (ImageView)view.findViewById(R.id.image_not_activated);
        textResend = (TextView)view.findViewById(R.id.text_resend);
        textResend.setTypeface(font);
        textResend.setOnClickListener(buttonsListener);
        try {
            // Only an activated value of exactly 1 hides the warning; any other value leaves it
            // visible.
            if (email.getInt("activated")==1) {
                textNotActivated.setVisibility(View.INVISIBLE);
                imageNotActivated.setVisibility(View.INVISIBLE);
                textResend.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        layoutResend = (RelativeLayout)view.findViewById(R.id.layout_resend);
        layoutSave = (RelativeLayout)view.findViewById(R.id.layout_save);
        textClose = (TextView)view.findViewById(R.id.text_close);
        textClose.setTypeface(font);
        textClose.setOnClickListener(buttonsListener);
        textSave = (TextView)view.findViewById(R.id.text_save);
        textSave.setTypeface(font);
        textSave.setOnClickListener(buttonsListener);
        textDelete = (TextView)view.findViewById(R.id.text_delete);
        textDelete.setTypeface(font);
        textDelete.setOnClickListener(buttonsListener);
        editEmail = (EditText)view.findViewById(R.id.edit_email);
        editEmail.setTypeface(Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont());
        editEmail.setOnKeyListener(new View.OnKeyListener() {
                                                    @Override
                                                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                                                        // Enter or D-pad center clicks resend if it is
                                                        // shown, otherwise save if it is shown, and does
                                                        // nothing while a request runs; returning false lets
                                                        // the EditText still handle the key.
                                                        if (!processing)
                                                            if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                                                                if (textResend.isShown()){
                                                                    textResend.performClick();
                                                                }
                                                                else
                                                                    if (textSave.isShown()){
                                                                        textSave.performClick();
                                                                    }
                                                            }
                                                        return false;
                                                    }
                                                });
        try {
            // The text is set before the watcher is attached, so loading the address neither
            // toggles the panels nor disarms delete.
            editEmail.setText(emailStr = email.getString("email"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Green marks a syntactically valid address and white an invalid one; the watcher applies
        // the same rule on every edit.
        if (Functions.emailIsValid(emailStr))
            editEmail.setTextColor(getResources().getColor(R.color.green_text));
        else
            editEmail.setTextColor(getResources().getColor(R.color.white_text));
        editEmail.addTextChangedListener(new TextWatcher() {
                     @Override
                     public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                     }

                     @Override
                     public void onTextChanged(CharSequence s, int start, int before, int count) {
                         // Any edit cancels an armed delete.
                         if (deleting)
                             disableDelete();
                         if (Functions.emailIsValid(s.toString()))
                             editEmail.setTextColor(getResources().getColor(R.color.green_text));
                         else
                             editEmail.setTextColor(getResources().getColor(R.color.white_text));
                         // When the text is back to the original, an unactivated address shows the
                         // warning and the resend panel, and an activated one hides both panels
                         // because there is nothing to save.
                         if (editEmail.getText().toString().equals(emailStr)) {
                             try {
                                 if (email.getInt("activated")==0) {
                                     textNotActivated.setVisibility(View.VISIBLE);
                                     imageNotActivated.setVisibility(View.VISIBLE);
                                     layoutResend.setVisibility(View.VISIBLE);
                                     layoutSave.setVisibility(View.INVISIBLE);
                                 }
                                 else {
                                     textNotActivated.setVisibility(View.INVISIBLE);
                                     imageNotActivated.setVisibility(View.INVISIBLE);
                                     layoutResend.setVisibility(View.INVISIBLE);
                                     layoutSave.setVisibility(View.INVISIBLE);
                                 }
                             } catch (JSONException e) {
                                 e.printStackTrace();
                             }
                         }
                         else
                             if (Functions.emailIsValid(editEmail.getText().toString())) {
                                 textNotActivated.setVisibility(View.INVISIBLE);
                                 imageNotActivated.setVisibility(View.INVISIBLE);
                                 layoutResend.setVisibility(View.INVISIBLE);
                                 layoutSave.setVisibility(View.VISIBLE);
                             }
                     }

                     @Override
                     public void afterTextChanged(Editable s) {

                     }
                 }
        );
        // Taps on the background reach the default branch of buttonsListener and disarm delete.
        view.findViewById(R.id.layout_main).setOnClickListener(buttonsListener);
        // progress1, progress2 and progress3 are the save, resend and delete spinners.
        progressSave = (ProgressBar)view.findViewById(R.id.progress1);
        progressResend = (ProgressBar)view.findViewById(R.id.progress2);
        progressDelete = (ProgressBar)view.findViewById(R.id.progress3);
    }

    /**
     * Removing the listeners keeps further taps from sending a second request while one is in
     * flight, and close is locked too. Each action shows its own spinner.
     */
    private void disableButtonsDeleting() {
        processing = EditEmailActivity.processing = true;
        textDelete.setOnClickListener(null);
        textDelete.setBackgroundResource(R.drawable.rounded_button_red_pressed);
        progressDelete.setVisibility(View.VISIBLE);
        textResend.setOnClickListener(null);
        textResend.setBackgroundResource(R.drawable.rounded_button_blue_pressed);
        textSave.setOnClickListener(null);
        textSave.setBackgroundResource(R.drawable.rounded_button_green_pressed);
        textClose.setOnClickListener(null);
    }

    /**
     * Same lock as for deleting, except that delete keeps its listener and look and only the
     * resend spinner appears.
     */
    private void disableButtonsResending() {
        processing = EditEmailActivity.processing = true;
        textResend.setOnClickListener(null);
        textResend.setBackgroundResource(R.drawable.rounded_button_blue_pressed);
        progressResend.setVisibility(View.VISIBLE);
        textSave.setOnClickListener(null);
        textSave.setBackgroundResource(R.drawable.rounded_button_green_pressed);
        textClose.setOnClickListener(null);
    }

    /**
     * Save lock: resend, save and close lose their listeners and the save spinner shows, while
     * delete stays active.
     */
    private void disableButtonsSaving() {
        processing = EditEmailActivity.processing = true;
        textResend.setOnClickListener(null);
        textResend.setBackgroundResource(R.drawable.rounded_button_blue_pressed);
        textSave.setOnClickListener(null);
        textSave.setBackgroundResource(R.drawable.rounded_button_green_pressed);
        progressSave.setVisibility(View.VISIBLE);
        textClose.setOnClickListener(null);
    }

    /**
     * Undoes every lock: it clears both processing flags and the delete arming, hides all three
     * spinners and restores the listeners and backgrounds. The request failure handlers call it.
     */
    private void enableButtons() {
        processing = EditEmailActivity.processing = false;
        deleting = false;
        textDelete.setOnClickListener(buttonsListener);
        textDelete.setBackgroundResource(R.drawable.rounded_corners_red_transparent);
        progressSave.setVisibility(View.GONE);
        progressResend.setVisibility(View.GONE);
        progressDelete.setVisibility(View.GONE);
        textResend.setOnClickListener(buttonsListener);
        textResend.setBackgroundResource(R.drawable.rounded_button_blue_push);
        textSave.setOnClickListener(buttonsListener);
        textSave.setBackgroundResource(R.drawable.rounded_button_green_push);
        textClose.setOnClickListener(buttonsListener);
    }

    /**
     * One listener dispatches on view id for the resend, save, close and delete buttons and the
     * background layout; the disable methods detach it to lock a button.
     */
    View.OnClickListener buttonsListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.text_resend:
                    // Resend and save disarm delete before acting.
                    disableDelete();
                    Functions.hideKeyboard(getActivity());
                    // Without a network only a toast appears and no button is locked.
                    if (!Functions.isNetworkConnected(getActivity().getApplicationContext())) {
                        ToastShower.show(getActivity().getApplicationContext(), getString(R.string.check_internet), Gravity.CENTER);
                    } else {
                        disableButtonsResending();
                        try {
                            // Resend posts the current field text and the device language to the
                            // resend path followed by the address id.
                            RequestClient client = new RequestClient(true, getString(R.string.path_email_resend) + "/" + email.getInt("id"),
                                    new RequestParamsCreator(
                                            "email", editEmail.getText().toString(),
                                            "lang", Locale.getDefault().getLanguage()
                                    ).getParams(),
                                    new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            // The flags are cleared before the activity check, so
                                            // the activity-wide flag resets even when the screen
                                            // is gone; the buttons stay locked because the dialog
                                            // leads away from this screen.
                                            processing = EditEmailActivity.processing = false;
                                            // Once the fragment has left its activity there is no
                                            // screen to show the dialog on.
                                            if (getActivity() == null)
                                                return;
                                            new AlertDialog.Builder(getActivity())
                                                    .setMessage(getString(R.string.resent))
                                                    .setCancelable(false)
                                                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            // OK closes the phone activity with RESULT_OK, or on
                                                            // tablets replaces the settings holder's content
                                                            // with SetEmailFragment.
                                                            if (Functions.isPhone) {
                                                                getActivity().setResult(Activity.RESULT_OK);
                                                                getActivity().finish();
                                                            }
                                                            else
                                                                getFragmentManager().beginTransaction().replace(R.id.settings_fragment_holder, new SetEmailFragment(), "set_email_fragment").commit();
                                                        }
                                                    })
                                                    .show();
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            // Failure unlocks the buttons and leaves the rest to
                                            // the base handler; unlike emailHandler, this handler
                                            // shows no toast.
                                            enableButtons();
                                            super.onFailure(statusCode, headers, responseBody, error);
                                        }
                                    },
                                    getActivity().getApplicationContext());
                            client.post();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case R.id.text_save:
                    disableDelete();
                    // The save panel stays visible when a valid edit is changed into an invalid
                    // one, so validity is checked again here.
                    if (!Functions.emailIsValid(editEmail.getText().toString()))
                        ToastShower.show(getActivity().getApplicationContext(), getString(R.string.text_check_email), Gravity.CENTER);
                    else {
                        Functions.hideKeyboard(getActivity());
                        if (!Functions.isNetworkConnected(getActivity().getApplicationContext())) {
                            ToastShower.show(getActivity().getApplicationContext(), getString(R.string.check_internet), Gravity.CENTER);
                        } else {
                            disableButtonsSaving();
                            try {
                                // Save sends a PUT with the new address and language to the email
                                // path plus the id, and emailHandler's 200 branch handles the
                                // reply.
                                RequestClient client = new RequestClient(true, getString(R.string.path_email) + "/" + email.getInt("id"),
                                        new RequestParamsCreator(
                                                "email", editEmail.getText().toString(),
                                                "lang", Locale.getDefault().getLanguage()
                                        ).getParams(),
                                        emailHandler,
                                        getActivity().getApplicationContext());
                                client.put();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case R.id.text_close:
                    // On phones close finishes the activity with RESULT_OK; on tablets it hides
                    // the keyboard and collapses the host's holder, settings and fragment panels,
                    // casting the host to TaskListActivityTablet.
                    if (Functions.isPhone) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                    else {
                        Functions.hideKeyboard(getActivity());
                        ((TaskListActivityTablet)getActivity()).hideFragmentHolder();
                        ((TaskListActivityTablet)getActivity()).hideSettings();
                        ((TaskListActivityTablet)getActivity()).hideFragmentsRL();
                    }
                    break;
                case R.id.text_delete:
                    // First tap arms the delete button, the second one sends the request
                    if (!deleting) {
                        deleting = true;
                        textDelete.setBackgroundResource(R.drawable.rounded_button_red_push);
                        textDelete.setTextColor(getResources().getColor(R.color.white_text));
                    } else {
                        // On the armed second tap without a network, delete stays armed and only a
                        // toast shows.
                        if (!Functions.isNetworkConnected(getActivity().getApplicationContext()))
                            ToastShower.show(getActivity().getApplicationContext(), getString(R.string.check_internet), Gravity.CENTER);
                        else {
                            disableButtonsDeleting();
                            try {
                                // Delete sends a DELETE with no parameters to the same path as
                                // save; emailHandler treats status 202 as the deletion.
                                RequestClient client = new RequestClient(true, getString(R.string.path_email) + "/" + email.getInt("id"),
                                        new RequestParamsCreator().getParams(),
                                        emailHandler,
                                        getActivity().getApplicationContext());
                                client.delete();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                default:
                    // Background taps only disarm delete.
                    if (deleting)
                        disableDelete();
                    break;
            }
        }
    };

    /**
     * Shared by save and delete; the status code, not the request, picks the branch, with 200 for
     * an update and 202 for a deletion, and any other success code only clears the processing
     * flags.
     */
    AsyncHttpResponseHandler emailHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, final Header[] headers, byte[] responseBody) {
            processing = EditEmailActivity.processing = false;
            // Uses the stored application context, which remains usable after the fragment is
            // detached.
            final User user = User.getInstance(context);
            switch (statusCode) {
                case 200:
                    // Updated: replace the stored entry at this index
                    try {
                        JSONObject responseJsonObject = new JSONObject(new String(responseBody));
                        JSONObject emailObject = responseJsonObject.getJSONObject("data").getJSONObject("email");
                        // Rebuilds the list instead of editing it: for a stored list [a, b, c] and
                        // index 1 the result is [a, new, c], and an index past the end leaves the
                        // list unchanged.
                        JSONArray emailsOld = new JSONArray(user.getEmails());
                        JSONArray emails = new JSONArray();
                        for (int i = 0; i < emailsOld.length(); i++) {
                            if (i != index)
                                emails.put(emailsOld.getJSONObject(i));
                            else
                                emails.put(emailObject);
                        }
                        user.setEmails(emails.toString());
                        // The list is stored even when the fragment has already left its
                        // activity; only the dialog needs the screen.
                        if (getActivity() == null)
                            break;
                        new AlertDialog.Builder(getActivity())
                                .setMessage(getString(R.string.resent))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        if (Functions.isPhone) {
                                            getActivity().setResult(Activity.RESULT_OK);
                                            getActivity().finish();
                                        }
                                        else
                                            getFragmentManager().beginTransaction().replace(R.id.settings_fragment_holder, new SetEmailFragment(), "set_email_fragment").commit();
                                    }
                                })
                                .show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 202:
                    // Deleted: drop the stored entry at this index
                    try {
                        JSONArray emailsOld = new JSONArray(user.getEmails());
                        JSONArray emails = new JSONArray();
                        // Copies every element except the one at index, so [a, b, c] with index 1
                        // becomes [a, c].
                        for (int i=0; i < emailsOld.length(); i++) {
                            if (i != index)
                                emails.put(emailsOld.getJSONObject(i));
                        }
                        user.setEmails(emails.toString());
                        // After deletion the screen closes without a dialog, unless it is already
                        // gone.
                        if (getActivity() == null)
                            break;
                        if (Functions.isPhone) {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                        else
                            getFragmentManager().beginTransaction().replace(R.id.settings_fragment_holder, new SetEmailFragment(), "set_email_fragment").commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onFailure(int statusCode, final Header[] headers, byte[] responseBody, Throwable error) {
            // Unlocks the buttons and shows the status code with the error text; the application
            // context lets the toast appear even when the screen is gone.
            enableButtons();
            ToastShower.show(context, statusCode + " " + error.toString(), Gravity.CENTER);
        }
    };

    /**
     * Returns delete to its unarmed red-outline look; unlike enableButtons, it changes neither the
     * listeners nor the processing flags.
     */
    void disableDelete() {
        deleting = false;
        textDelete.setBackgroundResource(R.drawable.rounded_corners_red_transparent);
        textDelete.setTextColor(getResources().getColor(R.color.red_text));
    }
}
