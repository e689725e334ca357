/*
 * Stand-in for the Places SDK (com.google.android.libraries.places:places, whose resources cannot
 * be linked here): the members that the app calls, written from its calls. Places are found with
 * the platform Geocoder; a place id carries the place itself (latitude, longitude, name).
 */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    public enum Field { ID, DISPLAY_NAME, FORMATTED_ADDRESS, LOCATION }

    private final LatLng location;
    private final String displayName;

    public Place(LatLng location, String displayName) {
        this.location = location;
        this.displayName = displayName;
    }

    /** The id that stands for this place: "latitude,longitude,name". */
    public String getId() {
        return location.latitude + "," + location.longitude + "," + displayName;
    }

    /** The place of an id made by getId. */
    public static Place fromId(String id) {
        String[] parts = id.split(",", 3);
        if (parts.length < 3) {
            throw new IllegalArgumentException("Not a place id: " + id);
        }
        return new Place(new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1])), parts[2]);
    }

    public LatLng getLocation() {
        return location;
    }

    public String getDisplayName() {
        return displayName;
    }
}
