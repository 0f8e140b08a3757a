/*
 * Builds the account screen in code as a ScrollView of views: the account email, remaining time,
 * subscription type, a buy button, a feedback button, three settings rows (name, email, password)
 * and a log-out button. onCreateView stores the activity, the application context and the User
 * singleton before calling initViews, because every view reads from them. Views are placed by a
 * chain of RelativeLayout BELOW rules keyed on hard-coded ids, and settingsListener dispatches on
 * the same ids. Each click branches on Functions.isPhone: phones start activities, while tablets
 * swap fragments into settings_fragment_holder of TaskListActivityTablet. A phone purchase returns
 * through onActivityResult, which refreshes the subscription labels.
 */
package fragments;

import analytics.Analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import data.CMData;
import data.Fonts;
import data.User;

import other.Functions;
import other.FunctionsMarketing;
import other.RequestClient;

import ru.belmetro.ctrlmanager.EmailActivity;
import ru.belmetro.ctrlmanager.PurchaseActivity;
import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.SetNameActivity;
import ru.belmetro.ctrlmanager.SetPasswordActivity;
import ru.belmetro.ctrlmanager.TaskListActivityPhone;
import ru.belmetro.ctrlmanager.TaskListActivityTablet;

public class TabProfile extends Fragment {
	/**
	 * Kept for the click handlers, which cast it to TaskListActivityTablet on tablets and use it
	 * to reach CMData and the Analytics application.
	 */
	Activity activity;
	/**
	 * The application context builds most views and is handed to RequestClient at log-out.
	 */
	Context context;
	User user;
	ScrollView scroll;
	RelativeLayout profile;
	
	/**
	 * These are static, so each onCreateView overwrites them with the value views of the newest
	 * rows. Any other code holding them sees only the last instance created.
	 */
	public static TextView nameTV;
	public static TextView emailTV;
	public static TextView passTV;
	TextView textLabel;
	TextView textLogOut;

	/**
	 * These two are fields rather than locals because onActivityResult rewrites their text after a
	 * purchase.
	 */
	TextView textSubType;
	TextView  textRemainTime;
	
