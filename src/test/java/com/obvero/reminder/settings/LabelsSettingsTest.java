/*
 * Tests the labels settings screen against LabelDao and ReminderDatabase. Labels and reminder
 * links are seeded directly, and the screen is opened with the SettingsScreensTest helpers. The
 * test then drives the fragment's long-click and action-mode callbacks and the edit dialog's
 * views, and checks both the list and the stored data. Loading is asynchronous, so waitForLoad
 * polls. Deletion waits behind a snackbar Undo, so the main looper clock is advanced seven seconds
 * to pass that window.
 */
package com.obvero.reminder.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvero.reminder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.common.ColorPalette;
import app.model.LabelItem;
import app.model.ReminderModel;
import app.reminder.database.FreshDatabase;
import app.reminder.database.LabelDao;
import app.reminder.database.ReminderDatabase;

/**
 * The labels screen: the labels that reminders carry are listed, renamed, recoloured and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelsSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() throws ReflectiveOperationException {
        // Runs only after each test, so each test must start from whatever state the previous
        // reset left.
        FreshDatabase.reset();
    }

    /** Waits until the labels are (re)loaded into a list other than the given one. */
    private static void waitForLoad(RecyclerView list, RecyclerView.Adapter before, int count) throws InterruptedException {
        // Polls at most 100 times, 20 ms apart (about two seconds), until the adapter is a
        // different object from before and holds count items. A reload is therefore detected by a
        // new adapter instance. The real sleep gives work off the main thread time to finish;
        // idle() then runs what it posted.
        for (int i = 0; i < 100 && (list.getAdapter() == before || list.getAdapter().getItemCount() != count); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Repeated after the loop so a timeout fails with the count actually shown.
        assertEquals(count, list.getAdapter().getItemCount());
    }

    @Test
    public void aLabelIsRenamedRecolouredAndDeletedWithItsReminderLinks() throws Exception {
        ReminderDatabase reminders = new ReminderDatabase(context);
        LabelDao labels = new LabelDao(context);
        ReminderModel reminder = new ReminderModel();
        reminder.setText("Buy milk");
        int reminderId = (int) reminders.insertReminder(reminder);
        LabelItem label = new LabelItem("shop", ColorPalette.COLORS[0]);
        label.setId(labels.insertLabel(label));
        reminders.insertLabel(reminderId, label);

        SettingsActivity activity = SettingsScreensTest.open("LABELS");
        SettingsLabelsFragment fragment = (SettingsLabelsFragment) SettingsScreensTest.shown(activity);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // With before set to null, any adapter holding the one seeded label ends the wait.
        waitForLoad(list, null, 1);

        // rename and recolour
        fragment.onItemLongClick(0);
        // The action-mode callbacks are called directly, so no real ActionMode is needed.
        ActionMode mode = null;
        fragment.onActionItemClicked(mode, new RoboMenuItem(R.id.menu_edit));
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.etLabelName)).setText("groceries");
        GridView colors = sheet.findViewById(R.id.gvColors);
        // Position 3 picks ColorPalette.COLORS[3], as the assertion below checks.
        colors.performItemClick(null, 3, 0);
        // Kept so the wait after OK ends only on a reloaded adapter, not the old one.
        RecyclerView.Adapter before = list.getAdapter();
        sheet.findViewById(R.id.btnOK).performClick();
        waitForLoad(list, before, 1);
        LabelItem renamed = labels.getLabelByName("groceries");
        assertEquals(label.getId(), renamed.getId());
        assertEquals(ColorPalette.COLORS[3], renamed.getColor());
        // The reminder's label follows the rename, so the link refers to the label row rather than
        // holding its own copy of the name.
        assertEquals("groceries", reminders.getLabelsForReminder(reminderId).get(0).getName());

        // delete, Undo: back in the list
        fragment.onItemLongClick(0);
        fragment.onActionItemClicked(mode, new RoboMenuItem(R.id.menu_delete));
        // The row leaves the list at once, while the label stays stored until the undo time has
        // passed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Advances past the undo window to show that Undo cancelled the pending delete rather than
        // just delaying it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(1, list.getAdapter().getItemCount());
        // Same id: the label was kept, not created again.
        assertEquals(label.getId(), labels.getLabelByName("groceries").getId());

        // delete: gone once the undo time has passed
        fragment.onItemLongClick(0);
        fragment.onActionItemClicked(mode, new RoboMenuItem(R.id.menu_delete));
        // Without Undo, the delete is applied once the window has passed, and the reminder's link
        // goes with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNull(labels.getLabelByName("groceries"));
        assertTrue(reminders.getLabelsForReminder(reminderId).isEmpty());
    }

    @Test
    public void aCustomColourFromThePickerIsStoredAndItsSwatchCanBeTapped() throws Exception {
        LabelDao labels = new LabelDao(context);
        LabelItem label = new LabelItem("home", ColorPalette.COLORS[0]);
        label.setId(labels.insertLabel(label));

        SettingsActivity activity = SettingsScreensTest.open("LABELS");
        SettingsLabelsFragment fragment = (SettingsLabelsFragment) SettingsScreensTest.shown(activity);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitForLoad(list, null, 1);
        fragment.onItemLongClick(0);
        fragment.onActionItemClicked(null, new RoboMenuItem(R.id.menu_edit));
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Delivers a custom colour as if returned from the colour picker; 0xFF123456 is opaque
        // ARGB.
        activity.onColorSelected(0, 0xFF123456);
        GridView colors = sheet.findViewById(R.id.gvColors);
        // COLORS.length + 1 is a position beyond the fixed palette, where the test expects the
        // custom colour's swatch.
        colors.performItemClick(null, ColorPalette.COLORS.length + 1, 0);
        sheet.findViewById(R.id.btnOK).performClick();

        // Stored as "#RRGGBB" with the alpha byte dropped: 0xFF123456 becomes "#123456".
        assertEquals("#123456", labels.getLabelByName("home").getColor());
    }
}
