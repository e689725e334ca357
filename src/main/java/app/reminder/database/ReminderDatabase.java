/*
 * Stores and reads reminders, their label links and id-link rows for an Android app, going through
 * the content resolver for normal reads and writes and through a raw SQLiteDatabase for schema
 * creation, version upgrades and CSV import. Query builders append conditions to a WHERE string
 * while adding the matching values to a parallel argument list in the same order, so each
 * placeholder meets its value. Readers that return ReminderModel objects build one model per
 * cursor row and then run a separate labels query for that reminder. markDeleted only flags a
 * reminder through the rdeleted column, while deleteReminder and deleteOldReminders remove rows
 * outright and also drop picture files and label links. The static upgrade path applies one step
 * per schema version, in ascending order, up to version 12, which is also the only version the CSV
 * import accepts.
 */
package app.reminder.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.SparseArray;

import io.reactivex.Observable;

import app.contacts.DateHelper;
import app.contacts.FileUtils;
import app.contacts.ReminderTools;
import app.common.DebugLogUploader;
import app.common.ReminderPreferences;
import app.model.LabelItem;
import app.model.ReminderModel;

import com.opencsv.CSVReader;

import logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Keeps only the Context; each instance method fetches the content resolver from it per call, so
 * an instance holds no database or cursor state between calls.
 */
public class ReminderDatabase {

    /**
     * Primary key name shared by all three tables built in createTables; it is also the column
     * read back when an id-table row is looked up by reminder.
     */
    private static final String COLUMN_ID = "_id";
    /**
     * Notification counter; every insert, full update, restore and repeat-state update writes 0
     * here, and only updateNotificationCount writes another value.
     */
    private static final String COLUMN_NCOUNT = "ncount";
    // Reminder table
    public static final String TABLE = "colReminder";
    /**
     * Declared NOT NULL; filters compare it with plain numbers, and a reminder inserted with type
     * 3 is stored already flagged as deleted.
     */
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_TEXT = "rtext";
    /**
     * Due time as epoch milliseconds; every time filter here compares it with
     * Calendar.getTimeInMillis values, so both sides use the same unit.
     */
    public static final String COLUMN_REMINDER_TIME = "rtime";
    public static final String COLUMN_HINT = "rhint";
    public static final String COLUMN_PICTURE = "picture";
    /**
     * Not part of any filter; insertReminder copies the due time into it, updateReminder takes it
     * from the model and updateRepeatState sets it from the passed current time.
     */
    private static final String COLUMN_NOW_TIME = "rnow";
    /**
     * 0 for a shown reminder, 1 for one flagged as deleted; declared NOT NULL, which is why
     * insertReminder sets it in both branches.
     */
    private static final String COLUMN_DELETED = "rdeleted";
    public static final String COLUMN_CONTACT_URI = "ruri";
    private static final String COLUMN_CONTACT_NAME = "rname";
    private static final String COLUMN_CONTACT_NUMBER = "rnumber";
    /**
     * The column name contactLastName differs from the constant name; its value comes from
     * ReminderModel.getLabel() on insert and update.
     */
    private static final String COLUMN_CONTACT_LABEL = "contactLastName";
    private static final String COLUMN_CONTACT_LOOKUP_KEY = "contactLookupKey";
    private static final String COLUMN_BIRTHDAY_DATE = "birthdayDate";
    private static final String COLUMN_BIRTHDAY_RAW_CONTACT = "birthdayRawContactId";
    private static final String COLUMN_LOCATION = "location";
    private static final String COLUMN_LOCATION_LAT = "locationLat";
    private static final String COLUMN_LOCATION_LONG = "locationLong";
    /**
     * Zero means no location alarm: the counting and listing filters select location reminders
     * with a value above 0 and exclude them with = 0.
     */
    private static final String COLUMN_LOCATION_ALARM_TYPE = "locationAlarmType";
    private static final String COLUMN_LOCATION_RADIUS = "locationRadius";
    private static final String COLUMN_PRIO = "prio";
    private static final String COLUMN_REPEATING = "repeating";
    private static final String COLUMN_REPEAT_COUNT = "repeatcount";
    /**
     * Seven-character text defaulting to '0000000' both in createTables and in the version-8
     * upgrade.
     */
    private static final String COLUMN_REPEAT_DAYS = "repeatdays";

    private static final String COLUMN_REPEAT_UNTIL_TYPE = "repeatUntilType";
    private static final String COLUMN_REPEAT_UNTIL_DATE = "repeatUntilDate";
    private static final String COLUMN_REPEAT_UNTIL_TIMES = "repeatUntilTimes";
    /**
     * Written only by updateRepeatState; insertReminder and updateReminder leave it out, so a new
     * row starts at the column default 0 and an edit keeps the stored count.
     */
    private static final String COLUMN_REPEAT_UNTIL_CURRENT_COUNT = "repeatUntilCurrentCount";

    private static final String COLUMN_REPEAT_BETWEEN_FROM = "repeatBetweenFrom";
    private static final String COLUMN_REPEAT_BETWEEN_TO = "repeatBetweenTo";
    /**
     * INT column filled from the boolean isRepeatTimeFromDismiss() through ContentValues.
     */
    private static final String COLUMN_REPEAT_TIME_FROM_DISMISS = "repeatTimeFromDismiss";
    /**
     * Names every column that createTables gives the reminder table, in one array that can serve
     * as a full projection.
     */
    public static final String[] reminderColumns = new String[]{
            COLUMN_ID, COLUMN_TYPE, COLUMN_TEXT, COLUMN_HINT,
            COLUMN_REMINDER_TIME, COLUMN_NOW_TIME, COLUMN_NCOUNT, COLUMN_DELETED,
            COLUMN_REPEATING, COLUMN_PRIO, COLUMN_REPEAT_COUNT, COLUMN_REPEAT_DAYS, COLUMN_PICTURE,
            COLUMN_REPEAT_UNTIL_TYPE, COLUMN_REPEAT_UNTIL_DATE, COLUMN_REPEAT_UNTIL_TIMES, COLUMN_REPEAT_UNTIL_CURRENT_COUNT,
            COLUMN_REPEAT_BETWEEN_FROM, COLUMN_REPEAT_BETWEEN_TO, COLUMN_REPEAT_TIME_FROM_DISMISS,
            COLUMN_CONTACT_URI, COLUMN_CONTACT_NUMBER, COLUMN_CONTACT_NAME, COLUMN_CONTACT_LABEL, COLUMN_CONTACT_LOOKUP_KEY,
            COLUMN_BIRTHDAY_DATE, COLUMN_BIRTHDAY_RAW_CONTACT,
            COLUMN_LOCATION, COLUMN_LOCATION_LAT, COLUMN_LOCATION_LONG, COLUMN_LOCATION_ALARM_TYPE, COLUMN_LOCATION_RADIUS
    };
// I D   T A B L E
    private static final String TABLE_ID_TABLE = "idTable";
    /**
     * Holds the reminder _id that an id-table row points to; the id table's own _id is a separate
     * number, looked up by getReminderIdFromNotifyId and returned by getCountDownNotificationId.
     */
    private static final String TABLE_ID_COLUMN_LINK = "id_link";
    /**
     * Type of an id-table row; getCountDownNotificationId selects rows where it is 2.
     */
    private static final String TABLE_ID_TYPE = "id_type";
    /**
     * Lists _id and id_link only; id_type is not included.
     */
    public static final String[] idTableColumns = new String[]{
            COLUMN_ID, TABLE_ID_COLUMN_LINK
    };

    private Context context;

    public ReminderDatabase(Context context) {
        this.context = context;
    }

    /**
     * Counts rows rather than reading them: the projection holds only _id and the result is the
     * cursor's row count. Returns 0 when the resolver gives no cursor or the query throws
     * SQLiteException. Example for countDelayedReminders (type -1, not deleted, overdue): the
     * clause becomes rdeleted=? AND rtime< ? AND type!=? with the arguments 0, the current millis
     * and 3.
     */
    private int countReminders(int type, boolean isDeleteCount, boolean isOverdueCount) {
        StringBuilder whereClause = new StringBuilder();
        ArrayList<String> whereSelectionArgs = new ArrayList<>();
        String[] carrier = {COLUMN_ID};
        String rDeleted = isDeleteCount ? "1" : "0";

        // The deleted flag is always the first condition, so every later part can start with AND.
        whereClause.append(COLUMN_DELETED).append("=?");
        whereSelectionArgs.add(rDeleted);

        // Overdue means due before the moment of this call.
        if (isOverdueCount) {
            Calendar calendar = Calendar.getInstance();
            whereClause.append(" AND ").append(COLUMN_REMINDER_TIME).append("< ?");
            whereSelectionArgs.add(String.valueOf(calendar.getTimeInMillis()));
        }

        // -1: every type except 3, 6: only reminders with a location alarm,
        // 7: every type except 3 without a location alarm, else: the given type without a location alarm
        switch (type) {
            case -1:
                whereClause.append(" AND ").append(COLUMN_TYPE).append("!=?");
                whereSelectionArgs.add(String.valueOf(3));
                break;

            case 6:
                whereClause.append(" AND ").append(COLUMN_LOCATION_ALARM_TYPE).append(" > ?");
                whereSelectionArgs.add("0");
                break;

            case 7:
                whereClause.append(" AND ").append(COLUMN_TYPE).append("!=?").append(" AND ").append(COLUMN_LOCATION_ALARM_TYPE).append(" = ?");
                whereSelectionArgs.add(String.valueOf(3));
                whereSelectionArgs.add("0");
                break;

            default:
                whereClause.append(" AND ").append(COLUMN_TYPE).append("=?").append(" AND ").append(COLUMN_LOCATION_ALARM_TYPE).append(" = ?");
                whereSelectionArgs.add(String.valueOf(type));
                whereSelectionArgs.add("0");
                break;
        }

        String[] whereArgs = whereSelectionArgs.toArray(new String[whereSelectionArgs.size()]);
        try {
            ContentResolver resolver = context.getContentResolver();
            Cursor c = resolver.query(com.obvero.reminder.provider.COLReminderContentProvider.REMINDERS_URI, carrier,
                    whereClause.toString(), whereArgs, null);
            if (c != null) {
                int remindersCount;
                // The count is taken inside try so the cursor is closed before returning, even if
                // getCount throws.
                try {
                    remindersCount = c.getCount();
                } finally {
                    c.close();
                }
                return remindersCount;
            }
        } catch (SQLiteException e) {
            Logger.error("COLDatabase", "Can't get remindersCount from getRemindersCount()", e);
        }

        // Reached for a null cursor or after a logged SQLiteException, so callers see the same 0
        // as for an empty result.
        return 0;
    }

