package com.obvero.reminder.alarms;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.model.ReminderModel;
import app.reminder.database.FreshDatabase;
import app.reminder.database.ReminderDatabase;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * Shared steps of the alarm tests: reminders stored as the editor stores them, the exact alarm
 * grant, and Rx work run on the test thread.
 */
final class AlarmTestSupport {

    private AlarmTestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The user granted exact alarms; Rx io and main work run at once on the test thread.
     */
    static void setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    static void tearDown() throws ReflectiveOperationException {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        FreshDatabase.reset();
    }

    /**
     * Stores a reminder and its notification id (idTable type 0), as ReminderActivity does.
     * frequency/interval as RepeatModel (3 = days); frequency 0 is a one-off reminder.
     */
    static ReminderModel addReminder(String text, long time, int type, int frequency, int interval) {
        ReminderDatabase database = new ReminderDatabase(context());
        ReminderModel reminder = new ReminderModel();
        reminder.setType(type);
        reminder.setText(text);
        reminder.setReminderTime(time);
        reminder.setRepeating(frequency);
        reminder.setRepeatCount(interval);
        int id = (int) database.insertReminder(reminder);
        database.insertIdTableEntry(id, 0);
        return database.getReminder(id);
    }

    static ReminderModel reload(ReminderModel reminder) {
        return new ReminderDatabase(context()).getReminder(reminder.getId());
    }

    /** True when the reminder stands in the history (marked deleted). */
    static boolean inHistory(ReminderModel reminder) {
        for (ReminderModel deleted : new ReminderDatabase(context()).getRemindersByType(1, -1)) {
            if (deleted.getId() == reminder.getId()) {
                return true;
            }
        }
        return false;
    }

    static void setPreference(int keyRes, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context()).edit();
        String key = context().getString(keyRes);
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.commit();
    }

    /** The alarms set through this context (Robolectric keeps them per AlarmManager instance). */
    static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    static ShadowAlarmManager alarms() {
        return alarms(context());
    }

    static ShadowAlarmManager.ScheduledAlarm alarmAt(long time) {
        return alarmAt(context(), time);
    }

    static ShadowAlarmManager.ScheduledAlarm alarmAt(Context context, long time) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(context).getScheduledAlarms()) {
            if (alarm.triggerAtTime == time) {
                return alarm;
            }
        }
        return null;
    }

    static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The time without seconds, as alarms and stored reminder times keep it. */
    static long minute(long time) {
        return time - time % 60000L;
    }
}
