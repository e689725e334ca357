/*
 * Shows an edit dialog for a contact's name and birthday. On OK it returns the edited contact to
 * the host activity, and on Cancel it returns null. The birthday is kept in the Calendar field
 * cal. The year 1850 marks a birthday entered without a year, and the checkbox, setDate and
 * setTvDateContact keep that marker and the checkbox in step. Tapping the date opens one of three
 * pickers, chosen by preference. Whichever picker is used reports back through onFinishDateDialog,
 * onRecurrencePickerDialogDateTimeRecurrenceSet or onActivityResult, and each of these ends by
 * refreshing the date label.
 */
package com.obvero.reminder.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.obvero.reminder.R;
import com.obvero.reminder.ReminderActivity;
import com.obvero.reminder.helper.COLContact;
import com.obvero.reminder.helper.COLDate;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.ui.CalendarViewCompbat;
import com.obvero.reminder.utilities.COLLog;
import com.obvero.reminder.utilities.COLPreferences;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.Calendar;

public class BirthdayManualEntryDialog extends DialogFragment implements DialogInterface.OnClickListener,
        View.OnClickListener, DateDialog.CallBack, RecurrencePickerDialog.Callback {

    /**
     *
     * Interface
     *
     */


    public interface BirthdayManualEntryDialogListener {

        /**
         * Receives the edited contact when OK passes validation, or null when the user presses
         * Cancel.
         */
        public void onFinishBirthdayManualEntryDialogListener(COLContact contact);

    }


    /**
     *
     * Members
     *
     */



    // Interfaces
    private BirthdayManualEntryDialogListener dialogListener;

    // Reminder Activity
    private ReminderActivity activity;

    private COLLog log ;
    private COLPreferences pref;

    // Contact
    public static final String K_CONTACT = "keyContact";
    /**
     * Read from the arguments in onCreateDialog and changed in place: its name on OK, and its
     * birthday on every date pick.
     */
    private COLContact contact;

    // Code for CalendarView
    private final int RC_CALENDAR = 0;

    // Calendar
    private final Calendar calCurrent = Calendar.getInstance();
    /**
     * Working copy of the birthday. It starts at the current moment and is replaced by the
     * contact's stored birthday when that is non-zero.
     */
    private Calendar cal;

    // GUI
    private AppCompatEditText etContactName;
    private AppCompatCheckBox cbBirthdayWithoutYear;
    private TextView tvDateContact;


    /**
     *
     * New Instance
     *
     */


    public static BirthdayManualEntryDialog newInstance(int title, COLContact contact) {
        // The title is a string resource id, and the contact must be non-null because
        // onCreateDialog reads its name at once.
        BirthdayManualEntryDialog frag = new BirthdayManualEntryDialog();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putParcelable(K_CONTACT, contact);
        frag.setArguments(args);
        return frag;
    }


    /**
     *
     * On Create
     *
     */


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The host activity must implement the listener and be a ReminderActivity, otherwise these
        // casts throw ClassCastException.
        dialogListener = (BirthdayManualEntryDialogListener) getActivity();
        activity = (ReminderActivity)getActivity();
        cal = Calendar.getInstance();

        log = new COLLog(activity);
        COLTools tools = new COLTools(activity);
        pref = new COLPreferences(getActivity());

        int title = getArguments().getInt("title");
        contact = getArguments().getParcelable(K_CONTACT);

        View dView = activity.getLayoutInflater().inflate(R.layout.dialog_birthday_manual_entry, null);

        // Contact Name
        etContactName = (AppCompatEditText)dView.findViewById(R.id.etContactName);
        etContactName.setText(contact.getName());

        // Checkbox
        cbBirthdayWithoutYear = (AppCompatCheckBox)dView.findViewById(R.id.cbBirthdayWithoutYear);
        cbBirthdayWithoutYear.setOnClickListener(this);

        // Date of Contact
        tvDateContact = (TextView)dView.findViewById(R.id.tvDateContact);

        // A stored birthday of 0 means none is set, so cal keeps the current date as the starting
        // value.
        if (contact.getBirthdayAsLong() != 0) {
            cal.setTimeInMillis(contact.getBirthdayAsLong());
        }

        tvDateContact.setCompoundDrawables(tools.getIcon(CommunityMaterial.Icon.cmd_calendar, 24, true), null, null, null);

        // A loaded birthday in year 1850 was saved without a year, so the checkbox starts checked.
        if (cal.get(Calendar.YEAR) == 1850) {
            cbBirthdayWithoutYear.setChecked(true);
        }

        setTvDateContact();

        tvDateContact.setOnClickListener(this);


        // The positive listener given here is replaced in onStart, so this class's DialogInterface
        // callback only ever sees the negative button.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, this)
                .setView(dView)
                .setNegativeButton(R.string.cancel, this)
                .create();

        return dialog;

    }

    @Override
    public void onStart() {
        super.onStart();
        //Override Positive Button
        final AlertDialog d = (AlertDialog) getDialog();
        // Setting a listener on the button itself replaces AlertDialog's auto-dismiss, so an empty
        // name keeps the dialog open and shows an error instead.
        if (d != null) {
            Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (etContactName.getText().toString().length() == 0) {
                        etContactName.setFocusableInTouchMode(true) ;
                        etContactName.setFocusable(true);
                        etContactName.setError(getString(R.string.error_enter_name));
                    } else {
                        contact.setName(etContactName.getText().toString());

                        if (cbBirthdayWithoutYear.isChecked()) {
                            // The marker year is applied again at save time, so cal ends in year
                            // 1850 whenever the box is checked, whatever picker path set it.
                            cal.set(Calendar.YEAR, 1850);
                        }

                        contact.setBirthdayAsLong(cal.getTimeInMillis());
                        dialogListener.onFinishBirthdayManualEntryDialogListener(contact);
                        d.dismiss();
                    }
                }
            });
        }
    }


    /**
     *
     * On Click
     *
     */

    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (which) {

            // Cancel reports null to the listener, so the host must handle a null contact.
            case AlertDialog.BUTTON_NEGATIVE:
                // Cancel
                dialogListener.onFinishBirthdayManualEntryDialogListener(null);
                break;

            default:
                break;
        }
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Unchecking restores the year of calCurrent, which is captured when the fragment is
            // created, not the year the birthday had before. For example, checking and then
            // unchecking 5 May 1990 gives 5 May of that captured year.
            case R.id.cbBirthdayWithoutYear:
                CheckBox cbYear= (CheckBox)v;
                if (cbYear.isChecked()) {
                    // Set year to 1850 if there is no year
                    cal.set(Calendar.YEAR, 1850);
                } else {
                    // Set current year to calendar
                    cal.set(Calendar.YEAR, calCurrent.get(Calendar.YEAR));
                }
                setTvDateContact();
                break;

            case R.id.tvDateContact:

                // The old picker preference takes precedence over the native one, and the Sublime
                // picker is the fallback when neither is set.
                if (pref.showOldCalendarPicker()) {
                    showDatePicker(cal);
                } else if (pref.showNativeCalendarPicker()) {
                    DateDialog dateDialog = new DateDialog();
                    dateDialog.setCallBack(this);
                    Bundle args = new Bundle();
                    args.putLong(DateDialog.KEY_DATE, cal.getTimeInMillis());
                    dateDialog.setArguments(args);

                    dateDialog.show(getFragmentManager(), "dateDialog");
                } else {
                    showDateTimeRecurrencePicker();
                }
                break;
        }

    }



    /**
     *
     * Date Time Recurrence Picker
     *
     */

    private void showDateTimeRecurrencePicker() {

        RecurrencePickerDialog fragment = new RecurrencePickerDialog();
        fragment.setCallBack(activity);
        fragment.setStartDateTime(cal);

        // Options
        SublimeOptions options = new SublimeOptions();
        options.setPickerToShow(SublimeOptions.Picker.DATE_PICKER);

        // Set Options: date picker only
        int displayOptions = 0;

        displayOptions |= 1;
        options.setDisplayOptions(displayOptions);
        options.setFirstDayOfWeek(pref.getFirstDayOfWeek());
        // The picker opens on the current working date, including the 1850 marker year when it is
        // set.
        options.setDateParams(cal);


        Bundle bundle = new Bundle();
        bundle.putParcelable("SUBLIME_OPTIONS", options);
        fragment.setCallBack(this);
        fragment.setArguments(bundle);

        fragment.setStyle(RecurrencePickerDialog.STYLE_NO_TITLE, 0);
        fragment.show(getFragmentManager(), "SUBLIME_PICKER");

    }


    /**
     *
     * Show Date Picker
     *
     */


    @TargetApi(8)
    public void showDatePicker(Calendar cal) {

        final Display display = activity.getWindowManager().getDefaultDisplay();
        int height;
        // Display.getSize is used from API 13 on, and older versions fall back to getHeight.
        if (COLTools.getFirmwareVersion() >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
        } else {
            height =  display.getHeight();
        }

        // Small screens or old firmware get the plain DateDialog instead of the calendar activity.
        if (COLTools.getFirmwareVersion() > 6 &&  height > 240) {

            log.i("BirthdayManualEntryDialog", "Calling calendar Picker");

            if (contact != null) {
                log.i("BirthdayManualEntryDialog", "contact uri " + contact.getContactUri().toString());
                log.i("BirthdayManualEntryDialog", "contact name " + contact.getName());
            }

            Intent calIntent = new Intent(activity, CalendarViewCompbat.class);
            calIntent.putExtra("startdate", cal.getTimeInMillis());
            // The picked date comes back through onActivityResult under RC_CALENDAR.
            startActivityForResult(calIntent, RC_CALENDAR);
        } else {
            DateDialog dateDialog = new DateDialog();
            dateDialog.setCallBack(this);
            Bundle args = new Bundle();
            args.putLong(DateDialog.KEY_DATE, cal.getTimeInMillis());
            dateDialog.setArguments(args);
            dateDialog.show(getFragmentManager(), "dateDialog");
        }
    }

    @Override
    public void onFinishDateDialog(long date) {
        // The full timestamp is loaded first so that setDate can reapply the year rule to the
        // picked fields.
        cal.setTimeInMillis(date);
        setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }


    @Override
    public void onRecurrencePickerDialogCancelled() {
        // User canceled
    }

    @Override
    public void onRecurrencePickerDialogDateTimeRecurrenceSet(SelectedDate selectedDate, int hourOfDay, int minuteOfHour, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule) {
        // Only the start date is used, while the time and recurrence values are ignored.
        setDate(selectedDate.getStartDate().get(Calendar.YEAR), selectedDate.getStartDate().get(Calendar.MONTH), selectedDate.getStartDate().get(Calendar.DAY_OF_MONTH));
    }


    /**
     *
     * Set Date
     *
     */

    private void setDate(int year, int month, int day) {

        // While the box is checked, any picked year is discarded. For example, picking 12 March
        // 1990 stores 12 March 1850.
        if (cbBirthdayWithoutYear.isChecked()) {
            cal.set(Calendar.YEAR, 1850);
        } else {
            cal.set(Calendar.YEAR, year);
        }

        // MONTH is zero-based as in Calendar, which matches what both picker callbacks pass.
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        // The contact is updated immediately, so a picked date is written into it even if the user
        // later cancels.
        contact.setBirthdayAsLong(cal.getTimeInMillis());
        setTvDateContact();
    }


    /**
     *
     * Set TextView Date
     *
     */

    private void setTvDateContact() {
        // This can check the box but never unchecks it, and the format style depends on whether
        // the marker year is present.
        if (cal.get(Calendar.YEAR) == 1850) {
            cbBirthdayWithoutYear.setChecked(true);
            tvDateContact.setText(COLDate.formatDate(activity, cal.getTimeInMillis(),2));
        } else {
            tvDateContact.setText(COLDate.formatDate(activity, cal.getTimeInMillis(),0));
        }
    }


    /**
     * On Activity Result
     *
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_CALENDAR && resultCode == Activity.RESULT_OK ) {
            // If the extra is missing the current date is kept. The returned year is used as it
            // is, and the checkbox is only re-checked when that year is 1850.
            long dateInMillis = data.getLongExtra("selecteddate", cal.getTimeInMillis());
            cal.setTimeInMillis(dateInMillis);
            contact.setBirthdayAsLong(cal.getTimeInMillis());
            setTvDateContact();
        }
    }



}
