/*
 * Edits one smart time entry, made of a text and a time of day. onCreateDialog fills the text
 * field and time button from the "k_time" and "k_time_text" arguments. Tapping the button opens
 * either the older TimePickerFragment or a RecurrencePickerDialog in time mode, depending on a
 * preference. Both pickers report through callbacks that update the shared Calendar and the button
 * label. OK builds a SmartTimeItem from the text and the calendar's hour and minute, then hands it
 * to the hosting SmartTimesEdit activity with RESULT_OK. Cancel hands null with RESULT_CANCELED;
 * onCreate must run first to set the activity and preferences.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.common.ReminderPreferences;
import app.contacts.DateHelper;
import app.contacts.ReminderTools;
import app.reminderlist.SmartTimeItem;
import logging.Logger;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.obvero.reminder.R;
import com.obvero.reminder.SmartTimesEdit;
import com.google.android.material.snackbar.Snackbar;

import java.util.Calendar;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class SmartTimeEditDialog extends DialogFragment implements View.OnClickListener, TimePickerFragment.TimeSetHost, RecurrencePickerDialog.RecurrenceListener {

    private final String tag = "SmartTimeEditDialog";
    private SmartTimesEdit activity;
    private ReminderPreferences prefs;
    /**
     * Created only when "k_time" is supplied; the picker callbacks and the OK handler all read and
     * change this one instance.
     */
    private Calendar calendar;
    private Button timeButton;
    private EditText textInput;

    /**
     * Called after every calendar change so that the button always shows the current time.
     */
    private void updateTimeButton() {
        timeButton.setText(DateHelper.formatTimeShort(activity, calendar.getTimeInMillis()));
    }

    private void showTimePicker(Calendar c) {
        RecurrencePickerDialog dialog = new RecurrencePickerDialog();
        dialog.setListener(this);
        dialog.setCalendar(c);

        // The options restrict the picker to its time view, seeded with the calendar's hour and
        // minute and the 24-hour preference; the first day of the week also comes from
        // preferences.
        SublimeOptions options = new SublimeOptions();
        options.setPickerToShow(SublimeOptions.Picker.TIME_PICKER);
        options.setDisplayOptions(SublimeOptions.ACTIVATE_TIME_PICKER);
        options.setFirstDayOfWeek(prefs.getStartDayOfWeek());
        options.setTimeParams(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), prefs.isTimeFormat24h());
        Bundle bundle = new Bundle();
        bundle.putParcelable("SUBLIME_OPTIONS", options);
        dialog.setArguments(bundle);
        // STYLE_NO_TITLE drops the dialog's title bar so the picker fills the window.
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        if (getFragmentManager() == null) {
            Logger.error(tag, "Can't show RecurrencePickerDialog! Fragment was null!");
            return;
        }
        // show can throw IllegalStateException, for example after state has been saved. The
        // exception is caught, logged with the options, and shown in a Snackbar when this dialog
        // has a view.
        try {
            dialog.show(getFragmentManager(), "SUBLIME_PICKER");
        } catch (IllegalStateException e) {
            if (getView() != null) {
                Snackbar.make(getView(), "Please contact support: " + e.getMessage(), Snackbar.LENGTH_SHORT).show();
            }
            Logger.error(tag, "Error showing RecurrencePickerDialog!", e);
            Logger.error(tag, "Options: " + options.getRecurrenceRule());
        }


    }

    private void showDateOrTimePicker() {
        // The preference selects the older picker, which receives the full timestamp under
        // "key_date" and answers through onDateTimeSet.
        if (prefs.isShowOldTimePicker()) {
            TimePickerFragment newFragment = new TimePickerFragment();
            Bundle args = new Bundle();
            args.putLong("key_date", calendar.getTimeInMillis());
            newFragment.setArguments(args);
            FragmentManager manager = getFragmentManager();
            if (manager == null) {
                Logger.error(tag, "Can't show RecurrencePickerDialog! Fragment was null!");
                return;
            }
            newFragment.setListener(this::onDateTimeSet);
            newFragment.show(manager, "timeDialog");
        } else {
            showTimePicker(calendar);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View container = inflater.inflate(R.layout.dialog_smarttime_edit, null);
        textInput = container.findViewById(R.id.etSmartTimeText);
        timeButton = container.findViewById(R.id.btnSmartTime);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The time button gets a click listener only when a time was supplied, so without
            // "k_time" it cannot open a picker and calendar stays null.
            if (bundle.containsKey("k_time")) {
                long time = getArguments().getLong("k_time");
                calendar = Calendar.getInstance();
                calendar.setTimeInMillis(time);
                updateTimeButton();
                timeButton.setOnClickListener(this);
            }
            if (bundle.containsKey("k_time_text")) {
                textInput.setText(getArguments().getString("k_time_text"));
            }
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setView(container);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // With no calendar there is no time to save, so OK closes without calling the
                // activity or setting a result.
                if (calendar == null) {
                    dismiss();
                    return;
                }
                // Only the calendar's hour and minute reach the item; for example, a calendar at
                // 07:45 yields hour 7 and minute 45, and its date is not passed.
                SmartTimeItem smartTimeItem = new SmartTimeItem(
                        getContext(),
                        textInput.getText().toString(),
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE), 0
                );
                activity.applyTimeSetting(smartTimeItem);
                activity.setResult(Activity.RESULT_OK);
                dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel passes null and RESULT_CANCELED to the activity, in contrast to OK's item
                // and RESULT_OK.
                activity.applyTimeSetting(null);
                activity.setResult(Activity.RESULT_CANCELED);
                dialog.cancel();
            }
        });
        return builder.create();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        activity = (SmartTimesEdit) getActivity();
        prefs = new ReminderPreferences(activity);
        new ReminderTools(activity).applyTheme(activity, ReminderTools.ThemeTarget.DIALOG);
        super.onCreate(savedInstanceState);
    }

    /**
     * Cancelling the picker leaves the calendar and the button unchanged.
     */
    @Override
    public void onRecurrenceCancelled() {

    }

    @Override
    public void onRecurrenceSet(SelectedDate selectedDate, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule) {
        // Only hour and minute are copied from the picker; the selected date and recurrence values
        // are ignored, so the calendar keeps its loaded date.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        updateTimeButton();
    }

    @Override
    public void onDateTimeSet(String message, long timestamp) {
        // The older picker returns a full timestamp, which replaces the calendar's whole value,
        // date included.
        calendar.setTimeInMillis(timestamp);
        updateTimeButton();
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the time button open a picker.
        if (v.equals(timeButton)) {
            showDateOrTimePicker();
        }
    }
}
