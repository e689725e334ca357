/*
 * Builds one of two alert dialogs, chosen by the tag the fragment was shown with, and routes
 * button taps back by the same tag. "dialogDropBoxDownload" gives a yes/no confirmation whose Yes
 * calls onDropBoxDownloadConfirmed on the host activity, which must implement
 * StandardDialogListener; "dialogDatabaseError" gives a message with a single OK that only
 * dismisses.
 */
package com.obvero.reminder.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.obvero.reminder.R;
import com.obvero.reminder.helper.ReminderUtils;

public class StandardDialog extends SherlockDialogFragment implements DialogInterface.OnClickListener {

	private Activity activity;
	private ReminderUtils reminderUtils;
	private String dialogTag;

	public static StandardDialog newInstance() {
		return new StandardDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		reminderUtils = new ReminderUtils();
		activity = getActivity();
		reminderUtils.setupActivity(activity.getApplicationContext(), activity);
		// Read once here, so both the dialog built and the click handling depend on the tag passed
		// when the fragment was shown.
		dialogTag = getTag();
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Stays null for any tag other than the two handled below.
		Dialog dialog = null;
		if (dialogTag.equals("dialogDropBoxDownload")) {
			dialog = new AlertDialog.Builder(activity)
			.setTitle(R.string.are_you_sure)
			.setMessage(R.string.dropbox_download_are_you_sure)
			.setPositiveButton(android.R.string.yes, this)
			.setNegativeButton(android.R.string.no, this)
			.create();
		} else if (dialogTag.equals("dialogDatabaseError")) {
			dialog = new AlertDialog.Builder(activity)
			.setTitle(R.string.error_database)
			.setMessage(R.string.error_database_detail)
			.setPositiveButton(android.R.string.ok, this)
			.create();
		}
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialogTag.equals("dialogDropBoxDownload")) {
			handleDropBoxChoice(which);
		} else if (dialogTag.equals("dialogDatabaseError")) {
			handleDatabaseErrorChoice(which);
		}
	}
	
	private void handleDropBoxChoice(int which) {
		switch (which) {
		case Dialog.BUTTON_POSITIVE:
			((StandardDialogListener) getSherlockActivity()).onDropBoxDownloadConfirmed();
			break;
		// No sends nothing to the activity; the dialog is only dismissed.
		case Dialog.BUTTON_NEGATIVE:
			dismiss();
			break;
		default:
			break;
		}
	}
	
	private void handleDatabaseErrorChoice(int which) {
		switch (which) {
		case Dialog.BUTTON_POSITIVE:
			dismiss();
			break;
		default:
			break;
		}
	}

}
