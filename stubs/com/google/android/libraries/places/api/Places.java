/*
 * Stand-in for the Places SDK (com.google.android.libraries.places:places, whose resources cannot
 * be linked here): the members that the app calls, written from its calls. Places are found with
 * the platform Geocoder; a place id carries the place itself (latitude, longitude, name).
 */
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {

    private static boolean initialized;

    private Places() {
    }

    public static void initializeWithNewPlacesApiEnabled(Context context, String apiKey) {
        initialized = true;
    }

    public static PlacesClient createClient(Context context) {
        if (!initialized) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new PlacesClient();
    }
}
