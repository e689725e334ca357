package com.obvero.reminder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obvero.reminder.fragments.QuickMinutesEditFragment;

import app.common.ReminderPreferences;
import app.contacts.ReminderTools;

/**
 * Activity for editing the custom spinner values
 */
public class QuickMinutesEdit extends AppCompatActivity {

    private static final String TAG = "QuickMinutesEdit";

    /**
     * Interface for accessing the preferences of the app
     */
    private ReminderPreferences pref;

    /**
     * Type of the spinner values being edited
     */
    private int type = 0;

    /**
     * Checks which theme and language is set and created the GUI fragments to show
     * @param savedInstanceState    Instance of a previously paused activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        new ReminderTools(this).applyTheme(this, ReminderTools.ThemeTarget.ACTIVITY);
        // Locale and theme are applied before super.onCreate and setContentView, so the inflated
        // layout already uses them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spinner_edit);

        // Set toolbar as action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Add Up Navigation Button to the AppBar
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the Up button is only enabled when a bar exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        pref = new ReminderPreferences(this);
    }

    /**
     * Set which type is edited
     * @param type      Type of the spinner values
     */
    public void setSelected(int type) {
        this.type = type;
    }

    /**
     * Get the current type
     * @return      Type of the spinner values
     */
    public int getSelected() {
        return type;
    }

    /**
     * onBackPressed finish activity and indicate, that anything was edited
     */
    @Override
    public void onBackPressed() {
        // Finish normally
        setResult(RESULT_OK);
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        super.onBackPressed();
    }

    /**
     * Add menu to the activity
     * @param menu      menu file of the new activity
     * @return          true, if an result is given back
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_spinner, menu);
        return true;
    }

    /**
     * Respond to menu items on the activity
     * @param item      menu item clicked
     * @return          true, if clicked item was processed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_add_spinner:
                // -1 opens the dialog in add mode rather than editing an existing minute value.
                showMinutesDialog(-1);
                result = super.onOptionsItemSelected(item);
                break;
            case android.R.id.home:
                // Up navigation reports the same RESULT_OK as the back key, so the caller reloads
                // the values either way.
                setResult(RESULT_OK);
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Display dialog for a new spinner entry (in minutes) or edit an existing value
     * @param oldValue      Old value or '-1' if a new one should be added
     */
    public void showMinutesDialog(final int oldValue) {
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout npView = (LinearLayout) inflater.inflate(R.layout.number_picker_one_element, null);

        final NumberPicker npSpinnerPicker = (NumberPicker) npView.findViewById(R.id.npSpinner);
        npSpinnerPicker.setFocusable(true);
        npSpinnerPicker.setFocusableInTouchMode(true);
        // Entries are limited to 1..9999 minutes.
        npSpinnerPicker.setMaxValue(9999);
        npSpinnerPicker.setMinValue(1);
        int spinnerNumberPickerValue = oldValue;
        if (spinnerNumberPickerValue == -1) {
            // New value created
            npSpinnerPicker.setValue(1);
            spinnerNumberPickerValue = -1;
        } else {
            npSpinnerPicker.setValue(spinnerNumberPickerValue);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.spinner_minutes);
        builder.setView(npView);

        // The listener captures this copy, so it still tells setSpinnerMinute to add (-1) or to
        // replace this old value when OK is pressed.
        final int finalOldValue = spinnerNumberPickerValue;
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Result codes: -2 shows a no-entry error, -1 means the value already exists, 0 is
                // a write failure that is only logged, and 1 means saved. Any other value shows
                // nothing.
                switch (pref.updateSpinnerMinutes(type, finalOldValue, npSpinnerPicker.getValue())) {
                    case -2:
                        Toast.makeText(QuickMinutesEdit.this, R.string.error_no_entry, Toast.LENGTH_LONG).show();
                        break;
                    case -1:
                        Toast.makeText(QuickMinutesEdit.this, R.string.error_already_saved, Toast.LENGTH_LONG).show();
                        break;
                    case 0:
                        Log.e(TAG, "Error writing properties in " + "SpinnerEditFragment!");
                        break;
                    case 1:
                        Toast.makeText(QuickMinutesEdit.this, R.string.value_saved, Toast.LENGTH_LONG).show();
                        break;
                }
                ((QuickMinutesEditFragment) getSupportFragmentManager().findFragmentById(R.id.spinnerList)).reloadMinutes(type);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
