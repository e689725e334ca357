/*
 * Shows a list dialog of entries picked from the Options string array by the dialogType argument,
 * and reports a tapped entry to the host activity. The type is read from the fragment arguments in
 * onCreate, so "dialogType" must be set before the dialog is shown, and the host activity must
 * implement OptionsListener or the cast in onClick fails.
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

public class OptionsDialog extends SherlockDialogFragment implements DialogInterface.OnClickListener {

	private int dialogType;
	private Activity activity;
	private ReminderUtils reminderUtils;

	public static OptionsDialog newInstance() {
		return new OptionsDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		dialogType = getArguments().getInt("dialogType");
		reminderUtils = new ReminderUtils();
		activity = getActivity();
		reminderUtils.setupActivity(activity.getApplicationContext(), activity);
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The full array is narrowed below: type 0 keeps entries 0 and 1, type 1 keeps 0, 1 and 4,
		// type 2 keeps 0 to 3, and any other type keeps the whole array.
		String[] dialogOptions = getResources().getStringArray(R.array.Options);
		// Set options according to dialog type
		switch (dialogType) {
		case 0:
			dialogOptions = new String[] {dialogOptions[0],dialogOptions[1]};
			break;
		case 1:
			dialogOptions = new String[] {dialogOptions[0],dialogOptions[1], dialogOptions[4]};
			break;
		case 2:
			dialogOptions = new String[] {dialogOptions[0],dialogOptions[1], dialogOptions[2], dialogOptions[3]};
			break;
		case 3:
			break;
		default:
			break;
		}
		// Create dialog
		AlertDialog dialog = new AlertDialog.Builder(activity)
		.setItems(dialogOptions, this)
		.setTitle(R.string.options)
		.setIcon(android.R.drawable.ic_menu_info_details)
		.setNegativeButton(android.R.string.cancel, new CancelClickListener(this))
		.create();
		// Return dialog
		return dialog;
	}

	/**
	 * which is the position in the shown list, not in the full array: for type 1, tapping the
	 * third entry sends 2 even though that entry shows Options[4].
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		((OptionsListener) getSherlockActivity()).onOptionSelected(dialogType, which);
	}


}
