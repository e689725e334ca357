/*
 * Shows a month picker and a year picker side by side, starting at the month and year of the
 * "date" argument, and on OK hands the chosen pair to a listener. The listener passed to
 * newInstance lives only in a field. A dialog recreated by the system therefore looks for a
 * listener in its parent fragment or activity when OK is pressed.
 */
package calendar;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.obvero.reminder.R;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Picks a month and year for the full-screen calendar to jump to. It opens at the "date" argument.
 */
public class YearMonthDialog extends DialogFragment {

    public interface YearMonthListener {
        void onYearMonthSelected(int year, int month);
    }

    private YearMonthListener listener;

    public static YearMonthDialog newInstance(long date, YearMonthListener listener) {
        YearMonthDialog dialog = new YearMonthDialog();
        Bundle args = new Bundle();
        args.putLong("date", date);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        // requireArguments throws when the dialog was not created through newInstance.
        calendar.setTimeInMillis(requireArguments().getLong("date"));

        NumberPicker monthPicker = new NumberPicker(requireContext());
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        // getMonths can hold a thirteenth entry, so it is cut to twelve to match the values 0 to
        // 11.
        monthPicker.setDisplayedValues(Arrays.copyOf(DateFormatSymbols.getInstance().getMonths(), 12));
        // Calendar.MONTH is zero-based, as the picker is: a date in March selects value 2.
        monthPicker.setValue(calendar.get(Calendar.MONTH));
        NumberPicker yearPicker = new NumberPicker(requireContext());
        // The same years as the calendar's range
        yearPicker.setMinValue(1980);
        yearPicker.setMaxValue(2099);
        yearPicker.setValue(calendar.get(Calendar.YEAR));

        LinearLayout layout = new LinearLayout(requireContext());
        layout.addView(monthPicker);
        layout.addView(yearPicker);

        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.go_to_date)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The listener found here is kept in the field for later clicks.
                    if (listener == null) {
                        if (getParentFragment() instanceof YearMonthListener) {
                            listener = (YearMonthListener) getParentFragment();
                        } else if (getActivity() instanceof YearMonthListener) {
                            listener = (YearMonthListener) getActivity();
                        }
                    }
                    if (listener != null) {
                        // The year comes first, then the zero-based month, as Calendar expects.
                        listener.onYearMonthSelected(yearPicker.getValue(), monthPicker.getValue());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
