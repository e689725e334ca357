/*
 * Lets the user pick a day from a calendar dialog and reports it with a mode chosen by the caller.
 * The Builder collects the mode, date and listener. Its show method packs the mode and the date's
 * millis into the fragment arguments, sets the listener on the fragment directly and shows it.
 * onCreateDialog reads the arguments back and falls back to the host activity as listener. It then
 * reports the first tapped day and closes.
 */
package app.datepicker;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.CalendarView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

import app.datepicker.callbacks.OnDateSelectedListener;

/**
 * A month calendar in a dialog. Tapping a day hands the date (with the time of the given date) to
 * the listener, which is the host activity when it is not set.
 */
public class CalendarPickerDialog extends DialogFragment {

    private static final String KEY_MODE = "mode";
    private static final String KEY_DATE = "date";

    /**
     * Not kept in the arguments, so a fragment rebuilt by the framework starts with this null and
     * uses the activity if that implements the listener.
     */
    private OnDateSelectedListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int mode = requireArguments().getInt(KEY_MODE);
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(requireArguments().getLong(KEY_DATE));
        if (listener == null && getActivity() instanceof OnDateSelectedListener) {
            listener = (OnDateSelectedListener) getActivity();
        }
        CalendarView calendarView = new CalendarView(requireContext());
        calendarView.setDate(date.getTimeInMillis());
        calendarView.setOnDateChangeListener((view, year, month, day) -> {
            // Month is 0-based in both CalendarView and Calendar, and only the date fields change,
            // so a date of 3 May 14:30 with 10 June tapped reports 10 June 14:30.
            date.set(year, month, day);
            if (listener != null) {
                listener.onDateSet(mode, date, year, month, day);
            }
            dismiss();
        });
        return new AlertDialog.Builder(requireContext()).setView(calendarView)
                .setNegativeButton(android.R.string.cancel, null).create();
    }

    public static class Builder {

        private int mode;
        private Calendar date = Calendar.getInstance();
        private OnDateSelectedListener listener;

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setDate(Calendar date) {
            this.date = date;
            return this;
        }

        public Builder setListener(OnDateSelectedListener listener) {
            this.listener = listener;
            return this;
        }

        public CalendarPickerDialog show(FragmentManager fragmentManager, String tag) {
            CalendarPickerDialog dialog = new CalendarPickerDialog();
            Bundle arguments = new Bundle();
            arguments.putInt(KEY_MODE, mode);
            // Only the instant is stored, and the dialog reads it into a Calendar in the default
            // time zone.
            arguments.putLong(KEY_DATE, date.getTimeInMillis());
            dialog.setArguments(arguments);
            dialog.listener = listener;
            dialog.show(fragmentManager, tag);
            return dialog;
        }
    }
}
