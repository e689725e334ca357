package app.reminder.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.obvero.reminder.provider.COLReminderContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.ReminderModel;

/**
 * The reminder store: what the app's ReminderDatabase writes comes back through the content
 * provider, as the widgets read it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedReminderComesBackThroughTheProvider() {
        ReminderModel reminder = new ReminderModel();
        reminder.setText("Call the dentist");
        reminder.setHint("before noon");
        reminder.setReminderTime(1_899_999_960_000L);
        long id = new ReminderDatabase(context).insertReminder(reminder);
        assertTrue(id > 0);

        try (Cursor cursor = context.getContentResolver().query(COLReminderContentProvider.REMINDERS_URI,
                null, "colReminder._id=?", new String[]{String.valueOf(id)}, null)) {
            assertTrue(cursor.moveToFirst());
            ReminderModel read = new ReminderModel(cursor);
            assertEquals("Call the dentist", read.getText());
            assertEquals("before noon", read.getHint());
            assertEquals(1_899_999_960_000L, read.getReminderTime());
        }
    }
}
