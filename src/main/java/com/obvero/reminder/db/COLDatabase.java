/*
 * Stores and reads reminders in an SQLite table, plus a side table that hands out notification ids
 * linked to reminder rows. The static onCreate, onUpgrade and onDowngrade methods build and
 * migrate the schema on a raw SQLiteDatabase, one version step at a time. Every instance method
 * instead goes through the ContentResolver with COLReminderContentProvider URIs, addressing one
 * row as the base URI plus "/" plus its id. Deleting is usually a soft flag in rdeleted, and a
 * permanent delete first removes the row's picture files. Query helpers build a WHERE string with
 * ? placeholders alongside an argument list, so each appended condition must add its arguments in
 * the same order.
 */
package com.obvero.reminder.db;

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

import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.models.ReminderModel;
import com.obvero.reminder.provider.COLReminderContentProvider;
import com.obvero.reminder.utilities.COLLog;
import com.obvero.reminder.utilities.COLPreferences;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Instances keep only a Context and a logger, so one can be created wherever a Context exists. The
 * schema methods are static and work on the database handle the caller passes in.
 */
public class COLDatabase {
	private static final String TAG = "COLDatabase";
	
	public static final String DATABASE_NAME = "data";
	public static final String DATABASE_TABLE = "colReminder";
	public static final String DATABASE_TABLE_LICENSED = "licensed";
	/**
	 * Table whose AUTOINCREMENT _id serves as a notification id. Its id_link column points at a
	 * reminder _id and its id_type column holds the reminder type passed in when the id was
	 * created.
	 */
	public static final String DATABASE_TABLE_ID = "idTable";
	
	/**
	 * Values stored in the type column. Some constants share a value: TYPE_MISC and TYPE_PAYPAL
	 * are both 0, and TYPE_PARKING and TYPE_MARKET are both 1, so a stored 0 or 1 matches either
	 * name.
	 */
	public static final int TYPE_PAYPAL = 0;
	public static final int TYPE_MARKET = 1;
	public static final int TYPE_PHONE = 2;
	public static final int TYPE_COUNTDOWN = 3;
	public static final int TYPE_PREALARM = 4;
	public static final int TYPE_BIRTHDAY = 5;
	/**
	 * In getRemindersCount, TYPE_LOCATION and TYPE_ALL_WITHOUT_LOCATION select on
	 * locationAlarmType rather than on the type column.
	 */
	public static final int TYPE_LOCATION = 6;
	public static final int TYPE_ALL_WITHOUT_LOCATION = 7;
	public static final int TYPE_MISC = 0;
	/**
	 * Filter value for no type restriction in fetchAllReminders. In getRemindersCount it still
	 * leaves out countdown rows.
	 */
	public static final int TYPE_ALL = -1;
	public static final int TYPE_PARKING = 1;
	
	/**
	 * Fetch modes for fetchAllReminders. Only FETCH_DELETED_YES reads rows with rdeleted = 1;
	 * every other mode reads rdeleted = 0 and adds its own conditions. getRemindersCount also
	 * reuses the first two values as the flag texts "0" and "1".
	 */
	public static final int FETCH_DELETED_NO = 0;
	public static final int FETCH_DELETED_YES = 1;
	public static final int FETCH_PARKING_COUNTDOWN_AND_PARKING_PREALARM = 2;
	public static final int FETCH_FIRED_OFF = 3;
	public static final int FETCH_FIRED_OFF_AND_UPCOMING_TODAY = 4;
	public static final int FETCH_GEOFENCES = 5;
	
	/**
	 * Stored in locationAlarmType. FETCH_GEOFENCES and the TYPE_LOCATION count keep only rows
	 * whose value is above LOCATION_TYPE_ARRIVING, that is, greater than 0.
	 */
	public static final int LOCATION_TYPE_ARRIVING = 0;
	public static final int LOCATION_TYPE_LEAVING = 1;
	
	/**
	 * Stored in the repeating column. upgradeDatabaseTo8 moved older stored values onto this
	 * numbering.
	 */
	public static final int REPEAT_NO = 0;
	public static final int REPEAT_MINUTLY = 1;
	public static final int REPEAT_HOURLY = 2;
	public static final int REPEAT_DAILY = 3;
	public static final int REPEAT_WEEKLY = 4;
	public static final int REPEAT_MONTHLY = 5;
	public static final int REPEAT_YEARLY = 6;
	
	
	//reminder table
	public static final String C_ID = "_id"; //KEY, AUTOINCREMENT
	public static final String C_TYPE = "type"; //0 = PAYPAL, 1 = Market, 2 = Phone
	public static final String C_NOTE = "rtext"; //NOTE TEXT
	public static final String C_NOTE2 = "rhint"; //NOTE TEXT
	public static final String C_ALARM_TIME = "rtime"; //ALARM TIME
	public static final String C_ENTRY_TIME = "rnow"; //ENTRY TIME
	public static final String C_DELETED = "rdeleted"; //DELETED FLAG
	public static final String C_CONTACT_URI = "ruri";
	public static final String C_CONTACT_NUMBER = "rnumber";
	public static final String C_CONTACT_NAME = "rname";
	public static final String C_CONTACT_LAST_NAME = "contactLastName";
	public static final String C_CONTACT_LOOKUP_KEY = "contactLookupKey";
	public static final String C_BIRTHDAY_DATE = "birthdayDate";
	public static final String C_BIRTHDAY_RAW_CONTACT_ID = "birthdayRawContactId";
	public static final String C_LOCATION = "location";
	public static final String C_LOCATION_LAT = "locationLat";
	public static final String C_LOCATION_LONG = "locationLong";
	public static final String C_LOCATION_ALARM_TYPE = "locationAlarmType";
	public static final String C_LOCATION_RADIUS = "locationRadius";
	public static final String C_NOTIFY_COUNT = "ncount"; //NO OF NOTIFICATIONS
	public static final String C_REPEAT_TYPE = "repeating"; //REPEAT MINUTLY=1, HOURLY=2, DAILY=3, WEEKLY=4, MONTHLY=5
	public static final String C_PRIO = "prio";
	public static final String C_REPEAT_COUNT = "repeatcount"; //REPEAT MINUTLY with 15 = every 15 minutes
	public static final String C_REPEAT_DAYS = "repeatdays"; //REPEAT WEEKLY DAYS
	public static final String C_PICTURE_URI = "picture";
	//<added in Version 10>
	public static final String C_REPEAT_UNTIL_TYPE = "repeatUntilType"; //REPEAT UNTIL-> TIMES, DATE, ENDLESS
	public static final String C_REPEAT_UNTIL_DATE = "repeatUntilDate"; //REPEAT UNTIL DATE [LONG]
	public static final String C_REPEAT_UNTIL_COUNT = "repeatUntilTimes"; //REPEAT UNTIL TIMES
	public static final String C_REPEAT_UNTIL_CURRENT_COUNT = "repeatUntilCurrentCount"; //REPEAT UNTIL [CURRENT COUNT]
	//</added in Version 10>
	//<added in Version 11>
	public static final String C_REPEAT_TIME_FROM_DISMISS = "repeatTimeFromDismiss"; //REPEAT from Dismiss [BOOLEAN]
	public static final String C_REPEAT_BETWEEN_FROM = "repeatBetweenFrom"; //REPEAT [BETWEEN FROM]
	public static final String C_REPEAT_BETWEEN_TO = "repeatBetweenTo"; //REPEAT [BETWEEN TO]
	//</added in Version 11>

	public static final String[] COLUMNS_REMINDER = 
		new String[] { 
			C_ID, 
			C_TYPE, 
			C_NOTE, 
			C_NOTE2, 
			C_ALARM_TIME, 
			C_ENTRY_TIME, 
			C_NOTIFY_COUNT, 
			C_DELETED, 
			C_REPEAT_TYPE, 
			C_PRIO, 
			C_REPEAT_COUNT, 
			C_REPEAT_DAYS, 
			C_PICTURE_URI, 
			//Version 10
			C_REPEAT_UNTIL_TYPE,
			C_REPEAT_UNTIL_DATE,
			C_REPEAT_UNTIL_COUNT,
			C_REPEAT_UNTIL_CURRENT_COUNT,
			//Version 11
			C_REPEAT_BETWEEN_FROM,
			C_REPEAT_BETWEEN_TO,
			C_REPEAT_TIME_FROM_DISMISS,
			C_CONTACT_URI, 
			C_CONTACT_NUMBER, 
			C_CONTACT_NAME,
			C_CONTACT_LAST_NAME,
			C_CONTACT_LOOKUP_KEY,
			C_BIRTHDAY_DATE,
			C_BIRTHDAY_RAW_CONTACT_ID,
			C_LOCATION,
			C_LOCATION_LAT,
			C_LOCATION_LONG,
			C_LOCATION_ALARM_TYPE,
			C_LOCATION_RADIUS
		};
	
	
	//notification ID table
	public static final String C_UID_ID = "_id"; //KEY, AUTOINCREMENT
	public static final String C_UID_ID_LINK = "id_link"; //ReminderID
	public static final String C_UID_TYPE = "id_type"; //ID TYPE
	/**
	 * Projection of the notification id table that holds just the id and its reminder link;
	 * id_type is not part of it.
	 */
	public static final String[] COLUMNS_UID = new String[] { C_UID_ID, C_UID_ID_LINK};
	
	/**
	 * Source of the ContentResolver for every instance query, insert, update and delete. It is
	 * also handed to COLLog and COLTools.
	 */
	private Context context;
	/**
	 * Instance logger used by some instance methods. The static schema code cannot reach it and
	 * logs through android.util.Log instead.
	 */
	private final COLLog log;
	
	// *********************************************************************************************************************************
	// ******** On CREATE DataBase and Tables *****************************************************************************************
	// *********************************************************************************************************************************
	
