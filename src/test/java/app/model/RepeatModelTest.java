/*
 * Runs one repeat setting through two round trips: frequency 3, interval 2, monthly count 3, and
 * the last-day-of-month flag on. One trip writes it into a ReminderModel with applyRepeat and
 * reads it back with the RepeatModel(ReminderModel) constructor. The other writes it to a Parcel
 * and reads it through CREATOR.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The repeat settings that the editor keeps in a RepeatModel: stored in a reminder's columns and
 * kept in the activity's saved state (a Parcel).
 */
@RunWith(RobolectricTestRunner.class)
public class RepeatModelTest {

    /**
     * Returns a new object on each call, so the two tests never share one.
     */
    private static RepeatModel lastDayMonthly() {
        RepeatModel repeat = new RepeatModel();
        repeat.setFrequency(3);
        repeat.setInterval(2);
        repeat.setMonthlyCount(3);
        repeat.setLastDayOfMonth(true);
        return repeat;
    }

    @Test
    public void monthlyCountAndFlagSurviveTheReminderColumns() {
        ReminderModel reminder = new ReminderModel();
        reminder.applyRepeat(lastDayMonthly());

        RepeatModel stored = new RepeatModel(reminder);
        assertEquals(3, stored.getMonthlyCount());
        assertTrue(stored.isLastDayOfMonth());
    }

    @Test
    public void repeatSettingsSurviveTheSavedState() {
        Parcel parcel = Parcel.obtain();
        lastDayMonthly().writeToParcel(parcel, 0);
        // Rewinds to the start of the written data; without it, reading would begin past the end
        // and return nothing.
        parcel.setDataPosition(0);

        RepeatModel restored = RepeatModel.CREATOR.createFromParcel(parcel);
        assertEquals(3, restored.getFrequency());
        assertEquals(2, restored.getInterval());
        assertEquals(3, restored.getMonthlyCount());
        assertTrue(restored.isLastDayOfMonth());
        // Hands the parcel back to the pool once the assertions are done.
        parcel.recycle();
    }
}
