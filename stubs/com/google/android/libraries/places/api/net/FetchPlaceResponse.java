/*
 * Stand-in for the Places SDK (com.google.android.libraries.places:places, whose resources cannot
 * be linked here): the members that the app calls, written from its calls. Places are found with
 * the platform Geocoder; a place id carries the place itself (latitude, longitude, name).
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

public final class FetchPlaceResponse {

    private final Place place;

    FetchPlaceResponse(Place place) {
        this.place = place;
    }

    public Place getPlace() {
        return place;
    }
}
