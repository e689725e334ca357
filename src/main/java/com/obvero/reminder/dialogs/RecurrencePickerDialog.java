/*
 * Hosts a SublimePicker for date, time and recurrence in a platform DialogFragment. The picker
 * options come from the "SUBLIME_OPTIONS" argument, and the start date is set beforehand with
 * setStartDateTime. The listener forwards a cancel or the chosen date, time and recurrence rule to
 * the Callback set with setCallBack, then dismisses. When the repeat-option picker is shown
 * without a license, the custom-repeat label gets a donation marker.
 */
package com.obvero.reminder.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.obvero.reminder.R;
import com.obvero.reminder.helper.COLTools;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class RecurrencePickerDialog extends DialogFragment {
    /**
     * Picker events arrive here. Each forwards to mCallback only if one is set, and dismisses the
     * dialog in every case.
     */
    SublimeListenerAdapter mListener = new SublimeListenerAdapter() {
        @Override
        public void onCancelled() {
            if (mCallback != null)
                mCallback.onRecurrencePickerDialogCancelled();
            RecurrencePickerDialog.this.dismiss();
        }

        @Override
        public void onDateTimeRecurrenceSet(SublimePicker sublimeMaterialPicker,
                                            SelectedDate selectedDate,
                                            int hourOfDay,
                                            int minute,
                                            SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
                                            String recurrenceRuleStr) {
            // The chosen date, hour, minute, recurrence option and rule string are passed through
            // unchanged.
            if (mCallback != null)
                mCallback.onRecurrencePickerDialogDateTimeRecurrenceSet(
                        selectedDate, hourOfDay, minute, recurrenceOption, recurrenceRuleStr
                );

            RecurrencePickerDialog.this.dismiss();
        }
    };
    /**
     * Formatters use the default locale's medium date and short time styles.
     */
    DateFormat mDateFormatter = DateFormat.getDateInstance( DateFormat.MEDIUM, Locale.getDefault() );
    DateFormat mTimeFormatter = DateFormat.getTimeInstance( DateFormat.SHORT, Locale.getDefault() );
    private Callback mCallback;
    /**
     * Must be set before the view is created, because onCreateView hands it to initializePicker.
     */
    private Calendar startDateTime;

    public void setCallBack( Callback cb ) {
        mCallback = cb;
    }

    public interface Callback {
        void onRecurrencePickerDialogDateTimeRecurrenceSet( SelectedDate selectedDate, int hourOfDay,
                                                            int minute, SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
                                                            String recurrenceRuleStr );

        void onRecurrencePickerDialogCancelled();
    }

    /**
     * Inflates the picker view of the dialog.
     *
     * @param inflater          The layout inflater for the Dialog
     * @param container         Parent view
     * @param savedInstanceSate Saved state.
     */
    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceSate ) {
        // Inflated with the activity's inflater instead of the passed one, and the result is used
        // as the picker.
        SublimePicker mSublimeMaterialPicker = (SublimePicker) getActivity().getLayoutInflater()
                .inflate( R.layout.sublime_picker, container );
        SublimeOptions options = null;
        Bundle args = getArguments();
        // Arguments are optional; without them null options are passed to the picker.
        if( args != null ) {
            options = args.getParcelable( "SUBLIME_OPTIONS" );
        }
        mSublimeMaterialPicker.initializePicker( options, mListener, startDateTime );
        COLTools tools = new COLTools(getActivity());
        // The marker is added only when options exist, request the repeat-option picker, and
        // COLTools reports no license.
        if (options != null && options.getPickerToShow() == SublimeOptions.Picker.REPEAT_OPTION_PICKER && !tools.isLicensed()) {
            TextView tv = mSublimeMaterialPicker.findViewById(R.id.tvCustom);
            String txt_cur = tv.getText().toString();
            // Appends the marker to the existing label text; for example, a label "Custom" becomes
            // "Custom(Donate Feature)".
            String txt_new = txt_cur + "(Donate Feature)";
            tv.setText(txt_new);
        }
        return mSublimeMaterialPicker;
    }

    public Calendar getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(Calendar startDateTime) {
        this.startDateTime = startDateTime;
    }

    public RecurrencePickerDialog() {
        // The time formatter is fixed to GMT+0, so times it formats are not shifted by the device
        // time zone.
        mTimeFormatter.setTimeZone( TimeZone.getTimeZone( "GMT+0" ) );
    }
}
