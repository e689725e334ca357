/*
 * Asks whether the user wants to activate the donation features. Yes calls the host through
 * HelpActivateDialogListener, Help opens a web page, and No cancels.
 */
package com.obvero.reminder.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.COLTools;

public class HelpActivateDialog extends DialogFragment {
    private final String TAG = "HelpActivateDialog";
    private AppCompatActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host must be an AppCompatActivity, and it must also implement
        // HelpActivateDialogListener for the Yes button.
        activity = (AppCompatActivity) getActivity();
        COLTools tools = new COLTools(activity);
        tools.setLanguageAndTheme(activity.getBaseContext(), activity);
        super.onCreate(savedInstanceState);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.activation_of_donation);
        builder.setMessage(R.string.activation_of_donation_summary);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                ((HelpActivateDialogListener) getActivity()).onHelpActivateFinish();
                getDialog().dismiss();
            }
        });
        builder.setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/hc/en-us/articles/200307253-How-do-i-activate-the-extra-features-after-donate_dialog-"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Log.e(TAG, "ERROR no Activity found to display webpage paypal help!");
                }
                // Dismisses whether or not a browser could be started, because the exception is
                // caught and logged first.
                getDialog().dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                di.cancel();
            }
        });

        return builder.create();
    }

    /**
     * Called when the user confirms with Yes.
     */
    public interface HelpActivateDialogListener {
        void onHelpActivateFinish();
    }
}
