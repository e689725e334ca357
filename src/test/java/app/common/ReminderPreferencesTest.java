/*
 * Checks ReminderPreferences under Robolectric. Values written through one instance are read back
 * by a new instance on the same application. A new user gets 10 for snooze and 60 clean-up days.
 * The reschedule flag follows its setter. Each test builds its own instances and shares only the
 * application context. The defaults test depends on each test starting with no stored preferences.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.reminderlist.SmartTimeItem;

@RunWith(RobolectricTestRunner.class)
public class ReminderPreferencesTest {

    /**
     * The Robolectric application; every ReminderPreferences in a test is built on it, so all of
     * them read the same stored values.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keepsWhatItIsGiven() {
        ReminderPreferences preferences = new ReminderPreferences(context);
        preferences.setCleanUpDays(42);
        ArrayList<SmartTimeItem> times = new ArrayList<>();
        times.add(new SmartTimeItem(context, "Lunch", 12, 30, 0));
        times.add(new SmartTimeItem(context, "Gym", 18, 5, 1));
        preferences.saveAlarmTimes(times);

        // A second instance shows the values were stored, not just held in the first object.
        ReminderPreferences later = new ReminderPreferences(context);
        assertEquals(42, later.getCleanUpDays());
        List<?> read = later.getSmartTimes();
        assertEquals(2, read.size());
        // Index 1 checks that list order is kept: Gym was added second.
        SmartTimeItem gym = (SmartTimeItem) read.get(1);
        assertEquals("Gym", gym.getLabel());
        assertEquals(18, gym.getHour());
        assertEquals(5, gym.getMinute());

        // A smart time may have an empty label, also the last one
        times.add(new SmartTimeItem(context, "", 21, 0, 2));
        // Saves the whole list again with three items. Reading back 3 rather than 5 shows that a
        // save replaces the stored list instead of appending to it.
        preferences.saveAlarmTimes(times);
        read = new ReminderPreferences(context).getSmartTimes();
        assertEquals(3, read.size());
        assertEquals(21, ((SmartTimeItem) read.get(2)).getHour());
    }

    @Test
    public void newUserGetsDefaultSnoozeAndCleanUpDays() {
        ReminderPreferences preferences = new ReminderPreferences(context);
        // Read before anything is set, so these are the built-in defaults.
        assertEquals(10, preferences.getSnoozeTime());
        assertEquals(60, preferences.getCleanUpDays());
    }

    @Test
    public void rescheduleRunsOnlyWhileItsFlagIsSet() {
        ReminderPreferences preferences = new ReminderPreferences(context);
        preferences.setRescheduleAllAlarmsRunning(true);
        assertTrue(preferences.isRescheduleRunning());
        preferences.setRescheduleAllAlarmsRunning(false);
        assertFalse(preferences.isRescheduleRunning());
    }
}
