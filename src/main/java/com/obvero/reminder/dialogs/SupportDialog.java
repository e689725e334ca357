/*
 * Shows a support form with subject and body fields. The send and cancel buttons and a show
 * listener are separate listener objects that receive this fragment. sendSupportEmail joins the
 * user's text with device, Android version and app version details, then starts an email chooser.
 */
package com.obvero.reminder.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.AppHelper;

public class SupportDialog extends DialogFragment
{
    private ActionBarActivity activity;
    private AppHelper helper;
    EditText subjectField, bodyField;
    boolean isSending;


    public static SupportDialog newInstance()
    {
        return new SupportDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The host activity must be an ActionBarActivity, or this cast throws ClassCastException.
        activity = (ActionBarActivity) getActivity();
        helper = new AppHelper(activity);
        helper.setupActivity(activity.getBaseContext(), activity);
        super.onCreate(savedInstanceState);
    }

    private void bindViews(View view)
    {
        subjectField = (EditText) view.findViewById(R.id.etSubject);
        bodyField = (EditText) view.findViewById(R.id.etBody);
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        // The view is inflated with a null root because the AlertDialog provides the parent, which
        // is why the lint warning is suppressed.
        View view = inflater.inflate(R.layout.dialog_support, null);
        bindViews(view);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setTitle(R.string.support)
                .setPositiveButton(R.string.send, new SendClickListener(this))
                .setNegativeButton(android.R.string.cancel, new CancelClickListener(this)).setIcon(R.drawable.ic_launcher).setInverseBackgroundForced(true).create();
        // The show listener gets the built dialog itself as well as this fragment.
        dialog.setOnShowListener(new DialogShowListener(this, dialog));
        return dialog;
    }

    /**
     * Reads the fields set in bindViews, so it only works after onCreateDialog has run.
     */
    final void sendSupportEmail()
    {
        Intent email = new Intent(android.content.Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
        email.putExtra(Intent.EXTRA_SUBJECT, subjectField.getText().toString());

        // The body becomes the user's text, a blank line, then three headed blocks: hardware
        // identifiers, Android release, SDK level and codename, and app version name and code, one
        // value per line.
        String message = bodyField.getText() + "\n\n";
        message += "----- Hardware Info ----- \n";
        message += "Model: " + android.os.Build.MODEL + "\n";
        message += "Product: " + android.os.Build.PRODUCT + "\n";
        message += "Brand: " + android.os.Build.BRAND + "\n";
        message += "Device: " + android.os.Build.DEVICE + "\n";
        message += "Manufactor: " + android.os.Build.MANUFACTURER + "\n";

        message += "\n----- Android Version ----- \n";
        message += android.os.Build.VERSION.RELEASE + "\n";
        message += android.os.Build.VERSION.SDK_INT + "\n";
        message += android.os.Build.VERSION.CODENAME + "\n";

        message += "\n----- COL Reminder Version ------ \n";
        message += AppHelper.getVersionName(getActivity().getApplicationContext()) + "\n";
        message += AppHelper.getVersionCode(getActivity().getApplicationContext()) + "\n";


        email.putExtra(Intent.EXTRA_TEXT, message);
        // The message/rfc822 type limits the chooser to apps that handle email. createChooser
        // always shows the picker, even when a default app is set.
        email.setType("message/rfc822");
        startActivity(Intent.createChooser(email, "Send mail..."));
    }
}
