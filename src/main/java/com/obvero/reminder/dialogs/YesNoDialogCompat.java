/*
 * Builds one of a fixed set of alert dialogs chosen by the fragment tag and passes each button
 * press back to the host activity. onCreate applies language and theme and stores the activity and
 * the tag. onCreateDialog switches on the tag to pick title, message and buttons from string
 * resources. onClick forwards the tag and the pressed button through AreYouSureDialogListener. The
 * database error dialog is the exception: its click is handled here and nothing is forwarded. No
 * text is set from outside, so there is no saved state to restore.
 */
package com.obvero.reminder.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.COLTools;

public class YesNoDialogCompat extends DialogFragment implements
    DialogInterface.OnClickListener
{
    private String tag;
    private Activity activity;

    public static YesNoDialogCompat newInstance()
    {
        return new YesNoDialogCompat();
    }

    @Override
    public void onCreate(Bundle savedBundleState)
    {
        // Apply the user's language and theme
        COLTools colTools = new COLTools(getActivity());
        // onCreate runs after the fragment is attached, so getActivity() already returns the host.
        // The builders in onCreateDialog use this stored reference.
        activity = getActivity();
        colTools.setLanguageAndTheme(activity.getBaseContext(), activity);

        // The tag passed to show() selects the dialog content. It must equal one of the constants
        // at the end of this class.
        tag = this.getTag();
        super.onCreate(savedBundleState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = null;

        // A tag matching none of the cases leaves dialog null, and that null is what is returned.
        switch (tag) {

            case DIALOG_SAVE:
                dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.do_you_want_to_save_your_changes)
                    .setMessage(R.string.do_you_want_to_save_your_changes_summary)
                    .setPositiveButton(R.string.yes, this)
                    .setNegativeButton(R.string.no, this)
                    .create();
                break;

            case DIALOG_PERMISSION_INFO_CALL_LOG:
                // Show information when a permission is about to be required
                dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.why_this_permission)
                    .setMessage(R.string.permission_call_log)
                    .setPositiveButton(R.string.i_am_sure, this)
                    .setNegativeButton(R.string.retry, this)
                    .create();
                break;

            case DIALOG_PERMISSION_INFO_CONTACTS:
                // Show information when a permission is about to be required
                dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.why_this_permission)
                        .setMessage(R.string.permission_contacts)
                        .setPositiveButton(R.string.i_am_sure, this)
                        .setNegativeButton(R.string.retry, this)
                        .create();
                break;

            case DIALOG_PERMISSION_INFO_CONTACTS_BIRTHDAY:
                // Show information when a permission is about to be required
                dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.why_this_permission)
                        .setMessage(R.string.permission_contacts_birthday)
                        .setPositiveButton(R.string.i_am_sure, this)
                        .setNegativeButton(R.string.retry, this)
                        .create();
                break;

            // Button roles differ from the cases above. The positive button declines ("no thanks")
            // and the negative button agrees to be asked, so the listener receives BUTTON_NEGATIVE
            // when the user accepts.
            case DIALOG_PERMISSION_INFO_READ_PHONE_STATE:

                // Show information when a permission is about to be required
                dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.needed_permission)
                        .setMessage(R.string.permission_read_phone_state)
                        .setPositiveButton(R.string.no_thanks, this)
                        .setNegativeButton(R.string.yes_ask, this)
                        .create();
                break;

            // The positive button confirms the refusal and the negative button agrees to the
            // request, in the same order as the read phone state case.
            case DIALOG_PERMISSION_INFO_WRITE_EXTERNAL_STORAGE:
                // Show information when a permission is about to be required
                dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.needed_permission)
                        .setMessage(R.string.permission_write_external)
                        .setPositiveButton(R.string.i_am_sure, this)
                        .setNegativeButton(R.string.yes_ask, this)
                        .create();
                break;

            // Same layout as the read phone state case: the positive button declines and the
            // negative button agrees to be asked.
            case DIALOG_PERMISSION_INFO_FIRST_START:
                // Show information when a permission is about to be required
                dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.needed_permission)
                        .setMessage(R.string.permission_first_start)
                        .setPositiveButton(R.string.no_thanks, this)
                        .setNegativeButton(R.string.yes_ask, this)
                        .create();
                break;

            // Only an OK button is offered, so the listener can only receive BUTTON_POSITIVE for
            // this tag.
            case DIALOG_PERMISSION_INFO_READ_PHONE_STATE_UNLOCK:
                // Show information when a permission is about to be required
                dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.needed_permission)
                        .setMessage(R.string.permission_read_phone_state_unlock)
                        .setPositiveButton(android.R.string.ok, this)
                        .create();
                break;

            case DIALOG_COUNTDOWN_CANCEL:
                dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.parking_countdown)
                    .setMessage(R.string.summary_countdown_stop)
                    .setPositiveButton(android.R.string.yes, this)
                    .setNegativeButton(android.R.string.no, this)
                    .create();
                break;

            case DIALOG_DROPBOXDOWNLOAD:
                dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.are_you_sure)
                    .setMessage(R.string.dropbox_download_are_you_sure)
                    .setPositiveButton(android.R.string.yes, this)
                    .setNegativeButton(android.R.string.no, this)
                    .create();
                break;

            // Only an OK button is offered. Its press is handled in onClickDatabaseErrror instead
            // of being forwarded to the activity.
            case DIALOG_DATABASE_ERROR:
                dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.error_database)
                    .setMessage(R.string.error_database_detail)
                    .setPositiveButton(android.R.string.ok, this)
                    .create();
                break;

        }


        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {

        // The database error tag is handled locally. Every other tag needs a host activity
        // implementing AreYouSureDialogListener, because getActivity() is cast to it without a
        // check.
        if (tag.equals(DIALOG_DATABASE_ERROR)) {
            onClickDatabaseErrror(which);
        } else {
            AreYouSureDialogListener areYouSureDialogListener = ((AreYouSureDialogListener) getActivity());
            areYouSureDialogListener.onFinishAreYouSureDialogListener(tag, which);
        }
    }

    /**
     * Only BUTTON_POSITIVE is acted on, by dismissing the fragment. Any other which value does
     * nothing.
     */
    private void onClickDatabaseErrror(int which)
    {
        switch (which) {

            case DialogInterface.BUTTON_POSITIVE:
                dismiss();
                break;
        }
    }

    /**
     * Receives the tag of the dialog and the DialogInterface button constant that was pressed.
     */
    public interface AreYouSureDialogListener
    {
        void onFinishAreYouSureDialogListener(String tag, int which);

    }

    public static final String DIALOG_PERMISSION_INFO_CALL_LOG = "dlgPermissionInfoCallLog";
    /**
     * This value differs from YesNoDialog.DIALOG_PERMISSION_INFO_READ_PHONE_STATE. The two
     * classes' tags are therefore not interchangeable, even though the constants share a name.
     */
    public static final String DIALOG_PERMISSION_INFO_READ_PHONE_STATE = "dlgPermissionInfoReadCallState";
    public static final String DIALOG_PERMISSION_INFO_WRITE_EXTERNAL_STORAGE = "dlgPermissionInfoWriteExternalStorage";
    public static final String DIALOG_PERMISSION_INFO_FIRST_START = "dlgPermissionInfoFirstStart";
    public static final String DIALOG_PERMISSION_INFO_READ_PHONE_STATE_UNLOCK = "dlgPermissionInfoReadCallStateUnlock";
    public static final String DIALOG_PERMISSION_INFO_CONTACTS = "dlgPermissionInfoContacts";
    public static final String DIALOG_PERMISSION_INFO_CONTACTS_BIRTHDAY = "dlgPermissionInfoContactsBirthday";
    public static final String DIALOG_SAVE = "dlgSave";
    public static final String DIALOG_COUNTDOWN_CANCEL = "dialogCountDownCancel";
    public static final String DIALOG_DROPBOXDOWNLOAD = "dialogDropBoxDownload";
    public static final String DIALOG_DATABASE_ERROR = "dialogDatabaseError";
}
