/*
 * Keeps recently used places in the lastLocations table, each with an address, name, coordinates
 * and creation time. Reads and writes go through COLReminderContentProvider.LAST_LOCATIONS_URI,
 * while table creation, upgrades and CSV restore act directly on an SQLiteDatabase. importFromDir
 * writes the table to tableLastLocations.csv, and importForVersion empties the table and reloads
 * it from that file.
 */
package app.reminder.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import app.contacts.FileUtils;
import com.opencsv.CSVReader;
import app.model.Place;

import com.obvero.reminder.provider.COLReminderContentProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import logging.Logger;

/**
 * Database for the last locations
 */
public class LastLocationDao {

    /**
     * This field must be declared before the column names, because static fields initialise in
     * source order; declared later, it would still be null and every name would start with "null".
     * As written, columnName becomes "loc_name".
     */
    private static String columnPrefix = "loc_";
    public static final String columnAddress = columnPrefix + "address";
    public static final String columnName = columnPrefix + "name";
    public static final String columnLongitude = columnPrefix + "longitude";
    public static final String columnLatitude = columnPrefix + "latitude";
    public static final String columnCreationDate = columnPrefix + "creationDate";

    public static final String[] allColumns = {
        BaseColumns._ID,
        columnAddress,
        columnName,
        columnLongitude,
        columnLatitude,
        columnCreationDate
    };

    /**
     * This statement has no IF NOT EXISTS, so running it on an existing table throws SQLException.
     * The upgrade step catches that; onCreate runs on a fresh database.
     */
    private static final String
            createTableSql = "CREATE TABLE lastLocations ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + columnAddress + " TEXT, "
            + columnName + " TEXT, "
            + columnLongitude + " REAL DEFAULT 0.0, "
            + columnLatitude + " REAL DEFAULT 0.0, "
            + columnCreationDate + " LONG);";

    private Context context;

    public LastLocationDao(Context context) {
        this.context = context;
    }

    /**
     * Empties lastLocations and refills it from tableLastLocations.csv. Cell i is stored as a
     * string under header column i. Any exception is logged and gives false, leaving the table
     * empty or partly refilled.
     */
    private boolean replaceFromCsv(String backupDir, SQLiteDatabase db) {
        try {
            db.delete("lastLocations", null, null);

            try (CSVReader reader = FileUtils.openCsvReader(new File(backupDir + File.separator + "tableLastLocations.csv"), 0)) {

                String[] header = reader.readNext();
                for (String[] row : reader) {
                    ContentValues values = new ContentValues(header.length);
                    for (int i = 0; i < row.length; i++) {
                        String key = header[i];
                        String value = row[i];
                        values.put(key, value);
                    }
                    db.insertOrThrow("lastLocations", null, values);
                }
            }
            return true;
        } catch (Exception e) {
            Logger.error("COLDatabaseLastLoc", "Exception on database import!", e);
            Logger.warn("COLDatabaseLastLoc", Log.getStackTraceString(e));
            return false;
        }
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }

    /**
     * Raises oldVersion one step at a time, and only step 10 creates the table; for example, 9 to
     * 12 runs it once. A failed create is only logged.
     */
    public static void upgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("COLDatabaseLastLoc", "Upgrading prealarms db from " + oldVersion + " to " + newVersion);

        while (oldVersion < newVersion) {
            oldVersion++;
            switch (oldVersion) {
                case 10:
                    try {
                        db.execSQL(createTableSql);
                    } catch (SQLException e) {
                        Log.e("COLDatabaseLastLoc", "Can't create lastLocations", e);
                    }
                    break;
            }
        }
    }

    /**
     * Writes the table into tableLastLocations.csv through FileUtils.backupTable, the file that
     * replaceFromCsv restores from.
     */
    public boolean importFromDir(String backupDir) throws IOException {
        SQLiteDatabase db = ReminderDatabase2.getInstance(context).getReadableDatabase();
        File lastLocationsFile = new File(backupDir, "tableLastLocations.csv");

        Logger.debug("COLDatabaseLastLoc", "File: " + lastLocationsFile.getAbsolutePath());

        return FileUtils.backupTable(FileUtils.openCsvWriter(lastLocationsFile), db, "lastLocations");
    }

    /**
     * Returns all saved places sorted by name in descending order. It returns null, not an empty
     * list, when the provider gives no cursor.
     */
    public ArrayList<Place> getAllLocations() {
        ArrayList<Place> places = new ArrayList<>();

        Cursor cursor = this.context.getContentResolver().query(COLReminderContentProvider.LAST_LOCATIONS_URI,
                null, null, null, columnName + " DESC");

        if (cursor != null) {
            while (cursor.moveToNext()) {
                places.add((new Place(cursor)));
            }
            cursor.close();
            return places;
        }
        return null;
    }

    /**
     * Only backups marked "12" are restored. "-1" and every other version return false with the
     * table untouched.
     */
    public boolean importForVersion(String backupDir, String version, SQLiteDatabase db) {
        boolean imported;
        switch (version) {
            case "-1":
                Logger.warn("COLDatabaseLastLoc", "Error on checking database version!");
                return false;
            case "12":
                imported = replaceFromCsv(backupDir, db);
                break;
            default:
                Logger.warn("COLDatabaseLastLoc", "Database version " + version + " is not supported!");
                return false;
        }
        return imported;
    }

    /**
     * Stamps the creation date with the current time in milliseconds. Returns the id parsed from
     * the returned Uri, or -1 when there is no Uri, no last segment, or a non-numeric one.
     */
    public long insertLocation(Place place) {
        ContentValues values = new ContentValues();

        values.put(columnAddress, place.getAddress());
        values.put(columnName, place.getName());
        values.put(columnLatitude, place.getLatitude());
        values.put(columnLongitude, place.getLongitude());
        values.put(columnCreationDate, Calendar.getInstance().getTimeInMillis());

        Uri insertUri = this.context.getContentResolver().insert(COLReminderContentProvider.LAST_LOCATIONS_URI, values);
        if (insertUri == null)
            return -1;

        try {
            String pathSegment = insertUri.getLastPathSegment();
            if (pathSegment == null) {
                Logger.warn("COLDatabaseLastLoc", "LastPathSegment of preAlarmUri " + insertUri + " was null!");
                return -1;
            }
            return Long.parseLong(pathSegment);
        } catch (NumberFormatException e) {
            Logger.error("COLDatabaseLastLoc", "Couldn't parse Record ID", e);
            return -1;
        }
    }

    /**
     * Changes the address, name and coordinates of the row with place.getId() but keeps its
     * creation date. Returns the provider's updated-row count.
     */
    public long updateLocation(Place place) {
        ContentValues values = new ContentValues();

        values.put(columnAddress, place.getAddress());
        values.put(columnName, place.getName());
        values.put(columnLatitude, place.getLatitude());
        values.put(columnLongitude, place.getLongitude());

        Uri uri = Uri.parse(COLReminderContentProvider.LAST_LOCATIONS_URI + "/" + place.getId());
        return this.context.getContentResolver().update(uri, values, null, null);
    }
}
