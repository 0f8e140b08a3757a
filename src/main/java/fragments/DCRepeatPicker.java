/*
 * Builds in code a repeat-setting panel: a label, an on/off switch whose knob slides by animation,
 * and a column of four choices (daily, weekly, monthly, yearly). The current choice is held as a
 * cron-style string in `cron`, which is seeded from the static `cron` of TimeDatePickerActivity or
 * TimeDatePickerFragment, depending on Functions.isPhone. Every click goes through one shared
 * listener. It changes `cron`, repaints the highlighted row and the switch through drawThings, and
 * then writes the value back into that same static field through setValues. onCreateView must run
 * initViews before initValues, because initValues reads and changes views that initViews creates.
 */
package fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import data.Fonts;

import java.util.GregorianCalendar;

import other.Functions;

import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.TimeDatePickerActivity;

public class DCRepeatPicker extends Fragment {

    /* ALL PARAMETERS */
    final private String CRON_NO_REPEAT = "-1";
    /**
     * The patterns are six space-separated fields that differ only in which position holds 1. They
     * and the "-1" no-repeat value are final fields with literal initializers, which makes them
     * compile-time constants; the string switch in drawThings needs that to use them as case
     * labels.
     */
    final private String CRON_WEEKLY = "* * * * 1 *";
    final private String CRON_MONTHLY = "* * * 1 * *";
    final private String CRON_YEARLY = "* * * * * 1";
    final private String CRON_DAILY = "* * 1 * * *";
    /**
     * View IDs given to the switch and the four choice rows so that repeatClickListener can tell
     * them apart by getId(). They must stay distinct and constant to serve as case labels.
     */
    final private int ID_SWITCHER = 600000;
    final private int ID_WEEKLY_BUTTON = 600001;
    final private int ID_MONTHLY_BUTTON = 600002;
    final private int ID_YEARLY_BUTTON = 600003;
    final private int ID_DAILY_BUTTON = 600004;
    /* END OF PARAMETERS */

    /* VIEWS */
    TextView textRepeat;
    TextView textWeekly;
    TextView textMonthly;
    TextView textYearly;
    TextView textDayly;
    RelativeLayout switcher;
    RelativeLayout repeatPicker;
    LinearLayout layoutRepeatTypes;
    /**
     * Both animations move the knob 48dp, which is the 80dp track width minus the 32dp knob width.
     * fillAfter keeps the knob drawn at the end position after the animation, while its layout
     * rule stays aligned left.
     */
    TranslateAnimation toLeftAnimation;
    TranslateAnimation toRightAnimation;
    /* END OF VIEWS */

    ImageView imageSwitchbutton;

    /**
     * Pattern chosen in this picker. It starts as no repeat and is replaced by the shared value in
     * initValues.
     */
    private String cron = CRON_NO_REPEAT;

    /**
     * Whether the knob is currently drawn in the on position. switcherTurnOn compares against it
     * so the slide and the image swap happen only on a real change.
     */
    boolean switcherOn = false;

    /**
     * Resolved once in onCreateView before initViews, which paints every row with the default
     * pair. drawThings switches the selected row to the active pair.
     */
    int defaultBgColor;
    int defaultTextColor;
    int activeBgColor;
    int activeTextColor;

