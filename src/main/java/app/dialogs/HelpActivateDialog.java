/*
 * Offers three choices about activating extra features. Yes calls activate on the hosting
 * activity, which is cast to ActivationListener. Help opens a help page through a view intent, and
 * No cancels. onCreate stores the activity and applies the activity theme before onCreateDialog
 * builds the dialog from it.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.contacts.ReminderTools;

import com.obvero.reminder.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class HelpActivateDialog extends DialogFragment {

    public interface ActivationListener {
        void activate();
    }

    private AppCompatActivity activity;
    private final String tag = "HelpActivateDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(R.string.activation_of_donation);
        builder.setMessage(R.string.activation_of_donation_summary);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((ActivationListener) getActivity()).activate();
                // The dialog is dismissed only after the activation callback has returned.
                getDialog().dismiss();
            }
        });
        builder.setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String url = "https://helpdesk.example/hc/en-us/articles/200307253-How-do-i-activate-the-extra-features-after-donate_dialog-";
                // A generic view intent lets any installed app that handles web pages open the
                // help page.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // If no app can show the page, the error is only logged and the dialog is still
                // dismissed below.
                try{startActivity(browserIntent);}catch (ActivityNotFoundException e){Log.e(tag,"ERROR no Activity found to display webpage paypal help!");}
                getDialog().dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        return builder.create();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        activity = (AppCompatActivity) getActivity();
        new ReminderTools(activity).applyTheme(activity, ReminderTools.ThemeTarget.ACTIVITY);
        super.onCreate(savedInstanceState);
    }
}
