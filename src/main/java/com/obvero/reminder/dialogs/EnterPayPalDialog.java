/*
 * Asks the user to type an ID into a single text field, normalizes it, and passes it to the host
 * activity through EnterPayPalDialogListener. Help opens a web page and Cancel cancels the dialog.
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
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.utilities.COLPreferences;

public class EnterPayPalDialog extends DialogFragment {
    private final String TAG = "EnterPayPalDialog";
    private AppCompatActivity activity;
    private COLPreferences pref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host must be an AppCompatActivity or this cast throws.
        activity = (AppCompatActivity) getActivity();
        pref = new COLPreferences(activity);
        COLTools tools = new COLTools(activity);
        // Language and theme are applied to the host before the fragment's own creation runs.
        tools.setLanguageAndTheme(activity.getBaseContext(), activity);
        super.onCreate(savedInstanceState);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.unlock_instructions);
        builder.setMessage(R.string.unlock_instructions_summary);
        final EditText idPayPal = new EditText(activity);
        idPayPal.setHint(R.string.unlock_instructions);
        LinearLayout layout = new LinearLayout(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins and padding are raw pixel values, so their visual size varies with screen
        // density.
        params.leftMargin = 20;
        params.rightMargin = 20;
        layout.addView(idPayPal, params);
        layout.setPadding(20, 20, 20, 20);
        builder.setView(layout);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            // The host activity must implement EnterPayPalDialogListener, or the cast throws
            // ClassCastException when OK is pressed.
            public void onClick(DialogInterface di, int which) {
                if (pref.isDebugLogOn()) {
                    // The pipes around the raw text make leading and trailing spaces visible in
                    // the log.
                    Log.i(TAG, "PayPalID entered: |" + idPayPal.getText().toString() + "|");
                }

                //Trim the input
                String payPalId = idPayPal.getText().toString().trim();
                //Make to Upper Case
                payPalId = payPalId.toUpperCase(pref.getLanguage());
                //Replace all the spaces
                payPalId = payPalId.replaceAll("\\s", "");

                // By here the entry has been trimmed, upper-cased with the locale from
                // preferences, and stripped of all whitespace. For example, " ab 12 cd " becomes
                // "AB12CD".
                if (pref.isDebugLogOn()) {
                    Log.i(TAG, "PayPalID converted: |" + payPalId + "|");
                }

                ((EnterPayPalDialogListener) getActivity()).onFinishPayPalDialog(payPalId);
                dismiss();
            }
        });
        builder.setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/hc/en-us/articles/200307253-How-do-i-activate-the-extra-features-after-donate_dialog-"));
                try {
                    // If no app can open the URL, the exception is only logged and the dialog
                    // stays open.
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Log.e(TAG, "ERROR no Activity found to display webpage paypal help!");
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                di.cancel();
            }
        });

        return builder.create();
    }

    /**
     * Receives the normalized ID once the user confirms.
     */
    public interface EnterPayPalDialogListener {
        void onFinishPayPalDialog(String payPalId);
    }
}