    /**
     * Colors are loaded first because initViews uses them. initValues runs next because it needs
     * the built views. The returned root is a RelativeLayout made in code, so inflater and
     * container play no part.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultBgColor = getResources().getColor(R.color.light_gray_background);
        defaultTextColor = getResources().getColor(R.color.dark_text);
        activeBgColor = getResources().getColor(R.color.blue_background);
        activeTextColor = getResources().getColor(R.color.white_text);

        initViews();
        initValues();
        return repeatPicker;
    }

    private void initViews() {

        repeatPicker = new RelativeLayout(getActivity());

        textRepeat = new TextView(getActivity());
        RelativeLayout.LayoutParams textRepeatLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // The label sits 32dp from the left and 80dp from the top, the same top margin the switch
        // uses, so the two line up on one row.
        textRepeatLp.setMargins(
                Functions.fromDpToPixels(getActivity(), 32),
                Functions.fromDpToPixels(getActivity(), 80),
                0,
                0
        );
        textRepeatLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textRepeatLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textRepeat.setLayoutParams(textRepeatLp);
        textRepeat.setTypeface(Fonts.getInstance(getActivity()).getRegularFont());
        textRepeat.setTextSize(18);
        textRepeat.setText(getActivity().getString(R.string.repeat_task));
        textRepeat.setTextColor(defaultTextColor);

        // The switch track is 80x32dp. Its 32x32dp knob image starts aligned left, which is the
        // off position.
        switcher = new RelativeLayout(getActivity());
        switcher.setId(ID_SWITCHER);
        switcher.setBackgroundResource(R.drawable.switch_button_background);
        RelativeLayout.LayoutParams switcherLp = new RelativeLayout.LayoutParams(
                Functions.fromDpToPixels(getActivity(), 80),
                Functions.fromDpToPixels(getActivity(), 32)
        );
        switcherLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        switcherLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        switcherLp.setMargins(
                0,
                Functions.fromDpToPixels(getActivity(), 80),
                Functions.fromDpToPixels(getActivity(), 16),
                0);
        switcher.setLayoutParams(switcherLp);
        imageSwitchbutton = new ImageView(getActivity());
        imageSwitchbutton.setImageResource(R.drawable.switch_button_off);
        RelativeLayout.LayoutParams imageLp = new RelativeLayout.LayoutParams(
                Functions.fromDpToPixels(getActivity(), 32),
                Functions.fromDpToPixels(getActivity(), 32)
        );
        imageLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        imageSwitchbutton.setLayoutParams(imageLp);
        switcher.addView(imageSwitchbutton);
        // The whole track receives clicks, not only the knob.
        switcher.setOnClickListener(repeatClickListener);

        // Runs from 48dp back to 0 and plays when turning off, returning the knob from its drawn
        // on position to the left edge.
        toLeftAnimation = new TranslateAnimation(Functions.fromDpToPixels(getActivity(), 48), 0, 0, 0);
        toLeftAnimation.setFillAfter(true);
        toLeftAnimation.setDuration(300);

        toRightAnimation = new TranslateAnimation(0, Functions.fromDpToPixels(getActivity(), 48), 0, 0);
        toRightAnimation.setFillAfter(true);
        toRightAnimation.setDuration(300);

        // The choice column spans the full width and is pinned to the bottom of the root. Rows are
        // added top to bottom as daily, weekly, monthly and yearly, with a 1px transparent spacer
        // between each pair.
        layoutRepeatTypes = new LinearLayout(getActivity());
        layoutRepeatTypes.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams layoutRepeatTypesLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        layoutRepeatTypesLp.setMargins(0, 0, 0, 0);
        layoutRepeatTypesLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutRepeatTypes.setLayoutParams(layoutRepeatTypesLp);

        textWeekly = new TextView(getActivity());
        textWeekly.setId(ID_WEEKLY_BUTTON);
        textWeekly.setBackgroundColor(defaultBgColor);
        textWeekly.setText(getActivity().getString(R.string.repeat_weekly));
        textWeekly.setTypeface(Fonts.getInstance(getActivity()).getRegularFont());
        textWeekly.setTextSize(20);
        textWeekly.setTextColor(defaultTextColor);
        textWeekly.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams textWeeklyLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                Functions.fromDpToPixels(getActivity(), 60)
        );
        textWeekly.setLayoutParams(textWeeklyLp);
        textWeekly.setOnClickListener(repeatClickListener);

        textMonthly = new TextView(getActivity());
        textMonthly.setId(ID_MONTHLY_BUTTON);
        textMonthly.setBackgroundColor(defaultBgColor);
        textMonthly.setText(getActivity().getString(R.string.repeat_monthly));
        textMonthly.setTypeface(Fonts.getInstance(getActivity()).getRegularFont());
        textMonthly.setTextSize(20);
        textMonthly.setTextColor(defaultTextColor);
        textMonthly.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams textMonthlyLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                Functions.fromDpToPixels(getActivity(), 60)
        );
        textMonthly.setLayoutParams(textMonthlyLp);
        textMonthly.setOnClickListener(repeatClickListener);

        textYearly = new TextView(getActivity());
        textYearly.setId(ID_YEARLY_BUTTON);
        textYearly.setBackgroundColor(defaultBgColor);
        textYearly.setText(getActivity().getString(R.string.repeat_yearly));
        textYearly.setTypeface(Fonts.getInstance(getActivity()).getRegularFont());
        textYearly.setTextSize(20);
        textYearly.setTextColor(defaultTextColor);
        textYearly.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams textYearlyLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                Functions.fromDpToPixels(getActivity(), 60)
        );
        textYearly.setLayoutParams(textYearlyLp);
        textYearly.setOnClickListener(repeatClickListener);

        textDayly = new TextView(getActivity());
        textDayly.setId(ID_DAILY_BUTTON);
        textDayly.setBackgroundColor(defaultBgColor);
        textDayly.setText(getActivity().getString(R.string.repeat_daily));
        textDayly.setTypeface(Fonts.getInstance(getActivity()).getRegularFont());
        textDayly.setTextSize(20);
        textDayly.setTextColor(defaultTextColor);
        textDayly.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams textDaylyLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                Functions.fromDpToPixels(getActivity(), 60)
        );
        textDayly.setLayoutParams(textDaylyLp);
        textDayly.setOnClickListener(repeatClickListener);

        ImageView divider0 = new ImageView(getActivity());
        divider0.setLayoutParams(
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        1
                ));
        divider0.setBackgroundColor(getResources().getColor(R.color.transparent));
        ImageView divider1 = new ImageView(getActivity());
        divider1.setLayoutParams(
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        1
                ));
        divider1.setBackgroundColor(getResources().getColor(R.color.transparent));
        ImageView divider2 = new ImageView(getActivity());
        divider2.setLayoutParams(
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        1
                ));
        divider2.setBackgroundColor(getResources().getColor(R.color.transparent));

        layoutRepeatTypes.addView(textDayly);
        layoutRepeatTypes.addView(divider0);
        layoutRepeatTypes.addView(textWeekly);
        layoutRepeatTypes.addView(divider1);
        layoutRepeatTypes.addView(textMonthly);
        layoutRepeatTypes.addView(divider2);
        layoutRepeatTypes.addView(textYearly);

        repeatPicker.addView(switcher);
        repeatPicker.addView(textRepeat);
        repeatPicker.addView(layoutRepeatTypes);
    }

    /**
     * For any shared pattern other than no repeat, the knob is first aligned right and given the
     * on image. drawThings then calls switcherTurnOn(true), and since switcherOn is still false,
     * that call sets the knob back to left alignment and plays the slide to the right, so the
     * visible on position comes from the fillAfter animation. A pattern outside the five constants
     * leaves no row highlighted.
     */
    private void initValues() {
        cron = (Functions.isPhone) ? TimeDatePickerActivity.cron : TimeDatePickerFragment.cron;
        if (!cron.equals(CRON_NO_REPEAT)) {
            RelativeLayout.LayoutParams imageLp = (RelativeLayout.LayoutParams) imageSwitchbutton.getLayoutParams();
            // Passing 0 as the rule's anchor removes the left alignment so that the right
            // alignment can take effect.
            imageLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            imageLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            imageSwitchbutton.setLayoutParams(imageLp);
            imageSwitchbutton.setImageResource(R.drawable.switch_button_on);
        }
        drawThings();
    }

