/*
 * Builds one of a fixed set of confirmation and permission-info dialogs chosen by the fragment
 * tag, which onCreate stores in dialogKey. An unknown tag is logged and onCreateDialog throws
 * NotImplementedException. Every button uses this fragment as its click handler. The
 * database-error dialog handles its own click. Every other click goes first to the host activity
 * if it implements YesNoActivityListener and then to the callback set through setCallback, so both
 * can receive the same result.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.obvero.reminder.R;

import org.apache.commons.lang3.NotImplementedException;

import app.contacts.ReminderTools;
import logging.Logger;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * A dialog fragment to show a user a request for action. This fragment has to be associated with an
 * activity. Make sure your activity implements the {@link app.dialogs.YesNoDialog.YesNoActivityListener} interface.
 *
 * You can call {@link app.dialogs.YesNoDialog#setCallback(app.dialogs.YesNoDialog.YesNoCallback)} to skip the
 * {@link app.dialogs.YesNoDialog.YesNoActivityListener} implementation.
 *
 */
public class YesNoDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	/**
	 * Set from getTag() in onCreate; it selects the dialog and is passed back with each result.
	 */
	private String dialogKey;
	private Activity activity;

	// Logging parameters
	private static final String LOG_TAG = "r";

	/**
	 * Held only in this field and never saved, so a fragment recreated by the system has no
	 * callback.
	 */
	private YesNoCallback callback;

	/**
	 * A public no-argument constructor lets the framework recreate the fragment.
	 */
	public YesNoDialog()
	{
		super();
	}

	public static YesNoDialog newInstance()
    {
		YesNoDialog frag = new YesNoDialog();
		return frag;
	}

	/**
	 * Only the positive button dismisses here; any other value is ignored.
	 */
	private void handleDatabaseErrorClick(int which)
	{
		switch (which)
		{
		case Dialog.BUTTON_POSITIVE:
			dismiss();
			break;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		Dialog dialog;
		// dialogKey must be non-null, as a switch on a null String throws NullPointerException.
		switch(dialogKey)
		{
            case "dlgSave":
                dialog = new MaterialAlertDialogBuilder(activity).setTitle(R.string.do_you_want_to_save_your_changes)
                        .setMessage(R.string.do_you_want_to_save_your_changes_summary)
                        .setPositiveButton(R.string.yes, this)
                        .setNegativeButton(R.string.no, this)
                        .create();
                return dialog;
            case "dialogCountDownCancel":
                dialog = new MaterialAlertDialogBuilder(activity).setTitle(R.string.parking_countdown)
                        .setMessage(R.string.summary_countdown_stop)
                        .setPositiveButton(android.R.string.yes, this)
                        .setNegativeButton(android.R.string.no, this)
                        .create();
                return dialog;
            case "dialogDropBoxDownload":
                dialog = new MaterialAlertDialogBuilder(activity).setTitle(R.string.are_you_sure)
                        .setMessage(R.string.dropbox_download_are_you_sure)
                        .setPositiveButton(android.R.string.yes, this)
                        .setNegativeButton(android.R.string.no, this)
                        .create();
                return dialog;
            case "dlgMovingToHistory":
                dialog = new MaterialAlertDialogBuilder(activity).setTitle(R.string.are_you_sure)
                        .setMessage(R.string.moving_to_history)
                        .setPositiveButton(R.string.yes, this)
                        .setNegativeButton(R.string.no, this)
                        .create();
                return dialog;
            // This one has only an OK button, whose click onClick routes to
            // handleDatabaseErrorClick.
            case "dialogDatabaseError":
                dialog = new MaterialAlertDialogBuilder(activity).setTitle(R.string.error_database)
                        .setMessage(R.string.error_database_detail)
                        .setPositiveButton(android.R.string.ok, this)
                        .create();
                return dialog;
            // Single-button dialogs like this one can report only the positive button through a
            // button press.
            case "dlgPermissionInfoReadCallStateUnlock":
                dialog = new MaterialAlertDialogBuilder(activity).setTitle(R.string.needed_permission).setMessage(R.string.permission_read_phone_state_unlock)
                        .setPositiveButton(android.R.string.ok, this)
                        .create();
                return dialog;
            case "dlgPermissionInfoWriteExternalStorage":
                dialog = new MaterialAlertDialogBuilder(activity).setTitle(R.string.needed_permission).setMessage(R.string.permission_write_external)
                        .setPositiveButton(R.string.i_am_sure, this)
                        .setNegativeButton(R.string.yes_ask, this)
                        .create();
                return dialog;
            // The caller receives the raw button constant, so for these dialogs it must know which
            // label sits on the positive and which on the negative button.
            case "dlgPermissionInfoFirstStart":
                dialog = new MaterialAlertDialogBuilder(activity).setTitle(R.string.needed_permission).setMessage(R.string.permission_first_start)
                        .setPositiveButton(R.string.no_thanks, this)
                        .setNegativeButton(R.string.yes_ask, this)
                        .create();
                return dialog;
            case "dlgPermissionInfoLocation":
                dialog = new MaterialAlertDialogBuilder(activity).setTitle(R.string.needed_permission).setMessage(R.string.location_info_background)
                        .setPositiveButton(R.string.i_understand, this)
                        .create();
                return dialog;
            case "dlgPermissionInfoReadCallState":
                dialog = new MaterialAlertDialogBuilder(activity).setTitle(R.string.needed_permission).setMessage(R.string.permission_read_phone_state)
                        .setPositiveButton(R.string.no_thanks, this)
                        .setNegativeButton(R.string.yes_ask, this)
                        .create();
                return dialog;
            case "dlgPermissionInfoCallLog":
                dialog = new MaterialAlertDialogBuilder(activity).setTitle(R.string.why_this_permission).setMessage(R.string.permission_call_log)
                        .setPositiveButton(R.string.i_am_sure, this)
                        .setNegativeButton(R.string.retry, this)
                        .create();
                return dialog;
            case "dlgPermissionInfoContactsBirthday":
                dialog = new MaterialAlertDialogBuilder(activity).setTitle(R.string.why_this_permission).setMessage(R.string.permission_contacts_birthday)
                        .setPositiveButton(R.string.i_am_sure, this)
                        .setNegativeButton(R.string.retry, this)
                        .create();
                return dialog;
            case "dlgPermissionInfoContacts":
                dialog = new MaterialAlertDialogBuilder(activity).setTitle(R.string.why_this_permission).setMessage(R.string.permission_contacts)
                        .setPositiveButton(R.string.i_am_sure, this)
                        .setNegativeButton(R.string.retry, this)
                        .create();
                return dialog;
            // Any tag without a case ends here, so a new dialog needs its own case.
            default:
                Logger.warn(LOG_TAG, "Not implemented Dialog. Got " + dialogKey);
                throw new NotImplementedException("This dialog is not implemented.");
        }
    }

	public void setCallback(YesNoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The database-error result is never passed to the activity or the callback.
		if(dialogKey.equals("dialogDatabaseError"))
		{
			handleDatabaseErrorClick(which);
			return;
		}
		try
		{
			// A host that does not implement the interface throws ClassCastException, caught
			// below, and the code then still reaches the callback.
			YesNoActivityListener srcActivity = (YesNoActivityListener) getActivity();
			// Returning here also skips the callback, so with no activity nobody gets the result.
			if(srcActivity == null)
			{
				Logger.warn(LOG_TAG, "Activity was null on YesNoDialogCompat onClick!");
				return;
			}
			// which is the DialogInterface constant such as BUTTON_POSITIVE or BUTTON_NEGATIVE,
			// passed through unchanged.
			srcActivity.onDialogResult(dialogKey, which);
		}
		catch(ClassCastException e)
		{
			Logger.warn(LOG_TAG, "Seems AreYouSureDialogListener is not implemented!");
		}

		// Runs after the activity listener, so when both exist the activity hears the result
		// first.
		if(callback != null)
		{
			callback.onDialogResult(dialogKey, which);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		new ReminderTools(getActivity());
		activity = getActivity();
		// The tag is read before super.onCreate, and activity is captured for onCreateDialog.
		dialogKey = getTag();
		
		super.onCreate(savedInstanceState);
	}

	public interface YesNoCallback
	{
		/**
		 * Same signature as YesNoActivityListener, but for any object passed to setCallback rather
		 * than the host activity.
		 */
		void onDialogResult(String dialogKey, int which);
	}

	public interface YesNoActivityListener
	{
        void onDialogResult(String dialogKey, int which);
	}
}
