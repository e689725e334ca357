/*
 * Date picker dialog that opens on a timestamp read from arguments under "key_date" and reports
 * the chosen day to the hosting ReminderActivity, then to an optional listener. onCreate must run
 * before onCreateDialog so that date and activity are set. onCreateDialog keeps the Calendar it
 * builds, and onDateSet later changes only that calendar's year, month and day, so the original
 * time of day carries over.
 */
package app.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.common.ReminderPreferences;

import com.obvero.reminder.ReminderActivity;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private ReminderActivity activity;
    private DateChangedListener listener;
    private long date;
    private Calendar calendar;

    public interface DateChangedListener{
        void onDateChanged(long date);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the date from the arguments as the default date in the picker
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dialog = new DatePickerDialog(activity, this, year, month, day);
        ReminderPreferences prefs = new ReminderPreferences(activity);
        // A stored start day of 0 leaves the picker's default first day of the week; any other
        // value is passed straight to setFirstDayOfWeek.
        if(prefs.getStartDayOfWeek() != 0){
            dialog.getDatePicker().setFirstDayOfWeek(prefs.getStartDayOfWeek());
        }
        return dialog;
    }

    public void setListener(DateChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        date = getArguments().getLong("key_date");
        activity = (ReminderActivity) getActivity();
    }
    /**
     * Example: if the picker opened on a timestamp at 14:30, picking another day yields that day
     * at 14:30. The activity is always updated; the listener is called only when one was set.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        activity.setDate(calendar.getTimeInMillis());
        if(listener != null){
            listener.onDateChanged(calendar.getTimeInMillis());
        }
    }
}
