/*
 * Keeps the preAlarms table, where each row is an extra alarm time tied to a reminder by its id,
 * with a count, a count type and a deleted flag. The database helper calls the static onCreate and
 * onUpgrade to build the table. The instance methods go only through the app's content provider,
 * addressing one row as CONTENT_URI_PRE_ALARMS/id or a reminder's rows by selecting on the
 * reminder id column, and turn cursor rows into PreAlarmModel objects.
 */
package com.obvero.reminder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.obvero.reminder.models.PreAlarmModel;
import com.obvero.reminder.provider.COLReminderContentProvider;
import com.obvero.reminder.utilities.COLLog;

import java.util.ArrayList;
import java.util.Calendar;

public class COLDatabasePreAlarms {

    private static final String TAG = "COLDatabasePreAlarms";

    private static String preFix = "pre_";
    public static final String C_ID = "_id";
    public static final String C_ID_REMINDER = preFix + "idReminder";
    public static final String C_COUNT = preFix + "count";
    public static final String C_COUNT_TYPE = preFix + "countType";
    public static final String C_ALARM_TIME = preFix + "alarmTime";
    public static final String C_CREATION_DATE = preFix + "creationDate";
    public static final String C_DELETED = preFix + "deleted";

    public static final String[] COLUMNS_PRELARMS = {C_ID, C_ID_REMINDER, C_COUNT, C_COUNT_TYPE, C_ALARM_TIME, C_CREATION_DATE, C_DELETED};

    public static final String DATABASE_TABLE = "preAlarms";
    /**
     * A row cannot be stored without a reminder id; the deleted flag starts at 0 and no method
     * here writes it.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE " + DATABASE_TABLE + " (" +
            C_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            C_ID_REMINDER + " INTEGER NOT NULL, " +
            C_COUNT + " INTEGER, " +
            C_COUNT_TYPE + " INTEGER, " +
            C_ALARM_TIME + " LONG, " +
            C_CREATION_DATE + " LONG, " +
            C_DELETED + " INTEGER DEFAULT 0);";

    private Context context;
    private COLLog log;

    public COLDatabasePreAlarms(Context context) {
        this.context = context;
        log = new COLLog(context);
    }


    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(Context context, SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading pre alarms database from version " + oldVersion
                + " to " + newVersion);

        // Applies each version step from oldVersion to newVersion in turn; only the step to
        // version 10 creates this table, so upgrading from 8 to 11 creates it while 10 to 11
        // changes nothing here.
        for (int VERSION = oldVersion; VERSION < newVersion; ++VERSION) {
            switch (VERSION + 1) {
                case 10:
                    // create table
                    try {
                        database.execSQL(DATABASE_CREATE);
                    } catch (SQLException sqlException) {
                        // An SQLException, such as from an already existing table, is logged so
                        // the remaining upgrade steps still run.
                        Log.e(TAG, "Can't create preAlarms", sqlException);
                    }
                    break;
            }
        }
    }

    public long insertPreAlarm(PreAlarmModel model) {
        // Stays -1 unless the provider returns a URI whose last path segment parses as a long, the
        // new row id.
        long insertId = -1;
        ContentValues values = new ContentValues();
        values.put(C_ID_REMINDER, model.getReminderId());
        values.put(C_COUNT, model.getCount());
        values.put(C_COUNT_TYPE, model.getCountType());
        values.put(C_ALARM_TIME, model.getAlarmTime());
        // Creation time is stamped once here in epoch milliseconds; updates keep it.
        values.put(C_CREATION_DATE, Calendar.getInstance().getTimeInMillis());

        Uri preAlarmUri = context.getContentResolver().insert(COLReminderContentProvider.CONTENT_URI_PRE_ALARMS, values);

        if (preAlarmUri == null) {
            log.e(TAG, "PreAlarMUi was null!");
        } else {
            try {
                String lastPathSegement = preAlarmUri.getLastPathSegment();
                if (lastPathSegement == null) {
                    log.e(TAG, "LastPathSegment was null for preAlarmUri " + preAlarmUri);
                } else {
                    insertId = Long.parseLong(lastPathSegement);
                }
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "Couldn't parse new Record ID", nfe);
            }
        }

        return insertId;
    }

    /**
     * Overwrites count, count type, reminder id and alarm time of the preAlarms row with the
     * model's _id and returns the number of rows the provider updated.
     */
    public long updateReminder(PreAlarmModel model) {
        ContentValues values = new ContentValues();
        values.put(C_COUNT, model.getCount());
        values.put(C_COUNT_TYPE, model.getCountType());
        values.put(C_ID_REMINDER, model.getReminderId());
        values.put(C_ALARM_TIME, model.getAlarmTime());

        Uri url = Uri.parse(COLReminderContentProvider.CONTENT_URI_PRE_ALARMS + "/" + model.get_id());

        return context.getContentResolver().update(url, values, null, null);
    }

