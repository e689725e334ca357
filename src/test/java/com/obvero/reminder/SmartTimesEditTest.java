/*
 * Checks the smart-times editor, which keeps a list of labelled times per reminder type in
 * ReminderPreferences. One test adds a time through the edit dialog and the time picker. The other
 * deletes a time and waits for the undo bar to close. Each test reads the results back by pointing
 * a ReminderPreferences at the type with setType before calling getSmartTimes.
 */
package com.obvero.reminder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import app.common.ReminderPreferences;
import app.reminderlist.SmartTimeItem;

@RunWith(RobolectricTestRunner.class)
public class SmartTimesEditTest {

    @Test
    public void newSmartTimeIsStoredForTheTypeInTimeOrder() {
        // The "view" extra selects type 2, whose list the test reads back later.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmartTimesEdit.class).putExtra("view", 2);
        SmartTimesEdit activity = Robolectric.buildActivity(SmartTimesEdit.class, intent).setup().get();

        activity.findViewById(R.id.fabAdd).performClick();
        shadowOf(activity.getMainLooper()).idle();
        // The add button shows a dialog fragment tagged "SmartTimesEditDialog"; its dialog holds
        // the label field and the time button.
        DialogFragment editDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SmartTimesEditDialog");
        AlertDialog dialog = (AlertDialog) editDialog.getDialog();
        ((EditText) dialog.findViewById(R.id.etSmartTimeText)).setText("Lunch");
        // The time button opens the time picker; its OK hands the time back to the dialog.
        dialog.findViewById(R.id.btnSmartTime).performClick();
        shadowOf(activity.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SUBLIME_PICKER");
        // The picker's TimePicker is found by walking the picker's view tree instead of by id.
        TimePicker timePicker = findTimePicker(picker.getView());
        timePicker.setCurrentHour(12);
        timePicker.setCurrentMinute(15);
        picker.getView().findViewById(R.id.sublime_ok).performClick();
        // The dialog's positive button is pressed after the picker's OK, so the dialog already
        // holds 12:15 when it saves.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();

        ReminderPreferences preferences = new ReminderPreferences(activity);
        // setType(2) must come before getSmartTimes, which returns the list of the type last set.
        preferences.setType(2);
        List times = preferences.getSmartTimes();
        // Seven entries with "Lunch" at index 1: the new time was added to six and sorted in time
        // order, landing second.
        assertEquals(7, times.size());
        SmartTimeItem lunch = (SmartTimeItem) times.get(1);
        assertEquals("Lunch", lunch.getLabel());
        assertEquals(12, lunch.getHour());
        assertEquals(15, lunch.getMinute());
        // The editor reports RESULT_OK after a change.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void deletedSmartTimeLeavesThePreferencesWhenTheUndoBarCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmartTimesEdit.class).putExtra("view", 0);
        SmartTimesEdit activity = Robolectric.buildActivity(SmartTimesEdit.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.smartTimesList);

        // Clicking the first row selects it, which brings up the delete action in the action bar.
        list.getChildAt(0).performClick();
        activity.getWindow().getDecorView().findViewById(R.id.menu_delete).performClick();
        // Idling ten seconds of main-looper time lets the undo bar close; the deletion reaches the
        // preferences only then.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(10));

        ReminderPreferences preferences = new ReminderPreferences(activity);
        preferences.setType(0);
        List times = preferences.getSmartTimes();
        // Five entries remain and the afternoon time is now first, so the earlier first entry was
        // the one removed.
        assertEquals(5, times.size());
        assertEquals(activity.getString(R.string.time_afternoon), ((SmartTimeItem) times.get(0)).getLabel());
        assertEquals(5, list.getAdapter().getItemCount());
    }

    /**
     * Depth-first search returning the first TimePicker in child order, or null if the tree has
     * none.
     */
    private static TimePicker findTimePicker(android.view.View view) {
        if (view instanceof TimePicker) {
            return (TimePicker) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TimePicker found = findTimePicker(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