	/**
	 * The request code passed to startActivityForResult for PurchaseActivity. onActivityResult
	 * matches it, so any other code is ignored.
	 */
	static final int PURCHASE_REQUEST = 12316;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((Analytics) getActivity().getApplication()).sendTrackEvent("AccountScreen");
		activity = getActivity();
		context = getActivity().getApplicationContext();
		user = User.getInstance(context);
		initViews(inflater);
		// The ScrollView is the root returned to the framework, and profile is its single child.
		return scroll;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only RESULT_OK refreshes the labels, so a cancelled purchase leaves them unchanged. Both
	    // values are read again from User, so the labels show whatever the purchase flow stored
	    // there.
	    if (resultCode == Activity.RESULT_OK) {
	        if (requestCode == PURCHASE_REQUEST) 
	        {
	        	textRemainTime.setText(user.getRemainTimeString());
				textSubType.setText(user.getAccountType());
	        }
	    }
	}
	
	/**
	 * Creates every view, sets its id and layout rules, then attaches everything at the end. Rules
	 * refer to ids, not to instances, so the ids must be set before the views are added.
	 */
	private void initViews(LayoutInflater inflater) {
		// grayBGColor is also used for the separator lines, so they match the screen background
		// and look like gaps between the rows.
		int grayBGColor = getResources().getColor(R.color.gray_tab_active);
		int textColor = getResources().getColor(R.color.white_text);
		Typeface fontBold = Fonts.getInstance(context).getBoldFont();
		Typeface fontRegular = Fonts.getInstance(context).getRegularFont();
		
		scroll = new ScrollView(context);
		
		profile= new RelativeLayout(context);
		// WRAP_CONTENT height lets profile grow past the screen, so the ScrollView can scroll it.
		profile.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		scroll.setBackgroundColor(grayBGColor);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		scroll.setLayoutParams(lp);
		scroll.setPadding(0, Functions.fromDpToPixels(context, 0), 0, Functions.fromDpToPixels(context, 0));

		TextView textAccEmail = new TextView(context);
		// 3000 anchors the vertical chain 3000, 3001, 3002, 30010, 30011, 30012, 3003, 1004 and
		// then the log-out button. Each view sits BELOW the one before it, so changing or
		// duplicating an id breaks the layout below that point.
		textAccEmail.setId(3000);
		textAccEmail.setText(user.getEmail());
		textAccEmail.setTextSize(23);
		textAccEmail.setTypeface(fontBold);
		textAccEmail.setTextColor(textColor);
		LayoutParams emailLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		emailLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		emailLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		emailLp.setMargins(0, Functions.fromDpToPixels(getActivity(), 30), 0, 0);
		textAccEmail.setLayoutParams(emailLp);
		
		textRemainTime = new TextView(context);
		textRemainTime.setId(3001);
		textRemainTime.setText(user.getRemainTimeString());
		textRemainTime.setTextSize(18);
		textRemainTime.setTypeface(fontRegular);
		textRemainTime.setTextColor(textColor);
		LayoutParams remainLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		remainLp.addRule(RelativeLayout.BELOW, 3000);
		remainLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		remainLp.setMargins(0, Functions.fromDpToPixels(getActivity(), 5), 0, 0);
		textRemainTime.setLayoutParams(remainLp);
		
		// A full-width bar, 50dp high, that sits 15dp below the remaining-time text. The label
		// sits at its left edge and the account type at its right edge, both vertically centred.
		RelativeLayout layoutSubType = new RelativeLayout(context);
		layoutSubType.setId(3002);
		layoutSubType.setBackgroundColor(getResources().getColor(R.color.settings_background));
		LayoutParams subLp = new LayoutParams(LayoutParams.MATCH_PARENT, Functions.fromDpToPixels(context, 50));
		subLp.addRule(RelativeLayout.BELOW, 3001);
		subLp.setMargins(0, Functions.fromDpToPixels(context, 15), 0, 0);
		
		TextView textSubscription = new TextView(context);
		// 30021 and 30022 matter only inside layoutSubType. No BELOW rule refers to them.
		textSubscription.setId(30021);
		textSubscription.setText(getString(R.string.subscription_type));
		textSubscription.setTextSize(18);
		textSubscription.setTypeface(fontRegular);
		textSubscription.setTextColor(textColor);
		LayoutParams subTextLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		subTextLp.addRule(RelativeLayout.CENTER_VERTICAL);
		subTextLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		subTextLp.setMargins(Functions.fromDpToPixels(getActivity(), 16), 0, 0, 0);
		textSubscription.setLayoutParams(subTextLp);
		
		textSubType = new TextView(context);
		textSubType.setId(30022);
		textSubType.setText(user.getAccountType());
		textSubType.setTextSize(18);
		textSubType.setTypeface(fontRegular);
		textSubType.setTextColor(getResources().getColor(R.color.green_text));
		LayoutParams subTypeTextLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		subTypeTextLp.addRule(RelativeLayout.CENTER_VERTICAL);
		subTypeTextLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		subTypeTextLp.setMargins(0, 0, Functions.fromDpToPixels(getActivity(), 16), 0);
		textSubType.setLayoutParams(subTypeTextLp);
		
		layoutSubType.setLayoutParams(subLp);
		layoutSubType.addView(textSubscription);
		layoutSubType.addView(textSubType);
		
		TextView textBuy = new TextView(context);
		textBuy.setId(30010);
		textBuy.setText(getString(R.string.subscription_buy));
		textBuy.setTextSize(21);
		textBuy.setTypeface(fontRegular);
		textBuy.setTextColor(textColor);
		textBuy.setBackgroundResource(R.drawable.rounded_button_blue_push);
		textBuy.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// On a phone, the purchase opens for a result so onActivityResult can refresh the labels.
		// On a tablet, PurchaseFragment replaces the settings holder instead, and that path never
		// reaches onActivityResult here.
		textBuy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (Functions.isPhone) {
					startActivityForResult(new Intent(activity, PurchaseActivity.class), PURCHASE_REQUEST);
				}
				else {
					PurchaseFragment purchaseFragment = new PurchaseFragment();
					// The tablet branch assumes the host activity is TaskListActivityTablet, and
					// the cast fails with any other host.
					getFragmentManager().beginTransaction().replace(R.id.settings_fragment_holder, 
							purchaseFragment).commit();
					((TaskListActivityTablet) getActivity()).showFragmentHolder();
					((TaskListActivityTablet) getActivity()).showFragmentsRL();
				}
			}
		});
		// Full width minus 16dp side margins, 50dp high, and 30dp below the subscription bar (id
		// 3002).
		LayoutParams buyLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Functions.fromDpToPixels(context, 50));
		buyLp.addRule(RelativeLayout.BELOW, 3002);
		buyLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		buyLp.setMargins(Functions.fromDpToPixels(getActivity(), 16), Functions.fromDpToPixels(getActivity(), 30), 
				Functions.fromDpToPixels(getActivity(), 16), 0);
		textBuy.setLayoutParams(buyLp);
		
		TextView textQuestions = new TextView(context);
		textQuestions.setId(30011);
		textQuestions.setText(getString(R.string.subscription_question));
		textQuestions.setTextSize(19);
		textQuestions.setTypeface(fontRegular);
		textQuestions.setTextColor(textColor);
		textQuestions.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		LayoutParams questionsLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		questionsLp.addRule(RelativeLayout.BELOW, 30010);
		questionsLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		questionsLp.setMargins(0, Functions.fromDpToPixels(getActivity(), 30), 0, 0);
		textQuestions.setLayoutParams(questionsLp);
		
		TextView textWriteUs = new TextView(context);
		textWriteUs.setId(30012);
		textWriteUs.setText(getString(R.string.subscription_write_us));
		textWriteUs.setTextSize(19);
		textWriteUs.setTypeface(fontRegular);
		textWriteUs.setTextColor(textColor);
		textWriteUs.setBackgroundResource(R.drawable.rounded_background_profile);
		textWriteUs.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		textWriteUs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Starts the feedback email flow with the host activity.
				FunctionsMarketing.sendFeedBackEmail(getActivity());
			}
		});
		LayoutParams writeUsLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				Functions.fromDpToPixels(context, 50));
		writeUsLp.addRule(RelativeLayout.BELOW, 30011);
		writeUsLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		writeUsLp.setMargins(Functions.fromDpToPixels(getActivity(), 16), Functions.fromDpToPixels(getActivity(), 10), 
				Functions.fromDpToPixels(getActivity(), 16), 0);
		textWriteUs.setLayoutParams(writeUsLp);
		
		// The 30dp bottom margin is the gap above the settings card, which sits BELOW this label
		// (id 3003).
		textLabel = new TextView(getActivity());
		textLabel.setId(3003);
		textLabel.setText(getString(R.string.profile_title));
		textLabel.setTextSize(19);
		textLabel.setTypeface(fontRegular);
		textLabel.setTextColor(textColor);
		LayoutParams labelLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelLp.addRule(RelativeLayout.BELOW, 30012);
		labelLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		labelLp.setMargins(0, Functions.fromDpToPixels(getActivity(), 30), 0, Functions.fromDpToPixels(getActivity(), 30));
		textLabel.setLayoutParams(labelLp);
		
		LinearLayout layoutSettings = new LinearLayout(getActivity());
		// Id 1004 is read back through getId() for the log-out button's BELOW rule.
		layoutSettings.setId(1004);
		layoutSettings.setOrientation(LinearLayout.VERTICAL);
		layoutSettings.setBackgroundResource(R.drawable.rounded_background_profile);
		LayoutParams settingsLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT);
		settingsLp.addRule(RelativeLayout.BELOW, 3003);
		settingsLp.setMargins(Functions.fromDpToPixels(getActivity(), 16), 0, 
				Functions.fromDpToPixels(getActivity(), 16), Functions.fromDpToPixels(getActivity(), 16));
		layoutSettings.setLayoutParams(settingsLp);
		
		// Inflating with layoutSettings as parent but attachToRoot false gives the row
		// LinearLayout params from the XML without adding it. It is added later in display order.
		View nameRow = inflater.inflate(R.layout.settings_row, layoutSettings, false);
		// 1001, 1002, 1003 and 1005 are the case labels in settingsListener, so an id changed here
		// must change there too.
		nameRow.setId(1001);
		nameRow.setOnClickListener(settingsListener);
		ImageView imageNotActivated = (ImageView) nameRow.findViewById(R.id.image_not_activated);
		// The not-activated marker is hidden on all three rows.
		imageNotActivated.setVisibility(View.GONE);
		((TextView) nameRow.findViewById(R.id.text_setting_name)).setTypeface(fontRegular);
		((TextView) nameRow.findViewById(R.id.text_setting_name)).setText(getString(R.string.name));
		nameTV = (TextView) nameRow.findViewById(R.id.text_setting_value);
		nameTV.setTypeface(fontRegular);
		// Only the name row shows a current value. The email and password value texts start empty.
		nameTV.setText(user.getName());

		View emailRow = inflater.inflate(R.layout.settings_row, layoutSettings, false);
		emailRow.setId(1002);
		emailRow.setOnClickListener(settingsListener);
		imageNotActivated = (ImageView) emailRow.findViewById(R.id.image_not_activated);
		imageNotActivated.setVisibility(View.GONE);
		((TextView) emailRow.findViewById(R.id.text_setting_name)).setTypeface(fontRegular);
		((TextView) emailRow.findViewById(R.id.text_setting_name)).setText(getString(R.string.email));
		emailTV = (TextView) emailRow.findViewById(R.id.text_setting_value);
		emailTV.setTypeface(fontRegular);
		emailTV.setText("");

		View passwordRow = inflater.inflate(R.layout.settings_row, layoutSettings, false);
		passwordRow.setId(1003);
		passwordRow.setOnClickListener(settingsListener);
		imageNotActivated = (ImageView) passwordRow.findViewById(R.id.image_not_activated);
		imageNotActivated.setVisibility(View.GONE);
		((TextView) passwordRow.findViewById(R.id.text_setting_name)).setTypeface(fontRegular);
		((TextView) passwordRow.findViewById(R.id.text_setting_name)).setText(getString(R.string.change_pass));
		passTV = (TextView) passwordRow.findViewById(R.id.text_setting_value);
		passTV.setTypeface(fontRegular);
		passTV.setText("");
		
		// There are two separate lines because a View can have only one parent. Each is a 2dp
		// strip between two rows.
		ImageView line = new ImageView(getActivity());
		line.setBackgroundColor(grayBGColor);
		line.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Functions.fromDpToPixels(getActivity(), 2)));
		ImageView line2 = new ImageView(getActivity());
		line2.setBackgroundColor(grayBGColor);
		line2.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Functions.fromDpToPixels(getActivity(), 2)));

		
		// The log-out button shares settingsListener and is dispatched by its id, 1005.
		textLogOut = new TextView(getActivity());
		textLogOut.setBackgroundResource(R.drawable.rounded_corners_white_transparent);
		textLogOut.setId(1005);
		textLogOut.setText(getString(R.string.log_out));
		textLogOut.setTypeface(fontRegular);
		textLogOut.setTextSize(18);
		textLogOut.setTextColor(textColor);
		textLogOut.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		textLogOut.setOnClickListener(settingsListener);
		LayoutParams logOutLp = new LayoutParams(LayoutParams.MATCH_PARENT, Functions.fromDpToPixels(getActivity(), 50));
		// Placed under the settings card (id 1004), with 30dp above and below and 16dp side
		// margins.
		logOutLp.addRule(RelativeLayout.BELOW, layoutSettings.getId());
		logOutLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		logOutLp.setMargins(Functions.fromDpToPixels(getActivity(), 16), Functions.fromDpToPixels(getActivity(), 30), 
				Functions.fromDpToPixels(getActivity(), 16), Functions.fromDpToPixels(getActivity(), 30));
		textLogOut.setLayoutParams(logOutLp);

		// Order here is display order, because layoutSettings is a vertical LinearLayout.
		layoutSettings.addView(nameRow);
		layoutSettings.addView(line);
		layoutSettings.addView(emailRow);
		layoutSettings.addView(line2);
		layoutSettings.addView(passwordRow);

		// The order of adding to the RelativeLayout does not set position. The BELOW rules do, as
		// long as every referenced id is among these siblings.
		profile.addView(textAccEmail);
		profile.addView(textRemainTime);
		profile.addView(layoutSubType);
		profile.addView(textBuy);
		profile.addView(textQuestions);
		profile.addView(textWriteUs);
		profile.addView(textLabel);
		profile.addView(layoutSettings);
		profile.addView(textLogOut);
		
		// A ScrollView takes a single direct child, so everything goes into profile first.
		scroll.addView(profile);
	}
	
	/**
	 * A field initializer, so it exists before onCreateView calls initViews, which attaches it to
	 * the rows. An id with no case does nothing.
	 */
	View.OnClickListener settingsListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if (Functions.isPhone) {
				switch (view.getId()) {
				case 1001:
					startActivity(new Intent(getActivity(), SetNameActivity.class));
					break;
				case 1002:
					startActivity(new Intent(getActivity(), EmailActivity.class));
					break;
				case 1003:
					startActivity(new Intent(getActivity(), SetPasswordActivity.class));
					break;
				case 1005:
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle(getString(R.string.log_out_title));
					// The confirmation names the account being signed out, using the current email
					// from User.
					alert.setMessage(getString(R.string.log_out_message) + " " + user.getEmail() + "?");
					alert.setInverseBackgroundForced(true);
					alert.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Sends a DELETE to the log-out path with empty params and a bare
							// handler, so the response is not examined. Local data is wiped right
							// away without waiting for it.
							RequestClient client = new RequestClient(true, getString(R.string.path_log_out),
									new RequestParams(), new AsyncHttpResponseHandler(), context);
							client.delete();
							

							// Clears local data, then resets User to a signed-out state: id -1,
							// empty token, name and email, and an empty JSON array for the email
							// list.
							CMData.getInstance(activity).deleteLocalData();
							user.setId(-1);
							user.setToken("");
							user.setEmail("");
							user.setName("");
							user.setEmails("[]");
							user.setId(-1);
							dialog.dismiss();
							// Starts a fresh task-list activity and then finishes this one, so
							// Back does not return to the signed-out account screen.
							startActivity(new Intent(getActivity(), TaskListActivityPhone.class));
							((Analytics) activity.getApplication()).sendTrackEvent("logoutBtnClk");
							getActivity().finish();
						}
					});
					alert.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Declining only closes the dialog and leaves the account
									// untouched.
									dialog.dismiss();
								}
							});
					alert.create().show();
					break;
				}
			}
			else {
				switch (view.getId()) {
				// Each tablet row replaces the settings holder with its edit fragment under a
				// fixed tag. It then calls showFragmentHolder and showFragmentsRL so the holder
				// becomes visible.
				case 1001:
					((TaskListActivityTablet) activity).getSupportFragmentManager().beginTransaction().replace(R.id.settings_fragment_holder, 
							new SetNameFragment(), "set_name_fragment").commit();
					((TaskListActivityTablet) activity).showFragmentHolder();
					((TaskListActivityTablet) activity).showFragmentsRL();
					break;
				case 1002:
					((TaskListActivityTablet) activity).getSupportFragmentManager().beginTransaction().replace(R.id.settings_fragment_holder, 
							new SetEmailFragment(), "set_email_fragment").commit();
					((TaskListActivityTablet) activity).showFragmentHolder();
					((TaskListActivityTablet) activity).showFragmentsRL();
					break;
				case 1003:
					((TaskListActivityTablet) activity).getSupportFragmentManager().beginTransaction().replace(R.id.settings_fragment_holder, 
							new SetPasswordFragment(), "set_password_fragment").commit();
					((TaskListActivityTablet) activity).showFragmentHolder();
					((TaskListActivityTablet) activity).showFragmentsRL();
					break;
				case 1005:
					// Same confirmation as on the phone, except that confirming restarts
					// TaskListActivityTablet and sends no analytics event.
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle(getString(R.string.log_out_title));
					alert.setMessage(getString(R.string.log_out_message) + " " + user.getEmail() + "?");
					alert.setInverseBackgroundForced(true);
					alert.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							RequestClient client = new RequestClient(true, getString(R.string.path_log_out),
									new RequestParams(), new AsyncHttpResponseHandler(), context);
							client.delete();
							

							// The same reset as on the phone: local data is deleted and User
							// returns to the signed-out values.
							CMData.getInstance(activity).deleteLocalData();
							user.setId(-1);
							user.setToken("");
							user.setEmail("");
							user.setName("");
							user.setEmails("[]");
							user.setId(-1);
							dialog.dismiss();
							startActivity(new Intent(getActivity(), TaskListActivityTablet.class));
							getActivity().finish();
						}
					});
					alert.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
								}
							});
					alert.create().show();
					break;
				}
			}
		}
	};
}
