/*
 * Edits one smart time, a label text plus an hour and minute, for the SmartTimesEdit activity that
 * hosts it. The starting time comes as millis under K_TIME and the label under K_TIME_TEXT. The
 * button shows the formatted time, and tapping it opens either the platform TimeDialog or the
 * sleepbot radial picker, as the preference chooses. onTimeSet and onFinishTimeDialog update
 * smartTime and the button text. OK builds a TimeItem, passes it to the activity and sets
 * RESULT_OK. Cancel passes null and sets RESULT_CANCELED.
 */
package com.obvero.reminder.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obvero.reminder.R;
import com.obvero.reminder.SmartTimesEdit;
import com.obvero.reminder.helper.COLDate;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.utilities.COLLog;
import com.obvero.reminder.utilities.COLPreferences;
import com.simplicityapks.reminderdatepicker.lib.TimeItem;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.Calendar;

public class SmartTimeEditDialog extends DialogFragment implements View.OnClickListener, TimeDialog.TimeDialogListener, TimePickerDialog.OnTimeSetListener{

    public interface SmartTimeEditDialogListener {
        void onFinishSmartTimeEditDialog(TimeItem smartTime);
    }

    private final String TAG = "SmartTimeEditDialog";
    public static final String K_TIME = "k_time";
    public static final String K_TIME_TEXT = "k_time_text";
    public static final String TIME_PICKER = "timepicker";

    private EditText etSmartTimeText;
    private Button btnSmartTime;
    private SmartTimesEdit activity;
    private Calendar smartTime;

    private COLLog log;
    private COLPreferences pref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This cast ties the fragment to SmartTimesEdit; any other host throws ClassCastException
        // here.
        activity = (SmartTimesEdit) getActivity();

        log = new COLLog(activity);
        pref = new COLPreferences(activity);

        COLTools tools = new COLTools(activity);
        tools.setLanguageAndTheme(activity.getBaseContext(), activity);

        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_smarttime_edit, null);

        etSmartTimeText = (EditText)view.findViewById(R.id.etSmartTimeText);
        btnSmartTime = (Button)view.findViewById(R.id.btnSmartTime);

        // Init TimeButton
        if (getArguments().containsKey(K_TIME) ) {
            // The button gets its click listener only when K_TIME is given; without it smartTime
            // stays null and the button stays inert.
            smartTime = Calendar.getInstance();
            smartTime.setTimeInMillis(getArguments().getLong(K_TIME));

            setBtnSmartTimeText();

            // Setup OnClickListener for Button
            btnSmartTime.setOnClickListener(this);
        }

        // Init Text
        if (getArguments().containsKey(K_TIME_TEXT)) {
            etSmartTimeText.setText(getArguments().getString(K_TIME_TEXT));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no time set, OK closes the dialog without reporting anything to the
                // activity.
                if (smartTime == null) {
                    dismiss();
                    return;
                }
                log.i(TAG, "SmartTime is: " + COLDate.formatTime(activity, smartTime.getTimeInMillis()));
                log.i(TAG, "SmartTimeText is: " + etSmartTimeText.getText().toString());

                // Only the hour and minute of smartTime go into the item, with 0 as the last
                // argument, so the date part of the calendar is dropped.
                TimeItem item = new TimeItem(etSmartTimeText.getText().toString(),
                        COLDate.formatTime(activity, smartTime.getTimeInMillis(), false),
                        smartTime.get(Calendar.HOUR_OF_DAY),
                        smartTime.get(Calendar.MINUTE), 0);

                // The activity is called directly rather than through the
                // SmartTimeEditDialogListener interface.
                activity.onFinishSmartTimeEditDialog(item);
                activity.setResult(Activity.RESULT_OK);
                dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.onFinishSmartTimeEditDialog(null);
                activity.setResult(Activity.RESULT_CANCELED);
                dialog.cancel();
            }
        });

        return builder.create();
    }

    private void setBtnSmartTimeText() {
        btnSmartTime.setText(COLDate.formatTime(activity, smartTime.getTimeInMillis()));
    }

    private void showTimePicker() {
        // The preference picks the platform picker; otherwise the sleepbot picker is shown.
        if (pref.showNativeTimePicker()) {
            TimeDialog td = new TimeDialog();
            Bundle args = new Bundle();
            // The current smartTime is passed so the picker opens there. No CallBack is set, so
            // TimeDialog sends its result to the hosting activity as a TimeDialogListener.
            args.putLong(TimeDialog.KEY_DATE, smartTime.getTimeInMillis());
            td.setArguments(args);
            td.show(getFragmentManager(), "timeDialog");
        } else {
           showTimePickerGoogle(smartTime);
        }
    }

    private void showTimePickerGoogle(Calendar calendar) {
        // The arguments are this fragment as listener, the current hour and minute, the 24-hour
        // preference, and true.
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                this,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                pref.is24Hour(),
                true);

        timePickerDialog.setCloseOnSingleTapMinute(false);
        // The library picker is shown with the activity's support fragment manager, while
        // TimeDialog uses this fragment's getFragmentManager().
        timePickerDialog.show(activity.getSupportFragmentManager(), TIME_PICKER);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(btnSmartTime)) {
            showTimePicker();
        }
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        // Only the hour and minute change; the date and seconds stay as loaded from K_TIME.
        smartTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        smartTime.set(Calendar.MINUTE, minute);

        setBtnSmartTimeText();
    }

    @Override
    public void onFinishTimeDialog(String tag, long timeInMillis) {
        // Unlike onTimeSet, this replaces the whole timestamp, date included.
        smartTime.setTimeInMillis(timeInMillis);

        setBtnSmartTimeText();
    }
}
