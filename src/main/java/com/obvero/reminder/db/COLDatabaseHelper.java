/*
 * Opens the SQLite database "data" at schema version 11. Creation and upgrade are passed to
 * COLDatabase, COLDatabasePreAlarms and COLDatabaseLastLocations in that fixed order, and each
 * upgrade step gets the stored context.
 */
package com.obvero.reminder.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class COLDatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "data";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions on the
     * next open.
     */
    private static final int DATABASE_VERSION = 11;

    private Context context;

    public COLDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        COLDatabase.onCreate(database);
        COLDatabasePreAlarms.onCreate(database);
        COLDatabaseLastLocations.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        COLDatabase.onUpgrade(context, database, oldVersion, newVersion);
        COLDatabasePreAlarms.onUpgrade(context, database, oldVersion, newVersion);
        COLDatabaseLastLocations.onUpgrade(context, database, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a downgrade to version 10 goes to COLDatabase; other targets use SQLiteOpenHelper's
        // default, which throws.
        if (newVersion == 10) {
            COLDatabase.onDowngrade(context, db, oldVersion, newVersion);
        } else {
            super.onDowngrade(db, oldVersion, newVersion);
        }
    }
}
