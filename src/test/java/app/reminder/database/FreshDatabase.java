package app.reminder.database;

import java.lang.reflect.Field;

/**
 * Test helper: ReminderDatabase2 is a process-wide singleton, but each Robolectric test has a new
 * application (and content provider). Call reset() after each test that writes reminders, so the
 * next test's provider opens its own "data" database instead of the previous test's.
 */
public final class FreshDatabase {

    private FreshDatabase() {
    }

    public static void reset() throws ReflectiveOperationException {
        Field instance = ReminderDatabase2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ReminderDatabase2 helper = (ReminderDatabase2) instance.get(null);
        if (helper != null) {
            helper.close();
        }
        instance.set(null, null);
    }
}
