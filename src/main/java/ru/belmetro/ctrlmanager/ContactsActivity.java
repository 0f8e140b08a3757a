/*
 * Edits the primary email contact of one person held in CMData, found by the guid intent extra.
 * The person's contacts text is parsed as a JSON array, and the entry with primary 1 is shown in
 * the input, which turns green while it holds a valid email. Save rejects an invalid address with
 * a toast, clears the whole list when the input is empty, or updates or appends the primary entry.
 * The result is then stored on the person, the persons file is rewritten and an edit request is
 * sent.
 */
package ru.belmetro.ctrlmanager;

import analytics.Analytics;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import cylaro.CMPerson;

import data.CMData;
import data.Fonts;
import data.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import other.Functions;
import other.ToastShower;

public class ContactsActivity extends Activity {

    /**
     * Static, and overwritten from the send_task extra each time the fragment view is created;
     * save reads it to decide whether to report RESULT_OK.
     */
    static boolean sendTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new ContactsFragment())
                    .commit();
        }
    }


    public static class ContactsFragment extends Fragment {


        TextView textName;
        TextView textSave;
        AutoCompleteTextView autoView;

        String guid;

        // Contacts text that cannot be read (empty, for example) leaves an empty list with no
        // primary entry, which saving fills.
        JSONArray contactsArray = new JSONArray();

        /**
         * Index of the entry with primary 1, or -1 when there is none; set once in onViewCreated
         * and used by save to update that entry in place.
         */
        int primaryIndex = -1;

        public ContactsFragment() {

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ((Analytics) getActivity().getApplication()).sendTrackEvent("PersonContactsEditScreen");

            View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
            // Key into the CMData person map, used both to load and to save.
            guid = getActivity().getIntent().getStringExtra("guid");
            sendTask = getActivity().getIntent().getBooleanExtra("send_task", false);
            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            ((TextView) view.findViewById(R.id.text_title)).setTypeface(Fonts.getInstance(getActivity()).getRegularFont());

            textName = (TextView) view.findViewById(R.id.text_name);
            textName.setTypeface(Fonts.getInstance(getActivity()).getRegularFont());
            textName.setText(CMData.getInstance(getActivity()).getPersonMap().get(guid).getText());

            textSave = (TextView) view.findViewById(R.id.text_save);
            textSave.setTypeface(Fonts.getInstance(getActivity()).getRegularFont());
            textSave.setOnClickListener(buttonsListener);

            autoView = (AutoCompleteTextView) view.findViewById(R.id.auto_contact);
            String contacts = CMData.getInstance(getActivity()).getPersonMap().get(guid).getContacts();

            try {
                contactsArray = new JSONArray(contacts);
                // primaryIndex is assigned before the entry is read, so it keeps what getPrimary
                // found even if reading the contact below throws.
                primaryIndex = getPrimary();
                autoView.setText(contactsArray.getJSONObject(primaryIndex).getString("contact"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Colours the loaded text once here; the watcher below fires only on later edits.
            if (Functions.emailIsValid(autoView.getText().toString())) {
                autoView.setTextColor(getResources().getColor(R.color.green_text));
            } else {
                autoView.setTextColor(getResources().getColor(R.color.dark_text));

            }

            autoView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if (Functions.emailIsValid(s.toString())) {
                        autoView.setTextColor(getResources().getColor(R.color.green_text));
                    } else {
                        autoView.setTextColor(getResources().getColor(R.color.dark_text));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }


        View.OnClickListener buttonsListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.text_save:
                        // Non-empty text that is not a valid email shows a toast and breaks out of
                        // the switch, so nothing is saved and the screen stays open; empty text
                        // skips this check.
                        if (autoView.getText().toString().trim().length() > 0) {
                            if (!Functions.emailIsValid(autoView.getText().toString())) {
                                ToastShower.show(getActivity().getApplicationContext(), getString(R.string.text_check_email), Gravity.CENTER);
                                break;
                            }
                        }
                        // Empty input replaces the list with a new empty array, dropping every
                        // contact, not only the primary one.
                        if (autoView.getText().toString().trim().length() == 0) {
                            contactsArray = new JSONArray();
                        } else {
                            try {
                                // With no primary entry, the new contact is appended after the
                                // entries already there.
                                if (primaryIndex == -1) {
                                    JSONObject contact = new JSONObject();
                                    contact.put("user_id", User.getInstance(getActivity().getApplicationContext()).getId());
                                    contact.put("type", "email");
                                    contact.put("contact", autoView.getText().toString());
                                    contact.put("primary", 1);

                                    contactsArray.put(contact);
                                } else {
                                    // The existing primary entry is changed in place, so any other
                                    // keys it holds survive; for example, an entry at index 2 gets
                                    // the current user id, type email and the typed address right
                                    // there.
                                    contactsArray.getJSONObject(primaryIndex).put("user_id", User.getInstance(getActivity().getApplicationContext()).getId());
                                    contactsArray.getJSONObject(primaryIndex).put("type", "email");
                                    contactsArray.getJSONObject(primaryIndex).put("contact", autoView.getText().toString());
                                    contactsArray.getJSONObject(primaryIndex).put("primary", 1);
                                }
                            } catch (Exception e) {

                            }
                        }
                        // The new contacts text is stored on the person before the file is
                        // rewritten and the edit request is sent, so both see the updated person.
                        CMData.getInstance(getActivity()).getPersonMap().get(guid).setContacts(contactsArray.toString());
                        CMData.getInstance(getActivity()).rewritePersonsFile();
                        CMData.getInstance(getActivity()).editPersonRequest(CMData.getInstance(getActivity()).getPersonMap().get(guid));
                        // Without send_task the result stays at the activity default,
                        // RESULT_CANCELED.
                        if (sendTask) {
                            getActivity().setResult(Activity.RESULT_OK);
                        }
                        getActivity().finish();
                        break;
                }
            }
        };

        /**
         * Scans in order and returns the first index whose primary value is 1, or -1 if none
         * matches; an entry whose primary cannot be read as an int is logged and skipped. For
         * [{primary:0},{primary:1},{primary:1}] it returns 1.
         */
        private int getPrimary(){
            for (int i = 0; i < contactsArray.length(); i++){
                try {
                    if (contactsArray.getJSONObject(i).getInt("primary") == 1){
                        return i;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return  -1;
        }
    }
}
