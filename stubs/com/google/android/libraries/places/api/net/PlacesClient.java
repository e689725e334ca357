/*
 * Stand-in for the Places SDK (com.google.android.libraries.places:places, whose resources cannot
 * be linked here): the members that the app calls, written from its calls. Places are found with
 * the platform Geocoder; a place id carries the place itself (latitude, longitude, name).
 */
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.Place;

public class PlacesClient {

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        try {
            return Tasks.forResult(new FetchPlaceResponse(Place.fromId(request.getPlaceId())));
        } catch (IllegalArgumentException e) {
            return Tasks.forException(e);
        }
    }
}
