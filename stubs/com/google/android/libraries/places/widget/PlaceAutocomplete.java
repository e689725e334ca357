/*
 * Stand-in for the Places SDK (com.google.android.libraries.places:places, whose resources cannot
 * be linked here): the members that the app calls, written from its calls. Places are found with
 * the platform Geocoder; a place id carries the place itself (latitude, longitude, name).
 */
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.libraries.places.api.model.AutocompletePrediction;

public final class PlaceAutocomplete {

    static final String EXTRA_PLACE_ID = "place_id";

    private PlaceAutocomplete() {
    }

    public static AutocompletePrediction getPredictionFromIntent(Intent intent) {
        String placeId = intent.getStringExtra(EXTRA_PLACE_ID);
        return placeId == null ? null : new AutocompletePrediction(placeId);
    }

    public static final class IntentBuilder {

        public Intent build(Context context) {
            return new Intent(context, PlaceAutocompleteActivity.class);
        }
    }
}
