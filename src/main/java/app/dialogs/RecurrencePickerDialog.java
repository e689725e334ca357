/*
 * Hosts a SublimePicker view in a dialog fragment and forwards its result to a RecurrenceListener.
 * Before showing it, the caller sets the listener and calendar and puts SublimeOptions in the
 * arguments under "SUBLIME_OPTIONS". onCreateView passes the options, the internal pickerListener
 * and the calendar to initializePicker. Cancel and confirm both report to the listener when one is
 * set, then dismiss the fragment.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.contacts.ReminderTools;
import logging.Logger;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.obvero.reminder.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class RecurrencePickerDialog extends DialogFragment {

    public interface RecurrenceListener{
        void onRecurrenceSet(SelectedDate selectedDate, int hourOfDay, int minute,
                             SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule);

        void onRecurrenceCancelled();

    }

    private RecurrenceListener listener;
    private Calendar calendar;

    public void setListener(RecurrenceListener listener) {
        this.listener = listener;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    /**
     * Bridges the picker callbacks to the outer listener; the fragment is dismissed whether or not
     * a listener is set.
     */
    SublimeListenerAdapter pickerListener = new SublimeListenerAdapter() {
        @Override
        public void onCancelled() {
            if(listener != null){
                listener.onRecurrenceCancelled();
            }
            dismiss();
        }

        @Override
        public void onDateTimeRecurrenceSet(SublimePicker sublimePicker, SelectedDate selectedDate, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule) {
            if(listener != null){
                listener.onRecurrenceSet(selectedDate, hourOfDay, minute, recurrenceOption, recurrenceRule);
            }
            dismiss();
        }
    };

    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    DateFormat timeFormat;

    public RecurrencePickerDialog(){
        super();
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        SublimePicker sublimePicker = (SublimePicker) getActivity().getLayoutInflater().inflate(R.layout.sublime_picker, container);
        SublimeOptions options = null;
        Bundle args = getArguments();
        // Missing arguments or options are only logged; initializePicker then receives null
        // options.
        if(args != null){
            options = args.getParcelable("SUBLIME_OPTIONS");
            if(options != null){
                Logger.info("RecurrencePickerDialog","RecurrenceRule: " + options.getRecurrenceRule());
            }else{
                Logger.error("RecurrencePickerDialog", "Options are null!");
            }

        }else{
            Logger.error("RecurrencePickerDialog","Arguments are null!");
        }
        // The calendar given through setCalendar is passed on here as is, so it must be set before
        // the view is created.
        sublimePicker.initializePicker(options, pickerListener, calendar);

        ReminderTools tools = new ReminderTools(getActivity());
        // When the repeat-option picker is shown and the licence check fails, "(Donate Feature)"
        // is appended to the custom entry's label.
        if (options != null && options.getPickerToShow() == SublimeOptions.Picker.REPEAT_OPTION_PICKER && !tools.checkLicense()) {
            TextView tvCustom = sublimePicker.findViewById(R.id.tvCustom);
            String text = tvCustom.getText().toString();
            text += "(Donate Feature)";
            tvCustom.setText(text);
        }

        return sublimePicker;
    }
}