	private static final String DATABASE_CREATE =
        "CREATE TABLE " + DATABASE_TABLE + 
        " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER NOT NULL, prio INTEGER, " +
        "rtext TEXT DEFAULT '', rhint TEXT DEFAULT '', picture TEXT DEFAULT '', rtime long, " +
        "rnow TIMESTAMP, ncount int, ruri TEXT DEFAULT '', rnumber TEXT DEFAULT '', " +
        "rname TEXT DEFAULT '', " +
        "contactLastName TEXT DEFAULT '', contactLookupKey TEXT DEFAULT '', " +
        "birthdayDate LONG DEFAULT 0, birthdayRawContactId INTEGER DEFAULT 0, " +
        "location TEXT DEFAULT '', locationLat REAL DEFAULT 0.0, " +
        "locationLong REAL DEFAULT 0.0, locationAlarmType INTEGER DEFAULT 0, " +
        "locationRadius REAL DEFAULT 0.0, " +
        "repeating INTEGER, repeatcount INTEGER NOT NULL, repeatdays TEXT DEFAULT '0000000', " +
        "repeatUntilType INT DEFAULT 0," +
        "repeatUntilDate LONG DEFAULT 0, " +
        "repeatUntilTimes INT DEFAULT 0, " +
        "repeatUntilCurrentCount INT DEFAULT 0, " +
        "repeatBetweenFrom LONG DEFAULT 0, " +
        "repeatBetweenTo LONG DEFAULT 0, " +
        "repeatTimeFromDismiss INT DEFAULT 0, " +
        "rdeleted INTEGER NOT NULL);";
	
	/**
	 * With AUTOINCREMENT, SQLite records the last issued _id of this table in SQLITE_SEQUENCE, and
	 * upgradeDatabaseTo10 seeds that record.
	 */
	private static final String DATABASE_ID_CREATE = 
		"CREATE TABLE " + DATABASE_TABLE_ID + 
		" (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_link INTEGER NOT NULL, id_type INTEGER)";
	
	/**
	 * Created both here and in upgradeDatabaseTo8, with the same statement.
	 */
	private static final String DATABASE_LICENSED_CREATE = 
		"CREATE TABLE " + DATABASE_TABLE_LICENSED + 
		"(lic INTEGER, type INTEGER);";
		
	
	
