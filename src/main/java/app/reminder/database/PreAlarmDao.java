/*
 * Stores pre-alarms, extra alarm times tied to a reminder through pre_idReminder, and hands them
 * back as Reminder objects built from cursors. Queries, inserts, updates and deletes go through
 * COLReminderContentProvider.PRE_ALARMS_URI. Table creation, upgrades and CSV restore act directly
 * on an SQLiteDatabase. importFromDir writes the table to tablePreAlarms.csv, and importForVersion
 * empties the table and reloads it from that file. Reminder fields map to differently named
 * columns, and insertPreAlarm and updatePreAlarm hold that mapping.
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

import com.obvero.reminder.provider.COLReminderContentProvider;

import app.model.Reminder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import logging.Logger;

public class PreAlarmDao {

    /**
     * Declared before the column names because static fields initialise in source order;
     * columnIdReminder becomes "pre_idReminder".
     */
    private static String columnPrefix = "pre_";
    public static final String columnIdReminder = columnPrefix + "idReminder";
    public static final String columnCount = columnPrefix + "count";
    public static final String columnCountType = columnPrefix + "countType";
    public static final String columnAlarmTime = columnPrefix + "alarmTime";
    public static final String columnCreationDate = columnPrefix + "creationDate";
    public static final String columnDeleted = columnPrefix + "deleted";
    public static final String[] allColumns = {BaseColumns._ID,
            columnIdReminder,
            columnCount,
            columnCountType,
            columnAlarmTime,
            columnCreationDate,
            columnDeleted};

    /**
     * pre_idReminder is NOT NULL, so every row needs a reminder id. With no IF NOT EXISTS,
     * creating an existing table throws.
     */
    private static final String
            createTableSql = "CREATE TABLE preAlarms ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + columnIdReminder + " INTEGER NOT NULL, "
            + columnCount + " INTEGER, "
            + columnCountType + " INTEGER, "
            + columnAlarmTime + " LONG, "
            + columnCreationDate + " LONG, "
            + columnDeleted + " INTEGER DEFAULT 0);";

    private Context context;

    public PreAlarmDao(Context context) {
        this.context = context;
    }

    /**
     * Empties preAlarms, then inserts one row per CSV line, putting cell i under header column i.
     * Any exception, such as a NOT NULL failure, is logged and gives false, and rows already
     * inserted stay.
     */
    private boolean replaceFromCsv(String backupDir, SQLiteDatabase db) {
        try {
            db.delete("preAlarms", null, null);

            try (CSVReader reader = FileUtils.openCsvReader(new File(backupDir + File.separator + "tablePreAlarms.csv"), 0)) {

            String[] header = reader.readNext();
            for (String[] row : reader) {
                ContentValues values = new ContentValues(header.length);
                for (int i = 0; i < row.length; i++) {
                    String key = header[i];
                    String value = row[i];
                    values.put(key, value);
                }
                db.insertOrThrow("preAlarms", null, values);
            }
            }
            return true;
        } catch (Exception e) {
            Logger.error("COLDatabasePreAlarms", "Exception on database import!", e);
            Logger.warn("COLDatabasePreAlarms", Log.getStackTraceString(e));
            return false;
        }
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }

    /**
     * Raises oldVersion one step at a time, and only step 10 creates the table. A failing create,
     * for example on an existing table, is only logged.
     */
    public static void upgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("COLDatabasePreAlarms", "Upgrading pre alarms database from version " + oldVersion + " to " + newVersion);

        while (oldVersion < newVersion) {
            oldVersion++;
            switch (oldVersion) {
                case 10:
                    try {
                        db.execSQL(createTableSql);
                    } catch (SQLException e) {
                        Log.e("COLDatabasePreAlarms", "Can't create preAlarms", e);
                    }
                    break;
            }
        }
    }

    /**
     * Removes every pre-alarm of the reminder, binding the id as an argument, and returns the
     * number of rows deleted.
     */
    public int deleteByReminderId(int reminderId) {
        String selection = columnIdReminder + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(reminderId)};

        return this.context.getContentResolver().delete(COLReminderContentProvider.PRE_ALARMS_URI,
                selection, selectionArgs);
    }

    public int deleteById(int preAlarmId) {
        Uri preAlarmUri = Uri.parse(COLReminderContentProvider.PRE_ALARMS_URI + "/" + preAlarmId);
        return this.context.getContentResolver().delete(preAlarmUri, null, null);
    }

    /**
     * Writes the table to tablePreAlarms.csv through FileUtils.backupTable, the file that
     * replaceFromCsv reads.
     */
    public boolean importFromDir(String backupDir) throws IOException {
        SQLiteDatabase db = ReminderDatabase2.getInstance(context).getReadableDatabase();
        File preAlarmFile = new File(backupDir, "tablePreAlarms.csv");

        Logger.debug("COLDatabasePreAlarms", "File: " + preAlarmFile.getAbsolutePath());

        return FileUtils.backupTable(FileUtils.openCsvWriter(preAlarmFile), db, "preAlarms");
    }

    /**
     * Finds the reminder's earliest future pre-alarm by keeping alarm times after now, sorting
     * them ascending and taking the first row. Returns null when there is none or any exception
     * occurs.
     */
    public Reminder getNextAlarm(int idReminder) {
        Calendar calendar = Calendar.getInstance();

        String reminderId = String.valueOf(idReminder);
        // Only the reminder id is bound. The current time is written into the SQL as a millisecond
        // number, so a row due at that exact millisecond is excluded.
        String selection = columnIdReminder + "= ?" + " AND " + columnAlarmTime + " > " + calendar.getTimeInMillis();
        String[] selectionArgs = new String[]{reminderId};

        try (Cursor cursor = this.context.getContentResolver().query(COLReminderContentProvider.PRE_ALARMS_URI,
                null, selection, selectionArgs, columnAlarmTime)) {

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    return new Reminder(cursor);
                }
            }
        } catch (Exception e) {
            Logger.error("COLDatabasePreAlarms", "Exception on getting next pre alarm!", e);
        }
        return null;
    }

    /**
     * Returns an empty new Reminder(), not null, when the cursor is null or has no row.
     * Try-with-resources closes the cursor.
     */
    public Reminder getById(int preAlarmId) {
        Uri preAlarmUri = Uri.parse(COLReminderContentProvider.PRE_ALARMS_URI + "/" + preAlarmId);

        try (Cursor cursor = this.context.getContentResolver().query(preAlarmUri, null, null, null, null)) {

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return new Reminder(cursor);
                }
            }
        }
        return new Reminder();
    }

    /**
     * Returns null when there is no cursor, and an empty list when the reminder has no pre-alarms.
     */
    public ArrayList<Reminder> getAllByReminderId(int reminderId) {
        ArrayList<Reminder> preReminders = new ArrayList<>();

        String selection = columnIdReminder + "= ?";
        String[] selectionArgs = new String[]{String.valueOf(reminderId)};

        Cursor cursor = this.context.getContentResolver().query(COLReminderContentProvider.PRE_ALARMS_URI, null,
                selection, selectionArgs, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                preReminders.add(new Reminder(cursor));
            }
            cursor.close();
            return preReminders;
        }
        return null;
    }

    /**
     * Restores only backups marked "12". "-1" and any other version return false without touching
     * the table.
     */
    public boolean importForVersion(String backupDir, String version, SQLiteDatabase db) {
        boolean imported;
        switch (version) {
            case "-1":
                Logger.warn("COLDatabasePreAlarms", "Error on checking database version!");
                return false;
            case "12":
                imported = replaceFromCsv(backupDir, db);
                break;
            default:
                Logger.warn("COLDatabasePreAlarms", "Database version " + version + " is not supported!");
                return false;
        }
        return imported;
    }

    /**
     * Maps group id to pre_idReminder, interval to pre_count, repeat count to pre_countType and
     * timestamp to pre_alarmTime, and stamps the creation time. Returns the parsed row id, or -1
     * on a null Uri, a null segment or a non-numeric segment.
     */
    public long insertPreAlarm(Reminder reminder) {
        ContentValues values = new ContentValues();

        values.put(columnIdReminder, reminder.getGroupId());
        values.put(columnCount, reminder.getInterval());
        values.put(columnCountType, reminder.getRepeatCount());
        values.put(columnAlarmTime, reminder.getTimestamp());
        values.put(columnCreationDate, Calendar.getInstance().getTimeInMillis());

        Uri preAlarmUri = this.context.getContentResolver().insert(COLReminderContentProvider.PRE_ALARMS_URI, values);
        if (preAlarmUri == null) {
            Logger.warn("COLDatabasePreAlarms", "PreAlarMUi was null!");
            return -1;
        }

        try {
            String pathSegment = preAlarmUri.getLastPathSegment();
            if (pathSegment == null) {
                Logger.warn("COLDatabasePreAlarms", "LastPathSegment was null for preAlarmUri " + preAlarmUri);
                return -1;
            }
            return Long.parseLong(pathSegment);
        } catch (NumberFormatException e) {
            Logger.error("COLDatabasePreAlarms", "Couldn't parse new Record ID", e);
            return -1;
        }
    }

    /**
     * Rewrites the same four fields for the row given by getRowId, leaving pre_creationDate and
     * pre_deleted as they are.
     */
    public long updatePreAlarm(Reminder preReminder) {
        ContentValues values = new ContentValues();

        values.put(columnCount, preReminder.getInterval());
        values.put(columnCountType, preReminder.getRepeatCount());
        values.put(columnIdReminder, preReminder.getGroupId());
        values.put(columnAlarmTime, preReminder.getTimestamp());

        Uri preAlarmUri = Uri.parse(COLReminderContentProvider.PRE_ALARMS_URI + "/" + preReminder.getRowId());
        return this.context.getContentResolver().update(preAlarmUri, values, null, null);
    }
}
