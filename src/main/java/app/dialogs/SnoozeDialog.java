/*
 * Lets the user choose a snooze offset as days (0 to 99), hours (0 to 23) and five-minute steps,
 * shows the resulting alarm time and reports it to a SnoozeListener. onCreate picks the listener,
 * either one set through setListener or the host activity. onCreateDialog inflates the layout,
 * wires the pickers, and then either restores saved state or seeds them from the alarm-time
 * argument and the default snooze minutes from preferences. tempTimeMillis is the base time and
 * alarmCalendar the base plus the chosen offset, recomputed from the base on each picker change. A
 * button press passes the alarm time and the offset, tagged with an AlarmManager type chosen by
 * the button, to the listener and dismisses the dialog.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.obvero.reminder.R;

import java.util.Calendar;

import app.common.ReminderPreferences;
import app.contacts.DateHelper;
import app.contacts.ReminderTools;
import logging.Logger;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class SnoozeDialog extends DialogFragment implements NumberPicker.OnValueChangeListener,
        DialogInterface.OnClickListener
{
    /**
     * Set through setListener, or taken from the host activity in onCreate when still null.
     */
    private SnoozeListener listener;

    //Layout
    private NumberPicker dayPicker;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private TextView timeText;
    private Activity activity;

    //Date
    private Calendar tempCalendar;
    /**
     * Base time the picker offset is added to: the later of now and the alarm time passed in,
     * saved and restored with the state.
     */
    private long tempTimeMillis;
    /**
     * Alarm time shown and reported; it starts as base plus the exact default snooze minutes and
     * after any picker change becomes base plus the picker offset.
     */
    private Calendar alarmCalendar;

    //Keys
    private final String TAG = "SnoozeDialog";
    private final String KEY_DAY = "npDay";
    private final String KEY_HOUR = "npHour";
    private final String KEY_MINUTE = "npMinute";
    private final String KEY_CALENDAR = "calendar";
    private final String KEY_CALENDAR_TEMP = "calendarTemp";

    /**
     * The minute picker holds an index from 0 to 11 shown as 0, 5, ..., 55, so its value times
     * five is the minute count; all three pickers send changes to onValueChange.
     */
    private void initPickers(View view)
    {
        //Initialize the day NumberPicker
        dayPicker = view.findViewById(R.id.numberPickerDays);
        dayPicker.setFocusable(true);
        dayPicker.setFocusableInTouchMode(true);
        dayPicker.setOnValueChangedListener(this);
        dayPicker.setMaxValue(99);
        dayPicker.setMinValue(0);

        //Initialize the hour NumberPicker
        hourPicker = view.findViewById(R.id.numberPickerHours);
        hourPicker.setFocusable(true);
        hourPicker.setFocusableInTouchMode(true);
        hourPicker.setOnValueChangedListener(this);
        hourPicker.setMaxValue(23);
        hourPicker.setMinValue(0);

        //Initialize the minute NumberPicker
        //Init an array of 12 multiples of five (0-55)
        String[] nums = new String[12];
        for (int i = 0; i < nums.length; i++)
        {
            nums[i] = Integer.toString(i * 5);
        }
        minutePicker = view.findViewById(R.id.numberPickerMinutes);
        minutePicker.setMaxValue(11);
        minutePicker.setMinValue(0);
        minutePicker.setDisplayedValues(nums);
        minutePicker.setFocusable(true);
        minutePicker.setFocusableInTouchMode(true);
        minutePicker.setOnValueChangedListener(this);

        timeText = view.findViewById(R.id.tvNewTime);
    }

    /**
     * Takes the passed time as base unless it is already past, in which case now becomes the base,
     * so the snooze is counted from whichever is later.
     */
    private void setInitialTime(long dateMilliSeconds)
    {
        //Initialize alarmCalendar and tempCalendar
        alarmCalendar = Calendar.getInstance();
        alarmCalendar.setTimeInMillis(dateMilliSeconds);
        tempCalendar = Calendar.getInstance();
        tempTimeMillis = tempCalendar.getTimeInMillis();
        //Test if new alarm time is in the past
        if (alarmCalendar.getTimeInMillis() < tempTimeMillis)
        {
            alarmCalendar.setTimeInMillis(tempTimeMillis);
        }
        else
        {
            tempCalendar.setTimeInMillis(alarmCalendar.getTimeInMillis());
            tempTimeMillis = tempCalendar.getTimeInMillis();
        }

        //At first start get snooze default
        ReminderPreferences rp = new ReminderPreferences(activity);
        // Splits the default snooze minutes into picker values. For example, 90 gives day 0, hour
        // 1, minute 30 and minute index 6, and 1530 gives day 1, hour 1, minute 30. Minutes that are not a multiple of five round down to
        // the lower step.
        int snoozeTime = rp.getSnoozeTime();
        // alarmCalendar gets the full default, while the pickers below may show less because the
        // minute step is five; onClick adds the difference back.
        alarmCalendar.add(Calendar.MINUTE, snoozeTime);
        int day = 0;
        int hour = 0;
        int minute = 0;
        day = snoozeTime / 1440;
        hour = snoozeTime % 1440 / 60;
        minute = snoozeTime % 60;
        dayPicker.setValue(day);
        hourPicker.setValue(hour);
        minutePicker.setValue(minute / 5);
    }

    private void updateTimeText()
    {
        // Uses the same format flags as the first text set in onCreateDialog.
        final int flags = 5;
        timeText.setText(DateHelper.formatDateTime(activity, alarmCalendar.getTimeInMillis(), flags));
    }

    /**
     * Requires initPickers to have run; the calendars can be null here because a recreated
     * fragment starts with fresh fields.
     */
    private void restoreState(Bundle savedInstance)
    {
        //Restore Calendar but test before if already exists
        if (alarmCalendar == null)
        {
            alarmCalendar = Calendar.getInstance();
        }
        if (tempCalendar == null)
        {
            tempCalendar = Calendar.getInstance();
        }

        tempCalendar.setTimeInMillis(savedInstance.getLong(KEY_CALENDAR_TEMP));
        tempTimeMillis = tempCalendar.getTimeInMillis();
        alarmCalendar.setTimeInMillis(savedInstance.getLong(KEY_CALENDAR));
        dayPicker.setValue(savedInstance.getInt(KEY_DAY));
        hourPicker.setValue(savedInstance.getInt(KEY_HOUR));
        minutePicker.setValue(savedInstance.getInt(KEY_MINUTE));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        MaterialAlertDialogBuilder b = null;
        LayoutInflater i = activity.getLayoutInflater();
        View view = i.inflate(R.layout.snooze_picker, null);
        String note = "";
        long alarm = 0;
        long originalAlarm = 0;
        // Without arguments alarm stays 0, which is in the past, so setInitialTime uses now;
        // originalAlarm stays 0 and the neutral button shows only its label.
        if (getArguments() != null)
        {
            note = getArguments().getString("k_note", "");
            alarm = getArguments().getLong("k_alarm_time", Calendar.getInstance().getTimeInMillis());
            originalAlarm = getArguments().getLong("k_original_alarm_time", Calendar.getInstance().getTimeInMillis());
        }

        ReminderPreferences rp = new ReminderPreferences(activity);

        LinearLayout.LayoutParams params;
        // The title height is 85 dp converted to pixels, while the margins and padding of 20 are
        // raw pixels.
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ReminderTools.dpToPx(activity, 85.0F));
        params.setMargins(20, 20, 20, 20);

        TextView title = new TextView(activity);
        title.setPadding(20, 20, 20, 20);
        title.setGravity(Gravity.CENTER);
        title.setLayoutParams(params);
        title.setTypeface(null, Typeface.BOLD);
        title.setText(note);
        title.setTextSize(18f);
        title.setMaxLines(1);

        // Pickers must exist before restoreState or setInitialTime sets their values.
        initPickers(view);
        if (savedInstanceState != null)
        {
            restoreState(savedInstanceState);
        }
        else
        {
            setInitialTime(alarm);
        }

        // The black theme gets its own overlay; every other theme style uses the default snooze
        // overlay.
        if (rp.getCurrentThemeStyle() == R.style.Theme_COLReminder_Material_Black)
        {
            b = new MaterialAlertDialogBuilder(activity, R.style.ThemeOverlay_COLReminder_Material_SnoozeDialog_Alert_Black);
        }
        else
        {
            b = new MaterialAlertDialogBuilder(activity, R.style.ThemeOverlay_COLReminder_Material_SnoozeDialog_Alert);
        }
        String tomorrow = getString(R.string.tomorrow);
        if (originalAlarm > 0)
        {
            tomorrow = tomorrow + "\n" + DateHelper.formatTimeShort(activity, originalAlarm);
        }

        // Set here because onValueChange, which otherwise keeps this text current, runs only after
        // the user moves a picker.
        timeText.setText(DateHelper.formatDateTime(activity, alarmCalendar.getTimeInMillis(), 5));
        float textSize = rp.getFontSize(9);
        timeText.setTextSize(textSize);

        return b.setView(view).setPositiveButton(R.string.snooze, this)
                .setNeutralButton(tomorrow, this)
                .setCustomTitle(title)
                .create();
    }

    public void setListener(SnoozeListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        //Fetch alarmTime for listener
        long alarmTime;
        // Both guards return before the listener is touched, so a click then neither reports nor
        // dismisses.
        if (alarmCalendar != null)
        {
            alarmTime = alarmCalendar.getTimeInMillis();
        }
        else
        {
            Log.e(TAG, "Calendar Object is null!!");
            return;
        }
        if (activity == null)
        {
            Log.e(TAG, "SnoozeDialogListener is null!!");
            return;
        }


        // The alarm type handed to the listener depends on which button was pressed. Each button
        // reports both the absolute time and the picker offset in minutes. Default snooze minutes
        // that the five-minute picker can't show are still in alarmTime and are added here.
        int minutes = minutePicker.getValue() * 5 + (int) ((alarmTime - tempTimeMillis) / 60000 % 5);
        // The positive button reports RTC_WAKEUP and the neutral button RTC; the type is the only
        // difference between the branches.
        switch (which)
        {

            case DialogInterface.BUTTON_POSITIVE:
                this.listener.onSnoozeTime(AlarmManager.RTC_WAKEUP, alarmTime);
                this.listener.onSnoozeDuration(AlarmManager.RTC_WAKEUP, dayPicker.getValue(), hourPicker.getValue(), minutes);
                dismiss();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                this.listener.onSnoozeTime(AlarmManager.RTC, alarmTime);
                this.listener.onSnoozeDuration(AlarmManager.RTC, dayPicker.getValue(), hourPicker.getValue(), minutes);
                dismiss();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                this.listener.onSnoozeTime(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTime);
                this.listener.onSnoozeDuration(AlarmManager.ELAPSED_REALTIME_WAKEUP, dayPicker.getValue(), hourPicker.getValue(), minutes);
                dismiss();
                break;
            default:
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The listener fallback runs after super.onCreate; a host activity that does not implement
        // SnoozeListener is logged and the dialog dismissed.
        activity = getActivity();

        if (listener == null)
        {
            try
            {
                listener = (SnoozeListener) getActivity();
            }
            catch (ClassCastException e)
            {
                Logger.error("SnoozeDialog", "Activity " + (activity != null ? activity.getLocalClassName() : "null") + " does not implement Callback interface", new ClassCastException("Calling fragment must implement Callback interface"));
                dismiss();
                return;
            }
        }

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Configuration config = getResources().getConfiguration();
        // On low-density landscape screens smaller than large the dialog frame drops its title.
        if (dm.densityDpi == DisplayMetrics.DENSITY_LOW && config.orientation == Configuration.ORIENTATION_LANDSCAPE && (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            setStyle(STYLE_NO_TITLE, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys match restoreState; alarmCalendar and the pickers are non-null once onCreateDialog
        // has run.
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_CALENDAR, alarmCalendar.getTimeInMillis());
        outState.putInt(KEY_DAY, dayPicker.getValue());
        outState.putInt(KEY_HOUR, hourPicker.getValue());
        outState.putInt(KEY_MINUTE, minutePicker.getValue());
        outState.putLong(KEY_CALENDAR_TEMP, tempTimeMillis);
    }

    /**
     * Carries wraps between pickers. Hours going from 23 to 0 add a day and 0 to 23 remove one.
     * Minutes going from 55 to 0 add an hour, rolling 23 over into a new day, and 0 to 55 remove
     * one. The day never goes below 0. NumberPicker.setValue does not call this listener, so these
     * adjustments do not recurse.
     */
    @Override
    public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue)
    {
        if (numberPicker == hourPicker)
        {
            if (oldValue == 23 && newValue == 0)
            {
                //Increase day by one day
                dayPicker.setValue(dayPicker.getValue() + 1);
            }
            else if (oldValue == 0 && newValue == 23)
            {
                if (dayPicker.getValue() > 0)
                {
                    dayPicker.setValue(dayPicker.getValue() - 1);
                }
            }
        }
        if (numberPicker == minutePicker)
        {
            int newMinute = newValue * 5;
            int oldMinute = oldValue * 5;
            if (oldMinute == 55 && newMinute == 0)
            {
                if (hourPicker.getValue() == 23)
                {
                    hourPicker.setValue(0);
                    dayPicker.setValue(dayPicker.getValue() + 1);
                }
                else
                {
                    hourPicker.setValue(hourPicker.getValue() + 1);
                }
            }
            else if (oldMinute == 0 && newMinute == 55)
            {
                if (hourPicker.getValue() > 0)
                {
                    hourPicker.setValue(hourPicker.getValue() - 1);
                }
                else
                {
                    // At hour 0 and day 0 the hour still wraps to 23 with the day kept at 0, so
                    // the offset jumps forward by almost a day.
                    hourPicker.setValue(23);
                    if (dayPicker.getValue() > 0)
                    {
                        dayPicker.setValue(dayPicker.getValue() - 1);
                    }
                }
            }
        }

        // Recomputed from the base each time rather than adjusted, so changes don't accumulate;
        // for a base of 10:00 with day 0, hour 1 and minute index 6 the alarm becomes 11:30 the
        // same day.
        tempCalendar.setTimeInMillis(tempTimeMillis);
        tempCalendar.add(Calendar.DAY_OF_MONTH, dayPicker.getValue());
        tempCalendar.add(Calendar.HOUR_OF_DAY, hourPicker.getValue());
        tempCalendar.add(Calendar.MINUTE, minutePicker.getValue() * 5);
        //Set the alarm Calendar to the new alarm time
        alarmCalendar.setTimeInMillis(tempCalendar.getTimeInMillis());

        updateTimeText();
    }

    /**
     * onSnoozeTime gets the AlarmManager type and absolute milliseconds, onSnoozeDuration the same
     * type with the offset split into days, hours and minutes.
     */
    public interface SnoozeListener
    {
        public void onSnoozeTime(int timeType, long alarmTime);

        public void onSnoozeDuration(int durationType, int days, int hours, int minutes);
    }
}
