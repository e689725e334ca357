/*
 * Wraps the platform TimePickerDialog in a fragment that opens at the hour and minute of the
 * KEY_DATE millis. On confirmation it returns that same date with the chosen hour and minute and
 * seconds set to 0. The result goes to a CallBack registered through setCallBack if there is one.
 * Otherwise the host activity receives it, cast to TimeDialogListener. Both receive the fragment
 * tag, so one listener can tell several pickers apart.
 */
package com.obvero.reminder.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import com.obvero.reminder.utilities.COLPreferences;

import java.util.Calendar;

public class TimeDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener{

    public static final String KEY_DATE = "key_date";

    private Calendar cal;
    private Activity activity;
    private long initDate;
    private CallBack mCallBack;

    public interface TimeDialogListener{
        void onFinishTimeDialog(String tag, long timeInMillis);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing KEY_DATE yields 0, the epoch start, as the starting date.
        initDate = getArguments().getLong(KEY_DATE);
        activity = getActivity();
    }

    public void setCallBack(CallBack callBack) {
        mCallBack = callBack;
    }

    public interface CallBack {
        void onFinishTimeDialog(String tag, long timeInMillis);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // cal is kept as a field so onTimeSet changes the same date the picker opened with.
        this.cal = Calendar.getInstance();
        cal.setTimeInMillis(initDate);

        COLPreferences pref = new COLPreferences(activity);

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        // The 12- or 24-hour display follows the app preference.
        TimePickerDialog picker = new TimePickerDialog(activity, this, hour, minute, pref.is24Hour());
        picker.setTitle("");

        return picker;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        this.cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        // Seconds are zeroed, but milliseconds stay as they were in KEY_DATE.
        cal.set(Calendar.SECOND, 0);

        if (mCallBack != null) {
            mCallBack.onFinishTimeDialog(getTag(), cal.getTimeInMillis());
        } else {
            // Without a CallBack the host activity must implement TimeDialogListener, or this cast
            // throws ClassCastException.
            TimeDialogListener listener = (TimeDialogListener) activity;
            listener.onFinishTimeDialog(getTag(), cal.getTimeInMillis());
        }
    }
}