    /**
     * Deletes one row by _id and returns how many rows the provider removed.
     */
    public int deletePreAlarm(int id) {
        Uri url = Uri.parse(COLReminderContentProvider.CONTENT_URI_PRE_ALARMS + "/" + id);

        return context.getContentResolver().delete(url, null, null);
    }

    /**
     * Removes every row of the reminder, matched only on the reminder id and whatever the deleted
     * flag holds; the id is passed as a bound argument.
     */
    public int deleteAllPreAlarmsForReminderPermanent(int reminderId) {
        String selection = COLDatabasePreAlarms.C_ID_REMINDER + " = ?";
        String[] selectionArgs = {String.valueOf(reminderId)};

        return context.getContentResolver().delete(COLReminderContentProvider.CONTENT_URI_PRE_ALARMS, selection, selectionArgs);
    }

    /**
     * Always returns a model: the row's values when found, otherwise one from the no-argument
     * constructor; the cursor is closed either way.
     */
    public PreAlarmModel getPreAlarm(int id) {
        PreAlarmModel preAlarm;
        Uri url = Uri.parse(COLReminderContentProvider.CONTENT_URI_PRE_ALARMS + "/" + id);

        Cursor cursor = context.getContentResolver().query(url, null, null, null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                preAlarm = new PreAlarmModel(cursor);
            } else {
                preAlarm = new PreAlarmModel();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return preAlarm;
    }

    /**
     * Finds the reminder's earliest pre alarm whose alarm time is strictly after now, by filtering
     * on alarm time and sorting ascending so the first row wins. With alarm times now-1000,
     * now+5000 and now+2000 it returns the now+2000 row. Returns null when none is left, the
     * cursor is null, or any exception occurs.
     */
    public PreAlarmModel getNextPreAlarm(int reminderId) {
        try {
            Calendar now = Calendar.getInstance();
            // Written into the selection SQL as a literal number, while the reminder id fills the
            // ? placeholder.
            String currentTimeMilliseconds = String.valueOf(now.getTimeInMillis());

            String[] selectionArgs = {String.valueOf(reminderId)};

            Cursor cursor = context.getContentResolver().query(COLReminderContentProvider.CONTENT_URI_PRE_ALARMS, // Provider
                    null, // Projection, null = all
                    COLDatabasePreAlarms.C_ID_REMINDER + "= ? AND " +
                            COLDatabasePreAlarms.C_ALARM_TIME + " > " + currentTimeMilliseconds,// Selection
                    selectionArgs,// Selection arguments
                    COLDatabasePreAlarms.C_ALARM_TIME);// Sort order

            if (cursor != null) {
                try {
                    if (cursor.moveToNext()) {
                        return new PreAlarmModel(cursor);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            log.e(TAG, "Exception on getting next pre alarm!", e);
        }

        return null;
    }

    /**
     * Lists all rows of the reminder in the provider's default order; an empty list means no rows,
     * and null means the provider gave no cursor.
     */
    public ArrayList<PreAlarmModel> getPreAlarms(int reminderId) {
        ArrayList<PreAlarmModel> models = new ArrayList<>();

        String[] selectionArgs = {String.valueOf(reminderId)};

        Cursor cursor = context.getContentResolver().query(COLReminderContentProvider.CONTENT_URI_PRE_ALARMS, // Provider
                null, // Projection, null = all
                COLDatabasePreAlarms.C_ID_REMINDER + "= ?", // Selection
                selectionArgs, // Selection arguments
                null);// sort order

        if (cursor != null) {
            while (cursor.moveToNext()) {
                PreAlarmModel model = new PreAlarmModel(cursor);
                models.add(model);
            }

            cursor.close();
            return models;
        }

        return null;
    }
}
