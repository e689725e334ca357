/*
 * Drives the quick-minutes editor for reminder type 1 under Robolectric. Each test starts it with
 * the "view" extra and works its menu, number-picker dialog and list. It then checks the minutes
 * that ReminderPreferences holds for type 1, and the number of rows the list shows. The expected
 * lists show the stored minutes kept ascending and free of duplicates, starting from 30, 45, 60,
 * 90, 120 and 180.
 */
package com.obvero.reminder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.common.ReminderPreferences;

@RunWith(RobolectricTestRunner.class)
public class QuickMinutesEditTest {

    /**
     * The "view" extra selects type 1. setup() runs the activity through create, start and resume,
     * so its list and options menu exist before a test touches them.
     */
    private QuickMinutesEdit start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickMinutesEdit.class).putExtra("view", 1);
        return Robolectric.buildActivity(QuickMinutesEdit.class, intent).setup().get();
    }

    private void addMinutes(QuickMinutesEdit activity, int minutes) {
        // Adding goes through the menu item, which shows an AlertDialog holding the number picker;
        // the latest shown dialog is the way to reach it.
        shadowOf(activity).clickMenuItem(R.id.menu_add_spinner);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.npSpinner)).setValue(minutes);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the OK handler posted, so the stored minutes and
        // the list are current before the caller asserts.
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void addedMinutesAreStoredForTheTypeAndListed() {
        QuickMinutesEdit activity = start();

        // 75 falls between 60 and 90, so six stored values become seven with 75 fourth, and the
        // list shows seven rows.
        addMinutes(activity, 75);

        assertEquals(Arrays.asList(30, 45, 60, 75, 90, 120, 180), new ReminderPreferences(activity).getSpinnerMinutes(1));
        assertEquals(7, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
        // After a change, leaving with back sets RESULT_OK for whoever started the editor.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void minutesAlreadyInTheListAreRefused() {
        QuickMinutesEdit activity = start();

        // 45 is already stored, so the editor shows the "already saved" toast and the stored list
        // stays at six values.
        addMinutes(activity, 45);

        assertEquals(activity.getString(R.string.error_already_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(30, 45, 60, 90, 120, 180), new ReminderPreferences(activity).getSpinnerMinutes(1));
    }

    @Test
    public void checkedMinutesAreDeletedFromTheActionBar() {
        QuickMinutesEdit activity = start();
        ListView list = activity.findViewById(android.R.id.list);

        // Clicking the row at position 1 (45) checks it, which brings up the action bar's delete
        // action; deleting leaves five values and five rows.
        list.performItemClick(list.getChildAt(1), 1, 1);
        activity.getWindow().getDecorView().findViewById(R.id.menu_delete).performClick();
        shadowOf(activity.getMainLooper()).idle();

        assertEquals(Arrays.asList(30, 60, 90, 120, 180), new ReminderPreferences(activity).getSpinnerMinutes(1));
        assertEquals(5, list.getAdapter().getCount());
    }
}
