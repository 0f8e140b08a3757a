/*
 * Lists the user's email addresses, parsed as a JSON array from User, one row per entry, plus a
 * row for adding another address while there are fewer than five. Each address row's view id is
 * its index in that array, which the click listener uses to open EditEmailActivity with the entry;
 * the add row opens AddEmailActivity. Whenever either screen returns, onActivityResult rebuilds
 * the whole list from User, so changes made there show up.
 */
package ru.belmetro.ctrlmanager;

import analytics.Analytics;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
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

public class EmailActivity extends Activity {

    /**
     * One request code serves both child screens; onActivityResult does not check it.
     */
    static final int REQUEST = 12093;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new EmailsFragment())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public static class EmailsFragment extends Fragment {


        LinearLayout layoutEmails;

        TextView textAddEmail;
        TextView textLabel;
        TextView textClose;

        JSONArray emails;
        /**
         * Kept so onActivityResult can rebuild the list in the same view.
         */
        View root;

        public EmailsFragment() {
            // Required empty public constructor
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            ((Analytics) getActivity().getApplication()).sendTrackEvent("EmailsListScreen");


            View rootView = inflater.inflate(R.layout.fragment_email, container, false);

            return rootView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            root = view;
            initData(root);
        }

        /**
         * Builds the list from scratch on each call, so it can run again on the same view without
         * leaving duplicate rows.
         */
        public void initData(View view) {
            textLabel = (TextView) view.findViewById(R.id.text_label);
            textLabel.setTypeface(Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont());

            textClose = (TextView) view.findViewById(R.id.text_close);
            textClose.setTypeface(Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont());
            textClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });

            layoutEmails = (LinearLayout) view.findViewById(R.id.layout_emails);

            // Clearing removes the label along with the old rows, so the label is added back first
            // to stay at the top.
            layoutEmails.removeAllViews();

            layoutEmails.addView(textLabel);

            try {

                // Text from getEmails that does not parse as a JSON array leaves the list with
                // only the label.
                emails = new JSONArray(User.getInstance(getActivity().getApplicationContext()).getEmails());


                for (int i = 0; i < emails.length(); i++) {
                    JSONObject emailJson = emails.getJSONObject(i);
                    String address = emailJson.getString("email");
                    // Inflated without a parent, so its size and padding are set in code below.
                    RelativeLayout emailLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.settings_row, null);

                    emailLayout.setBackgroundResource(R.drawable.rounded_background_profile);
                    emailLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Functions.fromDpToPixels(getActivity().getApplicationContext(), 50)));
                    // The id is the entry's index: the third address gets id 2, and a click on it
                    // opens emails entry 2.
                    emailLayout.setId(i);
                    emailLayout.setOnClickListener(buttonsListener);
                    emailLayout.setPadding(Functions.fromDpToPixels(getActivity().getApplicationContext(), 16), 0, Functions.fromDpToPixels(getActivity().getApplicationContext(), 16), 0);
                    ((TextView) emailLayout.findViewById(R.id.text_setting_name)).setTypeface(Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont());
                    ((TextView) emailLayout.findViewById(R.id.text_setting_name)).setText(address);

                    // Only an activated value of 1 hides the warning icon and turns the address
                    // green. A missing email or activated key throws and ends the build at that
                    // row, so neither later rows nor the add row appear.
                    if (emailJson.getInt("activated") == 1) {
                        emailLayout.findViewById(R.id.image_not_activated).setVisibility(View.GONE);
                        ((TextView) emailLayout.findViewById(R.id.text_setting_name)).setTextColor(getResources().getColor(R.color.green_text));
                    }

                    layoutEmails.addView(emailLayout);
                }

                // With five or more addresses there is no add row, so no more addresses can be
                // added here.
                if (emails.length() < 5) {
                    RelativeLayout layoutAdd = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.settings_row, null);
                    layoutAdd.setBackgroundResource(R.drawable.rounded_background_profile);
                    layoutAdd.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Functions.fromDpToPixels(getActivity().getApplicationContext(), 50)));
                    // Whenever this row exists, address ids only run from 0 to 3, so 1000 cannot
                    // clash with them.
                    layoutAdd.setId(1000);
                    layoutAdd.setOnClickListener(buttonsListener);
                    layoutAdd.setPadding(Functions.fromDpToPixels(getActivity().getApplicationContext(), 16), 0, Functions.fromDpToPixels(getActivity().getApplicationContext(), 16), 0);
                    ((TextView) layoutAdd.findViewById(R.id.text_setting_name)).setTypeface(Fonts.getInstance(getActivity().getApplicationContext()).getRegularFont());
                    ((TextView) layoutAdd.findViewById(R.id.text_setting_name)).setText(getString(R.string.additional_email));
                    layoutAdd.findViewById(R.id.image_not_activated).setVisibility(View.GONE);
                    layoutEmails.addView(layoutAdd);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        View.OnClickListener buttonsListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {

                    case 1000:
                        startActivityForResult(new Intent(getActivity(), AddEmailActivity.class), REQUEST);
                        break;
                    default:
                        try {
                            // Passes the entry's JSON text as email and its position as index.
                            startActivityForResult(new Intent(getActivity(), EditEmailActivity.class).putExtra("email", emails.get(view.getId()).toString()).putExtra("index", view.getId()), REQUEST);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                }
            }
        };

        /**
         * Rebuilds for every request and result code, including a cancelled return.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            initData(root);
        }
    }
}
