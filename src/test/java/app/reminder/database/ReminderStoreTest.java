/*
 * Writes reminders, labels, pre-alarms and places through ReminderDatabase and its DAOs. Reminder
 * rows are read back through COLReminderContentProvider's REMINDERS_URI, the path other readers
 * take. After each test FreshDatabase.reset drops the shared helper, so the next test opens its
 * own database. The upgrade test builds a version 11 file by hand before any helper opens it. It
 * then lets ReminderDatabase upgrade that file and checks that old rows survive and labels can be
 * linked.
 */
package app.reminder.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvero.reminder.provider.COLReminderContentProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.model.LabelItem;
import app.model.Place;
import app.model.Reminder;
import app.model.ReminderModel;

/**
 * The reminder store: ReminderDatabase and its DAOs write through the content provider into the
 * "data" database, and other readers (the widgets) get the rows back through the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderStoreTest {

    /**
     * A fixed time in milliseconds, so stored and read times can be compared exactly.
     */
    private static final long TIME = 1_899_999_960_000L;

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() throws ReflectiveOperationException {
        // Without this, the singleton helper would stay bound to this test's database file for the
        // next test.
        FreshDatabase.reset();
    }

    private static ReminderModel reminder(String text) {
        ReminderModel reminder = new ReminderModel();
        reminder.setText(text);
        reminder.setHint("before noon");
        reminder.setReminderTime(TIME);
        return reminder;
    }

    /**
     * Looks up one row by _id and asserts it exists. The caller owns the cursor and closes it with
     * try-with-resources.
     */
    private Cursor queryReminder(long id) {
        Cursor cursor = context.getContentResolver().query(COLReminderContentProvider.REMINDERS_URI,
                null, "colReminder._id=?", new String[]{String.valueOf(id)}, null);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    @Test
    public void storedReminderComesBackThroughTheProvider() {
        // insertReminder returns the new row id, which the provider query then filters on.
        long id = new ReminderDatabase(context).insertReminder(reminder("Call the dentist"));

        try (Cursor cursor = queryReminder(id)) {
            ReminderModel read = new ReminderModel(cursor);
            assertEquals("Call the dentist", read.getText());
            assertEquals("before noon", read.getHint());
            assertEquals(TIME, read.getReminderTime());
        }
    }

    @Test
    public void upgradeFromVersion11KeepsRowsAndAddsLabelTables() {
        // The file the provider opens. Its directory may not exist yet in a new test application,
        // hence mkdirs.
        File file = context.getDatabasePath("data");
        file.getParentFile().mkdirs();
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            // Version 11 is version 12 without the label tables.
            ReminderDatabase.createTables(old);
            // The pre-alarm and last-location tables are created too, so the file matches version
            // 12 apart from the dropped label table.
            PreAlarmDao.createTable(old);
            LastLocationDao.createTable(old);
            old.execSQL("DROP TABLE reminderLabels");
            // contactLastName is set only in this raw row, so the later check shows that an update
            // through the model does not clear it.
            old.execSQL("INSERT INTO colReminder (type, rtext, rtime, repeatcount, rdeleted, contactLastName)"
                    + " VALUES (2, 'Call back', " + TIME + ", 1, 0, 'Miller')");
            // Opening this file at version 12 will then run the upgrade from 11.
            old.setVersion(11);
        }

        // This is the first open of the hand-made file, so the upgrade runs here.
        ReminderDatabase database = new ReminderDatabase(context);
        // The only stored row is the type 2 reminder inserted above, and this call returns it.
        ReminderModel kept = database.getRemindersByType(0, -1).get(0);
        assertEquals("Call back", kept.getText());
        // Writes the model back unchanged; the raw row must still say "Miller" afterwards.
        database.updateReminder(kept);
        try (Cursor cursor = queryReminder(kept.getId())) {
            assertEquals("Miller", cursor.getString(cursor.getColumnIndex("contactLastName")));
        }

        LabelItem label = new LabelItem("calls", "#3F51B5");
        // The label first gets its row id from LabelDao, because the link row needs both the
        // reminder id and that label.
        label.setId(new LabelDao(context).insertLabel(label));
        // A positive value is the id of the new link row, which the upgrade made possible by
        // adding the label tables.
        assertTrue(database.insertLabel(kept.getId(), label) > 0);
        assertEquals("calls", database.getLabelsForReminder(kept.getId()).get(0).getName());
    }

    @Test
    public void labelsAndPreAlarmsAttachToTheirReminder() {
        ReminderDatabase database = new ReminderDatabase(context);
        // A second reminder lets the test show that labels and pre-alarms do not leak onto other
        // rows.
        int id = (int) database.insertReminder(reminder("Buy milk"));
        int other = (int) database.insertReminder(reminder("Water plants"));
        LabelDao labels = new LabelDao(context);
        LabelItem shopping = new LabelItem("shopping", "#FF9800");
        shopping.setId(labels.insertLabel(shopping));
        database.replaceLabels(id, new ArrayList<>(List.of(shopping)));

        PreAlarmDao preAlarms = new PreAlarmDao(context);
        Reminder preAlarm = new Reminder();
        // The group id is what ties the pre-alarm to reminder id.
        preAlarm.setGroupId(id);
        preAlarm.setInterval(15);
        // 15 minutes before the reminder: TIME minus 900,000 ms.
        preAlarm.setTimestamp(TIME - 15 * 60_000);
        preAlarms.insertPreAlarm(preAlarm);

        // getReminder fills the linked items with the reminder's labels.
        List<?> linked = database.getReminder(id).getLinkedItems();
        assertEquals(1, linked.size());
        assertEquals("shopping", ((LabelItem) linked.get(0)).getName());
        // Checks that attachments stay with their own reminder.
        assertTrue(database.getReminder(other).getLinkedItems().isEmpty());
        assertEquals(TIME - 15 * 60_000, preAlarms.getAllByReminderId(id).get(0).getTimestamp());
        assertTrue(preAlarms.getAllByReminderId(other).isEmpty());
    }

    @Test
    public void lastLocationKeepsNameAndAddress() {
        Place place = new Place();
        place.setName("Office");
        place.setAddress("1 Main Street");
        LastLocationDao locations = new LastLocationDao(context);
        locations.insertLocation(place);

        Place read = locations.getAllLocations().get(0);
        assertEquals("Office", read.getName());
        assertEquals("1 Main Street", read.getAddress());
    }
}
