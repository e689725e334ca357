/*
 * Single shared SQLiteOpenHelper for database file "data" at schema version 12. It creates and
 * upgrades all four tables through their owners' static methods.
 */
package app.reminder.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReminderDatabase2 extends SQLiteOpenHelper {

    private final Context context;
    private static ReminderDatabase2 instance = null;

    private ReminderDatabase2(Context context) {
        super(context, "data", null, 12);
        this.context = context;
    }

    /**
     * Holds the application context, so the static instance keeps no reference to the caller's
     * context.
     */
    public static ReminderDatabase2 getInstance(Context context) {
        if (instance == null)
            instance = new ReminderDatabase2(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ReminderDatabase.createTables(db);
        PreAlarmDao.createTable(db);
        LastLocationDao.createTable(db);
        LabelDao.createTable(db);
    }

    /**
     * This empty override replaces SQLiteOpenHelper's default, which throws on downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Every owner gets the same range and runs only its own steps; 9 to 12 creates preAlarms and
     * lastLocations at 10 and labels at 12.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ReminderDatabase.onUpgrade(context, db, oldVersion, newVersion);
        PreAlarmDao.upgrade(context, db, oldVersion, newVersion);
        LastLocationDao.upgrade(context, db, oldVersion, newVersion);
        LabelDao.upgrade(context, db, oldVersion, newVersion);
    }
}
