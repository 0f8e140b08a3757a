/*
 * Builds, entirely in code, a time-of-day picker: a large hours:minutes readout with an on/off
 * switch, a 24-cell hour bar, a 12-cell minute bar and a row of reminder choices. onCreateView
 * reads the deadline, time flag and reminder value from static fields of TimeDatePickerActivity on
 * phones or TimeDatePickerFragment otherwise, builds the view tree, then replays that state onto
 * the views. Taps on the clock, switch and reminder row, and DOWN or MOVE touches on the bars,
 * change withTime, selectedHour, selectedMinute and alarm and redraw the matching views. Each such
 * change ends in setValues, which writes the fields back to the same static source. Switching the
 * time on from either bar also sends a synthetic touch to the other bar so both show a value.
 */
package fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import data.Fonts;

import java.util.GregorianCalendar;

import other.Functions;

import ru.belmetro.ctrlmanager.R;
import ru.belmetro.ctrlmanager.TimeDatePickerActivity;

/**
 * Views, colours and the current selection live in instance fields. The four listeners are field
 * initializers, so they already exist when initViews attaches them, and they read and write the
 * same fields that setValues publishes.
 */
public class DCTimePicker extends Fragment {
    /**
     * Measured width of the container in pixels, taken once in onCreateView. Every cell width,
     * reminder slot and touch threshold is a fraction of it, so the bars assume they span this
     * full width.
     */
    int width;

    /**Values shared with the hosting picker*/
    boolean withTime;
    /**
     * Hour of day, 0 to 23, shown on the clock and written out by setValues.
     */
    int selectedHour;
    /**
     * Minute shown on the clock. The minute bar only sets multiples of 5 (0 to 55), while a value
     * read from the stored deadline can be any minute from 0 to 59.
     */
    int selectedMinute;
    /**
     * Reminder choice: -1 for none, 0 for the bell alone, and 900, 1800 or 3600 for the 15, 30 and
     * 60 options. The listeners assign only these values; getValues copies whatever the static
     * state holds.
     */
    int alarm;

    /**Layout*/
    RelativeLayout timePicker;
    /**
     * layoutHours and layoutMinutes receive the touches. Their cells in hourCells and minuteCells
     * are shown or hidden to draw how far each bar is filled.
     */
    RelativeLayout layoutClock, layoutHours, layoutMinutes, layoutReminders;
    LinearLayout hourCells, minuteCells;
    ImageView imageBell, imageSwitchbutton;
    /**
     * textHours, textDots and textMinutes form the readout; text15, text30 and text60 are the
     * reminder options.
     */
    TextView text15, text30, text60, textDots, textHours, textMinutes;
    RelativeLayout switcher;
    /**
     * Slide the switch knob by 50dp; see initClock.
     */
    TranslateAnimation toLeftAnimation, toRightAnimation;

    /**Settings*/
    int defaultBgColor;
    /**
     * Fill colour of the bar cells, background of the chosen reminder and colour of the clock
     * digits while the time is on. defaultBgColor is the digit colour while it is off.
     */
    int activeBgColor;
    int lightTextColor;
    int defaultTextColor;
    int activeTextColor;
    Typeface font;

    /**View's IDs*/
    private final int ID_IMAGE_BELL = 700001;
    /**
     * These ids are the cases of remindersClickListener's switch and the anchors of the RIGHT_OF
     * rules, so they must stay distinct from each other and from the literal ids 700005 to 700012
     * given to the layouts.
     */
    private final int ID_TEXT_15 = 700002;
    private final int ID_TEXT_30 = 700003;
    private final int ID_TEXT_60 = 700004;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before any view is built, because initHours, initMinutes and initReminders size
        // their children from it.
        width = container.getMeasuredWidth();

        // Order matters: getValues loads the colours, font and selection that initViews uses, and
        // initValues needs the views that initViews creates.
        getValues();
        initViews();
        initValues();

