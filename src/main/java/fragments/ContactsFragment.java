/*
 * Lets the user edit a person's primary email contact, keyed by the guid that onCreateView reads
 * from the activity intent or the fragment arguments. onViewCreated loads that person's contacts
 * JSON, finds the entry flagged primary and shows its address, colouring it green while the text
 * is a valid email. Saving rejects non-blank text that is not a valid email, then updates or
 * appends the primary entry, or empties the list when the field is blank. The result is written
 * back to the person, the persons file is rewritten, an edit request is sent and the fragment
 * holder is hidden, optionally triggering the task fragment's send button.
 */
package fragments;

import analytics.Analytics;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.TaskListActivityTablet;

public class ContactsFragment extends Fragment {

	AutoCompleteTextView autoView;
	TextView textName, textSave;
	CMData cmData;
	String guid;
	Boolean sendTask;
	// Contacts text that cannot be read (empty, for example) leaves an empty list with no
	// primary entry, which saving fills.
	JSONArray contactsArray = new JSONArray();
	/**
	 * Index of the entry whose "primary" is 1, or -1 when there is none; set once in onViewCreated
	 * and read on save to choose between updating that entry and appending a new one.
	 */
	int primaryIndex = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Analytics analyticsApp = (Analytics) getActivity().getApplication();
		analyticsApp.sendTrackEvent("PersonContactsEditScreen");

		cmData = CMData.getInstance(getActivity());
		View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);

		// Functions.isPhone picks the source of the guid and send_task values, the host intent or
		// the fragment arguments; send_task defaults to false in both cases.
		if (Functions.isPhone) {
			guid = getActivity().getIntent().getStringExtra("guid");
			sendTask = getActivity().getIntent().getBooleanExtra("send_task", false);
		} else {
			guid = getArguments().getString("guid");
			sendTask = getArguments().getBoolean("send_task", false);
		}

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		Typeface regularFont = Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont();
		((TextView) view.findViewById(R.id.text_title)).setTypeface(regularFont);
		textName = (TextView) view.findViewById(R.id.text_name);
		textName.setTypeface(regularFont);
		// guid must be a key of the person map, since get returns null for a missing key and
		// getText would then throw.
		textName.setText(cmData.getPersonMap().get(guid).getText());

		textSave = (TextView) view.findViewById(R.id.text_save);
		textSave.setTypeface(regularFont);
		textSave.setOnClickListener(buttonsListener);

		autoView = (AutoCompleteTextView) view.findViewById(R.id.auto_contact);
		String contacts = cmData.getPersonMap().get(guid).getContacts();

		try {
			contactsArray = new JSONArray(contacts);
			// When no entry is primary, getPrimary returns -1, the lookup at index -1 throws
			// JSONException, and the field stays as it was while primaryIndex keeps -1.
			primaryIndex = getPrimary();
			autoView.setText(contactsArray.getJSONObject(primaryIndex).getString("contact"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Sets the starting colour by hand because the watcher below is added after setText and
		// does not see the loaded address.
		if (Functions.emailIsValid(autoView.getText().toString()))
			autoView.setTextColor(getResources().getColor(R.color.green_text));
		else
			autoView.setTextColor(getResources().getColor(R.color.dark_text));

		autoView.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (Functions.emailIsValid(s.toString()))
					autoView.setTextColor(getResources().getColor(R.color.green_text));
				else
					autoView.setTextColor(getResources().getColor(R.color.dark_text));
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		autoView.requestFocus();

	}

	/**
	 * Scans in order and returns the first index whose "primary" reads as int 1; an entry missing
	 * that key throws inside the loop and is skipped, so a later entry can still match.
	 */
	private int getPrimary() {
		for (int i = 0; i < contactsArray.length(); i ++) {
			try {
				if (contactsArray.getJSONObject(i).getInt("primary") == 1)
					return i;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	View.OnClickListener buttonsListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			switch (view.getId()) {
			case R.id.text_save:
				// Blank text is allowed and means "no contact"; only non-blank text that fails the
				// email check shows the toast and stops the save.
				if (autoView.getText().toString().trim().length() > 0 && !Functions.emailIsValid(autoView.getText().toString())) {
					ToastShower.show(getActivity().getApplicationContext(), getString(R.string.text_check_email), Gravity.CENTER);
					break;
				}
				// Blank input replaces the whole array, so every entry is dropped, not just the
				// primary one.
				if (autoView.getText().toString().trim().length() == 0)
					contactsArray = new JSONArray();
				else
					try {
						// With no primary entry a new one is appended after the entries already
						// there.
						if (primaryIndex == -1) {
							JSONObject contact = new JSONObject();
							contact.put("user_id", User.getInstance(getActivity().getApplicationContext()).getId());
							contact.put("type", "email");
							contact.put("contact", autoView.getText().toString());
							contact.put("primary", 1);
							contactsArray.put(contact);
						} else {
							// Updating in place keeps any other keys of the entry and overwrites
							// these four, tagging the entry with the current user's id.
							contactsArray.getJSONObject(primaryIndex).put("user_id", User.getInstance(getActivity().getApplicationContext()).getId());
							contactsArray.getJSONObject(primaryIndex).put("type", "email");
							contactsArray.getJSONObject(primaryIndex).put("contact", autoView.getText().toString());
							contactsArray.getJSONObject(primaryIndex).put("primary", 1);
						}
					} catch (Exception e) {
					}

				// The in-memory person is updated first so that both the rewritten file and the
				// edit request carry the new contacts string.
				cmData.getPersonMap().get(guid).setContacts(contactsArray.toString());
				cmData.rewritePersonsFile();
				cmData.editPersonRequest(cmData.getPersonMap().get(guid));
				
				// These casts need the host to be TaskListActivityTablet and, with send_task, a
				// TaskFragment tagged "task_fragment" whose send button is clicked after both
				// panels are hidden.
				if (sendTask) {
					((TaskListActivityTablet)getActivity()).hideFragmentHolder();
					((TaskListActivityTablet)getActivity()).hideFragmentsRL();
					((TaskFragment) getActivity().getSupportFragmentManager().findFragmentByTag("task_fragment")).textSend.performClick();
				} else
					((TaskListActivityTablet)getActivity()).hideFragmentHolder();
				break;
			default:
				break;
			}
		}
	};
}
