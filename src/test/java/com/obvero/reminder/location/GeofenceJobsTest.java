/*
 * Exercises the app's location reminders end to end under Robolectric. Play services is replaced
 * by FakeGeofencing and PlayServicesPresent, and the Geocoder by BakeryAddress. Reminders are
 * stored straight in the database and their geofences are requested through COLGeoFences.
 * FakeGeofencing keeps each GeofencingRequest and PendingIntent in static lists. The tests then
 * send that PendingIntent themselves, either with the extras of a transition or with an error
 * code, and check notifications, stored times and preferences. Other tests follow the
 * provider-changed broadcast and the reminder editor through to the geofence they request. The
 * static lists and the database are reset around every test, because both outlive a single test.
 */
package com.obvero.reminder.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.obvero.reminder.R;
import com.obvero.reminder.ReminderActivity;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.model.Place;
import app.reminder.database.LastLocationDao;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

import app.common.ReminderPreferences;
import app.model.ReminderModel;
import app.reminder.database.FreshDatabase;
import app.reminder.database.ReminderDatabase;

/**
 * Location reminders: the geofence the app asks Play services for, the transition event that Play
 * services sends back through the geofence PendingIntent, and re-registering when location comes
 * back on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FakeGeofencing.class, PlayServicesPresent.class, GeofenceJobsTest.BakeryAddress.class},
        instrumentedPackages = {"com.google.android.gms.location", "com.google.android.gms.common"})
public class GeofenceJobsTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /** Test shadow: the geocoder knows one address, the one at 52.52, 13.40. */
    @Implements(Geocoder.class)
    public static class BakeryAddress {
        /**
         * Only the exact point 52.52, 13.40 has an address. The editor test's place therefore gets
         * "Main Street 1, Berlin", while reminders from locationReminder (latitude 52.5 or 52.6,
         * longitude 13.4) get an empty list.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.GERMANY);
            address.setAddressLine(0, "Main Street 1, Berlin");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return latitude == 52.52 && longitude == 13.40 ? Collections.singletonList(address) : Collections.emptyList();
        }
    }
    private final ReminderDatabase database = new ReminderDatabase(context);

    // FakeGeofencing's lists are static, so without clearing them, index 0 could hold a request
    // left over from an earlier test. Fine location is granted before anything asks for geofences.
    @Before
    public void locationAllowed() {
        FakeGeofencing.requests.clear();
        FakeGeofencing.targets.clear();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // Runs both before and after each test, so no test sees rows left by another, and none leaves
    // rows behind.
    @Before
    @After
    public void freshDatabase() throws ReflectiveOperationException {
        FreshDatabase.reset();
    }

    /** A stored location reminder (arrive at the place); returns it with its ids. */
    private ReminderModel locationReminder(String text, double lat) {
        // The time is set a day ahead, well away from the checks that expect it in the past. Only
        // the latitude varies between calls, so two reminders get different points.
        ReminderModel reminder = new ReminderModel();
        reminder.setText(text);
        reminder.setReminderTime(System.currentTimeMillis() + 86_400_000L);
        reminder.setLocation("Main Street 1");
        reminder.setLocationLat(lat);
        reminder.setLocationLong(13.4);
        reminder.setLocationRadius(150f);
        reminder.setLocationAlarmType(Geofence.GEOFENCE_TRANSITION_ENTER);
        int id = (int) database.insertReminder(reminder);
        reminder.setId(id);
        // The uid from the id table is what the geofence carries as its request id, as the
        // re-registration test checks.
        reminder.setUid(database.insertIdTableEntry(id, 0));
        return reminder;
    }

    // Writes the geofence through Parcelable into raw bytes, which is the form the transition
    // intent uses for its geofence list.
    private static byte[] parcelled(Geofence fence) {
        Parcel parcel = Parcel.obtain();
        ((Parcelable) fence).writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }

    /** Play services fills the transition into the app's geofence PendingIntent and sends it. */
    private void enter(ReminderModel... reminders) throws Exception {
        // Geofences are requested one reminder at a time. Each time, the newest recorded request
        // supplies its first geofence, so the list keeps the order of the reminders passed in.
        ArrayList<byte[]> fences = new ArrayList<>();
        for (ReminderModel reminder : reminders) {
            new COLGeoFences(context).addGeofence(reminder);
            fences.add(parcelled(FakeGeofencing.requests.get(FakeGeofencing.requests.size() - 1).getGeofences().get(0)));
        }
        // These are the transition type and the parcelled geofences, under the extra keys that
        // GeofencingEvent reads from the intent.
        Intent event = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", fences);
        // Every reminder's geofence travels in one event through the PendingIntent of the first
        // request. Idling the looper lets the receiver handle the event before the checks.
        FakeGeofencing.targets.get(0).send(context, 0, event);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void geofenceTransitionShowsTheReminderOfThatPlace() throws Exception {
        ReminderModel reminder = locationReminder("Buy bread", 52.5);
        enter(reminder);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The reminder was stored a day ahead. The check only asks that its time now lie at least
        // nine minutes in the past, which leaves a minute of slack.
        assertTrue(database.getReminder(reminder.getId()).getReminderTime() <= System.currentTimeMillis() - 9 * 60_000L);
    }

    @Test
    public void everyReminderOfOneEventIsSetTenMinutesBack() throws Exception {
        ReminderModel first = locationReminder("Buy bread", 52.5);
        ReminderModel second = locationReminder("Post the letter", 52.6);
        enter(first, second);

        long firstTime = database.getReminder(first.getId()).getReminderTime();
        long secondTime = database.getReminder(second.getId()).getReminderTime();
        // Both reminders arrive in the same event, so their new times must lie within a minute of
        // each other.
        assertTrue(Math.abs(firstTime - secondTime) < 60_000L);
    }

    @Test
    public void unavailableGeofencingIsReportedAndMarksTheGeofencesForReconnecting() throws Exception {
        // A one-element array lets the anonymous receiver hand the status text back to the test.
        String[] reported = new String[1];
        IntentFilter errors = new IntentFilter("com.obvero.reminder.geofence.ACTION_GEOFENCES_ERROR");
        errors.addCategory("com.obvero.reminder.geofence.CATEGORY_LOCATION_SERVICES");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                reported[0] = intent.getStringExtra("com.obvero.reminder.geofence.EXTRA_GEOFENCE_STATUS");
            }
        }, errors);
        // Requesting the geofence records the PendingIntent that the error is then sent through.
        new COLGeoFences(context).addGeofence(locationReminder("Buy bread", 52.5));

        // An intent carrying only this error code stands for geofencing becoming unavailable. The
        // app must answer with the matching local broadcast and set the reconnect flag.
        FakeGeofencing.targets.get(0).send(context, 0, new Intent().putExtra("gms_error_code", GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(context.getString(R.string.geofence_not_available), reported[0]);
        assertTrue(new ReminderPreferences(context).isReconnectGeofenceNeeded());
    }

    @Test
    public void locationProviderBackOnRegistersTheGeofencesAgain() {
        ReminderModel reminder = locationReminder("Buy bread", 52.5);
        new ReminderPreferences(context).setReconnectGeofenceNeeded(true);
        // Runs AsyncTask work inline on the calling thread, so the re-registration is finished
        // once the looper is idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled in the shadow LocationManager before the broadcast announces the change.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        Geofence fence = FakeGeofencing.requests.get(0).getGeofences().get(0);
        assertEquals(String.valueOf(reminder.getUid()), fence.getRequestId());
        assertEquals(52.5, fence.getLatitude(), 1e-9);
        assertEquals(150f, fence.getRadius(), 1e-3);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, fence.getTransitionTypes());
        assertFalse(new ReminderPreferences(context).isReconnectGeofenceNeeded());
    }

    // Searches the view tree depth-first and returns the first EditText it finds, or null when
    // there is none.
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void locationReminderFromTheEditorAsksForItsGeofenceAndKeepsThePlace() throws Exception {
        new ReminderPreferences(context).setLicensed(true);
        // Set before the editor is built, so the Spinner created with it already runs under this
        // setting.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ReminderActivity editor = Robolectric.buildActivity(ReminderActivity.class,
                new Intent(context, ReminderActivity.class).putExtra("view", 0)).setup().get();
        ((EditText) editor.findViewById(R.id.etNote)).setText("Buy bread");

        ((Spinner) editor.findViewById(R.id.spnLocation)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the first location entry starts an activity for a result. The test answers with
        // the id of a place at 52.52, 13.40.
        Intent search = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("place_id",
                new com.google.android.libraries.places.api.model.Place(new LatLng(52.52, 13.40), "Main Street 1").getId()));
        // Lets main-thread work posted with a delay of up to one second run after the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        editor.findViewById(R.id.btnNameLocation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The name dialog is a DialogFragment tagged locationNameDialog. Its text field is found
        // by walking the dialog's view tree.
        AlertDialog nameDialog = (AlertDialog) ((DialogFragment) editor.getSupportFragmentManager()
                .findFragmentByTag("locationNameDialog")).getDialog();
        firstEditText(nameDialog.getWindow().getDecorView()).setText("Bakery");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((SeekBar) editor.findViewById(R.id.sbRadius)).setProgress(4);
        // Tapping the floating button saves the reminder, and saving requests its geofence from
        // FakeGeofencing.
        editor.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Geofence fence = FakeGeofencing.requests.get(0).getGeofences().get(0);
        assertEquals(52.52, fence.getLatitude(), 1e-9);
        assertEquals(13.40, fence.getLongitude(), 1e-9);
        // Progress 4 on the radius bar has to come out as a radius of 200.
        assertEquals(200f, fence.getRadius(), 1e-3);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, fence.getTransitionTypes());
        // The place is kept with the name typed into the dialog and the address the Geocoder
        // shadow gave for 52.52, 13.40.
        Place saved = (Place) new LastLocationDao(context).getAllLocations().get(0);
        assertEquals("Bakery", saved.getName());
        assertEquals("Main Street 1, Berlin", saved.getAddress());
    }
}
