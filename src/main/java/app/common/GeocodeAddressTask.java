/*
 * Reverse-geocodes one Location into an Address on a background thread. onPreExecute calls
 * onGeocodeStart on the main thread, doInBackground runs geocode, and onPostExecute passes the
 * Address to onAddressResolved. The Address is null when the context has been collected, the
 * geocoder fails, or nothing is found. The context is held only weakly for the duration of the
 * task.
 */
package app.common;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import app.contacts.ReminderTools;
import logging.Logger;

public class GeocodeAddressTask extends AsyncTask {

    private final String TAG = "GetLocationAddressTask";
    /**
     * Weak, so a pending task does not keep the context alive; once it is collected, geocode
     * returns null.
     */
    private WeakReference contextRef;
    private AddressCallback listener;

    public GeocodeAddressTask(Context context, AddressCallback cb) {
        contextRef = new WeakReference<Context>(context);
        listener = cb;
    }

    /**
     * Retrieves the [Address] for the given [Location] using a Geocoder.
     */
    protected Address geocode(Location... params) {
        // Only the first Location is used, and an empty params array throws here.
        Location location = params[0];
        //If context was null return null because this task is invalid now
        if(contextRef.get() == null) return null;

        List<Address> list;

        // A shared locale from ReminderTools takes precedence; the device default is the fallback
        // when it is unset.
        Locale locale = ReminderTools.defaultLocale;
        if(locale == null) {
            locale = Locale.getDefault();
        }

        Geocoder geocoder = new Geocoder((Context) contextRef.get(), locale);
        try {
            // Asks for at most one result, the best match for these coordinates.
            list = geocoder.getFromLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    1
            );
        } catch (IOException e) {
            // An I/O failure is logged and turned into a null result rather than thrown.
            Logger.error(TAG, "Error on getting current Address!", e);
            return null;
        }

        // No match returns null as well, so callers cannot tell it apart from an error.
        if(list == null || list.size() == 0) {
            Logger.debug(TAG, "No Address found on given Lat " + location.getLatitude() + "and Long " + location.getLongitude());
            return null;
        }

        return list.get(0);
    }

    protected void deliverResult(Address result) {
        super.onPostExecute(result);
        listener.onAddressResolved(result);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return geocode((Location[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Address) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs before doInBackground, so the callback can show progress first.
        listener.onGeocodeStart();
    }

    public interface AddressCallback {
        void onGeocodeStart();
        void onAddressResolved(Address address);
    }
}
