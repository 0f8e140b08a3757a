/*
 * Lists the user's stored email addresses as rows and, while there are fewer than five, ends the
 * list with a row for adding another. Rows are built from the JSON array text returned by
 * User.getEmails. Each address row gets its array index as view id, and the add row gets
 * ADD_LAYOUT_ID, so one click listener tells them apart by id alone. Tapping an address hands that
 * entry's JSON text and index to an edit screen: EditEmailActivity on phones, EditEmailFragment in
 * the settings holder on tablets. The add row swaps in AddEmailFragment.
 */
package fragments;

import analytics.Analytics;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import data.Fonts;
import data.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import other.Functions;

import ru.belmetro.ctrlmanager.EditEmailActivity;
import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.TaskListActivityTablet;

public class SetEmailFragment extends Fragment {

    /**
     * Id of the add row. It must not equal any address row id, which run from 0 to the number of
     * emails minus one.
     */
    private final int ADD_LAYOUT_ID = 1000;
    ViewGroup container;
    LinearLayout layoutEmails;

    /**
     * Kept after building so the click listener can fetch the entry whose index equals the tapped
     * view's id.
     */
    JSONArray emails;

    TextView textLabel;
    TextView textAddEmail;
    TextView textClose;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((Analytics)getActivity().getApplication()).sendTrackEvent("EmailsListScreen");

        this.container = container;
        // The holder is shown each time this view is built; a null container is not handled.
        this.container.setVisibility(View.VISIBLE);

        View rootView = inflater.inflate(R.layout.fragment_email, this.container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Typeface font = Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont();

        textLabel = (TextView) view.findViewById(R.id.text_label);
        textLabel.setTypeface(font);
        textLabel.setTypeface(font);

        textClose = (TextView) view.findViewById(R.id.text_close);
        textClose.setTypeface(font);
        textClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Phones close the hosting activity; tablets hide the keyboard and the settings
                // panels of TaskListActivityTablet.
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

        layoutEmails = (LinearLayout) view.findViewById(R.id.layout_emails);
        // Clears the list container, label included, then puts the label back first, so the rows
        // built below follow it.
        layoutEmails.removeAllViews();
        layoutEmails.addView(textLabel);


        try {
            // If an entry fails to parse, the catch below stops the loop. Rows already added stay,
            // and the add row is skipped.
            emails = new JSONArray(User.getInstance(getActivity().getApplicationContext()).getEmails());
            for(int i=0; i < emails.length(); i++) {
                JSONObject emailJson = emails.getJSONObject(i);
                String address = emailJson.getString("email");

                RelativeLayout emailLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.settings_row, null);
                emailLayout.setBackgroundResource(R.drawable.rounded_background_profile);
                emailLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Functions.fromDpToPixels(getActivity().getApplicationContext(), 50)));
                // The row's id is its index, which is how the click listener finds its entry in
                // emails.
                emailLayout.setId(i);
                emailLayout.setOnClickListener(buttonsListener);
                emailLayout.setPadding(Functions.fromDpToPixels(getActivity().getApplicationContext(), 16), 0, Functions.fromDpToPixels(getActivity().getApplicationContext(), 16), 0);


                ((TextView) emailLayout.findViewById(R.id.text_setting_name)).setTypeface(font);
                ((TextView) emailLayout.findViewById(R.id.text_setting_name)).setText(address);
                // Only an activated value of 1 hides the not-activated icon and colours the
                // address green. Any other value keeps the icon.
                if (emailJson.getInt("activated") == 1) {
                    emailLayout.findViewById(R.id.image_not_activated).setVisibility(View.GONE);
                    ((TextView) emailLayout.findViewById(R.id.text_setting_name)).setTextColor(
                            getResources().getColor(R.color.green_text)
                    );
                }
                layoutEmails.addView(emailLayout);
            }

            // Three addresses get an add row; five do not.
            if (emails.length() < 5) {
                RelativeLayout layoutAdd = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.settings_row, null);
                layoutAdd.setBackgroundResource(R.drawable.rounded_background_profile);
                layoutAdd.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Functions.fromDpToPixels(getActivity().getApplicationContext(), 50)));
                layoutAdd.setId(ADD_LAYOUT_ID);
                layoutAdd.setOnClickListener(buttonsListener);
                layoutAdd.setPadding(Functions.fromDpToPixels(getActivity().getApplicationContext(), 16), 0, Functions.fromDpToPixels(getActivity().getApplicationContext(), 16), 0);

                ((TextView) layoutAdd.findViewById(R.id.text_setting_name)).setTypeface(font);
                ((TextView) layoutAdd.findViewById(R.id.text_setting_name)).setText(getString(R.string.additional_email));

                // The add row never shows the not-activated icon.
                layoutAdd.findViewById(R.id.image_not_activated).setVisibility(View.GONE);

                layoutEmails.addView(layoutAdd);
            }

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    View.OnClickListener buttonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case ADD_LAYOUT_ID:
                    Log.i("MY", "SetNameFragment");
                    getFragmentManager().beginTransaction().replace(R.id.settings_fragment_holder, new AddEmailFragment(), "AddEmailFragment").commit();
                    break;
                default:
                    try {
						if(Functions.isPhone) {
							startActivity(new Intent(getActivity(), EditEmailActivity.class)
									.putExtra("email", emails.get(view.getId()).toString())
									.putExtra("index", view.getId()));
						}
						else{
                            EditEmailFragment f = new EditEmailFragment();
                            Bundle args = new Bundle();
                            // The whole JSON object text of the entry is passed as "email", not
                            // just the address, together with its index.
                            args.putString("email", emails.get(view.getId()).toString());
                            args.putInt("index", view.getId());

                            f.setArguments(args);
							getFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.settings_fragment_holder, f, "EditEmailFragment")
                                    .commit();
						}
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
 					// This sits outside the try, so on phones the list activity closes even when
 					// the lookup above threw.
 					if(Functions.isPhone)
						getActivity().finish();
                    break;
            }
        }
    };

}
