package com.obvero.reminder.utilities;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import com.obvero.reminder.helper.COLTools;

import java.io.IOException;
import java.util.List;

/**
 * Reverse-geocodes one Location in the background and hands the Address to the CallBack on the UI
 * thread.
 */
public class GetLocationAddressTask extends AsyncTask<Location, Void, Address> {

    // Debugging
    private final String TAG = "GetLocationAddressTask";
    // Helpers
    private COLLog log;
    // Variables
    private CallBack callBack;
    private Context context;

    /**
     * Standard Constructor
     * @param context       To get the Context
     * @param callBack      To set and get the Location Address
     */
    public GetLocationAddressTask(Context context, CallBack callBack) {
        this.context = context;
        this.callBack = callBack;
        this.log = new COLLog(context);
    }

    /**
     * Inner Interface
     *
     * To provide communication with the outside Systems (mainly Activities and Fragments)
     * Also used to get the Results
     */
    public interface CallBack {
        /**
         * Runs on the UI thread before the lookup starts.
         */
        void onGetLocationPreExecute();
        /**
         * The address is null when nothing was found or the lookup failed.
         */
        void onGetLocationPostExecute(Address address);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Inform others
        callBack.onGetLocationPreExecute();
    }

    @Override
    protected Address doInBackground(Location... params) {
        // Get the current location from the input parameter list
        Location location = params[0];
        // Create a list to contain the result address
        List<Address> addresses = null;
        // Create a new Geocoder
        Geocoder geocoder = new Geocoder(context, COLTools.DeviceLocale);

        // Try to get an address for the current location
        Address finalAddress = null;
        try {
            // Call the synchronous getFromLocation() method
            // Return a list of Addresses for the current location.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

            if (addresses == null || addresses.size() == 0) {
                log.e(TAG, "No Address found on given Lat " + location.getLatitude() + "and Long " + location.getLongitude());
            } else {
                // Get the first found Address
                finalAddress = addresses.get(0);
            }

        } catch (IOException ex) {
            // The error is logged only; the callback then receives null.
            log.e(TAG, "Error on getting current Address!", ex);
        }
        return finalAddress;
    }

    @Override
    protected void onPostExecute(Address address) {
        super.onPostExecute(address);

        // Inform others
        callBack.onGetLocationPostExecute(address);
    }
}
