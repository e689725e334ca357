package com.obvero.reminder.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow of LocationServices: Play services isn't on the test machine, so the geofencing
 * client records each request with its PendingIntent and answers as a device without Play
 * services does (the app's own failure path runs); the location settings read as switched on. Use with
 * {@code @Config(shadows = FakeGeofencing.class, instrumentedPackages = "com.google.android.gms.location")}.
 */
@Implements(LocationServices.class)
public class FakeGeofencing {

    public static final List<GeofencingRequest> requests = new ArrayList<>();
    public static final List<PendingIntent> targets = new ArrayList<>();

    private static final GeofencingClient client = new GeofencingClient() {
        @Override
        public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
            requests.add(request);
            targets.add(pendingIntent);
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED)));
        }

        @Override
        public Task<Void> removeGeofences(PendingIntent pendingIntent) {
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(List<String> ids) {
            return Tasks.forResult(null);
        }

        @Override
        public ApiKey getApiKey() {
            return null;
        }
    };

    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) {
        return client;
    }

    /** The location settings are on, as on a phone whose location the user switched on. */
    @Implementation
    protected static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient() {
            @Override
            public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
                return Tasks.forResult(null);
            }

            @Override
            public ApiKey getApiKey() {
                return null;
            }
        };
    }
}
