/*
 * Wraps the platform DatePickerDialog in a fragment. The dialog starts at the millisecond date
 * passed in the arguments and returns the picked date as milliseconds. A picked date is sent both
 * to the ReminderActivity host and to an optional CallBack. The arguments must be set before the
 * fragment is created, because onCreate reads them, and onCreateDialog builds the Calendar that
 * onDateSet later changes.
 */
package com.obvero.reminder.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.DatePicker;

import com.obvero.reminder.ReminderActivity;
import com.obvero.reminder.utilities.COLPreferences;

import java.util.Calendar;

public class DateDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener{

    public interface DateDialogListener{

        public void onFinishDateDialog(long dateInMillis);

    }
    public interface CallBack{
        void onFinishDateDialog(long dateInMillis);
    }

    // Key for Bundle
    public static final String KEY_DATE = "key_date";

    /**
     * If the KEY_DATE entry is missing, Bundle returns 0 and the picker opens at the epoch date.
     */
    private long initDate;

    private ReminderActivity activity;
    private Calendar cal;

    private CallBack mCallBack;

    public DateDialog(){
    //empty constructor required for DialogFragment

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initDate = getArguments().getLong(KEY_DATE);

        //Init activity
        activity = (ReminderActivity)getActivity();

    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle inputBundle) {

        //Init Calendar
        cal = Calendar.getInstance();
        // Starting from the full timestamp keeps its time of day. onDateSet changes only the date
        // fields, so that time carries into the result.
        cal.setTimeInMillis(initDate);

        DatePickerDialog datePickerDialog;

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        datePickerDialog = new DatePickerDialog(activity, this, year, month, day);

        COLPreferences pref = new COLPreferences(activity);
        // A preference value of 0 leaves the platform default. The call needs Lollipop because
        // DatePicker.setFirstDayOfWeek was added in API 21.
        if (pref.getFirstDayOfWeek() != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            datePickerDialog.getDatePicker().setFirstDayOfWeek(pref.getFirstDayOfWeek());
        }

        return datePickerDialog;

    }

    public void setCallBack(CallBack cb){
        mCallBack=cb;
    }


    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        // The host activity is notified first, and then the optional callback receives the same
        // value.
        activity.onFinishDateDialog(cal.getTimeInMillis());
        if(mCallBack != null)mCallBack.onFinishDateDialog(cal.getTimeInMillis());


    }
}