    /**
     * This returns local midnight of today, 00:00:00.000.
     */
    private long getTodayStart() {
        // Uses the current time in the default time zone. Zeroing the four time-of-day fields
        // gives the start of today.
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
        cal.set(GregorianCalendar.MINUTE, 0);
        cal.set(GregorianCalendar.SECOND, 0);
        cal.set(GregorianCalendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /* ALL LISTENERS */
    View.OnClickListener repeatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // The switch toggles. From no repeat it turns on with daily as the default, and
                // from any other pattern it turns off. For example, "-1" becomes CRON_DAILY, and
                // CRON_YEARLY becomes "-1".
                case ID_SWITCHER:
                    if (CRON_NO_REPEAT.equals(cron))
                        cron = CRON_DAILY;
                    else
                        cron = CRON_NO_REPEAT;
                    break;
                case ID_WEEKLY_BUTTON:
                    cron = CRON_WEEKLY;
                    break;
                case ID_MONTHLY_BUTTON:
                    cron = CRON_MONTHLY;
                    break;
                case ID_YEARLY_BUTTON:
                    cron = CRON_YEARLY;
                    break;
                case ID_DAILY_BUTTON:
                    cron = CRON_DAILY;
                    break;
                // An unknown id leaves cron unchanged, but the view is still redrawn and the value
                // is still written back.
                default:
                    break;
            }
            // The view is repainted first and the value published second. drawThings reads only
            // the local cron, so the shared field is not yet needed at that point.
            drawThings();
            setValues();
        }
    };

    /**
     * All four rows are reset to the default colors before at most one is highlighted, so changing
     * the choice never leaves two rows lit. Each repeating pattern also turns the switch on and no
     * repeat turns it off, while an unrecognised string changes neither the rows nor the switch.
     */
    protected void drawThings() {
        textWeekly.setBackgroundColor(defaultBgColor);
        textWeekly.setTextColor(defaultTextColor);
        textMonthly.setBackgroundColor(defaultBgColor);
        textMonthly.setTextColor(defaultTextColor);
        textYearly.setBackgroundColor(defaultBgColor);
        textYearly.setTextColor(defaultTextColor);
        textDayly.setBackgroundColor(defaultBgColor);
        textDayly.setTextColor(defaultTextColor);
        switch (cron) {
            case CRON_WEEKLY:
                switcherTurnOn(true);
                textWeekly.setBackgroundColor(activeBgColor);
                textWeekly.setTextColor(activeTextColor);
                break;
            case CRON_MONTHLY:
                switcherTurnOn(true);
                textMonthly.setBackgroundColor(activeBgColor);
                textMonthly.setTextColor(activeTextColor);
                break;
            case CRON_YEARLY:
                switcherTurnOn(true);
                textYearly.setBackgroundColor(activeBgColor);
                textYearly.setTextColor(activeTextColor);
                break;
            case CRON_DAILY:
                switcherTurnOn(true);
                textDayly.setBackgroundColor(activeBgColor);
                textDayly.setTextColor(activeTextColor);
                break;
            case CRON_NO_REPEAT:
                switcherTurnOn(false);
                break;
            default:
                break;
        }
    }

    /**
     * The knob's layout is reset to left alignment on each call, and the on position is drawn only
     * by toRightAnimation with fillAfter. The image swap and the animation happen only when the
     * state flips, so a repeated call with the same value just re-sets the layout.
     */
    private void switcherTurnOn(boolean turnOn) {
        RelativeLayout.LayoutParams imageLp = (RelativeLayout.LayoutParams) imageSwitchbutton.getLayoutParams();
        imageLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        imageLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        imageSwitchbutton.setLayoutParams(imageLp);
        if (!switcherOn && turnOn) {
            imageSwitchbutton.setImageResource(R.drawable.switch_button_on);
            imageSwitchbutton.startAnimation(toRightAnimation);
        }
        if (switcherOn && !turnOn) {
            imageSwitchbutton.setImageResource(R.drawable.switch_button_off);
            imageSwitchbutton.startAnimation(toLeftAnimation);
        }
        switcherOn = turnOn;
    }

    /**
     * On phones this writes to the activity's static fields, and otherwise to
     * TimeDatePickerFragment's. The check reads the shared cron before it is overwritten. When
     * repeating is turned on from no repeat and no deadline is set (-1), the deadline becomes
     * today's local midnight. For example, if the switch is tapped while the shared cron is "-1"
     * and deadlineDate is -1, deadlineDate becomes getTodayStart() and then cron becomes
     * CRON_DAILY. A deadline that is already set is kept.
     */
    private void setValues() {
        if (Functions.isPhone) {
            if (TimeDatePickerActivity.cron.equals(CRON_NO_REPEAT) && TimeDatePickerActivity.deadlineDate == -1)
                TimeDatePickerActivity.deadlineDate = getTodayStart();
            TimeDatePickerActivity.cron = cron;
        } else {
            if (TimeDatePickerFragment.cron.equals(CRON_NO_REPEAT) && TimeDatePickerFragment.deadlineDate == -1)
                TimeDatePickerFragment.deadlineDate = getTodayStart();
            TimeDatePickerFragment.cron = cron;
        }
    }
}
