/*
 * Shows a fixed-text alert whose only button, OK, cancels it. onCreate applies language and theme
 * before super.onCreate so the dialog is built with them. The View.OnClickListener it implements
 * has an empty body, so that interface adds no behavior.
 */
package com.obvero.reminder.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.obvero.reminder.helper.COLTools;

public class AmazonDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Create a new instance of the dialog and return it to caller
     *
     * @return DialogFragment
     */
    public static AmazonDialog newInstance() {
        return new AmazonDialog();
    }

    /**
     * LifeCycle Methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        new COLTools(getActivity()).setLanguageAndTheme(getActivity().getApplicationContext(), getActivity());
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title and message are literal strings, not resources, so the language setting from
        // onCreate does not change them.
        return new AlertDialog.Builder(getActivity())
                .setTitle("AMAZON AppStore Donation")
                .setMessage("Sorry, at the moment there is no donate_dialog via the AMAZON AppStore available!")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel rather than dismiss, so the dialog closes through its cancel
                        // path.
                        dialog.cancel();
                    }
                })
                .create();
    }

    @Override
    public void onClick(View v) {
    }
}
