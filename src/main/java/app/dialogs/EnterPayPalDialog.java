/*
 * Asks for a code in a single text field and, on OK, normalises it and passes it to the hosting
 * activity, which is cast to PayPalListener. onCreate stores the activity, loads preferences and
 * applies the dialog theme. onCreateDialog runs later and relies on both fields being set. Cancel
 * only closes the dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.common.ReminderPreferences;
import app.contacts.ReminderTools;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class EnterPayPalDialog extends DialogFragment {

    public interface PayPalListener {
        void onPayPalEntered(String paypalID);
    }

    private final String tag = "EnterPayPalDialog";
    private ReminderPreferences prefs;
    private AppCompatActivity activity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle("Code");
        final EditText input = new EditText(activity);
        input.setHint("Code");
        // The field sits in a LinearLayout with 20-pixel side margins and 20-pixel padding, so it
        // does not touch the dialog edges.
        LinearLayout container = new LinearLayout(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 20;
        params.rightMargin = 20;
        container.addView(input, params);
        container.setPadding(20,20,20,20);
        builder.setView(container);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // With debug enabled, the raw and converted values are logged between bars so that
                // leading or trailing spaces stay visible.
                if(prefs.isDebug()){Log.i(tag,"PayPalID entered: |" + input.getText().toString()+"|");}
                // Normalisation trims, upper-cases with the preference locale and removes every
                // remaining whitespace character; for example " ab 12 cd " becomes "AB12CD".
                String ppid = input.getText().toString().trim().toUpperCase(prefs.getLocale()).replaceAll("\\s", "");
                if(prefs.isDebug()){Log.i(tag,"PayPalID converted: |" + ppid+"|");}
                ((PayPalListener) getActivity()).onPayPalEntered(ppid);
                dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        return builder.create();

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The activity and preferences are stored here because onCreateDialog and the OK handler
        // read both later.
        activity = (AppCompatActivity) getActivity();
        prefs = new ReminderPreferences(activity);
        new ReminderTools(activity).applyTheme(activity, ReminderTools.ThemeTarget.DIALOG);
        super.onCreate(savedInstanceState);
    }
}
