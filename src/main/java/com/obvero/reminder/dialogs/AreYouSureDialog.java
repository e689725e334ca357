/*
 * Builds one of several alert dialogs, chosen by the tag the fragment was shown with. onCreate
 * captures that tag, onCreateDialog picks the title, message and buttons from it, and onClick
 * routes the press. The database-error dialog only dismisses itself. Every other dialog passes the
 * clicked button constant to the host activity through ConfirmationListener.
 */
package com.obvero.reminder.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.AppHelper;

public class AreYouSureDialog extends DialogFragment implements DialogInterface.OnClickListener
{
    private Activity activity;
    private String dialogTag;
    private AppHelper helper;

    public static AreYouSureDialog newInstance()
    {
        return new AreYouSureDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        helper = new AppHelper(getActivity());
        activity = getActivity();
        helper.setupActivity(activity.getBaseContext(), activity);
        // Both onCreateDialog and onClick switch on this value, so the fragment must be shown with
        // one of the tags handled below. It must also be non-null, because a switch on a null
        // String throws NullPointerException.
        dialogTag = getTag();
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog dialog = null;

        switch (dialogTag)
        {
            case "dialogDatabaseError":
            {
                dialog = new AlertDialog.Builder(activity).setTitle(R.string.error_database).setMessage(R.string.error_database_detail).setPositiveButton(android.R.string.ok, this).create();
                return dialog;
            }

            case "dialogDropBoxDownload":
            {
                dialog = new AlertDialog.Builder(activity).setTitle(R.string.are_you_sure).setMessage(R.string.dropbox_download_are_you_sure).setPositiveButton(android.R.string.yes, this).setNegativeButton(android.R.string.no, this).create();
                return dialog;
            }

            case "dialogCountDownCancel":
            {
                dialog = new AlertDialog.Builder(activity).setTitle(R.string.parking_countdown).setMessage(R.string.summary_countdown_stop).setPositiveButton(android.R.string.yes, this).setNegativeButton(android.R.string.no, this).create();
                return dialog;
            }

            case "dlgSave":
            {
                dialog = new AlertDialog.Builder(activity).setTitle(R.string.quit_without_saving).setMessage(R.string.quit_without_saving_summary).setPositiveButton(R.string.yes, this).setNegativeButton(R.string.no, this).create();
                return dialog;
            }

            // Any other tag yields a null dialog.
            default:
            {
                return dialog;
            }
        }

    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The database-error dialog has only an OK button and is handled here, without involving
        // the host activity.
        if (dialogTag.equals("dialogDatabaseError"))
        {
            handleResult(which);
        }

        // Send result to Activity
        else
        {
            // The host activity must implement ConfirmationListener, or this cast throws
            // ClassCastException. The which value it receives is DialogInterface.BUTTON_POSITIVE
            // or BUTTON_NEGATIVE, as set by the yes/no buttons above.
            ConfirmationListener listener = (ConfirmationListener) getActivity();
            listener.onDialogResult(which);
        }
    }

    private void handleResult(int which)
    {
        switch (which)
        {
            // Only OK is handled, since that is the only button the database-error dialog defines.
            case DialogInterface.BUTTON_POSITIVE:
                dismiss();
                break;
        }
    }
}