	/**
	 * A fresh install gets the full current schema in one pass and runs none of the upgrade steps.
	 * Any column a migration adds must therefore also appear in DATABASE_CREATE, so that new and
	 * upgraded databases match. The repeatcount, type and rdeleted columns are NOT NULL, and the
	 * insert methods always supply them.
	 */
	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
		db.execSQL(DATABASE_LICENSED_CREATE);
		db.execSQL(DATABASE_ID_CREATE);
	}

	
	// *********************************************************************************************************************************
	// ******** On UPGRADE *****************************************************************************************
	// *********************************************************************************************************************************
	
	public static void onUpgrade(Context c, SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		
		// Runs each migration step between the two versions in order. Because i is incremented
		// before the switch, the step for the starting version is skipped and the target's step
		// runs last; for example, going from 8 to 11 calls upgradeDatabaseTo9, then 10, then 11. A
		// version with no case passes through unchanged.
		int i = oldVersion;
        while (i < newVersion) {
                switch (++i) {
	                case 2:
	                        upgradeDatabaseTo2(db);
	                        break;
	                case 3:
	                        upgradeDatabaseTo3(db);
	                        break;
	                case 4:
	                        upgradeDatabaseTo4(db);
	                        break;
	                case 5:
	                        upgradeDatabaseTo5(db);
	                        break;
	                case 6:
	                        upgradeDatabaseTo6(db);
	                        break;
	                case 7:
	                        upgradeDatabaseTo7(db);
	                        break;
	                case 8:
	                        upgradeDatabaseTo8(db);
	                        break;
	                case 9:
	                        upgradeDatabaseTo9(db);
	                        break;
	                case 10:
	                        upgradeDatabaseTo10(db, c);
	                        break;
	                case 11:
	                        upgradeDatabaseTo11(db);
	                        break;
                }
        }
	}
	
	
	// *********************************************************************************************************************************
	// ******** On DOWNGRADE *****************************************************************************************
	// *********************************************************************************************************************************

	public static void onDowngrade(Context c, SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion);
        // Mirrors the upgrade loop, counting down: --i names the version being stepped to, so
        // going from 11 to 10 calls downgradeDatabaseTo10. That is the only downgrade step, and
        // any other version passes through the switch without changes.
        int i = oldVersion;
        while (i > newVersion) {
                switch (--i) {
                case 10:
                        downgradeDatabaseTo10(db);
                        break;
            }
    }
	}
	
	
	// *********************************************************************************************************************************
	// ******** UPGRADE FUNCTIONS *****************************************************************************************
	// *********************************************************************************************************************************
	
	private static void upgradeDatabaseTo2(SQLiteDatabase db) {
		// Steps 2 to 8 catch SQLException and only log it, so a failed statement lets the upgrade
		// go on with the remaining steps. Steps 9 to 11 rethrow instead.
		try {
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN ncount int");
			// Existing rows are set to ncount = 0 explicitly because the column is added without a
			// default and would otherwise be NULL.
			db.execSQL("UPDATE " + DATABASE_TABLE + " SET ncount = 0");
		} catch (SQLException e) {
			Log.e(TAG, "Error alter table: " + e.getMessage());
		}
	}

	private static void upgradeDatabaseTo3(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN ruri TEXT");
		} catch (SQLException e) {
			Log.e(TAG, "Error alter table: " + e.getMessage());
		}
	}
	
	private static void upgradeDatabaseTo4(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN rnumber TEXT");
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN rname TEXT");
		} catch (SQLException e) {
			Log.e(TAG, "Error alter table: " + e.getMessage());
		}
	}
	
	private static void upgradeDatabaseTo5(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN rhint TEXT");
		} catch (SQLException e) {
			Log.e(TAG, "Error alter table: " + e.getMessage());
		}
	}
	
	private static void upgradeDatabaseTo6(SQLiteDatabase db) {
		try {
			// SQLite will not add a NOT NULL column without a non-null default. DEFAULT 0 makes
			// the statement valid and marks every existing row as not deleted.
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN rdeleted INTEGER NOT NULL DEFAULT 0");
		} catch (SQLException e) {
			
			Log.w(TAG, "Error alter table: " + e.getMessage());
		}
	}
	
	private static void upgradeDatabaseTo7(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN repeating int DEFAULT 0");
		} catch (SQLException e) {
			Log.w(TAG, "Error alter table: " + e.getMessage());
		}
	}
	
	private static void upgradeDatabaseTo8(SQLiteDatabase db) {
		try {
			// Databases from before version 8 gain the licensed table here. This reuses the CREATE
			// statement that onCreate runs.
			db.execSQL(DATABASE_LICENSED_CREATE);
		} catch (SQLException e) {
			Log.w(TAG, "Error alter table: " + e.getMessage());
		}
		
		try {
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN prio INT DEFAULT 0");
		} catch (SQLException e) {
			Log.w(TAG, "Error alter table: " + e.getMessage());
		}
		
		try {
			// Default 1 gives every existing row a repeat interval of one.
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN repeatcount INT DEFAULT 1");
		} catch (SQLException e) {
			Log.w(TAG, "Error alter table: " + e.getMessage());
		}
		
		try {
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN repeatdays TEXT DEFAULT '0000000'");
		} catch (SQLException e) {
			Log.w(TAG, "Error alter table: " + e.getMessage());
		}
		
		// Repeat codes move up to the REPEAT_* numbering, highest first: 4 to 6, then 3 to 5, 2 to
		// 4 and 1 to 3. This order keeps any row from being moved twice; if 2 to 4 ran before 4 to
		// 6, a row that started at 2 would end at 6.
		try {
			db.execSQL("UPDATE " + DATABASE_TABLE + " SET repeating= 6 WHERE repeating=4");
		} catch (SQLException e) {
			Log.w(TAG, "Error alter table: " + e.getMessage());
		}
		
		try {
			db.execSQL("UPDATE " + DATABASE_TABLE + " SET repeating= 5 WHERE repeating=3");
		} catch (SQLException e) {
			Log.w(TAG, "Error alter table: " + e.getMessage());
		}
		
		try {
			db.execSQL("UPDATE " + DATABASE_TABLE + " SET repeating= 4 WHERE repeating=2");
		} catch (SQLException e) {
			Log.w(TAG, "Error alter table: " + e.getMessage());
		}
		
		try {
			db.execSQL("UPDATE " + DATABASE_TABLE + " SET repeating= 3 WHERE repeating=1");
		} catch (SQLException e) {
			Log.w(TAG, "Error alter table: " + e.getMessage());
		}
		
		// Turns NULL text in earlier added columns into empty strings, matching the '' defaults of
		// a fresh schema.
		try {
			db.execSQL("UPDATE " + DATABASE_TABLE + " SET rhint= '' WHERE rhint IS NULL");
			db.execSQL("UPDATE " + DATABASE_TABLE + " SET rname= '' WHERE rname IS NULL");
			db.execSQL("UPDATE " + DATABASE_TABLE + " SET rnumber= '' WHERE rnumber IS NULL");
			db.execSQL("UPDATE " + DATABASE_TABLE + " SET ruri= '' WHERE ruri IS NULL");
		} catch (SQLException e) {
			Log.w(TAG, "Error alter table: " + e.getMessage());
		}
	}
	
	private static void upgradeDatabaseTo9(SQLiteDatabase db) {
		// From this step on, a failure is logged and rethrown, so the exception leaves onUpgrade
		// and none of the later steps run.
		try {
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN picture TEXT DEFAULT ''");
		} catch (SQLException e) {
			Log.e(TAG, "Error alter table! Can't add column picture", e);
			throw e;
		}
	}
	
	private static void upgradeDatabaseTo10(SQLiteDatabase db, Context c) {
		
		//<add fields for repeat until functionality>
		try {
			// Each group of ALTER statements shares one try. When one statement fails, the rest of
			// its group is skipped and the exception is rethrown.
			Log.i(TAG, "ADD: Fields for REPEAT UNTIL ....");
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN repeatUntilType INT DEFAULT 0");
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN repeatUntilDate LONG DEFAULT 0");
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN repeatUntilTimes INT DEFAULT 0");
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN repeatUntilCurrentCount INT DEFAULT 0");
			
			Log.i(TAG, "FINISHED: Fields for REPEAT UNTIL ....");
			Log.i(TAG, "--------------");
		} catch (SQLException e) {
			Log.e(TAG, "ERROR: Alter table! Can't add columns for REPEAT UNTIL!", e);
			throw e;
		}
		//</add fields for repeat until functionality>
		
		//<add fields for birthday category functionality> and <add fields for contact lookup + contact last name>
		try {
			Log.i(TAG, "ADD: Fields for BIRTHDAY CATEGORY ....");
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN birthdayDate LONG DEFAULT 0");
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN birthdayRawContactId INTEGER DEFAULT 0");
			
			Log.i(TAG, "FINISHED: Fields for BIRTHDAY CATEGORY ....");
			Log.i(TAG, "--------------");
			
			Log.i(TAG, "ADD: Fields for CONTACT LOOKUP/LAST_NAME....");
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN contactLastName TEXT DEFAULT ''");
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN contactLookupKey TEXT DEFAULT ''");
			
			Log.i(TAG, "FINISHED: Fields for CONTACT LOOKUP/LAST_NAME ....");
		} catch (SQLException e) {
			Log.e(TAG, "Error alter table! Can't add columns for BIRTHDAY CATEGORY, CONTACT LOOKUP/LAST_NAME!", e);
			throw e;
		}
		//</add fields for birthday category functionality> and <add fields for contact lookup + contact last name>
		
		//<add fields for location based reminders>
		try {
			Log.i(TAG, "ADD: Fields for LOCATION BASED REMINDERS ....");
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN location TEXT");
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN locationLat REAL DEFAULT 0.0");
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN locationLong REAL DEFAULT 0.0");
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN locationAlarmType INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN locationRadius REAL DEFAULT 0.0");
			
			Log.i(TAG, "FINISHED: Fields for LOCATION BASED REMINDERS ....");
			Log.i(TAG, "--------------");
		} catch (SQLException e) {
			Log.e(TAG, "ERROR: Alter table! Can't add columns for LOCATION BASED REMINDERS!", e);
			throw e;
		}
		//</add fields for location based reminders>
		
		//<update contact URI's (ruri) to contact LOOKUP keys>
		Log.i(TAG, "UPDATE: Contact URI's to LOOKUP KEY's ...");
		// The builder stays bound to the reminder table and is reused below for the MAX(_id)
		// query.
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(COLDatabase.DATABASE_TABLE);
		
		// Selects only rows of TYPE_PHONE; reminders of other types keep the empty
		// contactLookupKey default.
		Cursor cursor = builder.query(db, new String[] {C_ID, C_CONTACT_URI, C_CONTACT_LOOKUP_KEY}, C_TYPE + "=" + COLDatabase.TYPE_PHONE, null, null, null, null);
		
		if (cursor != null)
		{
			ContentResolver resolver = c.getContentResolver();
			// One contacts cursor is reused across rows. The previous one is closed before each
			// new query, and the last one is closed after the loop.
			Cursor currentContactCursor = null;
			try {
				while (cursor.moveToNext()) {
					// A row whose stored URI parses to Uri.EMPTY is skipped without a contacts
					// query.
					Uri contactUri = Uri.parse(cursor.getString(cursor.getColumnIndex(C_CONTACT_URI)));
					if (!contactUri.equals(Uri.EMPTY)) {
						if (currentContactCursor != null) {
							currentContactCursor.close();
						}
						try {
							currentContactCursor = resolver.query(contactUri, new String[] {ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);
						} catch (IllegalArgumentException e) {
							Log.e(TAG, "Exception on getting LOOKUP_KEY for contactUri " + contactUri);
							continue;
						}
						
						// When the contacts query returns a row, its LOOKUP_KEY is written through
						// the db handle being upgraded, keyed on the reminder's _id. A query that
						// finds nothing leaves the key empty.
						if (currentContactCursor != null && currentContactCursor.moveToFirst()) {
							ContentValues values = new ContentValues();
							values.put(C_CONTACT_LOOKUP_KEY, currentContactCursor.getString(currentContactCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
							db.update(COLDatabase.DATABASE_TABLE, values, C_ID + "=" + cursor.getInt(cursor.getColumnIndex(C_ID)), null);
							Log.i(TAG, "UPDATE: From " + contactUri + " to " + currentContactCursor.getString(currentContactCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
						}
					}	
				}
				
				if (currentContactCursor != null) {
					currentContactCursor.close();
				}
				Log.i(TAG, "FINISHED: Contact URI's to LOOKUP KEY's ...");
				Log.i(TAG, "--------------");
			} catch (SQLException e) {
				Log.e(TAG, "ERROR: Updating Contact URI's to LOOKUP KEY's!", e);
				throw e;
			} finally {
				cursor.close();
			}
			
		}
		//</update contact URI's (ruri) to contact LOOKUP keys>
		
		//<add id table>
		Log.i(TAG, "ADD: Creating table idTable");
		try {
			// The id table is created only after the reminder migrations above succeed. If idTable
			// already exists, CREATE TABLE fails and the upgrade is aborted.
			db.execSQL(DATABASE_ID_CREATE);
			Log.i(TAG, "FINISHED: Created table idTable");
			Log.i(TAG, "--------------");
		} catch (SQLException e) {
			Log.e(TAG, "ERROR: Can't create idTable", e);
			throw e;
		}
		//</add id table>
		
		//<set autoincrement start of id table from reminder table>
		Cursor maxCursor = null;
		try {
			//Set id table starting point to highest value of reminder table
			Log.i(TAG, "UPDATE: Getting highest value of REMINDER TABLE ....");
			// Reads the highest reminder _id through the same builder. On an empty reminder table,
			// MAX returns NULL.
			maxCursor = builder.query(db, new String[] {"MAX(" + C_ID + ")"}, null, null, null, null, null);
			if (maxCursor != null && maxCursor.moveToFirst()) {
				int maxID = maxCursor.getInt(0);
				
				Log.i(TAG, "UPDATE: Highest value is " + maxID + "! Now updating autoincrement value!");
				// Seeds SQLITE_SEQUENCE for idTable with that maximum, so AUTOINCREMENT issues
				// maxID + 1 next. With reminders up to _id 57, the first notification id is 58,
				// and no new notification id equals an existing reminder id.
				// getReminderIdFromNotifyId handles the reverse case by treating an unknown
				// notification id as a reminder id.
				db.execSQL("INSERT INTO SQLITE_SEQUENCE (name, seq) VALUES ('idTable', " + maxID + ")");
				Log.i(TAG, "FINISHED: Creating ID table and update of autoincrement value to " + maxID);
				Log.i(TAG, "--------------");
			}
		} catch (SQLException e) {
			Log.e(TAG, "ERROR: Can't set autoincrement value to highest reminder table id!", e);
			throw e;
		} finally {
			if (maxCursor != null) {
				maxCursor.close();
			}
		}
		//</set autoincrement start of id table from reminder table>
		
		//<migrate preferences>
		Log.i(TAG, "UPDATE: Migrating Preferences ....");
		// The preference conversion runs last, after all schema changes of this step have gone
		// through. It uses the Context passed into onUpgrade.
		COLPreferences pm = new COLPreferences(c);
		pm.convertHistoryCleanUpDaysFromOldToNew();
		pm.convertSnoozeTimeFromOldToNew();
		Log.i(TAG, "FINISHED: Migrating Preferences!");
		Log.i(TAG, "--------------");
		//</migrate preferences>
		
		Log.i(TAG, "SUCCESS: Upgrade to Database version 10 succesfull!");
	}
	
	private static void upgradeDatabaseTo11(SQLiteDatabase db) {
		// debugIdentifier is set before each statement so that the error log names the column
		// whose ALTER failed.
		String debugIdentifier = "";
		try {
			//REPEAT FROM DISMISS
			debugIdentifier = C_REPEAT_TIME_FROM_DISMISS;
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + C_REPEAT_TIME_FROM_DISMISS + " INT DEFAULT 0");
			
			//REPEAT BETWEEN COLUMN FROM
			debugIdentifier = C_REPEAT_BETWEEN_FROM;
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + C_REPEAT_BETWEEN_FROM + " LONG DEFAULT 0");
			
			//REPEAT BETWEEN COLUMN TO
			debugIdentifier = C_REPEAT_BETWEEN_TO;
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + C_REPEAT_BETWEEN_TO + " LONG DEFAULT 0");
			
		} catch (SQLException e) {
			Log.e(TAG, "Error alter table! Can't add column " + debugIdentifier, e);
			throw e;
		}
	}
	
	// *********************************************************************************************************************************
	// ******** DOWNGRADE FUNCTIONS *****************************************************************************************
	// *********************************************************************************************************************************
	
	private static void downgradeDatabaseTo10(SQLiteDatabase db) {
		// Drops the three columns that upgradeDatabaseTo11 added, in a different order.
		// debugIdentifier again names the column whose statement failed before the exception is
		// rethrown.
		String debugIdentifier = "";
		try {
			//REPEAT BETWEEN COLUMN FROM
			debugIdentifier = C_REPEAT_BETWEEN_FROM;
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " DROP COLUMN " + C_REPEAT_BETWEEN_FROM);
			
			//REPEAT BETWEEN COLUMN TO
			debugIdentifier = C_REPEAT_BETWEEN_TO;
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " DROP COLUMN " + C_REPEAT_BETWEEN_TO);
			
			//REPEAT FROM DISMISS
			debugIdentifier = C_REPEAT_TIME_FROM_DISMISS;
			db.execSQL("ALTER TABLE " + DATABASE_TABLE + " DROP COLUMN " + C_REPEAT_TIME_FROM_DISMISS);
		} catch (SQLException e) {
			Log.e(TAG, "Error alter table! Can't drop column " + debugIdentifier, e);
			throw e;
		}
	}
	
	
	// *********************************************************************************************************************************
	// ******** Constructor *****************************************************************************************
	// *********************************************************************************************************************************
	
	public COLDatabase(Context context)
	{	
		// Keeps the Context for all later resolver calls; no database is opened here.
		this.context = context;
		log = new COLLog(context);
	}
			
	
	// *********************************************************************************************************************************
	// ******** INSERT A NEW REMINDER *****************************************************************************************
	// *********************************************************************************************************************************
	
	public long insertReminder(ReminderModel model)
	{
		// Stays -1 unless the provider returns a Uri whose last segment parses as a number.
		long newReminderID = -1;
		
		// Maps each model field to its column, except rdeleted, which is set below, and
		// repeatUntilCurrentCount, which keeps its column default of 0.
		ContentValues values = new ContentValues();
		values.put(C_TYPE, model.getType());
		values.put(C_PRIO, model.getPriority());
		values.put(C_NOTE, model.getNote());
		values.put(C_NOTE2, model.getNote2());
		values.put(C_PICTURE_URI, model.getPictureUriAsString());
		values.put(C_NOTIFY_COUNT, 0);
		values.put(C_ALARM_TIME, model.getAlarmTime());
		// Entry time is filled with the alarm time, not the current time.
		values.put(C_ENTRY_TIME, model.getAlarmTime());
		values.put(C_CONTACT_NAME, model.getContactName());
		values.put(C_CONTACT_NUMBER, model.getContactPhoneNumber());
		values.put(C_CONTACT_URI, model.getContactUriAsString());
		values.put(C_CONTACT_LAST_NAME, model.getContactLastName());
		values.put(C_CONTACT_LOOKUP_KEY, model.getContactLookupKey());
		values.put(C_BIRTHDAY_DATE, model.getBirthdayDate());
		values.put(C_BIRTHDAY_RAW_CONTACT_ID, model.getBirhtdayRawContactId());
		values.put(C_LOCATION, model.getLocation());
		values.put(C_LOCATION_LAT, model.getLocationLat());
		values.put(C_LOCATION_LONG, model.getLocationLong());
		values.put(C_LOCATION_ALARM_TYPE, model.getLocationAlarmType());
		values.put(C_LOCATION_RADIUS, model.getLocationRadius());
		values.put(C_REPEAT_TYPE, model.getRepeatFrequency());
		values.put(C_REPEAT_COUNT, model.getRepeatInterval());
		values.put(C_REPEAT_DAYS, model.getRepeatDays());
		
		values.put(C_REPEAT_UNTIL_TYPE, model.getRepeatUntilType());
		values.put(C_REPEAT_UNTIL_DATE, model.getRepeatUntilDate());
		values.put(C_REPEAT_UNTIL_COUNT, model.getRepeatUntilCount());
		
		values.put(C_REPEAT_BETWEEN_FROM, model.getRepeatBetweenFrom());
		values.put(C_REPEAT_BETWEEN_TO, model.getRepeatBetweenTo());
		values.put(C_REPEAT_TIME_FROM_DISMISS, model.getRepeatNewTimeFromDismiss());
		
		
		// Countdown reminders are written with rdeleted = 1, so fetches and counts that read
		// rdeleted = 0 do not list them.
		if (model.getType() == COLDatabase.TYPE_COUNTDOWN) {
			values.put(C_DELETED, 1);
		}
		else {
			values.put(C_DELETED, 0);
		}
		
		Uri insertUri = context.getContentResolver().insert(COLReminderContentProvider.CONTENT_URI, values);
		if (insertUri == null) {
			log.e(TAG, "NewRecordUri was null!");
		}
		else {
			try {
				// The new row id is the last path segment of the returned Uri; a segment of "42"
				// yields 42. A missing or non-numeric segment is logged and -1 is returned.
				String newRecordPath = insertUri.getLastPathSegment();
				
				if (newRecordPath == null) {
					log.e(TAG, "LastPathSegment was null!");
				}
				else {
					newReminderID = Long.parseLong(newRecordPath);
				}
			}
			catch (NumberFormatException e) {
				log.e(TAG, "Couldn't parse new Record ID", e);
			}	
		}
		
		return newReminderID;
	}
	
	// *********************************************************************************************************************************
	// ******** CREATE A NEW NOTIFICATION ID  *****************************************************************************************
	// *********************************************************************************************************************************
	
	public int createNotificationId(long newReminderId, int reminderType)
	{
		// Public entry point that forwards unchanged to createNewNotificationID.
		return createNewNotificationID(newReminderId, reminderType);
	}
	
	// *********************************************************************************************************************************
	// ******** CREATE A NEW NOTIFICATION ID  *****************************************************************************************
	// *********************************************************************************************************************************
	
	private int createNewNotificationID(long reminderId, int reminderType) 
	{
		// Adds one idTable row that links the reminder id and type, and the row's own _id becomes
		// the notification id. Returns -1 if the insert Uri is null, has no last segment, or its
		// segment does not parse as an int.
		int newNotificationID = -1;
		ContentValues values = new ContentValues();
		values.put(COLDatabase.C_UID_ID_LINK, reminderId);
		values.put(COLDatabase.C_UID_TYPE, reminderType);
		
		Uri idTableUri = context.getContentResolver().insert(COLReminderContentProvider.CONTENT_URI_UID, values);	
		if (idTableUri == null) {
			log.e(TAG, "Insert Return URI was null!");
		}
		else
		{
			try {							
				String rowIdOfNewRecord = idTableUri.getLastPathSegment();
				if (rowIdOfNewRecord == null) {
					log.e(TAG, "LastPathSegement of idTableUri was null!");
				}
				else
				{
					// Integer.parseInt throws for ids above Integer.MAX_VALUE, which also ends in
					// -1.
					newNotificationID = Integer.parseInt(rowIdOfNewRecord);		
				}				
			}
			catch (NumberFormatException e) {
				log.e(TAG, "Couldn't parse new Record ID", e);
			}
		}
		return newNotificationID;
	}
	
	

	// *********************************************************************************************************************************
	// ******** GET REMINDER ID FROM NOTIFICATION TABLE ******************************************************************
	// *********************************************************************************************************************************

	public int getReminderIdFromNotifyId(long notifyId)
	{
		// Looks up the idTable row whose _id equals notifyId and returns its id_link.
		Uri contentRowUri = Uri.parse(COLReminderContentProvider.CONTENT_URI_UID + "/" + notifyId);
	  	Cursor uidCursor = context.getContentResolver().query(contentRowUri, null, null, null, null);
		int reminderId;
		
	  	// With no matching row, on any exception, or with a null cursor, the notification id
	  	// itself is returned as the reminder id, cast to int. For example, notify id 12 with no
	  	// idTable row yields reminder 12.
	  	if (uidCursor != null) {
	  		try {
		  		if (uidCursor.moveToFirst()) {
		  			reminderId = uidCursor.getInt(uidCursor.getColumnIndex(C_UID_ID_LINK));
		  		}
		  		else {
		  			reminderId = (int) notifyId;
		  		}
	  		}
	  		catch(Exception e) {
	  			Log.e(TAG, "Excepiton on getReminderIdFromNotifyId, NotifyId was " + notifyId, e);
	  			reminderId = (int) notifyId;
	  		}
	  		finally {
	  			uidCursor.close();
	  		}
	  	}
	  	else {
	  		reminderId = (int) notifyId;
	  	}

	  	
	  	return reminderId;
	}

	
	// *********************************************************************************************************************************
	// GET PARKING TIMER NOTIFICATION ID                                ******************************************************************
	// *********************************************************************************************************************************

	public int getCountDownNotificationId(long reminderId)
	{
		// Selects idTable rows for this reminder through the provider's reminderid path, narrowed
		// to rows whose id_type equals 2, and returns the _id of the first match.
		Uri contentRowUri = Uri.parse(COLReminderContentProvider.CONTENT_URI_UID + "/reminderid/" + reminderId);
		String whereArgs[] = {String.valueOf(2)};
	  	Cursor uidCursor = context.getContentResolver().query(contentRowUri, null, C_UID_TYPE + "= ?", whereArgs, null);
		
	  	// Returns -1 for a null cursor, an empty result or an exception. The finally block closes
	  	// the cursor even when the method returns from inside the try.
	  	if (uidCursor != null) {
	  		try {
		  		if (uidCursor.moveToFirst()) {
		  			return uidCursor.getInt(uidCursor.getColumnIndex(C_UID_ID));
		  		}
	  		}
	  		catch(Exception e) {
	  			Log.e(TAG, "Excepiton on getCountDownNotificationId, ReminderId was " + reminderId, e);
	  		}
	  		finally {
	  			uidCursor.close();
	  		}
	  	}
	  	else {
	  		return -1;
	  	}

	  	
	  	return -1;
	}

	
	// *********************************************************************************************************************************
	// ******** UPDATE REMINDER ************************************************************************
	// *********************************************************************************************************************************

	public long updateReminder(ReminderModel model)
	{
		// Rewrites the row for model.get_id() from the model but never writes the type column, so
		// a reminder keeps its original type. Resetting rdeleted to 0 also restores a soft-deleted
		// row, and ncount restarts at 0.
		ContentValues values = new ContentValues();
		values.put(C_PRIO, model.getPriority());
		values.put(C_NOTE, model.getNote());
		values.put(C_NOTE2, model.getNote2());
		values.put(C_PICTURE_URI, model.getPictureUriAsString());
		values.put(C_NOTIFY_COUNT, 0);
		values.put(C_ALARM_TIME, model.getAlarmTime());
		// Unlike insertReminder(ReminderModel), the entry time here comes from the model's
		// creation date.
		values.put(C_ENTRY_TIME, model.getCreationDate());
		values.put(C_CONTACT_URI, model.getContactUriAsString());
		values.put(C_CONTACT_NAME, model.getContactName());
		values.put(C_CONTACT_NUMBER, model.getContactPhoneNumber());
		values.put(C_CONTACT_LAST_NAME, model.getContactLastName());
		values.put(C_CONTACT_LOOKUP_KEY, model.getContactLookupKey());
		values.put(C_BIRTHDAY_DATE, model.getBirthdayDate());
		values.put(C_BIRTHDAY_RAW_CONTACT_ID, model.getBirhtdayRawContactId());
		values.put(C_LOCATION, model.getLocation());
		values.put(C_LOCATION_LAT, model.getLocationLat());
		values.put(C_LOCATION_LONG, model.getLocationLong());
		values.put(C_LOCATION_ALARM_TYPE, model.getLocationAlarmType());
		values.put(C_LOCATION_RADIUS, model.getLocationRadius());
		values.put(C_REPEAT_TYPE, model.getRepeatFrequency());
		values.put(C_REPEAT_COUNT, model.getRepeatInterval());
		values.put(C_REPEAT_DAYS, model.getRepeatDays());

		values.put(C_REPEAT_UNTIL_TYPE, model.getRepeatUntilType());
		values.put(C_REPEAT_UNTIL_DATE, model.getRepeatUntilDate());
		values.put(C_REPEAT_UNTIL_COUNT, model.getRepeatUntilCount());
		
		values.put(C_REPEAT_BETWEEN_FROM, model.getRepeatBetweenFrom());
		values.put(C_REPEAT_BETWEEN_TO, model.getRepeatBetweenTo());
		values.put(C_REPEAT_TIME_FROM_DISMISS, model.getRepeatNewTimeFromDismiss());
		
		values.put(C_DELETED, 0);
		
		Uri rowUri = Uri.parse(COLReminderContentProvider.CONTENT_URI + "/" + model.get_id());
		// Returns the row count reported by the provider's update, widened to long.
		return context.getContentResolver().update(rowUri, values, null, null);
	}
	
	
	

	// *********************************************************************************************************************************
	// ******** INSERT A NEW REMINDER ************************************************************************
	// *********************************************************************************************************************************

	public long insertReminder(int reminderType, String text, String text2, Uri contactUri, String contactNumber, long rtime, int repeatType, int repeatCount, String repeatDays, int prio, Uri pictureUri, int repeatUntilType, long repeatUntilDate, int repeatUntilCount)
	{
		// Insert path that takes each value as a parameter. The note text is also written as the
		// contact name. Both Uris go through String.valueOf, which turns a null Uri into the text
		// "null".
		long newReminderID;
		
		ContentValues values = new ContentValues();
		values.put(C_TYPE, reminderType);
		values.put(C_NOTE, text);
		values.put(C_NOTE2, text2);
		values.put(C_CONTACT_NAME, text);
		values.put(C_CONTACT_NUMBER, contactNumber); 
		values.put(C_CONTACT_URI, String.valueOf(contactUri));
		values.put(C_ALARM_TIME, rtime);
		values.put(C_ENTRY_TIME, rtime);
		values.put(C_REPEAT_TYPE, repeatType);
		values.put(C_REPEAT_COUNT, repeatCount);
		values.put(C_REPEAT_DAYS, repeatDays);
		values.put(C_PRIO, prio);
		values.put(C_PICTURE_URI, String.valueOf(pictureUri));
		
		values.put(C_REPEAT_UNTIL_TYPE, repeatUntilType);
		values.put(C_REPEAT_UNTIL_DATE, repeatUntilDate);
		values.put(C_REPEAT_UNTIL_COUNT, repeatUntilCount);
		
		// Same countdown rule as the model overload: countdown rows start with rdeleted = 1.
		if (reminderType == COLDatabase.TYPE_COUNTDOWN) {
			values.put(C_DELETED, 1);
		}
		else {
			values.put(C_DELETED, 0);
		}
		
		values.put(C_NOTIFY_COUNT, 0);

		Uri newRecordUri = context.getContentResolver().insert(COLReminderContentProvider.CONTENT_URI, values);
		// Returns -1 for a null Uri, a missing last segment, or a segment that is not a number;
		// otherwise it returns the parsed row id.
		if (newRecordUri == null) {
			log.e(TAG, "newRecordUri was null!");
			newReminderID = -1;
		}
		else {
			try {
				String rowIdOfNewRecord = newRecordUri.getLastPathSegment();
				if (rowIdOfNewRecord == null) {
					log.e(TAG, "LastPathSegment of newRecordUir was null!");
					newReminderID = -1;
				}
				else {
					newReminderID = Long.parseLong(rowIdOfNewRecord);
				}
			}
			catch (NumberFormatException e) {
				Log.e(TAG, "Couldn't parse new Record ID", e);
				newReminderID = -1;
			}
		}
		return newReminderID;
	}
	
	

	// *********************************************************************************************************************************
	// ******** INSERT A NEW PARKING PREALARM ********************************************************************************************
	// **********************************************************************************************************************************

	public long insertReminderPreAlarm(int reminderType, long minutesToAlarm, long originaReminderID, long rtime)
	{
		// Stores minutesToAlarm as the note text and the original reminder id as the second note,
		// with empty Uris, no repeat and zero counts. getIDFromColumnText later finds such rows by
		// matching the note text and type.
		return insertReminder(reminderType, String.valueOf(minutesToAlarm), String.valueOf(originaReminderID), Uri.EMPTY, "", rtime, REPEAT_NO, 0, "", 0, Uri.EMPTY, 0, 0, 0);
	}

	

	// *********************************************************************************************************************************
	// ******** UPDATE AN EXISTING REMINDER ********************************************************************************************
	// **********************************************************************************************************************************

	public int updateReminder(int rowIndex, String text, String text2)
	{
		// Changes only the two note texts and resets ncount to 0; type, times and flags keep their
		// values.
		ContentValues values = new ContentValues();
		values.put(C_NOTE, text);
		values.put(C_NOTE2, text2);
		values.put(C_NOTIFY_COUNT, 0);
		Uri rowUri = Uri.parse(COLReminderContentProvider.CONTENT_URI + "/" + rowIndex);
    	return context.getContentResolver().update(rowUri, values, null, null);
	}

	public int updateReminder(int rowIndex, boolean deleted)
	{
        ContentValues values = new ContentValues();
        // Sets or clears only the soft-delete flag; every other column keeps its value.
        values.put(C_DELETED, deleted);
        Uri rowUri = Uri.parse(COLReminderContentProvider.CONTENT_URI + "/" + rowIndex);
    	return context.getContentResolver().update(rowUri, values, null, null);
	}	

	/**
	 * Full update from separate values. As in the matching insert, the note text also goes into
	 * the contact name and the entry time is set to rtime. The row is undeleted and ncount is
	 * reset. pictureUri is dereferenced with toString, so it must not be null, while a null
	 * contactUri is stored as "null".
	 */
	public int updateReminder(int rowIndex, String text, String text2, Uri contactUri, String contactNumber, long rtime, int repeat_type, int repeat_count, String repeat_days, int prio, Uri pictureUri, int repeatUntilType, long repeatUntilDate, int repeatUntilTimes)
	{
        ContentValues values = new ContentValues();
        values.put(C_CONTACT_URI, String.valueOf(contactUri));
        values.put(C_NOTE, text);
        values.put(C_NOTE2, text2);
        values.put(C_CONTACT_NAME, text);
        values.put(C_CONTACT_NUMBER, contactNumber);
        values.put(C_PICTURE_URI, pictureUri.toString());
        values.put(C_ALARM_TIME, rtime);
		values.put(C_ENTRY_TIME, rtime);
		values.put(C_REPEAT_TYPE, repeat_type);
        values.put(C_REPEAT_COUNT, repeat_count);
        values.put(C_REPEAT_DAYS, repeat_days);
        values.put(C_PRIO, prio);
        values.put(C_NOTIFY_COUNT, 0);
        values.put(C_DELETED, 0);
        
        values.put(C_REPEAT_UNTIL_TYPE, repeatUntilType);
        values.put(C_REPEAT_UNTIL_DATE, repeatUntilDate);
        values.put(C_REPEAT_UNTIL_COUNT, repeatUntilTimes);
        
        Uri rowUri = Uri.parse(COLReminderContentProvider.CONTENT_URI + "/" + rowIndex);
    	return context.getContentResolver().update(rowUri, values, null, null);
	}

	/**
	 * Moves the alarm time and revives the row: rdeleted and ncount go back to 0, and the entry
	 * time is left unchanged.
	 */
	public int updateReminder(int rowIndex, long rtime)
	{
        ContentValues values = new ContentValues();
        values.put(C_ALARM_TIME, rtime);
        values.put(C_DELETED, 0);
        values.put(C_NOTIFY_COUNT, 0);
        
        Uri rowUri = Uri.parse(COLReminderContentProvider.CONTENT_URI + "/" + rowIndex);
    	return context.getContentResolver().update(rowUri, values, null, null);
	}

    /**
     * Writes only the notification count.
     */
    public int updateReminder(int rowIndex, int notifyCount)
    {
        ContentValues values = new ContentValues();
        values.put(C_NOTIFY_COUNT, notifyCount);
        
        Uri rowUri = Uri.parse(COLReminderContentProvider.CONTENT_URI + "/" + rowIndex);
    	return context.getContentResolver().update(rowUri, values, null, null);
    }
	
    /**
     * Reschedules with a new alarm time and entry time, clearing ncount and the deleted flag.
     */
    public int updateReminder(int rowIndex, long rtime, long nowtime)
    {
        ContentValues values = new ContentValues();
        values.put(C_ALARM_TIME, rtime);
		values.put(C_ENTRY_TIME, nowtime);
		values.put(C_NOTIFY_COUNT, 0);
		values.put(C_DELETED, 0);
        Uri rowUri = Uri.parse(COLReminderContentProvider.CONTENT_URI + "/" + rowIndex);
    	return context.getContentResolver().update(rowUri, values, null, null);
    
    }
    
    public int updateReminder(int rowIndex, long rtime, long nowtime, long currentCount)
    {
        ContentValues values = new ContentValues();
        values.put(C_ALARM_TIME, rtime);
		values.put(C_ENTRY_TIME, nowtime);
		values.put(C_NOTIFY_COUNT, 0);
		values.put(C_DELETED, 0);
		// Same as the three-argument form, plus writing repeatUntilCurrentCount, which neither
		// insert method sets.
		values.put(C_REPEAT_UNTIL_CURRENT_COUNT, currentCount);
        Uri rowUri = Uri.parse(COLReminderContentProvider.CONTENT_URI + "/" + rowIndex);
    	return context.getContentResolver().update(rowUri, values, null, null);
    
    }
	
	

	// *********************************************************************************************************************************
	// ******** DELETE REMINDER ************************************************************************************************
	// **********************************************************************************************************************************

	public int deleteReminder(int id)
	{
        // Soft delete: only rdeleted becomes 1. The row drops out of the not-deleted fetches and
        // counts, can be restored by the updateReminder overloads that write rdeleted = 0, and is
        // purged later by deleteRemindersPermanentPerDays once its alarm time is old enough.
        ContentValues values = new ContentValues();
        values.put(C_DELETED, 1);
        Uri rowUri = Uri.parse(COLReminderContentProvider.CONTENT_URI + "/" + id);
		return context.getContentResolver().update(rowUri, values, null, null);
	}


	public int deleteReminderPermanent(int id) {
		// The picture Uri must be read before the row is deleted, because afterwards getPictureUri
		// has nothing left to read. Files are removed only for a non-null, non-empty Uri.
		Uri imageUri = getPictureUri(id);
		if (imageUri != null && !imageUri.equals(Uri.EMPTY)) {
			COLTools tools = new COLTools(context);
			tools.deleteFiles(imageUri);
		}
		
		Uri rowUri = Uri.parse(COLReminderContentProvider.CONTENT_URI + "/" + id);
		// Returns the number of rows the provider reports as deleted.
		return context.getContentResolver().delete(rowUri, null, null);
	}


	public int deleteRemindersPermanentPerDays(int days)
	{
		ContentResolver resolver = context.getContentResolver();
		Calendar dateCal = Calendar.getInstance();
		// The cutoff is the current moment minus the given number of calendar days. days = 30
		// moves it 30 days back; days = 0 leaves it at now.
		dateCal.add(Calendar.DATE, (days * -1));
		
		// The same argument array serves the picture query and the delete, so both select
		// soft-deleted rows with an alarm time before the one cutoff computed above.
		String rowArgs[] = {"1", String.valueOf(dateCal.getTimeInMillis())};
		String projection[] = {C_ID, COLDatabase.DATABASE_TABLE + "." + COLDatabase.C_PICTURE_URI};
		Cursor c = resolver.query(COLReminderContentProvider.CONTENT_URI, projection, C_DELETED + "=? AND "+ C_ALARM_TIME + "<?", rowArgs, C_ID);
		
		if (c != null) {
			COLTools tools = new COLTools(context);
			// Rows are visited in _id order, and each row with a non-empty picture Uri has its
			// files deleted before the rows themselves are removed.
			while (c.moveToNext()) {
				Uri imageUri = Uri.parse(c.getString(c.getColumnIndex(C_PICTURE_URI)));
				if (!imageUri.equals(Uri.EMPTY)) {
					tools.deleteFiles(imageUri);
				}
			}
			c.close();
		}
		
		// Returns the number of rows the provider reports as deleted.
		return resolver.delete(COLReminderContentProvider.CONTENT_URI, C_DELETED + "=? AND "+ C_ALARM_TIME + "<?", rowArgs);
	}

	
	
	// *********************************************************************************************************************************
	// ******** FETCH AN ARRAYLIST OF FIREDOFF REMINDERS ********************************************************************************************
	// **********************************************************************************************************************************

	public ArrayList<Integer> getFiredOffRemindersIDs() {
		// Collects the _id of each row from fetchAllReminders in FETCH_FIRED_OFF mode: not
		// deleted, neither countdown nor prealarm, with an alarm time before now. An SQLException
		// is logged, and whatever was gathered before it is returned.
		ArrayList<Integer> firedOffReminders = new ArrayList<Integer>();
		
		Cursor firedOffCursor = null;
		
		try {
			firedOffCursor = fetchAllReminders(FETCH_FIRED_OFF, TYPE_ALL);
			while (firedOffCursor.moveToNext()) {
				firedOffReminders.add(firedOffCursor.getInt(firedOffCursor.getColumnIndex(C_ID)));
			}
		}
		catch (SQLException e) {
			Log.e(TAG, "SQLException in getFiredOffReminders", e);
		}
		finally {
			if (firedOffCursor != null) {
				firedOffCursor.close();
			}
		}
		
		return firedOffReminders;
	}

	
	
	// *********************************************************************************************************************************
	// ******** FETCH REMINDER TYPE *********************************************************************************
	// **********************************************************************************************************************************

	public int getReminderType(long rowId)
	{
		try {
			// getContentSingleItem returns null when no row or value was read, which maps to -1
			// here, as does the NullPointerException branch.
			Long reminderType = (Long) getContentSingleItem(rowId, C_TYPE, CURSOR_FIELD_TYPE_INTEGER);
			if (reminderType != null) {
				return reminderType.intValue();
			}
		}
		catch (NullPointerException e) {
			log.e(TAG, "NPE at getReminderType with rowId " + rowId, e);
			return -1;
		}
		return -1;
	}
	
	
	public int getReminderRepeatType(long rowId) {
		// Same -1 fallback when no row was read.
		Long repeatType = (Long) getContentSingleItem(rowId, C_REPEAT_TYPE, CURSOR_FIELD_TYPE_INTEGER);
		if (repeatType != null) {
			return repeatType.intValue();
		}
		return -1;
	}
	
	public long getReminderID(long rowId, int reminderType)
	{
		// Matches the note text against the decimal text of rowId within the given type, and
		// returns the first matching _id, or -1 when none matches or the read fails.
		String[] originalReminderColumn = {C_ID};
        String whereClauseDatabaseColumn = C_TYPE + "= ? AND " + C_NOTE + "= ?";
		String[] whereArgs = {String.valueOf(reminderType), String.valueOf(rowId)};
	  	Cursor c = context.getContentResolver().query(COLReminderContentProvider.CONTENT_URI, originalReminderColumn, whereClauseDatabaseColumn, whereArgs, null);
	  	
	  	long reminderID = -1;
	  	
	  	if (c != null) {
	  		try {
	  			if (c.moveToFirst()) {
		  			reminderID = c.getLong(c.getColumnIndexOrThrow(C_ID));
		  		}
	  		}
	  		catch (Exception e) {
	  			Log.e(TAG, "Error on getReminderID with rowID " + rowId, e);
	  		}
	  		finally {
	  			c.close();
	  		}
	  	}
	  	
		return reminderID;
	}
	
	
	// *********************************************************************************************************************************
	// ******** FETCH REMINDERTEXT *********************************************************************************
	// **********************************************************************************************************************************

	public String getReminderText(long rowId)
	{
		// A missing row becomes an empty string, so callers never receive null.
		String reminderText = (String) getContentSingleItem(rowId, C_NOTE, CURSOR_FIELD_TYPE_STRING);
		if (reminderText == null) {
			reminderText = "";
		}
		return reminderText;
	}
	
	
	// *********************************************************************************************************************************
	// ******** FETCH REMINDERTEXT *********************************************************************************
	// **********************************************************************************************************************************

	public String getReminderText2(long rowId)
	{
		// Same empty-string fallback for the second note.
		String reminderText2 = (String) getContentSingleItem(rowId, C_NOTE2, CURSOR_FIELD_TYPE_STRING);
		if (reminderText2 == null) {
			reminderText2 = "";
		}
		return reminderText2;
	}
	

	// *********************************************************************************************************************************
	// ******** FETCH PICTURE URI *********************************************************************************
	// **********************************************************************************************************************************

	public Uri getPictureUri(long rowId)
	{
		Uri pictureUri;
		try {
			// A NullPointerException while parsing, such as when no value was read, is logged and
			// turned into Uri.EMPTY. deleteReminderPermanent treats both null and Uri.EMPTY as no
			// picture.
			pictureUri = Uri.parse((String)getContentSingleItem(rowId, C_PICTURE_URI, CURSOR_FIELD_TYPE_STRING));
		}
		catch (NullPointerException e) {
			Log.e(TAG, "Error on parsing Uri in getPictureUri for rowId " + rowId, e);
			pictureUri = Uri.EMPTY;
		}
		return pictureUri;
	}
		
	// *********************************************************************************************************************************
	// ******** FETCH CONTACT NUMBER *********************************************************************************
	// **********************************************************************************************************************************

	public String getContactNumber(long rowId)
	{
		// Empty string instead of null when the row or value is missing.
		String contactNumber = (String) getContentSingleItem(rowId, C_CONTACT_NUMBER, CURSOR_FIELD_TYPE_STRING);
		if (contactNumber == null) {
			contactNumber = "";
		}
		return contactNumber;
	}
	
	
	// *********************************************************************************************************************************
	// ******** FETCH LAST REMINDER WITH ALARM ID ********************************************************************************************
	// **********************************************************************************************************************************

	public int getLastAlarmReminder() 
	{
		String firedOffArray[] = new String[] {C_ID};
        // Finds a reminder that is not deleted, is not a countdown, and is already due. No sort
        // order is passed, so which of several due rows comes first depends on the provider's
        // query. Returns -1 when none is due.
        String whereClauseDatabaseColumn = C_DELETED + "=? AND " + C_TYPE + "!= ? AND " + C_ALARM_TIME + "< ?";
        Calendar c = Calendar.getInstance();
        String[] whereArgs = new String[] {"0", String.valueOf(TYPE_COUNTDOWN), String.valueOf(c.getTimeInMillis())};
        Cursor cursor = context.getContentResolver().query(COLReminderContentProvider.CONTENT_URI, firedOffArray, whereClauseDatabaseColumn, whereArgs, null);
        int reminderId = -1;
        
        // Both branches close a non-null cursor; a null cursor leaves reminderId at -1.
        if (cursor != null && cursor.moveToFirst()) {
        	try {
        		reminderId = cursor.getInt(cursor.getColumnIndexOrThrow(C_ID));
        	}
        	catch (SQLException e) {
        		Log.e(TAG, "Error in getLastAlarmReminder", e);
        	}
        	finally {
        		cursor.close();
        	}
        }
        else if (cursor != null) {
        	cursor.close();
        }
        
        return reminderId;
	}

	
	// *********************************************************************************************************************************
    // ******** FETCH COUNT OF REMINDERS ********************************************************************************************
    // **********************************************************************************************************************************
	
    public int getActiveRemindersCount(int type)      
    {            
        // Counts rows with rdeleted = 0 for the given type filter, whether or not they have fired.
        return getRemindersCount(type, false, false);
    }

    
    public int getFiredOffRemindersCount()
    {
    	// Counts rows that are not deleted, are not countdowns, and have an alarm time already
    	// past.
    	return getRemindersCount(TYPE_ALL, false, true);
    }
    
    
    public int getDeletedRemindersCount()
    {      
        // Counts soft-deleted rows of every type except countdown.
        return getRemindersCount(TYPE_ALL, true, false);
    }

	
    // *********************************************************************************************************************************
    // ******** FETCH REMINDER ID OF PARKING COUNTDOWN ********************************************************************************************
    // **********************************************************************************************************************************

	public long getParkingCountDownID(String text) {
		// Finds a countdown row whose note text equals text and whose alarm time is already past;
		// returns 0 when none matches.
		return getIDFromColumnText(text, TYPE_COUNTDOWN);
	}

	
	// *********************************************************************************************************************************
    // ******** GET REMINDER PARKING PREALARM ID ********************************************************************************************
    // **********************************************************************************************************************************
	
	public long getParkingPreAlarmID(String text) {
		// Same lookup for prealarm rows.
		return getIDFromColumnText(text, TYPE_PREALARM);
	}

	
	
	// *********************************************************************************************************************************
	// ******** FETCH REMINDERTIME *********************************************************************************
	// **********************************************************************************************************************************

	public long getReminderTime(long rowId)
	{
		// 0 stands for a missing row. The cast to Long matches the INTEGER fetch type.
		Long reminderTime = (Long)getContentSingleItem(rowId, C_ALARM_TIME, CURSOR_FIELD_TYPE_INTEGER);
		if (reminderTime != null) {
			return reminderTime.longValue();
		}
		else {
			return 0;
		}
	}
	
	
	
	// *********************************************************************************************************************************
	// ******** FETCH REMINDER PRIO *********************************************************************************
	// **********************************************************************************************************************************

	public int getReminderPrio(long rowId)
	{
		// Falls back to priority 0 when nothing was read.
		Long prio = (Long)getContentSingleItem(rowId, C_PRIO, CURSOR_FIELD_TYPE_INTEGER);
		if (prio != null)
		{
			return prio.intValue();
		}
		else {
			return 0;
		}
	}
	


	
	// *********************************************************************************************************************************
    // ******** FETCH COUNT OF REMINDERS ********************************************************************************************
    // **********************************************************************************************************************************
	
	private int getRemindersCount(int typeFilter, boolean isDeleted, boolean isFiredOff)
	{
		StringBuffer whereClause = new StringBuffer();
		// whereArgsList grows in step with the placeholders in whereClause and is turned into an
		// array only at the end.
		ArrayList<String> whereArgsList = new ArrayList<String>();
		String whereArgsArray[];
		String[] remindersCountColumn = {C_ID};
		Cursor cursor;
		int remindersCount = 0;
		// Flag text "1" selects soft-deleted rows, and "0" selects the rest.
		String deleted = (isDeleted) ? String.valueOf(FETCH_DELETED_YES) : String.valueOf(FETCH_DELETED_NO);
		
		whereClause.append(C_DELETED + "=?");
		whereArgsList.add(deleted);
		
		// Fired-off adds a condition that the alarm time is before the current moment, read once
		// here.
		if (isFiredOff)
		{
			whereClause.append(" AND " + C_ALARM_TIME + "< ?");
			Calendar c = Calendar.getInstance();
			whereArgsList.add(String.valueOf(c.getTimeInMillis()));
		}
		
		// Each case appends its conditions together with their arguments. For example, TYPE_PHONE
		// with isFiredOff false gives rdeleted=? AND type=? AND locationAlarmType = ? with
		// arguments 0, 2, 0, so location reminders of that type are not counted. TYPE_ALL only
		// removes countdown rows and keeps location reminders.
		switch (typeFilter)
		{
			// TYPE_LOCATION filters on locationAlarmType above 0 and places no condition on type.
			case TYPE_LOCATION:
				whereClause.append(" AND " + C_LOCATION_ALARM_TYPE + " > ?");
				whereArgsList.add("0");
				break;
				
			// All non-countdown types, limited to rows with locationAlarmType 0.
			case TYPE_ALL_WITHOUT_LOCATION:
				whereClause.append(" AND " + C_TYPE + "!=? AND " + C_LOCATION_ALARM_TYPE + " = ?");
				whereArgsList.add(String.valueOf(TYPE_COUNTDOWN));
				whereArgsList.add("0");
				break;
				
			case TYPE_ALL:
				whereClause.append(" AND " + C_TYPE + "!=?");
				whereArgsList.add(String.valueOf(TYPE_COUNTDOWN));
				break;
				
			default:
				whereClause.append(" AND " + C_TYPE + "=? AND " + C_LOCATION_ALARM_TYPE + " = ?");
				whereArgsList.add(String.valueOf(typeFilter));
				whereArgsList.add("0");
				break;
		}

 		
		whereArgsArray = whereArgsList.toArray(new String[whereArgsList.size()]);
	  	try {
		  	cursor = context.getContentResolver().query (COLReminderContentProvider.CONTENT_URI, remindersCountColumn, whereClause.toString(), whereArgsArray, null);
		  	if (cursor != null) {
		  		try {
		  			// Counts the cursor's rows, with only _id projected. A null cursor or an
		  			// SQLiteException leaves the count at 0.
		  			remindersCount = cursor.getCount();
		  		}
		  		finally {
		  			cursor.close();
		  		}
		  	}
	  	}
	  	catch (SQLiteException e) {
	  		log.e(TAG, "Can't get remindersCount from getRemindersCount()", e);
	  	}
	  	return remindersCount;
	}
	
	// *********************************************************************************************************************************
    // ******** GET REMINDER ID FROM COLUMN REMINDERTEXT IF type == DEFAULT START TEXT ********************************************************************************************
    // **********************************************************************************************************************************
	
	private long getIDFromColumnText(String text, int type) {
		String[] originalReminderColumn = {C_ID};
        // Matches rows whose note text equals text, of the given type, with an alarm time before
        // now, and returns the first _id. Unlike most lookups here, the not-found value is 0, not
        // -1.
        String whereClauseDatabaseColumn = C_NOTE + "=? AND " + C_TYPE + "= ? AND " + C_ALARM_TIME + "< ?";
        String[] whereArgs = {text, String.valueOf(type), String.valueOf(Calendar.getInstance().getTimeInMillis())};
        Cursor rCursor = context.getContentResolver().query(COLReminderContentProvider.CONTENT_URI, originalReminderColumn, whereClauseDatabaseColumn, whereArgs, null);
        long reminderId = 0;
        
        if (rCursor != null && rCursor.moveToFirst()) {
        	try {
        		reminderId = rCursor.getLong(rCursor.getColumnIndexOrThrow(C_ID));
        	}
        	catch (SQLException e) {
        		Log.e(TAG, "Error in getIDFromColumnText with rowId " + text + " and reminderType " + type, e);
        	}
        	finally {
        		rCursor.close();
        	}
        }
        
        return reminderId;
	}
	
	
	// *********************************************************************************************************************************
	// ******** GET A REMINDER CURSOR *********************************************************************************************
	// **********************************************************************************************************************************

	public Cursor fetchReminder(int id) 
	{
		// Returns an open cursor over one row with this fixed column list, which leaves out the
		// contact last name and lookup key, birthday, location, repeat-between and
		// repeat-from-dismiss columns. The caller must close it.
		String[] columns = new String[] {C_ID, C_TYPE, C_NOTE, C_CONTACT_URI, C_ALARM_TIME, C_CONTACT_NAME, C_CONTACT_NUMBER, C_NOTE2, C_DELETED, C_REPEAT_TYPE, C_NOTIFY_COUNT, C_ENTRY_TIME, C_PRIO, C_REPEAT_COUNT, C_REPEAT_DAYS, C_PICTURE_URI, C_REPEAT_UNTIL_TYPE, C_REPEAT_UNTIL_DATE, C_REPEAT_UNTIL_COUNT, C_REPEAT_UNTIL_CURRENT_COUNT};
		Cursor reminderCursor = getContentSingleItem(id, columns);
		return reminderCursor;
	}

	
	// *********************************************************************************************************************************
	// ******** GET A REMINDER CURSOR FOR AUTOCOMPLETE REMINDERTEXT *********************************************************************
	// **********************************************************************************************************************************

	public Cursor fetchReminders(String autoCompleteText) 
	{
		String topAlarmsColumn[] = new String[] {C_ID, C_NOTE};
        String whereClauseDatabaseColumn = C_TYPE + "= ?  AND " + COLDatabase.C_NOTE + " LIKE ?";
        // Appends % so the typed text acts as a prefix pattern for LIKE; for example, "Bu" becomes
        // "Bu%". Results are sorted by note text, and the open cursor goes to the caller, who must
        // close it.
        String[] whereArgs = {COLDatabase.C_TYPE, autoCompleteText+"%"};
        
        Cursor cursor = context.getContentResolver().query(COLReminderContentProvider.CONTENT_URI, topAlarmsColumn, whereClauseDatabaseColumn, whereArgs, COLDatabase.C_NOTE);
        
        return cursor;	
	}
	
	

	// *********************************************************************************************************************************
	// ******** GET ALL REMINDERS CURSOR *****************************************************************************
	// **********************************************************************************************************************************

	public Cursor fetchAllReminders(int fetchMode, int filterType, String orderByColumn, boolean isDescending, String typeColumn) 
	{
		// isDeleted stays false unless the mode is FETCH_DELETED_YES. The FETCH_FIRED_OFF case and
		// modes without a case all read rdeleted = 0.
		boolean isDeleted = false;
		Cursor allRemindersCursor;

		StringBuffer whereClause = new StringBuffer();
		ArrayList<String> whereArgsList = new ArrayList<String>();
		String whereArgsArray[];
		String orderBy;
		
		
		//SET "WHERE" STATEMENTS FOR FETCHMODES
		switch (fetchMode)
		{
			case FETCH_DELETED_NO:
				isDeleted = false;
				break;
				
			case FETCH_DELETED_YES:
				isDeleted = true;
				break;
				

			case FETCH_FIRED_OFF:
				break;
		}
		
		//SET FETCH FOR DELETED STATE
		whereClause.append(C_DELETED + "=?");
		whereArgsList.add(String.valueOf((isDeleted) ? 1 : 0));

		//Don't load parking countdown and prealarm reminders unless fetching them explicitly
		if (fetchMode != FETCH_PARKING_COUNTDOWN_AND_PARKING_PREALARM) {			
			// Countdown and prealarm rows are left out in every mode except
			// FETCH_PARKING_COUNTDOWN_AND_PARKING_PREALARM.
			whereClause.append(" AND " + C_TYPE + "!=?");
			whereArgsList.add(String.valueOf(COLDatabase.TYPE_COUNTDOWN));

			whereClause.append(" AND " + C_TYPE + "!=?");
			whereArgsList.add(String.valueOf(COLDatabase.TYPE_PREALARM));
		}
		
		//UPDATE THE WHERE STATEMENT IF FETCH MODE IS FIREDOFF
		if (fetchMode == FETCH_FIRED_OFF)
		{
			// Fired-off means an alarm time before the current moment.
			whereClause.append(" AND " + C_ALARM_TIME + "<?");
			Calendar c = Calendar.getInstance();
			whereArgsList.add(String.valueOf(c.getTimeInMillis()));
		}
		else if (fetchMode == FETCH_FIRED_OFF_AND_UPCOMING_TODAY)
		{
			// The cutoff is today at 23:59:59 plus 99 ms in the default time zone, so rows due
			// later today are included along with everything overdue.
			whereClause.append(" AND " + C_ALARM_TIME + "<?");
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 23);
			c.set(Calendar.MINUTE, 59);
			c.set(Calendar.SECOND, 59);
			c.set(Calendar.MILLISECOND, 99);
			whereArgsList.add(String.valueOf(c.getTimeInMillis()));
		}
		
		if (fetchMode == FETCH_GEOFENCES) {
			// This condition puts its value inline instead of using a placeholder, so it adds
			// nothing to whereArgsList.
			whereClause.append(" AND " + C_LOCATION_ALARM_TYPE + ">" + LOCATION_TYPE_ARRIVING);
		}

		//UPDATE THE WHERE CLAUSE IF TYPE IS SPECIFIED
		if (filterType != TYPE_ALL)
		{
			// Trace for FETCH_FIRED_OFF with TYPE_PHONE: rdeleted=? AND type!=? AND type!=? AND
			// rtime<? AND type=?, with arguments 0, 3, 4, the current time and 2.
			whereClause.append(" AND " + C_TYPE + "=?");
			whereArgsList.add(String.valueOf(filterType));
		}

		//DEFINE THE ORDER BY STETEMENT
		orderBy = orderByColumn + " ASC";
		if (isDescending) {
			orderBy = orderByColumn + " DESC";
		}
		
		whereArgsArray = whereArgsList.toArray(new String[whereArgsList.size()]);
		
		//GET THE CURSOR
		allRemindersCursor = context.getContentResolver().query(COLReminderContentProvider.CONTENT_URI, null, whereClause.toString(), whereArgsArray, orderBy);
		return allRemindersCursor;
	}

	
	
	/**
	 * Variant that takes a list of types, joined with OR inside one parenthesised group.
	 */
	public Cursor fetchAllReminders(int fetchMode, ArrayList<Integer> filterTypes, String orderByColumn, boolean isDescending, String typeColumn) 
	{
		boolean isDeleted = false;
		Cursor allRemindersCursor;

		StringBuffer whereClause = new StringBuffer();
		ArrayList<String> whereArgsList = new ArrayList<String>();
		String whereArgsArray[];
		String orderBy;
		
		
		//SET "WHERE" STATEMENTS FOR FETCHMODES
		switch (fetchMode)
		{
			case FETCH_DELETED_NO:
				isDeleted = false;
				break;
				
			case FETCH_DELETED_YES:
				isDeleted = true;
				break;
				

			case FETCH_FIRED_OFF:
				break;
		}
		
		//SET FETCH FOR DELETED STATE
		whereClause.append(C_DELETED + "=?");
		whereArgsList.add(String.valueOf((isDeleted) ? 1 : 0));

		//Restrict to any of the given types
		if (filterTypes != null) {
			whereClause.append(" AND (");
			for (int _typeTmp : filterTypes) {
				// The first type gets no OR because the clause so far, rdeleted=? AND (, does not
				// contain the column name "type"; after that, each added type=? does. For types 1
				// and 2 the group reads (type=? OR type=?). This check holds only while no earlier
				// condition names a column containing "type".
				if ((whereClause.indexOf(C_TYPE) != -1)) {
					whereClause.append(" OR ");
				}
				whereClause.append(C_TYPE + "=?");
				whereArgsList.add(String.valueOf(_typeTmp));
			}
			whereClause.append(")");
		}
		
		
		//Don't load parking countdown and prealarm reminders unless fetching them explicitly
		if (fetchMode != FETCH_PARKING_COUNTDOWN_AND_PARKING_PREALARM) {			
			// The type exclusions come after the OR group, so countdown and prealarm rows stay out
			// even when listed in filterTypes, except in
			// FETCH_PARKING_COUNTDOWN_AND_PARKING_PREALARM mode.
			whereClause.append(" AND " + C_TYPE + "!=?");
			whereArgsList.add(String.valueOf(COLDatabase.TYPE_COUNTDOWN));

			whereClause.append(" AND " + C_TYPE + "!=?");
			whereArgsList.add(String.valueOf(COLDatabase.TYPE_PREALARM));
		}
		
		//UPDATE THE WHERE STATEMENT IF FETCH MODE IS FIREDOFF
		if (fetchMode == FETCH_FIRED_OFF)
		{
			whereClause.append(" AND " + C_ALARM_TIME + "<?");
			Calendar c = Calendar.getInstance();
			whereArgsList.add(String.valueOf(c.getTimeInMillis()));
		}
		else if (fetchMode == FETCH_FIRED_OFF_AND_UPCOMING_TODAY)
		{
			whereClause.append(" AND " + C_ALARM_TIME + "<?");
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 23);
			c.set(Calendar.MINUTE, 59);
			c.set(Calendar.SECOND, 59);
			c.set(Calendar.MILLISECOND, 99);
			whereArgsList.add(String.valueOf(c.getTimeInMillis()));
		}

		//DEFINE THE ORDER BY STETEMENT
		orderBy = orderByColumn + " ASC";
		if (isDescending) {
			orderBy = orderByColumn + " DESC";
		}
		
		whereArgsArray = whereArgsList.toArray(new String[whereArgsList.size()]);

		//GET THE CURSOR
		allRemindersCursor = context.getContentResolver().query(COLReminderContentProvider.CONTENT_URI, null, whereClause.toString(), whereArgsArray, orderBy);
		return allRemindersCursor;
	}
	
	
	// *********************************************************************************************************************************
	// ******** GET ALL REMINDERS CURSOR SIMPLIFIED *****************************************************************************
	// **********************************************************************************************************************************

	public Cursor fetchAllReminders(int fetchMode, int filterType) {
		// Shortcut sorted by alarm time in ascending order.
		return fetchAllReminders(fetchMode, filterType, C_ALARM_TIME, false, null);
	}



	// *********************************************************************************************************************************
	// ******** GET A REMINDER MODEL                        ****************************************************************
	// **********************************************************************************************************************************

	public ReminderModel getReminder(int reminderID) {
		// A null projection reads every column, and the first row becomes a ReminderModel. Returns
		// null when the cursor is null or has no row. The cursor is closed in every case.
		Cursor reminderCursor = getContentSingleItem(reminderID, null);
		
		try {
			if (reminderCursor != null && reminderCursor.moveToFirst()) {
				return new ReminderModel(reminderCursor);
			}
		} finally {
			if (reminderCursor != null) {
				reminderCursor.close();
			}
		}
		
		return null;
	}
	
	
	
	// *********************************************************************************************************************************
	// ******** GET ALL REMINDERS                        ****************************************************************
	// **********************************************************************************************************************************

	public ArrayList<ReminderModel> getReminders(int fetchMode, int filterType) 
	{
		// Returns null when the provider returns no cursor, and otherwise a list, possibly empty,
		// of models in ascending alarm-time order. Callers must tell the two results apart.
		ArrayList<ReminderModel> reminderList = null;
		Cursor allRemindersCursor;
		
		allRemindersCursor = fetchAllReminders(fetchMode, filterType, C_ALARM_TIME, false, null);
		
		if (allRemindersCursor != null)
		{

			ReminderModel tempReminder;
			reminderList = new ArrayList<ReminderModel>();

			while(allRemindersCursor.moveToNext())
			{
				tempReminder = new ReminderModel(allRemindersCursor);
				reminderList.add(tempReminder);
			}
			allRemindersCursor.close();
					
		}
		
		return reminderList;
	}

	
	

	/**
	 * Same conversion for the multi-type fetch, with the same null versus empty-list distinction.
	 */
	public ArrayList<ReminderModel> getReminders(int fetchMode, ArrayList<Integer> filterTypes) {
		ArrayList<ReminderModel> reminderList = null;
		Cursor allRemindersCursor;
		
		allRemindersCursor = fetchAllReminders(fetchMode, filterTypes, C_ALARM_TIME, false, null);
		
		if (allRemindersCursor != null)
		{

			ReminderModel tempReminder;
			reminderList = new ArrayList<ReminderModel>();

			while(allRemindersCursor.moveToNext())
			{
				tempReminder = new ReminderModel(allRemindersCursor);
				reminderList.add(tempReminder);
			}
			allRemindersCursor.close();
					
		}
		
		return reminderList;
	}
	
	

	// *********************************************************************************************************************************
	// ******** BASIC GET A REMINDER CURSOR SIMPLIFIED *********************************************************************************
	// **********************************************************************************************************************************

	private Cursor getContentSingleItem(long rowId, String[] columns)
	{
        // Opens a cursor for one row addressed by id. Null columns means all columns, and the
        // caller must close the cursor.
        Uri rowUri = Uri.parse(COLReminderContentProvider.CONTENT_URI + "/" + rowId);
		return context.getContentResolver().query(rowUri, columns, null, null, null);
	}

	/**
	 * Selects how getContentSingleItem reads the value: INTEGER as a Long, FLOAT as a Float,
	 * STRING as a String. Callers cast the returned Object, so the constant must match that cast;
	 * asking for STRING and casting to Long would throw ClassCastException.
	 */
	private static final int CURSOR_FIELD_TYPE_INTEGER = 1;
	private static final int CURSOR_FIELD_TYPE_FLOAT = 2;
	private static final int CURSOR_FIELD_TYPE_STRING = 3;
			
	private Object getContentSingleItem(long rowId, String fetchColumn, int type)
	{
		String[] columns = new String[] {fetchColumn};
		Object returnValue = null;
		Long longValue;
        Uri rowUri = Uri.parse(COLReminderContentProvider.CONTENT_URI + "/" + rowId);
		Cursor cursor = context.getContentResolver().query(rowUri, columns, null, null, null);
		
		if (cursor != null) {
			try {
				// Returns null for a null cursor, no row, an unknown type constant, or any
				// exception while reading, including a column missing from the result.
				if (cursor.moveToFirst()) {
		            int columnIndex = cursor.getColumnIndexOrThrow(fetchColumn);
		            switch (type) {
		            	case CURSOR_FIELD_TYPE_FLOAT:
		            		returnValue = cursor.getFloat(columnIndex);
		            		break;
		            	case CURSOR_FIELD_TYPE_INTEGER:
		            		// Integer columns are read with getLong so that large values such as
		            		// millisecond times fit.
		            		longValue = cursor.getLong(columnIndex);
		            		returnValue = longValue;
		            		break;
		            	case CURSOR_FIELD_TYPE_STRING:
			            	returnValue = cursor.getString(columnIndex);
			            	break;
		            }
		        }
			}
			catch (Exception e) {
				Log.e(TAG, "Error on getContentSingleItem with rowID " + rowId, e);
			}
			finally {
				cursor.close();
			}
		}
		return returnValue;
	}
}
