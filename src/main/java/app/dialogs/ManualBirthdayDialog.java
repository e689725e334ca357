/*
 * Lets the user enter or edit a birthday by name and date, optionally without a year, and hands
 * the result back to the host activity. The year 1850 marks a date without a year: loading a date
 * with that year ticks the checkbox, and ticking the checkbox forces that year. The date comes
 * either from DatePickerFragment or from a recurrence picker, depending on preferences; both
 * report through listener methods that lead into setSelectedDate. onStart replaces the OK button's
 * handler so the dialog can stay open while the name is empty, and cancel reports null.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.obvero.reminder.R;
import com.obvero.reminder.ReminderActivity;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.Calendar;

import app.common.DebugLogUploader;
import app.common.ReminderPreferences;
import app.contacts.ContactInfo;
import app.contacts.DateHelper;
import app.contacts.ReminderTools;
import logging.Logger;

public class ManualBirthdayDialog extends DialogFragment implements DialogInterface.OnClickListener,
		View.OnClickListener, RecurrencePickerDialog.RecurrenceListener, DatePickerFragment.DateChangedListener {

	/**
	 * Resolves to "Class", the simple name of java.lang.Class, not the name of this dialog.
	 */
	private static final String logTag = Class.class.getSimpleName();

	private ReminderActivity reminderActivity;
	private ReminderPreferences preferences;

	private ContactInfo contact;
	private Calendar selectedDate;
	private AppCompatCheckBox withoutYearBox;
	private TextView dateText;
	private AppCompatEditText nameInput;
	/**
	 * Captured when the fragment is created; clearing the checkbox sets the date to this year.
	 */
	private final Calendar today = Calendar.getInstance();

	private OnContactSavedListener callback;

	/**
	 * Both arguments are needed: onCreateDialog reads the contact from them and uses it directly.
	 */
	public static ManualBirthdayDialog newInstance(int title, ContactInfo contact) {
		ManualBirthdayDialog birthdayDialog = new ManualBirthdayDialog();
		Bundle bundle = new Bundle();
		bundle.putInt("title", title);
		bundle.putParcelable("keyContact", contact);
		birthdayDialog.setArguments(bundle);
		return birthdayDialog;
	}

	/**
	 * Example: with the box ticked, picking 14 March 1990 stores 14 March 1850. The result is also
	 * written into the contact's local id, so the contact follows each picked date before OK is
	 * pressed.
	 */
	private void setSelectedDate(int year, int month, int day) {
		if (withoutYearBox.isChecked()) {
			selectedDate.set(Calendar.YEAR, 1850);
		} else {
			selectedDate.set(Calendar.YEAR, year);
		}
		selectedDate.set(Calendar.MONTH, month);
		selectedDate.set(Calendar.DAY_OF_MONTH, day);
		contact.setLocalId(selectedDate.getTimeInMillis());

		updateDateText();
	}

	private void updateDateText() {
		// A stored year of 1850 ticks the checkbox and formats with style 2 instead of style 0.
		if (selectedDate.get(Calendar.YEAR) == 1850) {
			withoutYearBox.setChecked(true);
			dateText.setText(DateHelper.formatDate(reminderActivity, selectedDate.getTimeInMillis(), 2));
		} else {
			dateText.setText(DateHelper.formatDate(reminderActivity, selectedDate.getTimeInMillis(), 0));
		}
	}

	private void showRecurrencePicker() {
		RecurrencePickerDialog recurrencePickerDialog = new RecurrencePickerDialog();
		recurrencePickerDialog.setListener(reminderActivity);

		recurrencePickerDialog.setCalendar(selectedDate);
		// Shows only the date picker, starting at the current selection and using the preferred
		// first day of the week.
		SublimeOptions options = new SublimeOptions();
		options.setPickerToShow(SublimeOptions.Picker.DATE_PICKER);
		options.setDisplayOptions(SublimeOptions.ACTIVATE_DATE_PICKER);
		options.setFirstDayOfWeek(preferences.getStartDayOfWeek());
		options.setDateParams(selectedDate);

		Bundle bundle = new Bundle();
		bundle.putParcelable("SUBLIME_OPTIONS", options);
		recurrencePickerDialog.setListener(this);
		recurrencePickerDialog.setArguments(bundle);
		recurrencePickerDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		FragmentManager fragmentManager = this.getFragmentManager();
		// Without a fragment manager the picker is not shown; an error is logged.
		if (fragmentManager == null)
		{
			Logger.error(logTag,"Can't show RecurrencPickerDialog because FragmentManager was null!");
		}
		else
		{
			recurrencePickerDialog.show(fragmentManager, "SUBLIME_PICKER");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Both casts require the host to be a ReminderActivity that implements
		// OnContactSavedListener; otherwise they throw ClassCastException.
		callback = (ManualBirthdayDialog.OnContactSavedListener) getActivity();
		reminderActivity = (ReminderActivity) getActivity();

		// Starts at the current date and time; a non-zero stored local id replaces it below.
		selectedDate = Calendar.getInstance();

		ReminderTools reminderTools = new ReminderTools(reminderActivity);
		preferences = new ReminderPreferences(getActivity());
		// Applies the debug preference to logging each time the dialog is built.
		DebugLogUploader.configureLogging(reminderActivity, preferences.isDebug());

		Bundle args = getArguments();
		int titleId = 0;
		if (args != null) {
			titleId = args.getInt("title");
			contact = args.getParcelable("keyContact");
		}

		LayoutInflater inflater = reminderActivity.getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.dialog_birthday_manual_entry, null);

		nameInput = (AppCompatEditText) dialogView.findViewById(R.id.etContactName);
		nameInput.setText(contact.getName());

		withoutYearBox = (AppCompatCheckBox) dialogView.findViewById(R.id.cbBirthdayWithoutYear);
		withoutYearBox.setOnClickListener(this);

		dateText = (TextView) dialogView.findViewById(R.id.tvDateContact);
		// A local id of 0 means no date is stored, so the dialog keeps today's date.
		if (contact.getLocalId() != 0) {
			selectedDate.setTimeInMillis(contact.getLocalId());
		}
		dateText.setCompoundDrawables(reminderTools.createIconWithColor(CommunityMaterial.Icon.cmd_calendar, 24, true), null, null, null);
		if (selectedDate.get(Calendar.YEAR) == 1850) {
			withoutYearBox.setChecked(true);
		}
		updateDateText();
		dateText.setOnClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(reminderActivity);
		builder.setTitle(titleId);
		builder.setPositiveButton(android.R.string.ok, this);
		builder.setView(dialogView);
		builder.setNegativeButton(R.string.cancel, this);

		return builder.create();
	}

	//--------------------Interface RecurrenceListener---------------
	@Override
	public void onRecurrenceSet(SelectedDate selectedDate, int hourOfDay, int minute, SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule) {
		// Only the start date's year, month and day are used; the time and recurrence arguments
		// are ignored.
		setSelectedDate(selectedDate.getStartDate().get(Calendar.YEAR), selectedDate.getStartDate().get(Calendar.MONTH), selectedDate.getStartDate().get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onRecurrenceCancelled() {

	}

	//---------------------Interface DateChangedListener-------------
	@Override
	public void onDateChanged(long dateMillis) {
		selectedDate.setTimeInMillis(dateMillis);
		// Re-applies the picked fields through setSelectedDate so that the without-year rule and
		// the contact's local id are updated as well.
		setSelectedDate(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
	}

//-------------------------------Interfaces DialogInterface.OnClickListener / View.OnClickListener-------------------------

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// The positive case does nothing because onStart replaces the OK button's click handler;
		// the negative case reports null to signal a cancel.
		switch (i) {
			case DialogInterface.BUTTON_POSITIVE:
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				callback.onContactSaved(null);
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cbBirthdayWithoutYear:
				CheckBox checkBox = (CheckBox) v;
				// Toggling only changes the date shown, and the contact is updated when OK is
				// pressed or a new date is picked. Clearing the box sets the current year, not the
				// year shown before the box was ticked.
				if (checkBox.isChecked()) {
					selectedDate.set(Calendar.YEAR, 1850);
				} else {
					selectedDate.set(Calendar.YEAR, today.get(Calendar.YEAR));
				}
				updateDateText();
				break;

			case R.id.tvDateContact:
				// Either calendar preference selects DatePickerFragment, which receives the
				// current selection under key_date; otherwise the recurrence picker is shown.
				if (preferences.isShowOldCalendarPicker() || preferences.isShowNativeCalendarPicker()) {
					DatePickerFragment datePickerFragment = new DatePickerFragment();
					datePickerFragment.setListener(this);
					Bundle bundle = new Bundle();
					bundle.putLong("key_date", selectedDate.getTimeInMillis());
					datePickerFragment.setArguments(bundle);
					FragmentManager fragmentManager = this.getFragmentManager();
					if (fragmentManager == null)
					{
						Logger.error(logTag, "Can't show Date Dialog because FragmentManager was null!");
					}
					else
					{
						datePickerFragment.show(fragmentManager, "dateDialog");
					}
				} else {
					showRecurrencePicker();
				}
				break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// After super.onStart the dialog is shown and its buttons exist. Replacing the OK handler
		// stops AlertDialog from dismissing on its own.
		final AlertDialog alertDialog = (AlertDialog) getDialog();
		if (alertDialog != null) {
			Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean setFocus = false;
					// An empty name shows an error and leaves the dialog open. A null text skips
					// this check and is saved as an empty name.
					if (nameInput.getText() != null && nameInput.getText().toString().length() == 0) {
						nameInput.setFocusableInTouchMode(true);
						nameInput.setFocusable(true);
						nameInput.setError(getString(R.string.error_enter_name));
						setFocus = true;
					}

					if (!setFocus) {
						contact.setName(nameInput.getText() == null ? "" : nameInput.getText().toString());

						// Re-applies the without-year marker before the date's millis are stored
						// in the contact.
						if (withoutYearBox.isChecked()) {
							selectedDate.set(Calendar.YEAR, 1850);
						}
						contact.setLocalId(selectedDate.getTimeInMillis());
						callback.onContactSaved(contact);
						alertDialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * Receives the edited contact on OK, or null when the user cancels.
	 */
	public interface OnContactSavedListener {
		void onContactSaved(ContactInfo contact);
	}
}