    /**
     * Replaces three tables from CSV files in importFilePath, in the order reminders, label links,
     * id table; each table is emptied just before its file is read. The first CSV row gives the
     * column names and each later row becomes one insert. Any exception (missing file, bad row,
     * constraint failure) is logged and gives false; nothing in this method rolls back earlier
     * steps, so tables handled before the failure keep their imported rows and the failing table
     * keeps those inserted so far.
     */
    private boolean importTables(String importFilePath, SQLiteDatabase database) {
        CSVReader reader = null;
        String[] header;
        String[] tableLine;

        try {
            database.delete(TABLE, null, null);
            File tableReminderFile = new File(importFilePath + File.separator + "tableReminder.csv");
            reader = FileUtils.openCsvReader(tableReminderFile, 0);
            // For an empty file readNext returns null and the loop finds no rows, so the table
            // simply stays empty.
            header = reader.readNext();
            for (String[] strings : reader) {
                tableLine = strings;
                // Sized by the header; every header column, _id included, is copied, so imported
                // rows keep their primary keys from the file.
                ContentValues entry = new ContentValues(header.length);
                // The loop runs over the row's length, not the header's: a short row leaves the
                // missing columns to their defaults, while a row longer than the header throws
                // ArrayIndexOutOfBoundsException and ends the import with false.
                for (int i = 0; i < tableLine.length; i++) {
                    // Values go in as strings; SQLite column affinity turns numeric text into
                    // numbers in the INTEGER, REAL and LONG columns.
                    entry.put(header[i], tableLine[i]);
                }
                // insertOrThrow raises SQLException on a constraint failure, such as a duplicate
                // _id, which the outer catch turns into false.
                database.insertOrThrow(TABLE, null, entry);
            }
            // Closed here because the variable is reused for the next file; the finally block only
            // sees whatever reader the variable holds last.
            reader.close();

            database.delete("reminderLabels", null, null);
            File tableReminderLabelFile = new File(importFilePath + File.separator + "tableReminderLabelIds.csv");
            reader = FileUtils.openCsvReader(tableReminderLabelFile, 0);
            header = reader.readNext();
            for (String[] strings : reader) {
                tableLine = strings;
                ContentValues entry = new ContentValues(header.length);
                for (int i = 0; i < tableLine.length; i++) {
                    entry.put(header[i], tableLine[i]);
                }
                database.insertOrThrow("reminderLabels", null, entry);
            }
            reader.close();

            database.delete(TABLE_ID_TABLE, null, null);
            File tableIdFile = new File(importFilePath + File.separator + "tableIds.csv");
            reader = FileUtils.openCsvReader(tableIdFile, 0);
            header = reader.readNext();
            for (String[] strings : reader) {
                tableLine = strings;
                ContentValues entry = new ContentValues(header.length);
                for (int i = 0; i < tableLine.length; i++) {
                    entry.put(header[i], tableLine[i]);
                }
                database.insertOrThrow(TABLE_ID_TABLE, null, entry);
            }
            reader.close();
            // True only once all three files were read and inserted.
            return true;
        } catch (Exception e) {
            Logger.error("COLDatabase", "Exception on database import!", e);
            Logger.warn("COLDatabase", Log.getStackTraceString(e));
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.warn("COLDatabase", "Can't close CSV reader: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Builds the latest schema in one go: the reminder table already carries every column the
     * upgrade steps add, next to the licensed, id and label-link tables. Columns declared LONG get
     * SQLite NUMERIC affinity and those declared int or INTEGER get INTEGER affinity, so both hold
     * whole-number times.
     */
    public static void createTables(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, prio INTEGER, rtext TEXT DEFAULT '', rhint TEXT DEFAULT '', picture TEXT DEFAULT '', rtime long, rnow TIMESTAMP," +
                " ncount int, ruri TEXT DEFAULT '', rnumber TEXT DEFAULT '', rname TEXT DEFAULT '', contactLastName TEXT DEFAULT '', contactLookupKey TEXT DEFAULT '', birthdayDate LONG DEFAULT 0,"
                + " birthdayRawContactId INTEGER DEFAULT 0, location TEXT DEFAULT '', " +
                "locationLat REAL DEFAULT 0.0, locationLong REAL DEFAULT 0.0, locationAlarmType INTEGER DEFAULT 0, locationRadius REAL DEFAULT 0.0" +
                ", repeating INTEGER, " +
                "repeatcount INTEGER NOT NULL, repeatdays TEXT DEFAULT '0000000', repeatUntilType INT DEFAULT 0," +
                "repeatUntilDate LONG DEFAULT 0, repeatUntilTimes INT DEFAULT 0, repeatUntilCurrentCount INT DEFAULT 0, " +
                "repeatBetweenFrom LONG DEFAULT 0, repeatBetweenTo LONG DEFAULT 0, repeatTimeFromDismiss INT DEFAULT 0" +
                ", rdeleted INTEGER NOT NULL);");
        // Same statement as the version-8 upgrade step, so fresh and upgraded installs share this
        // table.
        database.execSQL("CREATE TABLE licensed(lic INTEGER, type INTEGER);");
        database.execSQL("CREATE TABLE " + TABLE_ID_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_link INTEGER NOT NULL, id_type INTEGER)");
        // IF NOT EXISTS matches the version-12 step, which runs the same statement.
        database.execSQL("CREATE TABLE IF NOT EXISTS reminderLabels (_id INTEGER PRIMARY KEY AUTOINCREMENT, reminderId INTEGER NOT NULL, labelId INTEGER NOT NULL)");
    }

    /**
     * Runs one step per version passed, in ascending order: upgrading from 9 to 12 runs the steps
     * for 10, 11 and 12. A target of 1 or any version above 12 falls to default and does nothing.
     * Steps differ in failure handling: some only log, some let an existing column or table pass
     * through handleAlterError, and some rethrow, which leaves the loop and skips all later steps.
     */
    public static void onUpgrade(Context context, SQLiteDatabase sqLiteDatabase, int version, int newVersion) {
        DebugLogUploader.configureLogging(context, true);
        Logger.info("COLDatabase", "Upgrading database from version " + version + " to " + newVersion);
        for (int loop = version; loop < newVersion; loop++) {
            // loop + 1 is the version being reached, so the case labels name target versions.
            switch (loop + 1) {
                case 2:
                    addNcountColumn(sqLiteDatabase);
                    break;
                case 3:
                    addRuriColumn(sqLiteDatabase);
                    break;
                case 4:
                    addRnumberRnameColumns(sqLiteDatabase);
                    break;
                case 5:
                    addRhintColumn(sqLiteDatabase);
                    break;
                case 6:
                    addRdeletedColumn(sqLiteDatabase);
                    break;
                case 7:
                    addRepeatingColumn(sqLiteDatabase);
                    break;
                case 8:
                    addPrioAndRepeatColumns(sqLiteDatabase);
                    break;
                case 9:
                    addPictureColumn(sqLiteDatabase);
                    break;
                case 10:
                    upgradeToVersion10(sqLiteDatabase, context);
                    break;
                case 11:
                    addRepeatBetweenColumns(sqLiteDatabase);
                    break;
                case 12:
                    createReminderLabelsTable(sqLiteDatabase);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Version-10 step, run in four phases whose order matters: add the repeat-until, birthday,
     * contact-lookup and location columns; fill contactLookupKey for type-2 rows from the contacts
     * provider; create idTable and seed its autoincrement counter; migrate two preferences. Each
     * ALTER has its own try so an existing column skips only that one statement, while other SQL
     * errors are rethrown by handleAlterError and stop the upgrade.
     */
    private static void upgradeToVersion10(SQLiteDatabase sqLiteDatabase, Context context) {
        Logger.info("COLDatabase", "ADD: Fields for REPEAT UNTIL ....");
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_REPEAT_UNTIL_TYPE + " INT " + "DEFAULT 0");
        } catch (SQLException e) {
            handleAlterError(e, COLUMN_REPEAT_UNTIL_TYPE);
        }
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_REPEAT_UNTIL_DATE + " LONG " + "DEFAULT 0");
        } catch (SQLException e) {
            handleAlterError(e, COLUMN_REPEAT_UNTIL_DATE);
        }
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_REPEAT_UNTIL_TIMES + " INT " + "DEFAULT 0");
        } catch (SQLException e) {
            handleAlterError(e, COLUMN_REPEAT_UNTIL_TIMES);
        }
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_REPEAT_UNTIL_CURRENT_COUNT + " INT " + "DEFAULT 0");
        } catch (SQLException e) {
            handleAlterError(e, COLUMN_REPEAT_UNTIL_CURRENT_COUNT);
        }
        Logger.info("COLDatabase", "FINISHED: Fields for REPEAT UNTIL ....");
        Logger.info("COLDatabase", "--------------");

        Logger.info("COLDatabase", "ADD: Fields for BIRTHDAY CATEGORY ....");
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_BIRTHDAY_DATE + " LONG " + "DEFAULT 0");
        } catch (SQLException e) {
            handleAlterError(e, COLUMN_BIRTHDAY_DATE);
        }
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_BIRTHDAY_RAW_CONTACT + " INTEGER " + "DEFAULT 0");
        } catch (SQLException e) {
            handleAlterError(e, COLUMN_BIRTHDAY_RAW_CONTACT);
        }
        Logger.info("COLDatabase", "FINISHED: Fields for BIRTHDAY CATEGORY ....");
        Logger.info("COLDatabase", "--------------");

        Logger.info("COLDatabase", "ADD: Fields for CONTACT LOOKUP/LAST_NAME....");
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_CONTACT_LABEL + " TEXT " + "DEFAULT ''");
        } catch (SQLException e) {
            handleAlterError(e, COLUMN_CONTACT_LABEL);
        }
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_CONTACT_LOOKUP_KEY + " TEXT " + "DEFAULT ''");
        } catch (SQLException e) {
            handleAlterError(e, COLUMN_CONTACT_LOOKUP_KEY);
        }
        Logger.info("COLDatabase", "FINISHED: Fields for CONTACT LOOKUP/LAST_NAME ....");

        Logger.info("COLDatabase", "ADD: Fields for LOCATION BASED REMINDERS ....");
        try {
            // Added without a default here, while createTables gives location DEFAULT ''; upgraded
            // rows therefore hold NULL in this column.
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_LOCATION + " TEXT");
        } catch (SQLException e) {
            handleAlterError(e, COLUMN_LOCATION);
        }
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_LOCATION_LAT + " REAL " + "DEFAULT 0.0");
        } catch (SQLException e) {
            handleAlterError(e, COLUMN_LOCATION_LAT);
        }
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_LOCATION_LONG + " REAL " + "DEFAULT 0.0");
        } catch (SQLException e) {
            handleAlterError(e, COLUMN_LOCATION_LONG);
        }
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_LOCATION_ALARM_TYPE + " INTEGER " + "DEFAULT 0");
        } catch (SQLException e) {
            handleAlterError(e, COLUMN_LOCATION_ALARM_TYPE);
        }
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_LOCATION_RADIUS + " REAL " + "DEFAULT 0.0");
        } catch (SQLException e) {
            handleAlterError(e, COLUMN_LOCATION_RADIUS);
        }
        Logger.info("COLDatabase", "FINISHED: Fields for LOCATION BASED REMINDERS ....");
        Logger.info("COLDatabase", "--------------");

        Logger.info("COLDatabase", "UPDATE: Contact URI's to LOOKUP KEY's ...");
        // Builder bound to the reminder table; reused below for the MAX(_id) query.
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(TABLE);

        // Only rows of type 2 are read for the lookup-key migration; the lookup-key column was
        // added above, so the update below has a column to write.
        Cursor contactColumns = sqLiteQueryBuilder.query(sqLiteDatabase, new String[]{COLUMN_ID, COLUMN_CONTACT_URI, COLUMN_CONTACT_LOOKUP_KEY},
                COLUMN_TYPE + "=2", null, null, null, null);
        Cursor contactLookup = null;
        if (contactColumns != null) {
            ContentResolver contentResolver = context.getContentResolver();
            try {
                while (contactColumns.moveToNext()) {
                    // An empty ruri parses to a URI equal to Uri.EMPTY, since Uri equality
                    // compares string forms, so such rows are skipped. The version-8 step turns
                    // NULL ruri values into '', which keeps null away from Uri.parse for rows that
                    // went through it.
                    Uri contactUri = Uri.parse(contactColumns.getString(contactColumns.getColumnIndex(COLUMN_CONTACT_URI)));
                    if (!contactUri.equals(Uri.EMPTY)) {
                        try {
                            // A URI the contacts provider rejects with IllegalArgumentException
                            // skips only this row, which keeps its default '' lookup key.
                            contactLookup = contentResolver.query(contactUri, new
                                            String[]{ContactsContract.Contacts.LOOKUP_KEY}, null,
                                    null, null);
                        } catch (IllegalArgumentException e) {
                            Logger.warn("COLDatabase", "Exception on getting LOOKUP_KEY for contactUri " + contactUri);
                            continue;
                        }
                        // Only the first result row is used; an empty result leaves the row's
                        // lookup key at its default.
                        if (contactLookup != null && contactLookup.moveToFirst()) {
                            ContentValues updateValues = new ContentValues();
                            updateValues.put(COLUMN_CONTACT_LOOKUP_KEY, contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
                            // The row id is an integer read from the database, so it is
                            // concatenated into the clause rather than bound.
                            sqLiteDatabase.update(TABLE, updateValues, COLUMN_ID + "=" + contactColumns.getInt(contactColumns.getColumnIndex(COLUMN_ID)), null);
                            Logger.info("COLDatabase", "UPDATE: From " + contactUri + " to " + contactLookup.getString(contactLookup.getColumnIndex
                                    (ContactsContract.Contacts.LOOKUP_KEY)));
                        }
                        // Closed and reset per row so at most one lookup cursor is open at a time.
                        if (contactLookup != null) {
                            contactLookup.close();
                            contactLookup = null;
                        }
                    }
                }
                if (contactLookup != null) {
                    contactLookup.close();
                }
                Logger.info("COLDatabase", "FINISHED: Contact URI's to LOOKUP KEY's ...");
                Logger.info("COLDatabase", "--------------");
            } catch (SQLException e) {
                Logger.error("COLDatabase", "ERROR: Updating Contact URI's to LOOKUP KEY's!", e);
                throw e;
            } finally {
                contactColumns.close();
            }
        }

        Logger.info("COLDatabase", "ADD: Creating table idTable");
        try {
            // An existing idTable ends in the already-exists branch of handleAlterError and the
            // upgrade goes on; other errors are rethrown after logging.
            sqLiteDatabase.execSQL("CREATE TABLE " + TABLE_ID_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_link INTEGER NOT NULL, " +
                    "id_type INTEGER)");
            Logger.info("COLDatabase", "FINISHED: Created table idTable");
            Logger.info("COLDatabase", "--------------");
        } catch (SQLException e) {
            Logger.error("COLDatabase", "ERROR: Can't create idTable", e);
            handleAlterError(e, "");
        }

        try {
            Cursor maxCursor;
            Logger.info("COLDatabase", "UPDATE: Getting highest value of REMINDER TABLE ....");
            // Reads the highest _id of the reminder table, not of idTable, because the builder
            // still targets TABLE.
            maxCursor = sqLiteQueryBuilder.query(sqLiteDatabase, new String[]{"MAX(" + COLUMN_ID + ")"}, null,
                    null, null, null, null);
            if (maxCursor != null && maxCursor.moveToFirst()) {
                int highestTableId = maxCursor.getInt(0);
                Logger.info("COLDatabase", "UPDATE: Highest value is " + highestTableId + "! Now updating autoincrement value!");
                // Seeds the AUTOINCREMENT counter of idTable: SQLite gives the next row a key one
                // above the stored sequence, so with a highest reminder _id of 57 the first
                // id-table row gets _id 58, above every existing reminder id.
                sqLiteDatabase.execSQL("INSERT INTO SQLITE_SEQUENCE (name, seq) VALUES (" + "" +
                        "'idTable', " + highestTableId + ")");
                Logger.info("COLDatabase", "FINISHED: Creating ID table and update of autoincrement value to " + highestTableId);
                Logger.info("COLDatabase", "--------------");
            }
            if (maxCursor != null) {
                maxCursor.close();
            }
        } catch (SQLException e) {
            Logger.error("COLDatabase", "ERROR: Can't set autoincrement value to highest reminder table id!", e);
            // Rethrown so a failed counter seed stops the upgrade.
            throw e;
        }

        Logger.info("COLDatabase", "UPDATE: Migrating Preferences ....");
        // Preference migration runs last, after every database change of this step has gone
        // through.
        ReminderPreferences reminderPreferences = new ReminderPreferences(context);
        reminderPreferences.migrateCleanUpDays();
        reminderPreferences.migrateSnoozeTime();
        Logger.info("COLDatabase", "FINISHED: Migrating Preferences!");
        Logger.info("COLDatabase", "--------------");
        Logger.info("COLDatabase", "SUCCESS: Upgrade to Database version 10 succesfull!");
    }

    /**
     * Version-11 step; each column has its own try, and handleAlterError lets an already present
     * column pass.
     */
    private static void addRepeatBetweenColumns(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_REPEAT_TIME_FROM_DISMISS + " INT " + "DEFAULT 0");
        } catch (SQLException e) {
            handleAlterError(e, COLUMN_REPEAT_TIME_FROM_DISMISS);
        }
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_REPEAT_BETWEEN_FROM + " LONG " + "DEFAULT 0");
        } catch (SQLException e) {
            handleAlterError(e, COLUMN_REPEAT_BETWEEN_FROM);
        }
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_REPEAT_BETWEEN_TO + " LONG " + "DEFAULT 0");
        } catch (SQLException e) {
            handleAlterError(e, COLUMN_REPEAT_BETWEEN_TO);
        }
    }

    /**
     * Version-12 step; IF NOT EXISTS makes a rerun harmless, and any other SQL error is rethrown
     * and stops the upgrade.
     */
    private static void createReminderLabelsTable(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS reminderLabels" +
                    " (_id INTEGER PRIMARY KEY AUTOINCREMENT, reminderId INTEGER NOT NULL, labelId INTEGER NOT " + "NULL)");
        } catch (SQLException e) {
            Logger.error("COLDatabase", "Error alter table! Can't add column " + "", e);
            throw e;
        }
    }

    /**
     * Version-2 step. The ALTER and the UPDATE share one try: if the ALTER fails, for example
     * because the column exists, the reset to 0 is skipped too, and the error is only logged, so
     * the upgrade continues.
     */
    private static void addNcountColumn(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_NCOUNT + " int");
            sqLiteDatabase.execSQL("UPDATE " + TABLE + " SET " + COLUMN_NCOUNT + " = 0");
        } catch (SQLException e) {
            Logger.warn("COLDatabase", "Error alter table: " + e.getMessage());
        }
    }

    /**
     * Version-3 step; like the steps for versions 4 to 7 below, it only logs a failure and lets
     * the upgrade go on.
     */
    private static void addRuriColumn(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_CONTACT_URI + " TEXT");
        } catch (SQLException e) {
            Logger.warn("COLDatabase", "Error alter table: " + e.getMessage());
        }
    }

    /**
     * Two ALTERs in one try: if the first fails, the rname column is not attempted.
     */
    private static void addRnumberRnameColumns(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_CONTACT_NUMBER + " TEXT");
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_CONTACT_NAME + " TEXT");
        } catch (SQLException e) {
            Logger.warn("COLDatabase", "Error alter table: " + e.getMessage());
        }
    }

    private static void addRhintColumn(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_HINT + " TEXT");
        } catch (SQLException e) {
            Logger.warn("COLDatabase", "Error alter table: " + e.getMessage());
        }
    }

    /**
     * NOT NULL with DEFAULT 0, so every existing row becomes not deleted.
     */
    private static void addRdeletedColumn(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_DELETED + " INTEGER NOT NULL DEFAULT 0");
        } catch (SQLException e) {
            Logger.info("COLDatabase", "Error alter table: " + e.getMessage());
        }
    }

    private static void addRepeatingColumn(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_REPEATING + " int DEFAULT 0");
        } catch (SQLException e) {
            Logger.info("COLDatabase", "Error alter table: " + e.getMessage());
        }
    }

    /**
     * Sorts an upgrade SQL error by its message text: a duplicate column or an existing object is
     * logged at debug level and swallowed, anything else is logged as an error and rethrown, so
     * the calling step and onUpgrade stop. The columnName argument only feeds the duplicate-column
     * message.
     */
    private static void handleAlterError(SQLException e, String columnName) {
        if (e.getMessage().contains("duplicate column name")) {
            Logger.debug("COLDatabase", "Column " + columnName + " already exists. Alter table was not executed.");
        } else if (e.getMessage().contains("already exists")) {
            Logger.debug("COLDatabase", Log.getStackTraceString(e));
        } else {
            Logger.error("COLDatabase", "ERROR: Alter table! Can't add column contactLookupKey! " +
                    "ABORTING upgrade!", e);
            throw e;
        }
    }

    /**
     * Version-8 step: creates the licensed table, adds priority and repeat columns, renumbers
     * repeating values and replaces NULL text with ''. Every try block here only logs, so no
     * failure in this step stops the upgrade.
     */
    private static void addPrioAndRepeatColumns(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("CREATE TABLE licensed(lic INTEGER, type INTEGER);");
        } catch (SQLException e) {
            Logger.info("COLDatabase", "Error alter table: " + e.getMessage());
        }
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_PRIO + " INT DEFAULT 0");
        } catch (SQLException e) {
            Logger.info("COLDatabase", "Error alter table: " + e.getMessage());
        }
        try {
            // Existing rows get 1 from the default; the fresh schema instead declares this column
            // NOT NULL with no default.
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_REPEAT_COUNT + " INT DEFAULT 1");
        } catch (SQLException e) {
            Logger.info("COLDatabase", "Error alter table: " + e.getMessage());
        }
        try {
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_REPEAT_DAYS + " TEXT DEFAULT '0000000'");
        } catch (SQLException e) {
            Logger.info("COLDatabase", "Error alter table: " + e.getMessage());
        }
        try {
            // Renumbering runs from the highest value down so a row moves only once: 4 becomes 6
            // first, then 3 becomes 5, 2 becomes 4 and 1 becomes 3. Starting with 1 would turn a 1
            // into 3 and then into 5 in the next statement.
            sqLiteDatabase.execSQL("UPDATE " + TABLE + " SET " + COLUMN_REPEATING + "= 6 WHERE " + COLUMN_REPEATING + "=4");
        } catch (SQLException e) {
            Logger.info("COLDatabase", "Error alter table: " + e.getMessage());
        }
        try {
            sqLiteDatabase.execSQL("UPDATE " + TABLE + " SET " + COLUMN_REPEATING + "= 5 WHERE " + COLUMN_REPEATING + "=3");
        } catch (SQLException e) {
            Logger.info("COLDatabase", "Error alter table: " + e.getMessage());
        }
        try {
            sqLiteDatabase.execSQL("UPDATE " + TABLE + " SET " + COLUMN_REPEATING + "= 4 WHERE " + COLUMN_REPEATING + "=2");
        } catch (SQLException e) {
            Logger.info("COLDatabase", "Error alter table: " + e.getMessage());
        }
        try {
            sqLiteDatabase.execSQL("UPDATE " + TABLE + " SET " + COLUMN_REPEATING + "= 3 WHERE " + COLUMN_REPEATING + "=1");
        } catch (SQLException e) {
            Logger.info("COLDatabase", "Error alter table: " + e.getMessage());
        }
        try {
            // NULLs in the columns added by versions 3 to 5 become '', which among other things
            // lets the version-10 lookup migration parse ruri without meeting null.
            sqLiteDatabase.execSQL("UPDATE " + TABLE + " SET " + COLUMN_HINT + "= '' WHERE " + COLUMN_HINT + " IS NULL");
            sqLiteDatabase.execSQL("UPDATE " + TABLE + " SET " + COLUMN_CONTACT_NAME + "= '' WHERE " + COLUMN_CONTACT_NAME + " IS NULL");
            sqLiteDatabase.execSQL("UPDATE " + TABLE + " SET " + COLUMN_CONTACT_NUMBER + "= '' WHERE " + COLUMN_CONTACT_NUMBER + " IS NULL");
            sqLiteDatabase.execSQL("UPDATE " + TABLE + " SET " + COLUMN_CONTACT_URI + "= '' WHERE " + COLUMN_CONTACT_URI + " IS NULL");
        } catch (SQLException e) {
            Logger.info("COLDatabase", "Error alter table: " + e.getMessage());
        }
    }

    /**
     * Accepts null or an already closed cursor and then does nothing.
     */
    private void closeCursor(Cursor c) {
        if (c != null && !c.isClosed()) {
            c.close();
        }
    }

    /**
     * Version-9 step; unlike the earlier column steps, any failure here, even an existing column,
     * is rethrown and stops the upgrade.
     */
    private static void addPictureColumn(SQLiteDatabase sqLiteDatabase1) {
        try {
            sqLiteDatabase1.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + COLUMN_PICTURE + " TEXT DEFAULT ''");
        } catch (SQLException e) {
            Logger.error("COLDatabase", "Error alter table! Can't add column picture", e);
            throw e;
        }
    }

    /**
     * Inserts an id-table row linking to reminderId with the given type and returns its new _id,
     * read from the last segment of the URI the provider returns; a URI ending in /58 gives 58. A
     * null URI, a null segment or a non-numeric segment gives -1.
     */
    private int insertIdLink(long reminderId, int typeId) {
        ContentValues values = new ContentValues();
        values.put(TABLE_ID_COLUMN_LINK, reminderId);
        values.put(TABLE_ID_TYPE, typeId);
        Uri r = context.getContentResolver().insert(com.obvero.reminder.provider.COLReminderContentProvider.UIDS_URI, values);
        if (r == null) {
            Logger.warn("COLDatabase", "Insert Return URI was null!");
            return -1;
        }
        try {
            String last = r.getLastPathSegment();
            if (last == null) {
                Logger.warn("COLDatabase", "LastPathSegement of idTableUri was null!");
                return -1;
            }
            return Integer.parseInt(last);
        } catch (NumberFormatException e) {
            Logger.error("COLDatabase", "Couldn't parse new Record ID", e);
            return -1;
        }
    }

    /**
     * Selects unflagged reminders due on the calendar day of selected, in the default time zone,
     * from 00:00:00.000 to 23:59:59.000 with both ends included, sorted by due time. With
     * returnIdsOnly only _id is fetched, otherwise all columns. The caller owns the returned
     * cursor, which is null if the resolver returns none.
     */
    private Cursor getRemindersForDay(long selected, boolean returnIdsOnly) {
        Calendar dayBegin = Calendar.getInstance();
        dayBegin.setTimeInMillis(selected);
        dayBegin.set(Calendar.HOUR_OF_DAY, 0);
        dayBegin.set(Calendar.MINUTE, 0);
        dayBegin.set(Calendar.SECOND, 0);
        dayBegin.set(Calendar.MILLISECOND, 0);

        Calendar dayEnd = Calendar.getInstance();
        dayEnd.setTimeInMillis(selected);
        dayEnd.set(Calendar.HOUR_OF_DAY, 23);
        dayEnd.set(Calendar.MINUTE, 59);
        dayEnd.set(Calendar.SECOND, 59);
        dayEnd.set(Calendar.MILLISECOND, 0);

        // Arguments follow the placeholder order: deleted flag, day start, day end.
        ArrayList<String> sqlSelectionArgs = new ArrayList<>();
        sqlSelectionArgs.add(String.valueOf(0));
        sqlSelectionArgs.add(String.valueOf(dayBegin.getTimeInMillis()));
        sqlSelectionArgs.add(String.valueOf(dayEnd.getTimeInMillis()));
        String[] whereArgs = sqlSelectionArgs.toArray(new String[sqlSelectionArgs.size()]);
        ContentResolver resolver = context.getContentResolver();
        return resolver.query(com.obvero.reminder.provider.COLReminderContentProvider.REMINDERS_URI,
                (returnIdsOnly ? new String[]{COLUMN_ID} : null), COLUMN_DELETED +
                        " = ? AND " + COLUMN_REMINDER_TIME + " >= ?" +
                        " AND " + COLUMN_REMINDER_TIME + " <= ?", whereArgs, COLUMN_REMINDER_TIME);
    }

    /**
     * Row-by-id query through the item URI REMINDERS_URI/rowId; null columns means all columns,
     * and the caller closes the cursor.
     */
    private Cursor getReminderCursor(long rowId, String[] columns) {
        Uri uri = Uri.parse(com.obvero.reminder.provider.COLReminderContentProvider.REMINDERS_URI + "/" + rowId);

        ContentResolver resolver = context.getContentResolver();
        return resolver.query(uri, columns, null, null, null);
    }

    /**
     * Reads one column of one reminder; type selects the getter: 1 long, 2 float, 3 string.
     * Returns null when the cursor is null, the row is missing, the type code is anything else, or
     * reading throws, in which case the error is logged. Callers cast the Object to the type they
     * asked for.
     */
    private Object getReminderValue(long rowId, String column, int type) {
        Object result = null;
        String[] projection = new String[]{column};
        Uri uri = Uri.parse(com.obvero.reminder.provider.COLReminderContentProvider.REMINDERS_URI + "/" + rowId);

        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(uri, projection, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndexOrThrow(column);
                    if (type == 1) {
                        result = c.getLong(columnIndex);
                    } else if (type == 2) {
                        result = c.getFloat(columnIndex);
                    } else if (type == 3) {
                        result = c.getString(columnIndex);
                    }
                }
            } catch (Exception e) {
                Logger.error("COLDatabase", "Error on getContentSingleItem with rowID " + rowId, e);
            } finally {
                c.close();
            }
        }
        return result;
    }

    /**
     * Returns null when no row has that id; otherwise builds the model from the first row and
     * attaches its labels with one more query. The cursor is closed on both paths.
     */
    public ReminderModel getReminder(int reminderId) {
        ReminderModel result = null;
        Cursor c = getReminderCursor(reminderId, null);
        if (c != null) {
            if (c.moveToFirst()) {
                result = new ReminderModel(c);
                result.setLinkedItems(getLabelsForReminder(result.getId()));
            }
            c.close();
        }
        return result;
    }

    /**
     * The work runs on each subscription, not when this method is called, so every subscriber gets
     * a fresh read.
     */
    public Observable getReminderObservable(int rowId) {
        return Observable.create(emitter -> {
            // RxJava 2 takes no null: a deleted reminder only completes.
            ReminderModel reminder = getReminder(rowId);
            if (reminder != null) {
                emitter.onNext(reminder);
            }
            emitter.onComplete();
        });
    }

    /**
     * Maps an id-table _id to the reminder id in its id_link column. When no such row exists, the
     * cursor is null or reading fails, the passed value itself is returned, narrowed to int: with
     * no id-table row 58, an input of 58 returns 58; with that row linking to 12, it returns 12.
     */
    public int getReminderIdFromNotifyId(long notifyId) {
        int reminderId;
        Uri uri = Uri.parse(com.obvero.reminder.provider.COLReminderContentProvider.UIDS_URI + "/" + notifyId);
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(uri, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    reminderId = c.getInt(c.getColumnIndex(TABLE_ID_COLUMN_LINK));
                    c.close();
                    return reminderId;
                }
            } catch (Exception e) {
                Logger.error("COLDatabase", "Excepiton on getReminderIdFromNotifyId, NotifyId was " + notifyId, e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        reminderId = (int) notifyId;
        return reminderId;
    }

    /**
     * Returns -1 when no row has that id, since getReminderValue then gives null.
     */
    public int getReminderType(long rowId) {
        Long result;
        try {
            result = (Long) getReminderValue(rowId, COLUMN_TYPE, 1);
            if (result != null) {
                return result.intValue();
            }
        } catch (NullPointerException e) {
            Logger.error("COLDatabase", "NPE at getReminderType with rowId " + rowId, e);
        }
        return -1;
    }

    /**
     * Wraps one type into a list for getRemindersByTypes; a filterType of -1 then means all types.
     */
    public ArrayList<ReminderModel> getRemindersByType(int orderBy, int filterType) {
        ArrayList<Integer> integers = new ArrayList<>(1);
        integers.add(filterType);
        return getRemindersByTypes(orderBy, integers);
    }

    /**
     * A limit of -1 means no LIMIT clause.
     */
    public ArrayList<ReminderModel> getRemindersByTypes(int orderBy, ArrayList filterType) {
        return getRemindersWithLimit(orderBy, filterType, -1);
    }

    /**
     * The orderBy argument is passed on as the showWhat filter of queryRemindersWithLabels, and
     * the rows are always ordered by due time ascending. A limit of -1 sends null, so no LIMIT is
     * added. Returns null only when the resolver gives no cursor; no rows give an empty list. Each
     * reminder costs one more query for its labels.
     */
    public ArrayList<ReminderModel> getRemindersWithLimit(int orderBy, ArrayList filterType, int limit) {
        ArrayList<ReminderModel> remindersAsList = new ArrayList<>();
        Cursor activeReminderCursor;
        activeReminderCursor = queryRemindersWithLabels(orderBy, filterType, COLUMN_REMINDER_TIME, false, limit == -1 ? null : String.valueOf(limit));
        if (activeReminderCursor != null) {
            while (activeReminderCursor.moveToNext()) {
                ReminderModel reminder = new ReminderModel(activeReminderCursor);
                reminder.setLinkedItems(getLabelsForReminder(reminder.getId()));
                remindersAsList.add(reminder);
            }
            activeReminderCursor.close();
            return remindersAsList;
        }
        return null;
    }

    /**
     * Lists the unflagged reminders of one day through getRemindersForDay; a null cursor gives an
     * empty list, never null.
     */
    public ArrayList<ReminderModel> getRemindersForDayList(long selectedDay) {
        ArrayList<ReminderModel> reminders = new ArrayList<>();
        Cursor activeReminderCursor;
        activeReminderCursor = getRemindersForDay(selectedDay, false);
        if (activeReminderCursor == null) return reminders;
        while (activeReminderCursor.moveToNext()) {
            ReminderModel reminder = new ReminderModel(activeReminderCursor);
            reminder.setLinkedItems(getLabelsForReminder(reminder.getId()));
            reminders.add(reminder);
        }
        closeCursor(activeReminderCursor);
        return reminders;
    }

    /**
     * Accepts only the version string "12"; "-1" and every other value are logged and give false
     * without touching the database.
     */
    public boolean importDatabaseVersion(String importFilePath, String dbVersion,
                                         SQLiteDatabase database) {
        switch (dbVersion) {
            case "-1":
                Logger.warn("COLDatabase", "Error on checking database version!");
                break;
            case "12":
                return importTables(importFilePath, database);
            default:
                Logger.warn("COLDatabase", "Database version " + dbVersion + " is not supported!");
                break;
        }
        return false;
    }

    /**
     * Writes every model field except the repeat-until current count, which starts at the column
     * default 0. Returns the new row id parsed from the returned URI's last segment, or -1 when
     * the URI or segment is null or not a number.
     */
    public long insertReminder(ReminderModel reminder) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TYPE, reminder.getType());
        values.put(COLUMN_PRIO, reminder.getPriority());
        values.put(COLUMN_TEXT, reminder.getText());
        values.put(COLUMN_HINT, reminder.getHint());
        values.put(COLUMN_PICTURE, reminder.getPicture());
        values.put(COLUMN_NCOUNT, 0);
        values.put(COLUMN_REMINDER_TIME, reminder.getReminderTime());
        // rnow starts equal to the due time.
        values.put(COLUMN_NOW_TIME, reminder.getReminderTime());
        values.put(COLUMN_CONTACT_NAME, reminder.getContactName());
        values.put(COLUMN_CONTACT_NUMBER, reminder.getContactNumber());
        values.put(COLUMN_CONTACT_URI, reminder.getUri());
        values.put(COLUMN_CONTACT_LABEL, reminder.getLabel());
        values.put(COLUMN_CONTACT_LOOKUP_KEY, reminder.getContactLookupKey());
        values.put(COLUMN_BIRTHDAY_DATE, reminder.getBirthdayDate());
        values.put(COLUMN_BIRTHDAY_RAW_CONTACT, reminder.getBirthdayRawContactId());
        values.put(COLUMN_LOCATION, reminder.getLocation());
        values.put(COLUMN_LOCATION_LAT, reminder.getLocationLat());
        values.put(COLUMN_LOCATION_LONG, reminder.getLocationLong());
        values.put(COLUMN_LOCATION_ALARM_TYPE, reminder.getLocationAlarmType());
        values.put(COLUMN_LOCATION_RADIUS, reminder.getLocationRadius());
        values.put(COLUMN_REPEATING, reminder.getRepeating());
        values.put(COLUMN_REPEAT_COUNT, reminder.getRepeatCount());
        values.put(COLUMN_REPEAT_DAYS, reminder.getRepeatDays());
        values.put(COLUMN_REPEAT_UNTIL_TYPE, reminder.getRepeatUntilType());
        values.put(COLUMN_REPEAT_UNTIL_DATE, reminder.getRepeatUntilDate());
        values.put(COLUMN_REPEAT_UNTIL_TIMES, reminder.getRepeatUntilTimes());
        values.put(COLUMN_REPEAT_BETWEEN_FROM, reminder.getRepeatBetweenFrom());
        values.put(COLUMN_REPEAT_BETWEEN_TO, reminder.getRepeatBetweenTo());
        values.put(COLUMN_REPEAT_TIME_FROM_DISMISS, reminder.isRepeatTimeFromDismiss());
        // A type-3 reminder is stored with the deleted flag set, so filters on rdeleted=0 never
        // list it after insert.
        if (reminder.getType() == 3) {
            values.put(COLUMN_DELETED, 1);
        } else {
            values.put(COLUMN_DELETED, 0);
        }

        Uri r = context.getContentResolver().insert(com.obvero.reminder.provider.COLReminderContentProvider.REMINDERS_URI, values);
        if (r == null) {
            Logger.warn("COLDatabase", "NewRecordUri was null!");
            return -1;
        }
        String last = r.getLastPathSegment();
        if (last == null) {
            Logger.warn("COLDatabase", "LastPathSegment was null!");
            return -1;
        }
        try {
            return Long.parseLong(last);
        } catch (NumberFormatException e) {
            Logger.error("COLDatabase", "Couldn't parse new Record ID", e);
            return -1;
        }
    }

    /**
     * Removes every link to one label across all reminders and returns how many rows the provider
     * reports deleted.
     */
    public int deleteLabelsByLabelId(int labelId) {
        ContentResolver resolver = context.getContentResolver();
        return resolver.delete(com.obvero.reminder.provider.COLReminderContentProvider.REMINDER_LABELS_URI, "labelId" + "=?", new String[]{String.valueOf(labelId)});
    }

    /**
     * Removes all label links of one reminder; replaceLabels, deleteReminder and
     * deleteOldReminders all rely on it.
     */
    public int deleteLabelsByReminderId(int reminderId) {
        ContentResolver resolver = context.getContentResolver();
        return resolver.delete(com.obvero.reminder.provider.COLReminderContentProvider.REMINDER_LABELS_URI, "reminderId"
                + "=?", new String[]{String.valueOf(reminderId)});
    }

    /**
     * Sets only the counter and returns the number of rows updated, 0 when no reminder has that
     * id.
     */
    public int updateNotificationCount(int updateRowId, int updateCount) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NCOUNT, updateCount);
        Uri uri = Uri.parse(com.obvero.reminder.provider.COLReminderContentProvider.REMINDERS_URI + "/" + updateRowId);
        ContentResolver resolver = context.getContentResolver();
        return resolver.update(uri, values, null, null);
    }

    /**
     * Brings a flagged reminder back: the new due time passes through DateHelper.clearSeconds, the
     * deleted flag is cleared and the counter reset. Returns the number of rows updated.
     */
    public int restoreReminder(int updateRowId, long restoreTime) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_REMINDER_TIME, DateHelper.clearSeconds(restoreTime));
        values.put(COLUMN_DELETED, 0);
        values.put(COLUMN_NCOUNT, 0);
        Uri uri = Uri.parse(com.obvero.reminder.provider.COLReminderContentProvider.REMINDERS_URI + "/" + updateRowId);
        ContentResolver resolver = context.getContentResolver();
        return resolver.update(uri, values, null, null);
    }

    /**
     * Moves a repeating reminder to its next due time, records the passed current time in rnow,
     * resets counter and deleted flag and stores the repeat-until count; both times pass through
     * DateHelper.clearSeconds.
     */
    public int updateRepeatState(int reminderId, long newReminderTime, long currentTime, long currentRepeatCount) {
        ContentValues valuesUpdate = new ContentValues();

        valuesUpdate.put(COLUMN_REMINDER_TIME, DateHelper.clearSeconds(newReminderTime));
        valuesUpdate.put(COLUMN_NOW_TIME, DateHelper.clearSeconds(currentTime));
        valuesUpdate.put(COLUMN_NCOUNT, 0);
        valuesUpdate.put(COLUMN_DELETED, 0);
        valuesUpdate.put(COLUMN_REPEAT_UNTIL_CURRENT_COUNT, currentRepeatCount);
        Uri uri = Uri.parse(com.obvero.reminder.provider.COLReminderContentProvider.REMINDERS_URI + "/" + reminderId);
        ContentResolver resolver = context.getContentResolver();
        return resolver.update(uri, valuesUpdate, null, null);
    }

    /**
     * Overwrites the stored row with the model's fields except type and repeat-until current
     * count, which keep their stored values, and clears the deleted flag. Returns the number of
     * rows updated, as a long.
     */
    public long updateReminder(ReminderModel reminder) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PRIO, reminder.getPriority());
        values.put(COLUMN_TEXT, reminder.getText());
        values.put(COLUMN_HINT, reminder.getHint());
        values.put(COLUMN_PICTURE, reminder.getPicture());
        values.put(COLUMN_NCOUNT, 0);
        values.put(COLUMN_REMINDER_TIME, reminder.getReminderTime());
        values.put(COLUMN_NOW_TIME, reminder.getNowTime());
        values.put(COLUMN_CONTACT_URI, reminder.getUri());
        values.put(COLUMN_CONTACT_NAME, reminder.getContactName());
        values.put(COLUMN_CONTACT_NUMBER, reminder.getContactNumber());
        values.put(COLUMN_CONTACT_LABEL, reminder.getLabel());
        values.put(COLUMN_CONTACT_LOOKUP_KEY, reminder.getContactLookupKey());
        values.put(COLUMN_BIRTHDAY_DATE, reminder.getBirthdayDate());
        values.put(COLUMN_BIRTHDAY_RAW_CONTACT, reminder.getBirthdayRawContactId());
        values.put(COLUMN_LOCATION, reminder.getLocation());
        values.put(COLUMN_LOCATION_LAT, reminder.getLocationLat());
        values.put(COLUMN_LOCATION_LONG, reminder.getLocationLong());
        values.put(COLUMN_LOCATION_ALARM_TYPE, reminder.getLocationAlarmType());
        values.put(COLUMN_LOCATION_RADIUS, reminder.getLocationRadius());
        values.put(COLUMN_REPEATING, reminder.getRepeating());
        values.put(COLUMN_REPEAT_COUNT, reminder.getRepeatCount());
        values.put(COLUMN_REPEAT_DAYS, reminder.getRepeatDays());
        values.put(COLUMN_REPEAT_UNTIL_TYPE, reminder.getRepeatUntilType());
        values.put(COLUMN_REPEAT_UNTIL_DATE, reminder.getRepeatUntilDate());
        values.put(COLUMN_REPEAT_UNTIL_TIMES, reminder.getRepeatUntilTimes());
        values.put(COLUMN_REPEAT_BETWEEN_FROM, reminder.getRepeatBetweenFrom());
        values.put(COLUMN_REPEAT_BETWEEN_TO, reminder.getRepeatBetweenTo());
        values.put(COLUMN_REPEAT_TIME_FROM_DISMISS, reminder.isRepeatTimeFromDismiss());
        values.put(COLUMN_DELETED, 0);
        Uri uri = Uri.parse(com.obvero.reminder.provider.COLReminderContentProvider.REMINDERS_URI + "/" + reminder.getId());
        ContentResolver resolver = context.getContentResolver();
        return resolver.update(uri, values, null, null);
    }

    /**
     * Inserts one reminder-label link and returns its new id from the URI's last segment, or -1
     * when the URI or segment is null or not numeric.
     */
    public long insertLabel(int reminderId, LabelItem labelItem) {
        ContentValues entryContentValues = new ContentValues();
        entryContentValues.put("reminderId", reminderId);
        entryContentValues.put("labelId", labelItem.getId());
        Uri labelsUriResult = context.getContentResolver().insert(com.obvero.reminder.provider.COLReminderContentProvider.REMINDER_LABELS_URI, entryContentValues);
        if (labelsUriResult == null) return -1;
        String lastInsertedId = labelsUriResult.getLastPathSegment();
        if (lastInsertedId == null) {
            Logger.warn("COLDatabase", "LastPathSegment of labelsUri " + labelsUriResult + " was null!");
            return -1;
        }
        try {
            return Integer.parseInt(lastInsertedId);
        } catch (NumberFormatException e) {
            Logger.error("COLDatabase", "Couldn't parse record ID after insert!", e);
            return -1;
        }

    }

    /**
     * Deletes all existing links first, then inserts one per list entry; a null list leaves the
     * reminder with no labels. Entries are cast to LabelItem, so an element of another type throws
     * ClassCastException after the old links are already gone.
     */
    public void replaceLabels(int reminderId, ArrayList updateLabels) {
        deleteLabelsByReminderId(reminderId);
        if (updateLabels != null) {
            for (LabelItem item : (ArrayList<LabelItem>) updateLabels) {
                insertLabel(reminderId, item);
            }
        }
    }

    /**
     * Public entry to insertIdLink; returns the new id-table _id or -1.
     */
    public int insertIdTableEntry(long primaryKey, int type) {
        return insertIdLink(primaryKey, type);
    }

    /**
     * Only sets the deleted flag; the row, its picture and its labels stay until deleteReminder or
     * deleteOldReminders removes them.
     */
    public int markDeleted(int reminderId) {
        ContentValues valuesUpdate = new ContentValues();
        valuesUpdate.put(COLUMN_DELETED, 1);
        Uri uri = Uri.parse(com.obvero.reminder.provider.COLReminderContentProvider.REMINDERS_URI + "/" + reminderId);
        ContentResolver resolver = context.getContentResolver();
        return resolver.update(uri, valuesUpdate, null, null);
    }

    /**
     * The picture URI is read before the row is deleted, since getPictureUri queries that row; a
     * missing row gives Uri.EMPTY and no file is touched. Label links go after the row, and the
     * returned count covers only reminder rows.
     */
    public int deleteReminder(int rowId) {
        Uri uri;
        Uri picUri = getPictureUri(rowId);
        if (picUri != null && !picUri.equals(Uri.EMPTY)) {
            FileUtils.deleteMediaAndThumb(picUri);
        }
        uri = Uri.parse(com.obvero.reminder.provider.COLReminderContentProvider.REMINDERS_URI + "/" + rowId);
        ContentResolver resolver = context.getContentResolver();
        int recordsChanged = resolver.delete(uri, null, null);
        deleteLabelsByReminderId(rowId);
        return recordsChanged;
    }

    /**
     * Removes flagged reminders due before now minus daysToHold days: with daysToHold 30 the
     * cutoff is this moment 30 days ago. A first query walks the matching rows to delete their
     * picture files and label links, then one delete with the same arguments removes the rows
     * themselves and returns their count.
     */
    public int deleteOldReminders(int daysToHold) {
        ContentResolver resolver = context.getContentResolver();
        // Index 0 is the deleted flag and index 1 is overwritten with the cutoff below; the same
        // array serves the query and the delete, so both select the same rows.
        String[] whereParams = new String[]{"1", "0"};
        Cursor c;
        Uri picUri;
        Calendar oldRemindersCal = Calendar.getInstance();
        // Calendar.add rolls over month and year boundaries when stepping back.
        oldRemindersCal.add(Calendar.DAY_OF_MONTH, daysToHold * -1);
        whereParams[1] = String.valueOf(oldRemindersCal.getTimeInMillis());
        String[] projection = {COLUMN_ID, TABLE + "." + COLUMN_PICTURE};
        c = resolver.query(com.obvero.reminder.provider.COLReminderContentProvider.REMINDERS_URI, projection,
                COLUMN_DELETED + "=? AND " + COLUMN_REMINDER_TIME + "<?", whereParams, COLUMN_ID);
        if (c != null) {
            ReminderTools reminderTools = new ReminderTools(context);
            while (c.moveToNext()) {
                picUri = Uri.parse(c.getString(c.getColumnIndex(COLUMN_PICTURE)));
                // An empty picture value parses to a URI equal to Uri.EMPTY and deletes nothing.
                if (!picUri.equals(Uri.EMPTY)) {
                    FileUtils.deleteMediaAndThumb(picUri);
                }
                deleteLabelsByReminderId(c.getInt(c.getColumnIndex(COLUMN_ID)));
            }
            c.close();
        }
        return resolver.delete(com.obvero.reminder.provider.COLReminderContentProvider.REMINDERS_URI,
                COLUMN_DELETED + "=? AND " + COLUMN_REMINDER_TIME + "<?", whereParams);

    }

    /**
     * Hands the reminder, id and label-link tables in turn to FileUtils.backupTable with a CSV
     * writer for a file in directory, using the same three file names that importTables reads. The
     * first false result stops the rest and is returned; the database comes from
     * ReminderDatabase2.getInstance(context).
     */
    public boolean importCsvFiles(String directory) throws IOException {
        File file;

        SQLiteDatabase database = ReminderDatabase2.getInstance(context).getReadableDatabase();
        file = new File(directory, "tableReminder.csv");
        Logger.info("COLDatabase", "File: " + file.getAbsolutePath());
        if (!FileUtils.backupTable(FileUtils.openCsvWriter(file), database, TABLE)) return false;

        file = new File(directory, "tableIds.csv");
        Logger.info("COLDatabase", "File: " + file.getAbsolutePath());
        if (!FileUtils.backupTable(FileUtils.openCsvWriter(file), database, TABLE_ID_TABLE)) return false;

        file = new File(directory, "tableReminderLabelIds.csv");
        Logger.info("COLDatabase", "File: " + file.getAbsolutePath());
        return FileUtils.backupTable(FileUtils.openCsvWriter(file), database, "reminderLabels");
    }

    public Cursor getReminderCursorByFilter(int showWhat, int reminderType) {
        return queryReminders(showWhat, reminderType, COLUMN_REMINDER_TIME, false, null);
    }

    /**
     * Builds the reminder list filter. For showWhat, 1 selects flagged rows and every other value
     * unflagged ones; 3 adds due before now, 4 adds due before the end of today, 5 adds a location
     * alarm. reminderType -1 means any type. Example: showWhat 3 with reminderType 1 gives
     * rdeleted=? AND type!=? AND type!=? AND rtime<? AND type=? with the arguments 0, 3, 4, the
     * current millis and 1. The caller closes the cursor.
     */
    public Cursor queryReminders(int showWhat, int reminderType, String orderByColumn, boolean isDescending, String limit) {
        Cursor reminderCursor;
        StringBuilder whereClause = new StringBuilder();
        ArrayList<String> whereSelectionArgs = new ArrayList<>();
        int rDeleted = 0;

        switch (showWhat) {
            case 0:
                rDeleted = 0;
                break;

            case 1:
                rDeleted = 1;
                break;
        }

        whereClause.append(COLUMN_DELETED).append("=?");
        whereSelectionArgs.add(String.valueOf(rDeleted));

        // every filter except 2 hides the types 3 and 4
        if (showWhat != 2) {
            whereClause.append(" AND ").append(COLUMN_TYPE).append("!=?");
            whereSelectionArgs.add(String.valueOf(3));

            whereClause.append(" AND ").append(COLUMN_TYPE).append("!=?");
            whereSelectionArgs.add(String.valueOf(4));
        }

        switch (showWhat) {
            case 3:
                whereClause.append(" AND ").append(COLUMN_REMINDER_TIME).append("<?");
                whereSelectionArgs.add(String.valueOf(Calendar.getInstance().getTimeInMillis()));
                break;

            case 4:
                whereClause.append(" AND ").append(COLUMN_REMINDER_TIME).append("<?");
                Calendar endOfDay = Calendar.getInstance();
                endOfDay.set(Calendar.HOUR_OF_DAY, 23);
                endOfDay.set(Calendar.MINUTE, 59);
                endOfDay.set(Calendar.SECOND, 59);
                endOfDay.set(Calendar.MILLISECOND, 99);
                whereSelectionArgs.add(String.valueOf(endOfDay.getTimeInMillis()));
                break;

            case 5:
                whereClause.append(" AND ").append(COLUMN_LOCATION_ALARM_TYPE).append(">0");
                break;
        }

        if (reminderType != -1) {
            whereClause.append(" AND ").append(COLUMN_TYPE).append("=?");
            whereSelectionArgs.add(String.valueOf(reminderType));
        }
        // The sort clause also carries the limit as text, for example rtime ASC LIMIT 5.
        String orderBy = orderByColumn + " ASC";
        if (isDescending) {
            orderBy = orderByColumn + " DESC";
        }
        if (limit != null && limit.length() > 0) {
            orderBy += " LIMIT " + limit;
        }
        String[] whereArgs = whereSelectionArgs.toArray(new String[whereSelectionArgs.size()]);
        ContentResolver resolver = context.getContentResolver();
        reminderCursor = resolver.query(com.obvero.reminder.provider.COLReminderContentProvider.REMINDERS_URI, null,
                whereClause.toString(), whereArgs, orderBy);
        return reminderCursor;
    }

    /**
     * Same filter as queryReminders, but with a list of types joined by OR, no location case for
     * showWhat 5, and the type list placed before the exclusion of types 3 and 4. A null list, an
     * empty list or a first entry of -1 adds no type condition. Example: types [1, 2] with
     * showWhat 0 give rdeleted=? AND (type=? OR type=?) AND type!=? AND type!=? with the arguments
     * 0, 1, 2, 3, 4.
     */
    public Cursor queryRemindersWithLabels(int showWhat, ArrayList reminderType, String orderByColumn, boolean isDescending, String limit) {
        Cursor reminderCursor;
        StringBuilder whereClause = new StringBuilder();
        ArrayList<String> whereSelectionArgs = new ArrayList<>();
        int rDeleted = 0;

        switch (showWhat) {
            case 0:
                rDeleted = 0;
                break;

            case 1:
                rDeleted = 1;
                break;
        }

        whereClause.append(COLUMN_DELETED).append("=?");
        whereSelectionArgs.add(String.valueOf(rDeleted));

        if (reminderType != null && reminderType.size() > 0 && (int) reminderType.get(0) != -1) {
            whereClause.append(" AND (");
            for (Integer filterType : (ArrayList<Integer>) reminderType) {
                int type = filterType;
                // No earlier condition mentions the type column, so this check is false for the
                // first entry and true for each later one, putting OR only between entries.
                if (whereClause.indexOf(COLUMN_TYPE) != -1) {
                    whereClause.append(" OR ");
                }
                whereClause.append(COLUMN_TYPE).append("=?");
                whereSelectionArgs.add(String.valueOf(type));
            }
            whereClause.append(")");
        }

        if (showWhat != 2) {
            whereClause.append(" AND ").append(COLUMN_TYPE).append("!=?");
            whereSelectionArgs.add(String.valueOf(3));

            whereClause.append(" AND ").append(COLUMN_TYPE).append("!=?");
            whereSelectionArgs.add(String.valueOf(4));
        }

        switch (showWhat) {
            case 3:
                whereClause.append(" AND ").append(COLUMN_REMINDER_TIME).append("<?");
                whereSelectionArgs.add(String.valueOf(Calendar.getInstance().getTimeInMillis()));
                break;

            case 4:
                whereClause.append(" AND ").append(COLUMN_REMINDER_TIME).append("<?");
                Calendar endOfDay = Calendar.getInstance();
                endOfDay.set(Calendar.HOUR_OF_DAY, 23);
                endOfDay.set(Calendar.MINUTE, 59);
                endOfDay.set(Calendar.SECOND, 59);
                endOfDay.set(Calendar.MILLISECOND, 99);
                whereSelectionArgs.add(String.valueOf(endOfDay.getTimeInMillis()));
                break;
        }

        String orderBy = orderByColumn + " ASC";
        if (isDescending) {
            orderBy = orderByColumn + " DESC";
        }
        if (limit != null && limit.length() > 0) {
            orderBy += " LIMIT ?";
            whereSelectionArgs.add(limit);
        }
        String[] whereArgs = whereSelectionArgs.toArray(new String[whereSelectionArgs.size()]);
        ContentResolver resolver = context.getContentResolver();
        reminderCursor = resolver.query(com.obvero.reminder.provider.COLReminderContentProvider.REMINDERS_URI, null,
                whereClause.toString(), whereArgs, orderBy);
        return reminderCursor;
    }

    /**
     * Counts unflagged reminders by the type rules in countReminders, with no time limit.
     */
    public int countActiveReminders(int type) {
        return countReminders(type, false, false);
    }

    /**
     * Finds the id-table row of id_type 2 for a reminder through the provider's reminderid path
     * and returns that row's own _id, or -1 when none exists, the cursor is null or reading fails.
     */
    public int getCountDownNotificationId(long reminderId) {
        Uri uri = Uri.parse(com.obvero.reminder.provider.COLReminderContentProvider.UIDS_URI + "/reminderid/" + reminderId);
        ContentResolver resolver = context.getContentResolver();
        String[] whereArgs = {String.valueOf(2)};
        Cursor c = resolver.query(uri, null, TABLE_ID_TYPE + "= ?", whereArgs, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int idResult = c.getInt(c.getColumnIndex(COLUMN_ID));
                    c.close();
                    return idResult;
                }
            } catch (Exception e) {
                Logger.error("COLDatabase", "Excepiton on getCountDownNotificationId, ReminderId was " + reminderId, e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return -1;
    }

    /**
     * Counts flagged reminders of every type except 3.
     */
    public int countDeletedReminders() {
        return countReminders(-1, true, false);
    }

    /**
     * Counts unflagged reminders due before now, of every type except 3.
     */
    public int countDelayedReminders() {
        return countReminders(-1, false, true);
    }

    /**
     * Collects the _id of each unflagged reminder due before now, leaving out types 3 and 4, in
     * due-time order. An SQLException is logged and the ids gathered so far are returned.
     */
    public ArrayList<Integer> getFiredOffReminderIds() {
        ArrayList<Integer> firedOffReminders = new ArrayList<>();
        Cursor overdueCursor = null;
        try {
            overdueCursor = getReminderCursorByFilter(3, -1);
            while (overdueCursor.moveToNext()) {
                firedOffReminders.add(overdueCursor.getInt(overdueCursor.getColumnIndex(ReminderDatabase.COLUMN_ID)));
            }
        } catch (SQLException e) {
            Logger.error("COLDatabase", "SQLException in getFiredOffReminders", e);
        } finally {
            if (overdueCursor != null) {
                overdueCursor.close();
            }
        }
        return firedOffReminders;
    }

    /**
     * Counts links of one label whose reminder is not flagged; the where clause names rdeleted
     * beside labelId, so it depends on LABELS_COUNT_URI exposing both. Returns 0 for a null
     * cursor.
     */
    public int countRemindersForLabel(int labelId) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor reminderCountCursor = contentResolver.query(com.obvero.reminder.provider.COLReminderContentProvider.LABELS_COUNT_URI,
                new String[]{"reminderId"}, "labelId" + "=? AND " + COLUMN_DELETED + "=0", new String[]{String.valueOf(labelId)}, null);
        if (reminderCountCursor == null) return 0;
        try {
            return reminderCountCursor.getCount();
        } finally {
            reminderCountCursor.close();
        }
    }

    /**
     * Groups label rows by reminder id into a SparseArray in one pass: rows (4, A), (4, B), (7, C)
     * give 4 → [A, B] and 7 → [C]. Reminders without any link get no entry, and a null cursor
     * gives an empty array.
     */
    public SparseArray<ArrayList<LabelItem>> getAllLabelsByReminder() {
        SparseArray<ArrayList<LabelItem>> contentList = new SparseArray<>();
        ArrayList<LabelItem> labelsTitles = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        // The projection is one string naming all label columns plus the link's reminderId, so the
        // provider's query has to join the labels and link tables.
        Cursor tableCursor = contentResolver.query(com.obvero.reminder.provider.COLReminderContentProvider.REMINDER_LABELS_URI,
                new String[]{"labels.*, reminderLabels.reminderId"},
                null, null, "reminderId");
        if (tableCursor == null) return contentList;
        // rows are sorted by reminder id, so the labels of one reminder follow each other
        int lastReminderId = -1;
        while (tableCursor.moveToNext()) {

            int reminderId = tableCursor.getInt(tableCursor.getColumnIndex("reminderId"));

            if (lastReminderId != -1 && reminderId != lastReminderId) {
                // A copy goes into the array because labelsTitles is cleared and reused for the
                // next reminder.
                contentList.put(lastReminderId, new ArrayList<>(labelsTitles));
                labelsTitles.clear();
            }
            labelsTitles.add(new LabelItem(tableCursor));

            lastReminderId = reminderId;
        }
        // Stores the last group, which the loop itself never writes; -1 here means the cursor had
        // no rows.
        if (lastReminderId != -1) {
            contentList.put(lastReminderId, new ArrayList<>(labelsTitles));
        }
        tableCursor.close();
        return contentList;
    }

    /**
     * Builds one LabelItem per link row of the reminder; a null cursor or no links give an empty
     * list.
     */
    public ArrayList<LabelItem> getLabelsForReminder(int reminderId) {
        ArrayList<LabelItem> list = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor tableCursor = contentResolver.query(com.obvero.reminder.provider.COLReminderContentProvider.REMINDER_LABELS_URI,
                null, "reminderId" + "=?", new String[]{String.valueOf(reminderId)},
                null);
        if (tableCursor == null) return list;
        while (tableCursor.moveToNext()) {
            LabelItem newLabel = new LabelItem(tableCursor);
            list.add(newLabel);
        }
        tableCursor.close();
        return list;
    }

    /**
     * A missing row makes getReminderValue return null, Uri.parse(null) then throws
     * NullPointerException and the method returns Uri.EMPTY; an empty stored picture also gives a
     * URI equal to Uri.EMPTY.
     */
    public Uri getPictureUri(long rowId) {
        Uri pictureUri;
        try {
            pictureUri = Uri.parse((String) getReminderValue(rowId, COLUMN_PICTURE, 3));
        } catch (NullPointerException e) {
            Logger.error("COLDatabase", "Error on parsing Uri in getPictureUri for rowId " + rowId, e);
            pictureUri = Uri.EMPTY;
        }
        return pictureUri;
    }
}
