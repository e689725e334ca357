/*
 * Checks that the boot and time zone broadcasts each schedule RescheduleReminderJobService as job
 * 0, and that running the job sets one alarm for each stored reminder. The job is started by hand
 * through onStartJob. AsyncTask work runs inline, so the alarms exist as soon as the job returns.
 */
package com.obvero.reminder.alarms;

import static com.obvero.reminder.alarms.AlarmTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.obvero.reminder.jobs.RescheduleReminderJobService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.TimeZone;

import app.common.ReminderPreferences;

/**
 * After boot and after a time zone change every active reminder's alarm is set again.
 */
@RunWith(RobolectricTestRunner.class)
public class RescheduleTest {

    /**
     * The JVM's default zone before the test, put back in tearDown because the time zone test
     * changes it for the whole process.
     */
    private TimeZone defaultZone;

    @Before
    public void setUp() {
        AlarmTestSupport.setUp();
        // Runs AsyncTask work at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        defaultZone = TimeZone.getDefault();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        AlarmTestSupport.tearDown();
        ShadowPausedAsyncTask.reset();
        TimeZone.setDefault(defaultZone);
    }

    private JobScheduler jobs() {
        return (JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void bootSchedulesJobThatSetsEveryAlarmAgain() {
        long first = minute(System.currentTimeMillis() + 3600000L);
        long second = minute(System.currentTimeMillis() + 7200000L);
        addReminder("Dentist", first, 0, 0, 0);
        addReminder("Bin day", second, 0, 4, 1);

        // setPackage makes the broadcast explicit, so it reaches the app's manifest receivers.
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context().getPackageName()));
        idle();
        assertEquals(RescheduleReminderJobService.class.getName(), jobs().getPendingJob(0).getService().getClassName());

        RescheduleReminderJobService service = Robolectric.setupService(RescheduleReminderJobService.class);
        // No JobParameters are passed; the job is run on the service object directly.
        service.onStartJob(null);
        idle();

        assertNotNull(alarmAt(first));
        assertNotNull(alarmAt(second));
        // The job must report itself finished once the alarms are set.
        assertEquals(true, shadowOf(service).getIsJobFinished());
    }

    @Test
    public void timeZoneChangeSchedulesTheRescheduleJob() {
        // The stored zone differs from the new default, so the receiver sees a real change.
        new ReminderPreferences(context()).setTimezone("GMT");
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));

        context().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).setPackage(context().getPackageName()));
        idle();

        assertEquals(RescheduleReminderJobService.class.getName(), jobs().getPendingJob(0).getService().getClassName());
    }
}
