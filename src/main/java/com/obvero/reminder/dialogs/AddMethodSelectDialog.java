/*
 * Shows a dialog with two buttons that picks how new entries are added and stores the answer in
 * preferences. The positive button stores true for the quick-add-bar setting and the negative
 * button stores false. Either button then calls back the hosting activity through
 * AddMethodSelectListener. The callback carries no argument, so the activity must read the stored
 * preference to learn the choice. onCreate must run first, because it caches the activity and the
 * preferences object that onCreateDialog and the button handlers use.
 */
package com.obvero.reminder.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.utilities.COLPreferences;

public class AddMethodSelectDialog extends DialogFragment {

    private AppCompatActivity activity;
    private COLPreferences pref;

    public interface AddMethodSelectListener {
        void onAddMethodSelectDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The cached activity is used to build the dialog later. Language and theme are applied
        // before super.onCreate so the dialog is created with them.
        activity = (AppCompatActivity) getActivity();
        new COLTools(activity).setLanguageAndTheme(activity.getBaseContext(), activity);
        pref = new COLPreferences(activity);

        super.onCreate(savedInstanceState);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Get the layout inflater
        LayoutInflater inflater = activity.getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.add_method_selection, null);
        builder.setView(view);

        builder.setPositiveButton(R.string.button_add_bar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // The preference is written before the callback so the listener, which gets no
                // argument, can read the new value.
                pref.setQuickAddBarActive(true);

                // Return selection
                AddMethodSelectListener activity = (AddMethodSelectListener) getActivity();
                activity.onAddMethodSelectDialog();
            }
        });
        builder.setNegativeButton(R.string.button_plus_sign, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // The same callback runs as for the positive button; only the stored flag tells
                // the two apart.
                pref.setQuickAddBarActive(false);

                // Return selection
                AddMethodSelectListener activity = (AddMethodSelectListener) getActivity();
                activity.onAddMethodSelectDialog();
            }
        });

        return builder.create();
    }
}
