/*
 * Stores recently used places (address, name, coordinates and creation time) in the lastLocations
 * table. The database helper calls the static onCreate and onUpgrade to build the table. The
 * instance methods reach rows only through the app's content provider, addressing one row as
 * CONTENT_URI_LAST_LOCATIONS/id, and turn models into ContentValues on write and cursors back into
 * models on read.
 */
package com.obvero.reminder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.obvero.reminder.models.LastLocationModel;
import com.obvero.reminder.provider.COLReminderContentProvider;
import com.obvero.reminder.utilities.COLLog;

import java.util.ArrayList;
import java.util.Calendar;

public class COLDatabaseLastLocations {

    private static final String TAG = "COLDatabaseLastLoc";

    /**
     * Prepended to every column name except _id, so C_NAME is "loc_name".
     */
    private static String preFix = "loc_";
    public static final String C_ID = "_id";
    public static final String C_ADDRESS = preFix + "address";
    public static final String C_NAME = preFix + "name";
    public static final String C_LONGITUDE = preFix + "longitude";
    public static final String C_LATITUDE = preFix + "latitude";
    public static final String C_CREATION_DATE = preFix + "creationDate";

    public static final String[] COLUMNS_PRELARMS = {C_ID, C_ADDRESS, C_NAME, C_LONGITUDE, C_LATITUDE, C_CREATION_DATE};

    public static final String DATABASE_TABLE = "lastLocations";
    /**
     * Longitude and latitude default to 0.0 when an insert leaves them out; _id is assigned by
     * SQLite and is what insertLocation expects as the last segment of the returned URI.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE " + DATABASE_TABLE + " (" +
            C_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            C_ADDRESS + " TEXT, " +
            C_NAME + " TEXT, " +
            C_LONGITUDE + " REAL DEFAULT 0.0, " +
            C_LATITUDE + " REAL DEFAULT 0.0, " +
            C_CREATION_DATE + " LONG);";

    private Context context;
    private COLLog log;

    public COLDatabaseLastLocations(Context context) {
        this.context = context;
        log = new COLLog(context);
    }


    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(Context context, SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading prealarms db from " + oldVersion + " to " + newVersion);

        // Steps through each version from oldVersion up to newVersion and applies the change for
        // reaching VERSION + 1; only reaching 10 creates this table. Upgrading from 9 to 11 runs
        // VERSION 9 (case 10, create) then VERSION 10 (case 11, no match), while 10 to 11 does
        // nothing here.
        for (int VERSION = oldVersion; VERSION < newVersion; ++VERSION) {
            switch (VERSION + 1) {
                case 10:
                    // create table
                    try {
                        database.execSQL(DATABASE_CREATE);
                    } catch (SQLException sqlException) {
                        // If the table already exists, the SQLException is logged and the
                        // remaining upgrade steps still run.
                        Log.e(TAG, "Can't create lastLocations", sqlException);
                    }
                    break;
            }
        }
    }

    public long insertLocation(LastLocationModel lastLocationModel) {
        // Stays -1 when the provider returns no URI, the URI has no last segment, or that segment
        // is not a number.
        long insertId = -1;
        ContentValues values = new ContentValues();
        values.put(C_ADDRESS, lastLocationModel.getAddressLine());
        values.put(C_NAME, lastLocationModel.getName());
        values.put(C_LATITUDE, lastLocationModel.getLatitude());
        values.put(C_LONGITUDE, lastLocationModel.getLongitude());
        // The creation time is set only here, in epoch milliseconds; updateLocation leaves it
        // unchanged.
        values.put(C_CREATION_DATE, Calendar.getInstance().getTimeInMillis());

        Uri preAlarmUri = context.getContentResolver().insert(COLReminderContentProvider.CONTENT_URI_LAST_LOCATIONS, values);
        if (preAlarmUri != null) {
            try {
                String lastPathSegement = preAlarmUri.getLastPathSegment();
                if (lastPathSegement == null) {
                    log.e(TAG, "LastPathSegment of preAlarmUri " + preAlarmUri + " was null!");
                } else {
                    insertId = Long.parseLong(lastPathSegement);
                }
            } catch (NumberFormatException nfe) {
                log.e(TAG, "Couldn't parse Record ID", nfe);
            }
        }

        return insertId;
    }

    public long updateLocation(LastLocationModel lastLocationModel) {
        ContentValues values = new ContentValues();
        values.put(C_ADDRESS, lastLocationModel.getAddressLine());
        values.put(C_NAME, lastLocationModel.getName());
        values.put(C_LATITUDE, lastLocationModel.getLatitude());
        values.put(C_LONGITUDE, lastLocationModel.getLongitude());

        // Targets a single row by appending the model's _id; the result is the number of rows the
        // provider reports as updated.
        Uri url = Uri.parse(COLReminderContentProvider.CONTENT_URI_LAST_LOCATIONS + "/" + lastLocationModel.get_id());

        return context.getContentResolver().update(url, values, null, null);
    }

    /**
     * Removes the lastLocations row with this _id and returns the provider's count of deleted
     * rows.
     */
    public int deletePreAlarm(int id) {
        Uri url = Uri.parse(COLReminderContentProvider.CONTENT_URI_LAST_LOCATIONS + "/" + id);

        return context.getContentResolver().delete(url, null, null);
    }

    public LastLocationModel getLastLocation(int id) {
        LastLocationModel model;
        Uri url = Uri.parse(COLReminderContentProvider.CONTENT_URI_LAST_LOCATIONS + "/" + id);

        Cursor cursor = context.getContentResolver().query(url, null, null, null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                model = new LastLocationModel(cursor);
            } else {
                // A missing row yields a model from the no-argument constructor, so this method
                // never returns null; the cursor is closed in either case.
                model = new LastLocationModel();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return model;
    }

    public ArrayList<LastLocationModel> getLastLocations() {
        ArrayList<LastLocationModel> models = new ArrayList<>();

        // Returns every row sorted by loc_name descending; an empty table gives an empty list,
        // while a null cursor from the provider gives null.
        Cursor cursor = context.getContentResolver().query(COLReminderContentProvider.CONTENT_URI_LAST_LOCATIONS, // Provider
                null, // Projection, null = all
                null, // Selection
                null, // Selection arguments
                C_NAME + " DESC");// sort order

        if (cursor != null) {
            while (cursor.moveToNext()) {
                LastLocationModel model = new LastLocationModel(cursor);
                models.add(model);
            }

            cursor.close();
            return models;
        }

        return null;
    }
}
