/*
 * Lets the user pick a snooze delay with three NumberPickers: days 0 to 99, hours 0 to 23, and
 * minutes in 5-minute steps. The title shows the resulting absolute time. calTempInMillis is fixed
 * as the base moment when the dialog first opens. Each picker change rebuilds cal as base plus
 * days, hours and minutes, so the offset always counts from that same start. cal, the base and the
 * picker values survive recreation through onSaveInstanceState and setSavedValues. Each button
 * sends cal's millis with BTN_OK, BTN_TOMORROW or BTN_CANCEL to the host, which must implement
 * SnoozeDialogListener.
 */
package com.obvero.reminder.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.COLDate;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.utilities.COLPreferences;

import java.util.Calendar;

public class SnoozeDialog extends DialogFragment implements DialogInterface.OnClickListener,
        NumberPicker.OnValueChangeListener {

    private final static String TAG = "SnoozeDialog";

    /**
     * These codes are passed to the listener and are separate from DialogInterface's BUTTON_*
     * constants.
     */
    public static final int BTN_OK = 0;
    public static final int BTN_TOMORROW = 1;
    public static final int BTN_CANCEL = 2;

    public static final String K_ALARM_TIME = "k_alarm_time";
    public static final String K_NOTE = "k_note";

    private TextView tvReminderNote;
    private TextView dialogTitle;

    private Activity activity;

    private NumberPicker npDay;
    private NumberPicker npHour;
    private NumberPicker npMinutes;

    private Calendar cal;
    private Calendar calTemp;
    private long calTempInMillis;

    private final String K_SAVE_DAY = "npDay";
    private final String K_SAVE_HOUR = "npHour";
    private final String K_SAVE_MINUTE = "npMinute";
    private final String K_SAVE_CALENDAR = "calendar";
    private final String K_SAVE_CALENDAR_TEMP = "calendarTemp";

    public interface SnoozeDialogListener {
        void onFinishSnoozeDialog(long absoluteTime, int button);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Configuration config = getResources().getConfiguration();

        // At 120 dpi in landscape on a screen smaller than large, meaning small or normal, the
        // dialog drops its title; otherwise it uses the app's alert dialog theme.
        if (metrics.densityDpi == 120 && config.orientation == Configuration.ORIENTATION_LANDSCAPE && (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setStyle(SnoozeDialog.STYLE_NO_TITLE, 0);
        } else {
            setStyle(SnoozeDialog.STYLE_NORMAL, R.style.Theme_COLDialog_AlertDialog);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.snooze_picker, null);

        setGUIElements(view);

        Bundle bundle = this.getArguments();
        // With no arguments at all the note view is hidden; with arguments but no K_NOTE, it stays
        // visible with whatever text the layout holds.
        if (bundle != null) {
            if (bundle.containsKey(K_NOTE)) {
                tvReminderNote.setText(bundle.getString(K_NOTE));
            }
        } else {
            tvReminderNote.setVisibility(View.GONE);
        }

        COLPreferences pref = new COLPreferences(activity);

        // The title height is 85 dp converted to pixels, while the margins and padding below are
        // raw pixel values.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)COLTools.getPixelFromDP(activity, 85));

        params.setMargins(20, 20, 20, 20);

        dialogTitle = new TextView(activity);
        dialogTitle.setPadding(20, 20, 20, 20);
        dialogTitle.setGravity(Gravity.CENTER);
        dialogTitle.setLayoutParams(params);
        dialogTitle.setTypeface(null, Typeface.BOLD);
        dialogTitle.setTextSize(pref.getFontSize(9));

        // All three buttons route to onClick(DialogInterface, int) on this fragment.
        return new AlertDialog.Builder(activity)
                .setView(view)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(R.string.cancel, this)
                .setNeutralButton(R.string.tomorrow, this)
                .setCustomTitle(dialogTitle)
                .create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateDialog, so the pickers and title view exist before values are
        // put into them.
        if (savedInstanceState != null) {
            setSavedValues(savedInstanceState);
        } else {
            setInitValues();
        }
    }

    private void setSavedValues(Bundle savedInstanceState) {
        if (cal == null) {
            cal = Calendar.getInstance();
        }
        if (calTemp == null) {
            calTemp = Calendar.getInstance();
        }
        // Restoring the base keeps later picker changes counting from the moment the dialog first
        // opened, not from the restore time.
        calTempInMillis = savedInstanceState.getLong(K_SAVE_CALENDAR_TEMP);
        calTemp.setTimeInMillis(calTempInMillis);
        // cal is restored as saved rather than recomputed from the pickers.
        cal.setTimeInMillis(savedInstanceState.getLong(K_SAVE_CALENDAR));
        npDay.setValue((savedInstanceState.getInt(K_SAVE_DAY)));
        npHour.setValue((savedInstanceState.getInt(K_SAVE_HOUR)));
        npMinutes.setValue((savedInstanceState.getInt(K_SAVE_MINUTE) ));

        setDialogTitle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Assumes cal and the pickers were set up, which onActivityCreated does before any save
        // can happen.
        outState.putLong(K_SAVE_CALENDAR, cal.getTimeInMillis());
        outState.putInt(K_SAVE_DAY, npDay.getValue());
        outState.putInt(K_SAVE_HOUR, npHour.getValue());
        outState.putInt(K_SAVE_MINUTE, npMinutes.getValue());
        outState.putLong(K_SAVE_CALENDAR_TEMP, calTempInMillis);
    }

    private void setGUIElements(View v) {

        // Init TextView
        tvReminderNote = (TextView)v.findViewById(R.id.tvReminderNote);

        // Init NumberPickers
        npDay = (NumberPicker) v.findViewById(R.id.numberPickerDays);
        npDay.setFocusable(true);
        npDay.setFocusableInTouchMode(true);
        npDay.setOnValueChangedListener(this);
        npDay.setMaxValue(99);
        npDay.setMinValue(0);

        npHour = (NumberPicker) v.findViewById(R.id.numberPickerHours);
        npHour.setFocusable(true);
        npHour.setFocusableInTouchMode(true);
        npHour.setOnValueChangedListener(this);
        npHour.setMaxValue(23);
        npHour.setMinValue(0);

        // The displayed labels are "0", "5", ... "55" while the picker value is the index 0 to 11,
        // so index × 5 gives the minutes.
        String[] numbers = new String[12];
        for (int i = 0; i < numbers.length; i++)
            numbers[i] = Integer.toString(i*5);

        npMinutes = (NumberPicker) v.findViewById(R.id.numberPickerMinutes);
        npMinutes.setMaxValue(numbers.length - 1);
        npMinutes.setMinValue(0);
        npMinutes.setDisplayedValues(numbers);
        npMinutes.setFocusable(true);
        npMinutes.setFocusableInTouchMode(true);
        npMinutes.setOnValueChangedListener(this);
    }

    private void setInitValues() {
        cal = Calendar.getInstance();
        calTemp = Calendar.getInstance();
        calTempInMillis = calTemp.getTimeInMillis();

        // The snooze time is in minutes; cal becomes now plus that many minutes.
        int snoozeTime = new COLPreferences(activity).getSnoozeTime();

        cal.add(Calendar.MINUTE, snoozeTime);

        // Example: snoozeTime 90 gives days 0, hours 1, minutes 90 − 60 = 30, so the minute index
        // is 6. The division by 5 truncates to the 5-minute grid.
        int days = snoozeTime / 1440;
        int hours = snoozeTime / 60;
        int minutes;

        if (hours > 0) {
            minutes = snoozeTime - (hours * 60);
        } else {
            minutes = snoozeTime;
        }

        npDay.setValue(days);
        npHour.setValue(hours);
        npMinutes.setValue(minutes/5);

        setDialogTitle();
    }

    private void setDialogTitle() {
        // The title text is the formatted absolute snooze time; 5 is the format code passed to
        // COLDate.
        dialogTitle.setText(COLDate.formatDateTime(activity, cal.getTimeInMillis(), 5));
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The local variable named activity shadows the field; the cast throws ClassCastException
        // if the host does not implement SnoozeDialogListener.
        SnoozeDialogListener activity = (SnoozeDialog.SnoozeDialogListener)getActivity();

        // With no calendar, this only logs, and the dialog is not dismissed by this handler.
        if (cal == null) {
            Log.e(TAG, "Calendar Object is null!!");
        } else {
            long absoluteTime = cal.getTimeInMillis();

            if (activity == null) {
                Log.e(TAG, "SnoozeDialogListener is null!!");
            } else {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:

                        activity.onFinishSnoozeDialog(absoluteTime, BTN_OK);
                        dismiss();

                        break;

                    case DialogInterface.BUTTON_NEUTRAL:

                        // Tomorrow sends the same computed time as OK, with only the button code
                        // differing.
                        activity.onFinishSnoozeDialog(absoluteTime, BTN_TOMORROW);
                        dismiss();

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        activity.onFinishSnoozeDialog(absoluteTime, BTN_CANCEL);
                        dismiss();
                        break;
                }
            }
        }
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
        // The hour picker wraps: 23→0 carries one day, and 0→23 borrows one day unless days are
        // already 0.
        if (numberPicker == npHour) {
            if (oldVal == 23 && newVal == 0) {
                npDay.setValue(npDay.getValue() + 1);
            } else {
                if (oldVal == 0 && newVal == 23) {
                    if (npDay.getValue() > 0)
                        npDay.setValue(npDay.getValue() - 1);
                }
            }
        }


        if (numberPicker == npMinutes) {
            // Indices are turned into minutes so the wrap checks compare 55 and 0.
            oldVal *= 5;
            newVal *= 5;
            // Wrapping 55→0 carries one hour. At 23 hours that carry rolls over into the day, so
            // 0d 23h 55m scrolled up becomes 1d 0h 0m.
            if (oldVal == 55 && newVal == 0) {
                if (npHour.getValue() == 23) {
                    npHour.setValue(0);
                    npDay.setValue(npDay.getValue() + 1);
                } else {
                    npHour.setValue(npHour.getValue() + 1);
                }
            } else {
                // Wrapping 0→55 borrows one hour. At 0 hours the hour goes to 23, and a day is
                // taken away only if there is one.
                if (oldVal == 0 && newVal == 55) {
                    if (npHour.getValue() > 0) {
                        npHour.setValue(npHour.getValue() - 1);
                    } else {
                        npHour.setValue(23);
                        if (npDay.getValue() > 0) {
                            npDay.setValue(npDay.getValue() - 1);
                        }
                    }
                }
            }
        }

        // calTemp is reset to the base before adding, so offsets never pile up across changes.
        // Example: base 10:00 with 0d 1h and minute index 6 gives 11:30.
        calTemp.setTimeInMillis(calTempInMillis);
        calTemp.add(Calendar.DATE, npDay.getValue());
        calTemp.add(Calendar.HOUR_OF_DAY, npHour.getValue());
        calTemp.add(Calendar.MINUTE, npMinutes.getValue() * 5);
        cal.setTimeInMillis(calTemp.getTimeInMillis());

        setDialogTitle();
    }
}
