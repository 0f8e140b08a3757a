/*
 * Edits the user's first name. The field starts with the stored name, and Done is shown only while
 * the text differs from it. Done stores the new name in the User singleton, sets the "name_edit"
 * preference to true, and sends a PUT with first_name. The response handler sets the flag back to
 * false only on success, so after a failure or no reply it stays true. On phones the activity
 * finishes with RESULT_OK as soon as the request is sent. On tablets the container is hidden and
 * the host, which must implement InterfacePassDataToActivity, is asked to refresh its settings.
 */
package fragments;

import analytics.Analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;

import data.Fonts;
import data.User;

import org.apache.http.Header;

import other.Functions;
import other.RequestClient;
import other.RequestParamsCreator;

import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.TaskListActivityTablet;

public class SetNameFragment extends Fragment{

    EditText editName;
    TextView textDone;
    TextView textClose;
    ViewGroup container;

    /**
     * Set only on tablets, in onAttach; it stays null on phones, where the Done handler never uses
     * it.
     */
    public InterfacePassDataToActivity iPassDataToActivity;
    InputMethodManager imm;
    /**
     * The application context, kept for the reply: on phones the screen finishes before it
     * arrives.
     */
    Context context;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();

        // Only the tablet activity receives the updated settings data
        if (!Functions.isPhone) {
            try {
                iPassDataToActivity = (InterfacePassDataToActivity) activity;
            } catch (ClassCastException e) {
                // A tablet host without the interface fails at attach time, with the activity
                // named in the message.
                throw new ClassCastException(activity.toString() + " must implement InterfacePassDataToActivity");
            }
            Log.i("MY", "interfaceDataCommunicator=" + iPassDataToActivity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((Analytics)getActivity().getApplication()).sendTrackEvent("ChangeNameScreen");


        this.container = container;
        this.container.setVisibility(View.VISIBLE);

        View rootView = inflater.inflate(R.layout.fragment_set_name, this.container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final User user = User.getInstance(getActivity().getApplicationContext());
        Typeface font;

        font = Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont();
        TextView textTitle = (TextView) view.findViewById(R.id.text_title);
        textTitle.setTypeface(font);

        font = Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont();
        TextView textLabel = (TextView) view.findViewById(R.id.text_label);
        textLabel.setTypeface(font);

        // Kept in a field so the Done handler can hide the keyboard from the name field.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        textClose = (TextView) view.findViewById(R.id.text_close);
        font = Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont();
        textClose.setTypeface(font);
        textClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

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

        textDone = (TextView) view.findViewById(R.id.text_done);
        font = Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont();
        textDone.setTypeface(font);
        textDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                imm.hideSoftInputFromWindow(editName.getWindowToken(), 0);

                // The literal text "null" is refused, matching RegisterFragment, which reads a
                // first_name of "null" as no name.
                if(editName.getText().toString().equals("null")){
                    Toast.makeText(getActivity(), "This name not allowed", Toast.LENGTH_LONG).show();
                }
                else{
                    // The name is changed locally before the request is sent, so the local value
                    // stands whatever the server replies.
                    user.setName(editName.getText().toString());
                    SharedPreferences sPref = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = sPref.edit();
                    ed.putBoolean("name_edit", true);
                    ed.apply();

                    // The user id is appended to the path_change_name string: an id of 42 ends the
                    // path with 42.
                    RequestClient client = new RequestClient(true, getString(R.string.path_change_name) + user.getId(),
                            new RequestParamsCreator("first_name", editName.getText().toString())
                                    .getParams(),
                            responseHandler,
                            getActivity().getApplicationContext());
                    client.put();

                    if(Functions.isPhone) {
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                    else{
                        // Hides this panel right after sending, without waiting for the reply.
                        container.setVisibility(View.INVISIBLE);
                        iPassDataToActivity.updateSettingsData("SOMETHING FOR NOTHING");
                    }
                }
            }
        });

        editName = (EditText) view.findViewById(R.id.edit_name);
        editName.setText(user.getName());
        font = Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont();
        editName.setTypeface(font);
        editName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Runs on every edit, so typing the original name back hides Done again. With a
                // stored "Sam", "Sa" shows Done and "Sam" hides it.
                if(editName.getText().toString().equals(user.getName()))
                    textDone.setVisibility(View.GONE);
                else
                    textDone.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The text was set before the watcher was added, so the watcher never saw it. The first
        // visibility is settled here instead.
        if(editName.getText().toString().equals(user.getName()))
            textDone.setVisibility(View.GONE);
    }




    /**
     * The reply may arrive after the phone activity has finished, so the flag is cleared through
     * the stored context. A failure leaves the flag true.
     */
    AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            super.onSuccess(statusCode, headers, responseBody);
            SharedPreferences sPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sPref.edit();
            ed.putBoolean("name_edit", false);
            ed.apply();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            super.onFailure(statusCode, headers, responseBody, error);
        }
    };

    /**
     * Callback a tablet host must implement so the Done handler can ask it to refresh its
     * settings.
     */
    public interface InterfacePassDataToActivity {
        public void updateSettingsData(String s);
    }

}