        return timePicker;
    }


    /** Copies the picker's current values*/
    private void getValues(){
        long deadlineDate;
        // The shared state lives on TimeDatePickerActivity on phones and on TimeDatePickerFragment
        // otherwise. setValues writes back to the class chosen by the same flag.
        if (Functions.isPhone) {
            deadlineDate = TimeDatePickerActivity.deadlineDate;
            withTime = TimeDatePickerActivity.withTime;
            alarm = TimeDatePickerActivity.alarmPreInterval;
        }
        else {
            deadlineDate = TimeDatePickerFragment.deadlineDate;
            withTime = TimeDatePickerFragment.withTime;
            alarm = TimeDatePickerFragment.alarmPreInterval;
        }

        // Only hour and minute are taken out, in the default time zone. The date part stays in the
        // static field, and setValues later replaces just these two fields on it.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(deadlineDate);
        selectedHour = cal.get(GregorianCalendar.HOUR_OF_DAY);
        selectedMinute = cal.get(GregorianCalendar.MINUTE);

        // Colours and font must be loaded here, before initViews, since every view created there
        // reads these fields.
        defaultBgColor = getResources().getColor(R.color.light_gray_background);
        activeBgColor = getResources().getColor(R.color.blue_background);
        defaultTextColor = getResources().getColor(R.color.dark_text);
        activeTextColor = getResources().getColor(R.color.white_text);
        lightTextColor = getResources().getColor(R.color.light_text);
        font = Fonts.getInstance(getActivity()).getRegularFont();
    }


    /**
     * Builds the view tree in the order the layout rules need. initReminders runs first because
     * layoutMinutes sits above layoutReminders. initMinutes comes before initHours because
     * layoutHours sits above layoutMinutes, and initClock comes last because layoutClock sits
     * above layoutHours. Changing the order would read the id of a layout not yet created.
     */
    private void initViews(){
        // Layout
        timePicker = new RelativeLayout(getActivity());

        layoutReminders = new RelativeLayout(getActivity()); //    =  LAYOUT REMINDERS  =
        // Fixed id, so textRemind and layoutMinutes can place themselves above this row with
        // RelativeLayout.ABOVE.
        layoutReminders.setId(700005);
        RelativeLayout.LayoutParams layoutRemindersLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                Functions.fromDpToPixels(getActivity(), 50));
        layoutRemindersLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutReminders.setLayoutParams(layoutRemindersLp);
        // Fills the row now; the width/4 slots built there need width to be set already.
        initReminders();

        TextView textRemind = new TextView(getActivity()); //       "Remind" field    =
        textRemind.setTypeface(font);
        textRemind.setTextSize(18);
        textRemind.setTextColor(lightTextColor);
        textRemind.setText(getString(R.string.remind));
        RelativeLayout.LayoutParams textRemindLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        textRemindLp.addRule(RelativeLayout.ABOVE, layoutReminders.getId());
        textRemindLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textRemindLp.setMargins(Functions.fromDpToPixels(getActivity(), 10), 0, 0, Functions.fromDpToPixels(getActivity(), 5));
        textRemind.setLayoutParams(textRemindLp);

        switcher = new RelativeLayout(getActivity()); //       switcher RelativeLayout    =
        switcher.setBackgroundResource(R.drawable.switch_button_background);
        RelativeLayout.LayoutParams switcherLp = new RelativeLayout.LayoutParams(
                Functions.fromDpToPixels(getActivity(), 80),
                Functions.fromDpToPixels(getActivity(), 31));
        switcherLp.addRule(RelativeLayout.CENTER_VERTICAL);
        switcherLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Switch track, 80dp by 31dp, later placed inside layoutClock, vertically centred and 40dp
        // from the right edge.
        switcherLp.setMargins(0,0,Functions.fromDpToPixels(getActivity(), 40), 0);
        switcher.setLayoutParams(switcherLp);

        imageSwitchbutton = new ImageView(getActivity()); //       imageSwitchButton    =
        // The knob starts on the left with the off image; initValues moves it to the right when
        // the stored state has the time on.
        imageSwitchbutton.setImageResource(R.drawable.switch_button_off);
        RelativeLayout.LayoutParams imageLp = new RelativeLayout.LayoutParams(
                Functions.fromDpToPixels(getActivity(), 30),
                Functions.fromDpToPixels(getActivity(), 30));
        imageLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        imageSwitchbutton.setLayoutParams(imageLp);
        switcher.addView(imageSwitchbutton);
        // Tapping the track toggles the time on or off, the same as tapping the clock digits.
        switcher.setOnClickListener(clockClickListener);

        initMinutes();
        initHours();
        initClock();

        // The switch can only be added here, after initClock has created layoutClock.
        layoutClock.addView(switcher);

        // Children added later draw on top. layoutClock fills the area above the hour bar and is
        // added last, with the switch inside it.
        timePicker.addView(layoutReminders);
        timePicker.addView(textRemind);
        timePicker.addView(layoutMinutes);
        timePicker.addView(layoutHours);
        timePicker.addView(layoutClock);
    }


    /**View's states match the values taken from the picker*/
    private void initValues(){
        //Clock is activate
        if (withTime) {
            // Digits take activeBgColor while the time is on; the grey off look comes from
            // initClock.
            textHours.setTextColor(activeBgColor);
            textMinutes.setTextColor(activeBgColor);
            textDots.setTextColor(activeBgColor);

            // Pads to two digits, for example 7 becomes "07". The listeners parse these texts back
            // with Integer.valueOf.
            if (selectedHour < 10) textHours.setText("0"+selectedHour);
            else textHours.setText(""+selectedHour);

            if (selectedMinute < 10) textMinutes.setText("0"+selectedMinute);
            else textMinutes.setText(""+selectedMinute);


            // Fills the hour bar up to the selected hour. Example with width 480: hour 5 gives
            // 480*6/24 + 1 = 121. That passes the thresholds 20*i + 1 only for i = 0..5, so six
            // cells are shown.
            float x = width * (selectedHour+1) / 24 + 1;
            for (int i = 0; i < 24; i++){
                if (x > ((width * i) / 24) + 1) hourCells.getChildAt(i).setVisibility(View.VISIBLE);
                else hourCells.getChildAt(i).setVisibility(View.INVISIBLE);
            }

            // Same fill for the 12 five-minute cells. Example with width 480: minute 25 gives
            // 480*25/60 + 3 = 203, which passes 40*i + 1 only for i = 0..5, so six cells (0 to 25)
            // are shown. The product is integer-divided before the 3 is added.
            float x1 = width * selectedMinute / 60 + 3;
            for (int i = 0; i < 12; i++){
                if (x1 > ((width * i) / 12) + 1) minuteCells.getChildAt(i).setVisibility(View.VISIBLE);
                else minuteCells.getChildAt(i).setVisibility(View.INVISIBLE);
            }

            // Moves the knob to the right edge without animation. With an 80dp track and a 30dp
            // knob, the knob ends 50dp from the left, the same offset toRightAnimation ends at, so
            // both ways of showing "on" put it in one place.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)imageSwitchbutton.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            imageSwitchbutton.setLayoutParams(lp);
            imageSwitchbutton.setImageResource(R.drawable.switch_button_on);

        }
        // Alarm is activate
        switch (alarm){
            // Each case first sets alarm to -1 because remindersClickListener toggles: if it saw
            // its own value already stored, it would clear the reminder instead of drawing it as
            // chosen. The listener also turns the clock on if withTime is false, and it ends with
            // setValues. Any other alarm value matches no case and leaves the row as built.
            case 0 : {
                alarm = -1;
                remindersClickListener.onClick(imageBell);
                break;
            }
            case 900 : {
                alarm = -1;
                remindersClickListener.onClick(text15);
                break;
            }
            case 1800 : {
                alarm = -1;
                remindersClickListener.onClick(text30);
                break;
            }
            case 3600 : {
                alarm = -1;
                remindersClickListener.onClick(text60);
                break;
            }
        }

    }


    /**
     * Publishes the selection to the static picker state. Every listener action ends here, so the
     * stored deadline carries the hour and minute now shown.
     */
    private void setValues(){
        //If date is not defined, deadline is set for today on 00:00:01
        if (Functions.isPhone) {
            if (TimeDatePickerActivity.deadlineDate == -1) {
                GregorianCalendar cal = new GregorianCalendar();
                cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
                cal.set(GregorianCalendar.MINUTE, 0);
                cal.set(GregorianCalendar.SECOND, 1);
                TimeDatePickerActivity.deadlineDate = cal.getTimeInMillis();
            }
        }
        else {
            if (TimeDatePickerFragment.deadlineDate == -1) {
                GregorianCalendar cal = new GregorianCalendar();
                cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
                cal.set(GregorianCalendar.MINUTE, 0);
                cal.set(GregorianCalendar.SECOND, 1);
                TimeDatePickerFragment.deadlineDate = cal.getTimeInMillis();
            }
        }

        // The date comes from the stored deadline, which is no longer -1 at this point. Only
        // HOUR_OF_DAY and MINUTE are replaced, so the stored date and seconds are kept; the
        // default case therefore ends at hh:mm:01 today.
        GregorianCalendar cal = new GregorianCalendar();
        if (Functions.isPhone)  cal.setTimeInMillis(TimeDatePickerActivity.deadlineDate);
        else cal.setTimeInMillis(TimeDatePickerFragment.deadlineDate);
        cal.set(GregorianCalendar.HOUR_OF_DAY, selectedHour);
        cal.set(GregorianCalendar.MINUTE, selectedMinute);
        // withTime and alarm are copied as they are, including false and -1 when the time is off.
        if (Functions.isPhone) {
            TimeDatePickerActivity.deadlineDate = cal.getTimeInMillis();
            TimeDatePickerActivity.withTime = withTime;
            TimeDatePickerActivity.alarmPreInterval = alarm;
        }
        else {
            TimeDatePickerFragment.deadlineDate = cal.getTimeInMillis();
            TimeDatePickerFragment.withTime = withTime;
            TimeDatePickerFragment.alarmPreInterval = alarm;
        }
    }


    // ================================================================================================================= INITS
    /**Initialize objects of layoutClock*/
    private void initClock(){
        // Fills the space above the hour bar and holds the big readout and the switch.
        layoutClock = new RelativeLayout(getActivity()); //    = CLOCK LAYOUT =
        layoutClock.setId(700008);
        RelativeLayout.LayoutParams layoutClockLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutClockLp.addRule(RelativeLayout.ABOVE, layoutHours.getId());


        // The minute text is centred and anchors the readout. The colon sits to its left and the
        // hour text to the left of the colon, both bottom-aligned, so the whole readout is
        // positioned from the minute text.
        textMinutes = new TextView(getActivity()); //    == MINUTES ==
        textMinutes.setId(700012);
        RelativeLayout.LayoutParams textMinutesLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        textMinutesLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        textMinutes.setTextSize(60);
        textMinutes.setGravity(Gravity.CENTER);
        textMinutes.setTypeface(font);
        // Grey (defaultBgColor) digits mean the time is off; initValues and the listeners switch
        // them to activeBgColor.
        textMinutes.setTextColor(defaultBgColor);
        textMinutes.setLayoutParams(textMinutesLp);
        textMinutes.setOnClickListener(clockClickListener);
        // These are the placeholders used when the time is switched on without a stored value.
        // clockClickListener and the touch listeners parse the texts, so "08" and "00" give 8:00.
        textMinutes.setText("00");

        textDots = new TextView(getActivity()); //    == ":" ==
        textDots.setId(700010);
        RelativeLayout.LayoutParams textDotssLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        textDotssLp.addRule(RelativeLayout.LEFT_OF, textMinutes.getId());
        textDotssLp.addRule(RelativeLayout.ALIGN_BOTTOM, textMinutes.getId());
        textDots.setTextSize(60);
        textDots.setGravity(Gravity.CENTER_VERTICAL | Gravity.CLIP_HORIZONTAL);
        textDots.setTypeface(font);
        textDots.setTextColor(defaultBgColor);
        textDots.setText(":");
        textDots.setLayoutParams(textDotssLp);

        // Only the hour text has no id, since no layout rule refers to it.
        textHours = new TextView(getActivity()); //    == HOURS ==
        RelativeLayout.LayoutParams textHoursLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        textHoursLp.addRule(RelativeLayout.ALIGN_BOTTOM, textDots.getId());
        textHoursLp.addRule(RelativeLayout.LEFT_OF, textDots.getId());
        textHours.setTextSize(60);
        textHours.setGravity(Gravity.CENTER);
        textHours.setTypeface(font);
        textHours.setTextColor(defaultBgColor);
        textHours.setLayoutParams(textHoursLp);
        textHours.setOnClickListener(clockClickListener);
        textHours.setText("08");

        // Slides the knob from 50dp right back to its laid-out position; it is used when turning
        // the time off.
        toLeftAnimation = new TranslateAnimation(Functions.fromDpToPixels(getActivity(), 50), 0, 0, 0);
        // fillAfter keeps the knob at the end position after the 300 ms run.
        toLeftAnimation.setFillAfter(true);
        toLeftAnimation.setDuration(300);

        // Slides the knob 50dp right of its laid-out position, where fillAfter holds it.
        // clockClickListener resets the layout rule to the left before starting it, so that slide
        // begins at the left edge.
        toRightAnimation = new TranslateAnimation(0, Functions.fromDpToPixels(getActivity(), 50), 0, 0);
        toRightAnimation.setFillAfter(true);
        toRightAnimation.setDuration(300);

        layoutClock.setLayoutParams(layoutClockLp);
        layoutClock.addView(textDots);
        layoutClock.addView(textHours);
        layoutClock.addView(textMinutes);
    }


    /**Initialize objects of layoutHours*/
    private void initHours(){
        // Hour bar, 50dp high with a 10dp gap below, placed above the minute bar.
        layoutHours = new RelativeLayout(getActivity()); //    = HOURS LAYOUT =
        layoutHours.setId(700007);
        RelativeLayout.LayoutParams layoutHoursLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                Functions.fromDpToPixels(getActivity(), 50));
        // Reads layoutMinutes' id, so initMinutes must already have run.
        layoutHoursLp.addRule(RelativeLayout.ABOVE, layoutMinutes.getId());
        layoutHoursLp.setMargins(0, 0, 0, Functions.fromDpToPixels(getActivity(), 10));
        layoutHours.setLayoutParams(layoutHoursLp);
        layoutHours.setBackgroundColor(defaultBgColor);
        // Touches on the whole bar pick the hour; the cells only show the result.
        layoutHours.setOnTouchListener(hoursTouchListener);

        TextView textHour = new TextView(getActivity()); //    == "HOUR" field ==
        RelativeLayout.LayoutParams textHoursLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        textHoursLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        textHour.setTextSize(14);
        textHour.setGravity(Gravity.CENTER);
        textHour.setTypeface(font);
        textHour.setTextColor(lightTextColor);
        textHour.setText(getString(R.string.hours));
        textHour.setLayoutParams(textHoursLp);

        // 24 cells, one per hour, laid out left to right. A cell is visible when its hour is at or
        // before the chosen one.
        hourCells = new LinearLayout(getActivity()); //    == CELLS ==
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        hourCells.setLayoutParams(lp);
        hourCells.setOrientation(LinearLayout.HORIZONTAL);
        hourCells.setDividerDrawable(getResources().getDrawable(R.drawable.divider_for_hours_and_minutes));
        hourCells.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        int _1dp = Functions.fromDpToPixels(getActivity(), 1);
        hourCells.setDividerPadding(Functions.fromDpToPixels(getActivity().getApplicationContext(), _1dp));

        // Gives the pixels left over by width/24 to the first and last cells. Example with width
        // 485: cells are 20 wide, 485 - 480 = 5 pixels are left over, and 5/2 = 2 goes to each end
        // cell, making those 22 wide.
        int standardCellWidth = width/24;
        int sideAdding = (width - standardCellWidth * 24) / 2;
        for (int i = 0; i < 24 ; i++){
            ImageView cell = new ImageView(getActivity());
            int cellWidth;
            if (i == 0 || i == 23) cellWidth = standardCellWidth + sideAdding;
            else cellWidth = standardCellWidth;
            // Each cell is one pixel narrower than its share.
            RelativeLayout.LayoutParams cellLp = new RelativeLayout.LayoutParams(cellWidth-1, RelativeLayout.LayoutParams.MATCH_PARENT);
            cell.setLayoutParams(cellLp);
            cell.setBackgroundColor(activeBgColor);
            // Cells start hidden; initValues or a touch shows them.
            cell.setVisibility(View.INVISIBLE);

            hourCells.addView(cell);
        }

        // The cells are added after the label, so filled cells draw over the label text.
        layoutHours.addView(textHour);
        layoutHours.addView(hourCells);
    }


    /**Initialize objects of layoutMinutes*/
    private void initMinutes(){
        // Minute bar, 50dp high, sitting 60dp above the reminder row.
        layoutMinutes = new RelativeLayout(getActivity()); //   = MINUTES LAYOUT =
        layoutMinutes.setId(700006);
        RelativeLayout.LayoutParams layoutMinutesLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                Functions.fromDpToPixels(getActivity(), 50));
        // Reads layoutReminders' id, which initViews set before calling this.
        layoutMinutesLp.addRule(RelativeLayout.ABOVE, layoutReminders.getId());
        layoutMinutesLp.setMargins(0, 0, 0, Functions.fromDpToPixels(getActivity(), 60));
        layoutMinutes.setLayoutParams(layoutMinutesLp);
        layoutMinutes.setBackgroundColor(getResources().getColor(R.color.drawer_selection));
        layoutMinutes.setOnTouchListener(minutesTouchListener);

        TextView textMinute = new TextView(getActivity()); //    == "MINUTE" field ==
        RelativeLayout.LayoutParams textMinutesLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        textMinutesLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        textMinute.setTextSize(14);
        textMinute.setGravity(Gravity.CENTER);
        textMinute.setTypeface(font);
        textMinute.setTextColor(lightTextColor);
        textMinute.setText(getString(R.string.minutes));
        textMinute.setLayoutParams(textMinutesLp);


        minuteCells = new LinearLayout(getActivity()); //    == CELLS ==
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        minuteCells.setLayoutParams(lp);
        minuteCells.setOrientation(LinearLayout.HORIZONTAL);
        minuteCells.setDividerDrawable(getResources().getDrawable(R.drawable.divider_for_hours_and_minutes));
        minuteCells.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        minuteCells.setDividerPadding(Functions.fromDpToPixels(getActivity().getApplicationContext(), 1));

        // 12 cells of five minutes each, sized like the hour cells. For example, width 485 gives
        // 40-pixel cells with 5 pixels spare, so the two end cells get 42.
        int standardCellWidth = width/12;
        int sideAdding = (width - standardCellWidth * 12) / 2;
        for (int i = 0; i < 12 ; i++){
            ImageView cell = new ImageView(getActivity());
            int cellWidth;
            if (i == 0 || i == 11) cellWidth = standardCellWidth + sideAdding;
            else cellWidth = standardCellWidth;
            RelativeLayout.LayoutParams cellLp = new RelativeLayout.LayoutParams(cellWidth-1, RelativeLayout.LayoutParams.MATCH_PARENT);
            cell.setLayoutParams(cellLp);
            cell.setBackgroundColor(activeBgColor);
            cell.setVisibility(View.INVISIBLE);

            minuteCells.addView(cell);
        }

        layoutMinutes.addView(textMinute);
        layoutMinutes.addView(minuteCells);
    }


    /**Initialize objects of layoutReminders*/
    private void initReminders(){
        // Builds the reminder row as four slots of width/4: the bell, then the 15, 30 and 60
        // options. All four share remindersClickListener, which tells them apart by id.
        imageBell = new ImageView(getActivity());
        imageBell.setId(ID_IMAGE_BELL);
        // Starts in the "no reminder" look: a crossed bell on the divider colour and all three
        // options plain. initValues then applies the stored choice.
        imageBell.setImageResource(R.drawable.ringbell_crossed);
        imageBell.setBackgroundColor(getResources().getColor(R.color.divider_task_activity));
        imageBell.setPadding(0, Functions.fromDpToPixels(getActivity(), 13), 0, Functions.fromDpToPixels(getActivity(), 13));
        RelativeLayout.LayoutParams imageBellLp = new RelativeLayout.LayoutParams(width / 4, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageBellLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        imageBell.setLayoutParams(imageBellLp);
        imageBell.setOnClickListener(remindersClickListener);

        text15 = new TextView(getActivity());
        text15.setId(ID_TEXT_15);
        text15.setTypeface(font);
        text15.setTextSize(16);
        text15.setTextColor(defaultTextColor);
        text15.setText(getString(R.string.reminder15));
        text15.setGravity(Gravity.CENTER);
        text15.setBackgroundColor(defaultBgColor);
        RelativeLayout.LayoutParams text15Lp = new RelativeLayout.LayoutParams(width / 4, RelativeLayout.LayoutParams.MATCH_PARENT);
        // text15 and text30 chain RIGHT_OF the slot before them, while text60 is pinned to the
        // right edge instead of chained.
        text15Lp.addRule(RelativeLayout.RIGHT_OF, imageBell.getId());
        text15.setLayoutParams(text15Lp);
        text15.setOnClickListener(remindersClickListener);

        text30 = new TextView(getActivity());
        text30.setId(ID_TEXT_30);
        text30.setTypeface(font);
        text30.setTextSize(16);
        text30.setTextColor(defaultTextColor);
        text30.setText(getString(R.string.reminder30));
        text30.setGravity(Gravity.CENTER);
        text30.setBackgroundColor(defaultBgColor);
        RelativeLayout.LayoutParams text30Lp = new RelativeLayout.LayoutParams(width / 4, RelativeLayout.LayoutParams.MATCH_PARENT);
        text30Lp.addRule(RelativeLayout.RIGHT_OF, text15.getId());
        text30.setLayoutParams(text30Lp);
        text30.setOnClickListener(remindersClickListener);

        text60 = new TextView(getActivity());
        text60.setId(ID_TEXT_60);
        text60.setTypeface(font);
        text60.setTextSize(16);
        text60.setTextColor(defaultTextColor);
        text60.setText(getString(R.string.reminder60));
        text60.setGravity(Gravity.CENTER);
        text60.setBackgroundColor(defaultBgColor);
        RelativeLayout.LayoutParams text60Lp = new RelativeLayout.LayoutParams(width / 4, RelativeLayout.LayoutParams.MATCH_PARENT);
        text60Lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        text60.setLayoutParams(text60Lp);
        text60.setOnClickListener(remindersClickListener);

        layoutReminders.addView(imageBell);
        layoutReminders.addView(text15);
        layoutReminders.addView(text30);
        layoutReminders.addView(text60);

        int notifDividerColor = getResources().getColor(R.color.notification_divider);
        ImageView upBorder = new ImageView(getActivity());
        upBorder.setBackgroundColor(notifDividerColor);
        RelativeLayout.LayoutParams upBorderLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                Functions.fromDpToPixels(getActivity(), 1));
        upBorderLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        upBorder.setLayoutParams(upBorderLp);

        ImageView botBorder = new ImageView(getActivity());
        botBorder.setBackgroundColor(notifDividerColor);
        RelativeLayout.LayoutParams botBorderLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                Functions.fromDpToPixels(getActivity(), 1));
        botBorderLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        botBorder.setLayoutParams(botBorderLp);

        // Five vertical one-pixel lines at left offsets width*i/4. With width 480 they sit at 0,
        // 120, 240, 360 and 480, the edges of the four slots.
        for (int i = 0; i <= 4; i++) {
            ImageView border = new ImageView(getActivity());
            border.setBackgroundColor(notifDividerColor);
            RelativeLayout.LayoutParams borderLp = new RelativeLayout.LayoutParams(
                    Functions.fromDpToPixels(getActivity(), 1),
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            borderLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            borderLp.setMargins(width * i / 4, 0, 0, 0);
            border.setLayoutParams(borderLp);

            layoutReminders.addView(border);
        }
        // The top line is added after the slots, so it draws over them.
        layoutReminders.addView(upBorder);
    }

    // ====================================================================================+ LISTENERS ==================================

    /**Reminder tapped*/
    View.OnClickListener remindersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A reminder needs a time, so a tap while the time is off first runs
            // clockClickListener. That switches the time on with the digits currently shown.
            if (!withTime) clockClickListener.onClick(v);
            switch (v.getId()){
                // The bell toggles alarm between 0 and -1. With 0 the bell turns white on
                // activeBgColor and the three options stay plain; with -1 the whole row goes back
                // to its initial look.
                case ID_IMAGE_BELL : {
                    if (alarm == 0) {
                        alarm = -1;

                        imageBell.setImageResource(R.drawable.ringbell_crossed);
                        imageBell.setBackgroundColor(getResources().getColor(R.color.divider_task_activity));
                        text15.setTextColor(defaultTextColor);
                        text15.setBackgroundColor(defaultBgColor);
                        text30.setTextColor(defaultTextColor);
                        text30.setBackgroundColor(defaultBgColor);
                        text60.setTextColor(defaultTextColor);
                        text60.setBackgroundColor(defaultBgColor);
                    }
                    else {
                        alarm = 0;

                        imageBell.setImageResource(R.drawable.ringbell_white);
                        imageBell.setBackgroundColor(activeBgColor);
                        text15.setTextColor(defaultTextColor);
                        text15.setBackgroundColor(defaultBgColor);
                        text30.setTextColor(defaultTextColor);
                        text30.setBackgroundColor(defaultBgColor);
                        text60.setTextColor(defaultTextColor);
                        text60.setBackgroundColor(defaultBgColor);
                    }
                    break;
                }
                // Each option case works the same way. Tapping the option already chosen clears
                // alarm to -1 and resets the row. Tapping another option sets its value, shows a
                // blue bell on the plain background and highlights only the tapped option, which
                // also drops any earlier choice.
                case ID_TEXT_15 : {
                    if (alarm == 900){
                        alarm = -1;

                        imageBell.setImageResource(R.drawable.ringbell_crossed);
                        imageBell.setBackgroundColor(getResources().getColor(R.color.divider_task_activity));
                        text15.setTextColor(defaultTextColor);
                        text15.setBackgroundColor(defaultBgColor);
                        text30.setTextColor(defaultTextColor);
                        text30.setBackgroundColor(defaultBgColor);
                        text60.setTextColor(defaultTextColor);
                        text60.setBackgroundColor(defaultBgColor);
                    }
                    else {
                        alarm = 900;

                        imageBell.setImageResource(R.drawable.ringbell_blue);
                        imageBell.setBackgroundColor(defaultBgColor);
                        text15.setTextColor(activeTextColor);
                        text15.setBackgroundColor(activeBgColor);
                        text30.setTextColor(defaultTextColor);
                        text30.setBackgroundColor(defaultBgColor);
                        text60.setTextColor(defaultTextColor);
                        text60.setBackgroundColor(defaultBgColor);
                    }
                    break;
                }
                case ID_TEXT_30 : {
                    if (alarm == 1800){
                        alarm = -1;

                        imageBell.setImageResource(R.drawable.ringbell_crossed);
                        imageBell.setBackgroundColor(getResources().getColor(R.color.divider_task_activity));
                        text15.setTextColor(defaultTextColor);
                        text15.setBackgroundColor(defaultBgColor);
                        text30.setTextColor(defaultTextColor);
                        text30.setBackgroundColor(defaultBgColor);
                        text60.setTextColor(defaultTextColor);
                        text60.setBackgroundColor(defaultBgColor);
                    }
                    else {
                        alarm = 1800;

                        imageBell.setImageResource(R.drawable.ringbell_blue);
                        imageBell.setBackgroundColor(defaultBgColor);
                        text15.setTextColor(defaultTextColor);
                        text15.setBackgroundColor(defaultBgColor);
                        text30.setTextColor(activeTextColor);
                        text30.setBackgroundColor(activeBgColor);
                        text60.setTextColor(defaultTextColor);
                        text60.setBackgroundColor(defaultBgColor);
                    }
                    break;
                }
                case ID_TEXT_60 : {
                    if (alarm == 3600){
                        alarm = -1;

                        imageBell.setImageResource(R.drawable.ringbell_crossed);
                        imageBell.setBackgroundColor(getResources().getColor(R.color.divider_task_activity));
                        text15.setTextColor(defaultTextColor);
                        text15.setBackgroundColor(defaultBgColor);
                        text30.setTextColor(defaultTextColor);
                        text30.setBackgroundColor(defaultBgColor);
                        text60.setTextColor(defaultTextColor);
                        text60.setBackgroundColor(defaultBgColor);
                    }
                    else {
                        alarm = 3600;

                        imageBell.setImageResource(R.drawable.ringbell_blue);
                        imageBell.setBackgroundColor(defaultBgColor);
                        text15.setTextColor(defaultTextColor);
                        text15.setBackgroundColor(defaultBgColor);
                        text30.setTextColor(defaultTextColor);
                        text30.setBackgroundColor(defaultBgColor);
                        text60.setTextColor(activeTextColor);
                        text60.setBackgroundColor(activeBgColor);
                    }
                    break;
                }
            }
            // Publishes the new alarm, plus the time if it was just switched on.
            setValues();
        }
    };


    /**Clock tapped*/
    View.OnClickListener clockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The knob is always put back at the left edge before either animation, since both
            // translate from that position: toRightAnimation ends 50dp to the right, and
            // toLeftAnimation starts there.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)imageSwitchbutton.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            imageSwitchbutton.setLayoutParams(lp);
            if (!withTime){
                withTime = true;

                imageSwitchbutton.setImageResource(R.drawable.switch_button_on);
                imageSwitchbutton.startAnimation(toRightAnimation);

                textHours.setTextColor(activeBgColor);
                textMinutes.setTextColor(activeBgColor);
                textDots.setTextColor(activeBgColor);

                // Init pointers positions
                selectedHour = Integer.valueOf((String) textHours.getText());
                // The digit texts only ever hold the two-digit strings this class writes, so
                // parsing restores the last shown time.
                selectedMinute = Integer.valueOf((String) textMinutes.getText());

                // Refills the bars for the parsed time. Example with width 480: hour 5 gives
                // 480*5/24 + 3 = 103, which passes 20*i + 1 for i = 0..5, so six cells show. That
                // is the same count the +1 formula in initValues gives.
                float x = width * selectedHour / 24 + 3;
                for (int i = 0; i < 24; i++){
                    if (x > ((width * i) / 24) + 1) hourCells.getChildAt(i).setVisibility(View.VISIBLE);
                    else hourCells.getChildAt(i).setVisibility(View.INVISIBLE);
                }
                x = width * selectedMinute / 60 + 3;
                for (int i = 0; i < 12; i++){
                    if (x > ((width * i) / 12) + 1) minuteCells.getChildAt(i).setVisibility(View.VISIBLE);
                    else minuteCells.getChildAt(i).setVisibility(View.INVISIBLE);
                }

            }
            else {
                // Turning the time off also drops any reminder: alarm becomes -1, and the bars and
                // the reminder row return to their initial look. The digit texts are kept, only
                // greyed, so turning the time on again restores them.
                withTime = false;
                alarm = -1;

                imageSwitchbutton.setImageResource(R.drawable.switch_button_off);
                imageSwitchbutton.startAnimation(toLeftAnimation);

                textHours.setTextColor(defaultBgColor);
                textMinutes.setTextColor(defaultBgColor);
                textDots.setTextColor(defaultBgColor);

                for (int i = 0; i < 12; i++) minuteCells.getChildAt(i).setVisibility(View.INVISIBLE);
                for (int i = 0; i < 24; i++) hourCells.getChildAt(i).setVisibility(View.INVISIBLE);

                imageBell.setImageResource(R.drawable.ringbell_crossed);
                imageBell.setBackgroundColor(getResources().getColor(R.color.divider_task_activity));
                text15.setTextColor(defaultTextColor);
                text15.setBackgroundColor(defaultBgColor);
                text30.setTextColor(defaultTextColor);
                text30.setBackgroundColor(defaultBgColor);
                text60.setTextColor(defaultTextColor);
                text60.setBackgroundColor(defaultBgColor);
            }
            // Runs after both branches, so the static state holds withTime, the time and alarm
            // after every toggle.
            setValues();
        }
    };





    /**Hours tapped, moved*/
    View.OnTouchListener hoursTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {                                                    //  Have to show clock if it`s hidden
                // On a touch while the time is off, the clock is switched on before the hour is
                // read.
                if (!withTime) {
                    withTime = true;

                    imageSwitchbutton.setImageResource(R.drawable.switch_button_on);
                    imageSwitchbutton.startAnimation(toRightAnimation);

                    textHours.setTextColor(activeBgColor);
                    textMinutes.setTextColor(activeBgColor);
                    textDots.setTextColor(activeBgColor);

                    // Keeps the minute currently shown, so the synthetic touch below refills the
                    // minute bar at that value.
                    selectedMinute = Integer.valueOf((String) textMinutes.getText());

                    long downTime = SystemClock.uptimeMillis();
                    long eventTime = SystemClock.uptimeMillis() + 100;
                    // Places the synthetic touch inside the slot of the shown minute. Example with
                    // width 480: minute 25 gives 480*25/60 + 2 = 202. That passes the minute
                    // thresholds 40*i + 1 for i = 0..5 (201 for i = 5), so the result is minute 25
                    // again.
                    float x = width * selectedMinute / 60 + 2;
                    float y = 0;
                    int metaState = 0;
                    MotionEvent motionEvent = MotionEvent.obtain(
                            downTime,
                            eventTime,
                            MotionEvent.ACTION_DOWN,
                            x,
                            y,
                            metaState
                    );

                    // withTime is already true, so minutesTouchListener skips its own switch-on
                    // branch. It only fills the minute cells, sets selectedMinute and calls
                    // setValues, and there is no bounce back to this listener.
                    layoutMinutes.dispatchTouchEvent(motionEvent);
                    // The event came from MotionEvent.obtain, so it is handed back with recycle
                    // once dispatch returns.
                    motionEvent.recycle();
                }
            // Only DOWN and MOVE pick an hour, so dragging updates it live and the last finger
            // position is the one kept.
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                // hour starts at -1 and rises by one for each threshold the touch passes. The
                // thresholds grow with i, so it ends at the index of the last filled cell. Example
                // with width 480: x = 130 passes 20*i + 1 for i = 0..6 (121) but not i = 7 (141),
                // so seven cells show and hour is 6. A touch right of the bar gives 23.
                int hour = -1;
                for (int i = 0; i < 24; i++){
                    if (event.getX()> (width * i) / 24 + 1) {
                        hourCells.getChildAt(i).setVisibility(View.VISIBLE);
                        hour++;
                    }
                    else hourCells.getChildAt(i).setVisibility(View.INVISIBLE);
                }

                // A touch at or left of the first threshold (x ≤ 1, including negative x when
                // dragging off the bar) still selects hour 0 and shows its cell.
                if (hour == -1) {
                    hourCells.getChildAt(0).setVisibility(View.VISIBLE);
                    hour++;
                }
                if (hour < 10) textHours.setText("0" + hour);
                else textHours.setText(""+hour);


                selectedHour = hour;

                setValues();
            }
            // Returning true consumes the DOWN, so this view keeps getting the MOVE events of the
            // same gesture.
            return true;
        }
    };


    /**Minutes tapped, moved*/
    View.OnTouchListener minutesTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {                                                //   Have to show clock if it`s hidden
            // Mirrors hoursTouchListener: it switches the time on, keeps the hour shown and
            // replays it on the hour bar.
            if (!withTime) {
                withTime = true;

                imageSwitchbutton.setImageResource(R.drawable.switch_button_on);
                imageSwitchbutton.startAnimation(toRightAnimation);

                textHours.setTextColor(activeBgColor);
                textMinutes.setTextColor(activeBgColor);
                textDots.setTextColor(activeBgColor);

                selectedHour = Integer.valueOf((String) textHours.getText());

                long downTime = SystemClock.uptimeMillis();
                long eventTime = SystemClock.uptimeMillis() + 100;
                // Places the synthetic touch inside the shown hour's cell. Example with width 480:
                // hour 5 gives 480*5/24 + 3 = 103, which passes 20*i + 1 up to i = 5 (101) but not
                // 121. hoursTouchListener therefore computes hour 5 again.
                float x = width*selectedHour/24 + 3;
                float y = 0;
                int metaState = 0;
                MotionEvent motionEvent = MotionEvent.obtain(
                        downTime,
                        eventTime,
                        MotionEvent.ACTION_DOWN,
                        x,
                        y,
                        metaState
                        );

                // withTime is already true here, so hoursTouchListener only sets the hour cells
                // and selectedHour, then calls setValues.
                layoutHours.dispatchTouchEvent(motionEvent);
                motionEvent.recycle();
            }


            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                // minute starts at -5 and rises by 5 per threshold passed, giving multiples of 5
                // from 0 to 55. Example with width 480: x = 250 passes 40*i + 1 for i = 0..6 (241)
                // but not 281, so seven cells show and minute is 30.
                int minute = -5;
                for (int i = 0; i < 12; i++){
                    if (event.getX()> (width * i) / 12 + 1) {
                        minuteCells.getChildAt(i).setVisibility(View.VISIBLE);
                        minute += 5;
                    }
                    else minuteCells.getChildAt(i).setVisibility(View.INVISIBLE);
                }

                // A touch at or left of x = 1 still selects minute 0 and shows its cell.
                if (minute == -5) {
                    minuteCells.getChildAt(0).setVisibility(View.VISIBLE);
                    minute += 5;
                }
                // Pads to two digits, for example 5 becomes "05", the form parsed back by the
                // other listeners.
                if (minute < 10) textMinutes.setText("0" + minute);
                else textMinutes.setText(""+minute);

                selectedMinute = minute;

                setValues();
            }
            // Consumes the gesture so MOVE events keep arriving while the finger drags along the
            // bar.
            return true;
        }
    };
}
