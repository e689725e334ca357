/*
 * Stores and reads reminder labels, each with a name, color, sort position and show flag. Everyday
 * reads and writes go through the app's content provider at COLReminderContentProvider.LABELS_URI.
 * Table creation, version upgrades and CSV restore work directly on an SQLiteDatabase. A backup
 * round trip pairs importFromDir, which writes the table to tableLabels.csv, with
 * importForVersion, which empties the table and reloads it from that same file. The observe
 * methods wrap blocking queries in RxJava Observables that emit one result and then complete.
 */
package app.reminder.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import app.contacts.FileUtils;
import com.opencsv.CSVReader;
import app.model.LabelItem;
import io.reactivex.Observable;

import com.obvero.reminder.provider.COLReminderContentProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import logging.Logger;

public class LabelDao {

    private static final String TAG = Class.class.getSimpleName();
    private final Context context;

    public LabelDao(Context context) {
        this.context = context;
    }

    /**
     * Replaces all rows of labels with the lines of tableLabels.csv in backupDir, storing every
     * value as a string. Any exception, from opening the file to a failed insert, is logged and
     * turns into false.
     */
    private boolean replaceFromCsv(String backupDir, SQLiteDatabase db) {
        try {
            // The table is emptied before the file is opened, so a missing or broken file leaves
            // labels empty, and rows inserted before a failure stay in place.
            db.delete("labels", null, null);

            try (CSVReader reader = FileUtils.openCsvReader(new File(backupDir + File.separator + "tableLabels.csv"), 0)) {

            // The first line names the columns. If the file is empty, readNext gives null and the
            // loop sees no rows, so the result is true with an empty table.
            String[] header = reader.readNext();
            for (String[] row : reader) {
                ContentValues values = new ContentValues(header.length);
                // Cell i goes to the column named by header cell i. A row longer than the header
                // throws ArrayIndexOutOfBoundsException, which is caught below. A shorter row
                // leaves the trailing columns at their defaults.
                for (int i = 0; i < row.length; i++) {
                    String key = header[i];
                    String value = row[i];
                    values.put(key, value);
                }
                db.insertOrThrow("labels", null, values);
            }
            }
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "Exception on database import!", e);
            Logger.warn(TAG, Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * IF NOT EXISTS lets onCreate, the version-12 upgrade step and queryLabels all run this
     * without failing on an existing table.
     */
    public static void createTable(SQLiteDatabase db) {
        String createString = "CREATE TABLE IF NOT EXISTS labels (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "lbl_name TEXT, " +
                "lbl_color TEXT, " +
                "lbl_sortId INTEGER DEFAULT 0, " +
                "lbl_show INTEGER DEFAULT 1" +
                ");";
        db.execSQL(createString);
    }

    /**
     * Raises oldVersion one step at a time, and only step 12 creates the table. For example, 10 to
     * 12 visits 11, which does nothing, then 12, which runs createTable; 12 to 12 runs nothing.
     */
    public static void upgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug(TAG, "Upgrading database labels from " + oldVersion + " to " + newVersion);

        while (oldVersion < newVersion) {
            oldVersion++;
            switch (oldVersion) {
                case 12:
                    createTable(db);
                    break;
            }
        }
    }

    /**
     * Deletes the row through the provider, then passes the same id to
     * ReminderDatabase.deleteLabelsByLabelId. The count returned covers only the provider delete.
     */
    public int deleteLabel(int labelId) {
        Uri uri = Uri.withAppendedPath(COLReminderContentProvider.LABELS_URI, String.valueOf(labelId));
        int rowsDeleted = this.context.getContentResolver().delete(uri, null, null);

        ReminderDatabase reminderDatabase = new ReminderDatabase(context);
        reminderDatabase.deleteLabelsByLabelId(labelId);

        return rowsDeleted;
    }

    /**
     * Writes the current labels table to tableLabels.csv through FileUtils.backupTable, the file
     * that replaceFromCsv reads back.
     */
    public boolean importFromDir(String backupDir) throws IOException {
        SQLiteDatabase db = ReminderDatabase2.getInstance(context).getReadableDatabase();
        File labelsFile = new File(backupDir, "tableLabels.csv");

        Logger.debug(TAG, "File: " + labelsFile.getAbsolutePath());

        return FileUtils.backupTable(FileUtils.openCsvWriter(labelsFile), db, "labels");
    }

    /**
     * Returns the first label whose lbl_name equals labelName exactly. It returns null when
     * nothing matches or there is no cursor. The finally block closes the cursor on every path.
     */
    public LabelItem getLabelByName(String labelName) {

        Cursor cursor = context.getContentResolver().query(COLReminderContentProvider.LABELS_URI,
                null, "lbl_name=?",
                new String[]{labelName}, null);

        try {
            if (cursor == null) {
                Logger.warn(TAG, "Cursor was null on getLabel with name " + labelName);
                return null;
            }

            if (cursor.moveToFirst()) {
                return new LabelItem(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs the query on each subscription, on the subscribing thread.
     */
    public Observable observeLabelByName(String labelName) {
        return Observable.create((subscriber) -> {
            subscriber.onNext(this.getLabelByName(labelName));
            subscriber.onComplete();
        });
    }

    public ArrayList<LabelItem> getAllLabels() {
        return queryLabels(false);
    }

    /**
     * Query all labels in database
     *
     * @param limit false => All labels, true => Only Labels with show = 1
     * @return List of LabelItems
     */
    public ArrayList<LabelItem> queryLabels(boolean limit) {
        ArrayList<LabelItem> labels = new ArrayList<>();
        String selection = null;
        // Without a selection every row comes back, hidden labels included; with limit, only rows
        // where lbl_show is 1 remain.
        if (limit) selection = "lbl_show=1";

        try {
            // Sorts by sort id, then by name, so labels left at the default sort id of 0 come out
            // alphabetically.
            Cursor cursor = this.context.getContentResolver().query(COLReminderContentProvider.LABELS_URI, null,
                    selection, null, "lbl_sortId ASC " + "," + "lbl_name ASC");

            // A null cursor gives null, while no matching rows give an empty list.
            if (cursor == null)
                return null;

            while (cursor.moveToNext()) {
                labels.add(new LabelItem(cursor));
            }
            cursor.close();
            return labels;
        } catch (SQLException e) {
            Logger.error(TAG, "Can't get labels SQLException!", e);

            FirebaseCrashlytics mCrashlytics = FirebaseCrashlytics.getInstance();
            //Try again create if there was message: "no such table"
            try {
                String message = e.getMessage();
                // Only a missing table is handled, by creating it. Any other SQL error goes to
                // Crashlytics, and an empty list is returned.
                if (message.contains("no such table")) {
                    SQLiteDatabase db = ReminderDatabase2.getInstance(context).getWritableDatabase();

                    // This is the same statement as in createTable, so a schema change must touch
                    // both.
                    String createString = "CREATE TABLE IF NOT EXISTS labels (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "lbl_name TEXT, " +
                            "lbl_color TEXT, " +
                            "lbl_sortId INTEGER DEFAULT 0, " +
                            "lbl_show INTEGER DEFAULT 1" +
                            ");";
                    db.execSQL(createString);

                } else {
                    mCrashlytics.recordException(e);
                }
                return labels;
            } catch (SQLException e1) {
                Logger.error(TAG, "Tried again to create the labels database!", e1);
                mCrashlytics.recordException(e1);
            }
            return labels;
        }
    }

    public Observable observeAllLabels() {
        return Observable.create((subscriber) -> {
            subscriber.onNext(getAllLabels());
            subscriber.onComplete();
        });
    }

    /**
     * Restores only backups marked "12". "-1" signals a failed version check, and it and every
     * other value return false without touching the table. A null version throws
     * NullPointerException from the string switch.
     */
    public boolean importForVersion(String backupDir, String version, SQLiteDatabase db) {
        boolean imported;
        switch (version) {
            case "-1":
                Logger.warn(TAG, "Error on checking database version!");
                return false;
            case "12":
                imported = replaceFromCsv(backupDir, db);
                break;
            default:
                Logger.warn(TAG, "Database version " + version + " is not supported!");
                return false;
        }
        return imported;
    }

    /**
     * Returns the new row id parsed from the Uri's last segment. It returns -1 when the Uri or its
     * segment is null, or when the segment is not an int.
     */
    public int insertLabel(LabelItem label) {
        ContentValues values = new ContentValues();
        values.put("lbl_name", label.getName());
        values.put("lbl_color", label.getColor());
        values.put("lbl_sortId", label.getSortId());
        values.put("lbl_show", label.getShow());

        Uri labelUri = this.context.getContentResolver().insert(COLReminderContentProvider.LABELS_URI, values);
        if (labelUri == null)
            return -1;

        try {
            String labelId = labelUri.getLastPathSegment();
            if (labelId == null) {
                Logger.warn(TAG, "LastPathSegment of labelsUri " + labelUri + " was null!");
                return -1;
            }
            // For example, a last segment of "7" yields 7.
            return Integer.parseInt(labelId);
        } catch (NumberFormatException e) {
            Logger.error(TAG, "Couldn't parse record ID after insert!", e);
            return -1;
        }
    }

    /**
     * Overwrites all four fields of the row with _id label.getId() and returns the provider's
     * updated-row count.
     */
    public long updateLabel(LabelItem label) {
        ContentValues values = new ContentValues();
        values.put("lbl_name", label.getName());
        values.put("lbl_color", label.getColor());
        values.put("lbl_sortId", label.getSortId());
        values.put("lbl_show", label.getShow());

        Uri uri = Uri.withAppendedPath(COLReminderContentProvider.LABELS_URI, String.valueOf(label.getId()));

        return this.context.getContentResolver().update(uri, values, null, null);
    }
}
