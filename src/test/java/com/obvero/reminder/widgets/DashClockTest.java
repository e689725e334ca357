/*
 * Drives the app's DashClock extension service the way the DashClock host would, and checks what
 * the extension publishes. Before each test, Robolectric's package manager gets a package under
 * DashClock's package name, signed with the signature read from DashClockExtension, and binder
 * calls report that package's uid, so the caller looks like DashClock to the extension. update()
 * creates the service, binds it, initializes it with a host that only records publishUpdate, asks
 * for an initial update and drains the service's looper. Reminders go in through ReminderDatabase
 * on a database that FreshDatabase empties before and after each test.
 */
package com.obvero.reminder.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.ListPreference;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;
import com.obvero.reminder.MainActivity;
import com.obvero.reminder.preferences.PreferencesCOLDashClockExtension;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

import app.model.ReminderModel;
import app.reminder.database.FreshDatabase;
import app.reminder.database.ReminderDatabase;

/**
 * The DashClock extension as the DashClock app drives it: it binds the extension's service,
 * initializes it with its host and asks for an update; the extension publishes the reminders that
 * its settings screen chose.
 */
@RunWith(RobolectricTestRunner.class)
public class DashClockTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The last ExtensionData the fake host received; update() returns it, and a second update() in
     * the same test overwrites it.
     */
    private ExtensionData published;

    @Before
    public void dashClockIsTheCaller() {
        PackageInfo dashClock = new PackageInfo();
        dashClock.packageName = "net.nurik.roman.dashclock";
        // The signature is DashClockExtension's own constant, read by reflection, so the installed
        // package carries the signature it is compared against.
        dashClock.signatures = new Signature[]{ReflectionHelpers.getStaticField(DashClockExtension.class, "DASHCLOCK_SIGNATURE")};
        shadowOf(context.getPackageManager()).installPackage(dashClock);
        // The same uid is mapped to the DashClock package here and set as the binder calling uid
        // next, so a lookup of the caller's packages from inside the service finds DashClock.
        shadowOf(context.getPackageManager()).setPackagesForUid(10123, dashClock.packageName);
        ShadowBinder.setCallingUid(10123);
    }

    @Before
    @After
    public void freshDatabase() throws ReflectiveOperationException {
        FreshDatabase.reset();
    }

    private void addReminder(String text, long time) {
        ReminderModel reminder = new ReminderModel();
        reminder.setText(text);
        reminder.setReminderTime(time);
        new ReminderDatabase(context).insertReminder(reminder);
    }

    private ExtensionData update() throws Exception {
        ServiceController<COLDashClockExtension> controller = Robolectric.buildService(COLDashClockExtension.class).create();
        // For a binder from the same process, Stub.asInterface returns the stub itself, so the
        // calls below run directly on the service object.
        IExtension extension = IExtension.Stub.asInterface(controller.get().onBind(new Intent(DashClockExtension.ACTION_EXTENSION)));
        // Only publishUpdate matters to these tests; the content-URI and screen-on hints are
        // accepted and ignored.
        extension.onInitialize(new IExtensionHost.Stub() {
            @Override
            public void publishUpdate(ExtensionData data) {
                published = data;
            }

            @Override
            public void addWatchContentUris(String[] uris) {
            }

            @Override
            public void setUpdateWhenScreenOn(boolean updateWhenScreenOn) {
            }

            @Override
            public void removeAllWatchContentUris() {
            }
        }, false);
        extension.onUpdate(DashClockExtension.UPDATE_REASON_INITIAL);
        // onUpdate does not publish at once: the work queues on the extension's own looper, read
        // from the mServiceLooper field. Idling that looper runs it, so published is set before it
        // is returned.
        Looper serviceLooper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(serviceLooper).idle();
        return published;
    }

    @Test
    public void extensionPublishesTheRemindersItsSettingsScreenChose() throws Exception {
        // One hour ago (3 600 000 ms), so this reminder is overdue. The next one is a week ahead
        // (7 × 86 400 000 ms), so it is not.
        addReminder("Pay the rent", System.currentTimeMillis() - 3_600_000L);
        addReminder("Buy milk", System.currentTimeMillis() + 7 * 86_400_000L);

        PreferencesCOLDashClockExtension screen = Robolectric.buildActivity(PreferencesCOLDashClockExtension.class).setup().get();
        ListPreference display = (ListPreference) screen.findPreference("pref_dashClockDisplay");
        // Mimics the user picking "1": the framework asks the change listener first and stores the
        // value only if it returns true. The summary check then shows the listener rewrote the
        // summary to "Active reminders".
        if (display.getOnPreferenceChangeListener().onPreferenceChange(display, "1")) {
            display.setValue("1");
        }
        assertEquals("Active reminders", display.getSummary().toString());

        ExtensionData data = update();
        assertTrue(data.visible());
        // With display "1", the future reminder counts too: the status is the count "2", and the
        // body lists one reminder text per line.
        assertEquals("2", data.status());
        assertEquals("Pay the rent\nBuy milk", data.expandedBody());
        assertEquals(MainActivity.class.getName(), data.clickIntent().getComponent().getClassName());
    }

    @Test
    public void byDefaultOnlyOverdueRemindersAreShownAndOneOpensItsDialog() throws Exception {
        addReminder("Buy milk", System.currentTimeMillis() + 7 * 86_400_000L);
        assertFalse(update().visible());

        addReminder("Pay the rent", System.currentTimeMillis() - 3_600_000L);
        ExtensionData data = update();
        assertEquals("Pay the rent", data.expandedBody());
        assertEquals("com.obvero.reminder.COLDialog", data.clickIntent().getComponent().getClassName());
    }
}
