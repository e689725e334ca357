/*
 * Exposes the reminder SQLite tables through content URIs. A UriMatcher turns each path into an
 * integer code, and every CRUD method switches on that code to pick the table, join and row
 * filter, throwing IllegalArgumentException for codes it does not handle. Writes go through the
 * ReminderDatabase2 helper, then notify observers of the written URI and call
 * ReminderTools.setWelcomeShown; some reminder writes also send a widget update. Queries on
 * reminders and pre-alarms left-join idTable and alias columns through buildProjectionMap, and
 * cursors are registered for change notification on their query URI. onCreate must run first
 * because it sets the context, helper and tools that every other method uses.
 */
package com.obvero.reminder.provider;

import app.contacts.ReminderTools;
import app.reminder.database.PreAlarmDao;
import app.reminder.database.ReminderDatabase;
import app.reminder.database.ReminderDatabase2;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import logging.Logger;

public class COLReminderContentProvider extends ContentProvider {

	private final String logTag = "COLReminderContentProv.";

	private Context context;

    /**
     * Public URIs for clients; each path matches a pattern registered in the static block below.
     */
    public static final Uri UIDS_URI = Uri.parse("content://com.obvero.reminder.contentprovider/uids");

    public static final Uri REMINDERS_URI = Uri.parse("content://com.obvero.reminder.contentprovider/reminders");
    public static final Uri REMINDERS_FILTER_LABELS_URI = Uri.parse("content://com.obvero.reminder.contentprovider/reminders_filter_labels");
    public static final Uri PRE_ALARMS_URI = Uri.parse("content://com.obvero.reminder.contentprovider/preAlarms");

    public static final Uri LAST_LOCATIONS_URI = Uri.parse("content://com.obvero.reminder.contentprovider/lastLocations");

    public static final Uri LABELS_URI = Uri.parse("content://com.obvero.reminder.contentprovider/labels");
    public static final Uri REMINDER_LABELS_URI = Uri.parse("content://com.obvero.reminder.contentprovider/reminderLabels");
    public static final Uri LABELS_COUNT_URI = Uri.parse("content://com.obvero.reminder.contentprovider/labelsCount");

    /**
     * Maps content paths to integer codes; unregistered paths match NO_MATCH (-1) and fall through
     * to each method's default branch.
     */
    private static final UriMatcher URI_MATCHER;

    // DB
	private ReminderDatabase2 dbHelper;
    /**
     * Created in onCreate and used to send widget updates after reminder writes and to call
     * setWelcomeShown after delete, insert and update.
     */
    private ReminderTools reminderTools;

	static {
	
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

		// Codes 10, 20 and 21 cover idTable: all rows, one row by _id, and rows whose id_link
		// equals the number; "#" matches only a numeric segment.
		URI_MATCHER.addURI("com.obvero.reminder.contentprovider", "uids", 10);
		URI_MATCHER.addURI("com.obvero.reminder.contentprovider", "uids/#", 20);
		URI_MATCHER.addURI("com.obvero.reminder.contentprovider", "uids/reminderid/#", 21);

		// Codes 30 and 40 are colReminder and one reminder by _id; 31 joins reminders to their
		// label links and is handled only by query.
		URI_MATCHER.addURI("com.obvero.reminder.contentprovider", "reminders", 30);
		URI_MATCHER.addURI("com.obvero.reminder.contentprovider", "reminders/#", 40);
        URI_MATCHER.addURI("com.obvero.reminder.contentprovider", "reminders_filter_labels", 31);
		// Codes 50 and 60 are the preAlarms table and one pre-alarm by _id.
		URI_MATCHER.addURI("com.obvero.reminder.contentprovider", "preAlarms", 50);
		URI_MATCHER.addURI("com.obvero.reminder.contentprovider", "preAlarms/#", 60);

		// Codes 70 and 80 are the lastLocations table and one location by _id.
		URI_MATCHER.addURI("com.obvero.reminder.contentprovider", "lastLocations", 70);
		URI_MATCHER.addURI("com.obvero.reminder.contentprovider", "lastLocations/#", 80);

        // Codes 90 and 100 are the labels table and one label; 101 is the reminder-label link
        // table, and 102 is a link-to-reminder join handled only by query.
        URI_MATCHER.addURI("com.obvero.reminder.contentprovider", "labels", 90);
        URI_MATCHER.addURI("com.obvero.reminder.contentprovider", "labels/#", 100);
        URI_MATCHER.addURI("com.obvero.reminder.contentprovider", "reminderLabels", 101);
        URI_MATCHER.addURI("com.obvero.reminder.contentprovider", "labelsCount", 102);
	
	}

    /**
     * Builds the projection map for a join with idTable. Every key is a table-qualified column
     * such as "colReminder.x", mapped to "colReminder.x as x", so results carry plain names. With
     * true it maps ReminderDatabase.reminderColumns under colReminder; otherwise it maps
     * PreAlarmDao.allColumns under preAlarms. idTable columns are added the same way, except
     * idTable._id, which is aliased to _uid so it does not collide with the main table's _id.
     * Because the keys are qualified, a requested column only matches when written in that
     * qualified form.
     */
    private HashMap buildProjectionMap (boolean isColReminderMap) {
        int i = 0;
        HashMap projectionMap = new HashMap();
        if (isColReminderMap) {
            for (i = 0; i < ReminderDatabase.reminderColumns.length; i++) {
                String translatedColumnName = "colReminder." + ReminderDatabase.reminderColumns[i];
                projectionMap.put(translatedColumnName, translatedColumnName + " as " + ReminderDatabase.reminderColumns[i]);
            }
        } else {
            for (i = 0; i < PreAlarmDao.allColumns.length; i++) {
                String translatedColumnName = "preAlarms." + PreAlarmDao.allColumns[i];
                projectionMap.put(translatedColumnName, translatedColumnName + " as " + PreAlarmDao.allColumns[i]);
            }
        }
        //IDs from Id-Table
        for (i = 0; i < ReminderDatabase.idTableColumns.length; i++) {
            String translatedColumnName = "idTable." + ReminderDatabase.idTableColumns[i];
            if (ReminderDatabase.idTableColumns[i].equals("_id")) {
                projectionMap.put(translatedColumnName, translatedColumnName + " AS _uid");
            } else {
                projectionMap.put(translatedColumnName, translatedColumnName + " AS " + ReminderDatabase.idTableColumns[i]);
            }
        }
        return projectionMap;
    }

	/**
	 * Deletes rows chosen by the URI code and returns the number removed. Single-row codes take
	 * the id from the last path segment and, where supported, AND the caller's selection onto it.
	 * Every code that reaches the end notifies observers of the given URI and calls
	 * setWelcomeShown; an unknown code throws before anything is deleted.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		String id; 
		int count = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		switch (URI_MATCHER.match(uri)) {

			case 30:
				count = db.delete("colReminder", selection, selectionArgs);
                // A widget update is sent for code 30 only; the single-row reminder branch below
                // does not send one.
                reminderTools.sendWidgetUpdate(context);
				
				break;
			
			case 40:
				id = uri.getLastPathSegment();
		        if (TextUtils.isEmpty(selection)) {
		          // The id comes from the path and any caller selection is ANDed onto it, e.g.
		          // reminders/5 with selection X becomes "_id=5 and (X)".
		          count = db.delete("colReminder", "_id=" + id, null);
		        } else {
		          count = db.delete("colReminder", "_id=" + id + " and (" + selection + ")", selectionArgs);
		        }
		        break;

            case 50:
                count = db.delete("preAlarms", selection, selectionArgs);

                break;

            case 60:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    count = db.delete("preAlarms", "_id=" + id, null);
                } else {
                    count = db.delete("preAlarms", "_id=" + id + " and (" + selection + ")", selectionArgs);
                }

                break;

            case 80:
                id = uri.getLastPathSegment();
                // Uses the same id-plus-selection rule as code 40, written as a conditional
                // expression; lastLocations has no whole-table delete here.
                count = TextUtils.isEmpty(selection) ?
                        db.delete("lastLocations",
                                "_id=" + id, null)
                        : db.delete("lastLocations",
                        "_id=" + id + " and (" + selection + ")", selectionArgs);
                break;

            case 90:
                count = db.delete("labels", selection, selectionArgs);
                break;

            case 100:
                // Selection and selectionArgs are ignored here, so only the path id decides the
                // row.
                count = db.delete("labels",
                        "_id=" + uri.getLastPathSegment(),
                        null);
                break;

            case 101:
                count = db.delete("reminderLabels", selection, selectionArgs);
                break;

			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		
		}
		
		// The notification uses the exact URI passed in, for example reminders/5 rather than the
		// table URI.
		ContentResolver cr = context.getContentResolver();
		if (cr == null) {
			Logger.error(logTag, "ContentResolver was null!");
		} else {
			cr.notifyChange(uri, null);
		}

		// Called after every completed delete whatever the table, including deletes that removed 0
		// rows.
		reminderTools.setWelcomeShown(context);

		return count;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	/**
	 * Inserts one row for the collection codes and returns a relative Uri made of the path and the
	 * new row id; for example, a labels insert giving row 7 returns "labels/7", with no scheme or
	 * authority. SQLiteDatabase.insert returns -1 when the row cannot be written, which yields a
	 * path ending in "/-1". A caught SQLException makes the method return null.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		long rowID = 0;
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		Uri _uri = null;

		try {
			
			switch (URI_MATCHER.match(uri)) {
	
				case 10:
					// This branch is the only write path to idTable in this provider; the other
					// write methods have no uids codes.
					rowID = db.insert("idTable", null, values);
					_uri = Uri.parse("uids/" + rowID);
		
					break;
	
				case 30:
					rowID = db.insert("colReminder", null, values);
                    reminderTools.sendWidgetUpdate(context);
                    _uri = Uri.parse("reminders/" + rowID);
					break;

                case 50:
                    rowID = db.insert("preAlarms", null, values);
                    _uri = Uri.parse("preAlarms/" + rowID);
                    break;

                case 70:
                    rowID = db.insert("lastLocations", null, values);
                    _uri = Uri.parse("lastLocations/" + rowID);
                    break;

                case 90:
                    rowID = db.insert("labels", null, values);
                    _uri = Uri.parse("labels/" + rowID);
                    break;

                case 101:
                    rowID = db.insert("reminderLabels", null, values);
                    _uri = Uri.parse("reminderLabels/" + rowID);
                    break;
		
				default:
					throw new IllegalArgumentException("Unknown URI: " + uri);
			
			}

		} catch (SQLException ex) {
			Logger.error(logTag, "Can't write record for " + uri);
			_uri = null;
		}
		finally {
			// This runs inside finally, so even when an unknown URI throws or a SQLException is
			// caught, observers are notified and setWelcomeShown is called whether or not a row
			// was written.
			ContentResolver cr = context.getContentResolver();
			if (cr == null) {
				Logger.error(logTag, "ContentResolver was null!");
			} else {
				cr.notifyChange(uri, null);
			}

			reminderTools.setWelcomeShown(context);
		}

		return _uri;
	}

	@Override
	public boolean onCreate() {
		// The context is stored for use by every later call, and returning true reports that the
		// provider started.
		this.context = getContext();
		dbHelper = ReminderDatabase2.getInstance(context);
        reminderTools = new ReminderTools(context);
		return true;
	}

	/**
	 * Configures a SQLiteQueryBuilder for each code with tables or joins, an optional projection
	 * map and a WHERE fragment from the path id. It then runs the caller's projection, selection,
	 * arguments and sort order against the readable database, with no grouping. Code 10 is not
	 * queryable and throws.
	 */
	@Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

		int i;
        List<String> lProjectionList;

        switch (URI_MATCHER.match(url)) {
			
			case 20:
                builder.setTables("idTable");
                builder.appendWhere("idTable._id=" + url.getLastPathSegment());
				break;
			
			case 21:
				builder.setTables("idTable");
                builder.appendWhere("idTable.id_link=" + url.getLastPathSegment());
				break;
			
			case 30:
                builder.setProjectionMap(buildProjectionMap(true));
                // The LEFT JOIN keeps reminders without a matching idTable row, and their idTable
                // columns, including _uid, come back null. With the map set, a null projection
                // returns every mapped column.
                builder.setTables("colReminder LEFT JOIN idTable ON (idTable.id_link = colReminder._id AND idTable.id_type=0)");

              if (projection != null) {
                  lProjectionList = Arrays.asList(projection);
                  // "_id" exists in both joined tables, so it is qualified with colReminder to
                  // match the map key. The array is cloned so the caller's copy is untouched, and
                  // only the first "_id" is rewritten.
                  i = lProjectionList.indexOf("_id");
                  if (i > -1) {
                      projection = projection.clone();
                      projection[i] = "colReminder." + projection[i];
                  }
              }

                break;

            case 31: {
                if (projection == null) {
                    // No projection map is set here, so names pass straight to SQL, and the
                    // default colReminder.* keeps link columns out of the result. The inner join
                    // returns one row per matching reminderLabels row, so a reminder with two
                    // matching links appears twice.
                    projection = new String[]{"colReminder.*"};
                }
                builder.setTables("colReminder JOIN reminderLabels ON (colReminder._id = reminderLabels.reminderId)");
                break;
            }
			
			case 40:
                // joins table
                builder.setProjectionMap(buildProjectionMap(true));
                builder.setTables("colReminder LEFT JOIN idTable ON (idTable.id_link = colReminder._id AND idTable.id_type=0)");

                // appendWhere text is ANDed with the caller's selection, so reminders/5 restricts
                // the result to colReminder._id=5.
                builder.appendWhere("colReminder._id=" + url.getLastPathSegment());
                if (projection != null) {
                    projection = projection.clone();
                    // Unlike code 30, every requested name gets the colReminder. prefix; for
                    // example, {"_id","x"} becomes {"colReminder._id","colReminder.x"}.
                    for (i = 0; i < projection.length; i++) {
                        projection[i] = "colReminder." + projection[i];
                    }
                }
				break;

            case 50:
                // joins table
                builder.setProjectionMap(buildProjectionMap(false));
                // This is the same join as for reminders, but it matches idTable rows with
                // id_type=1 and maps columns from PreAlarmDao.allColumns.
                builder.setTables("preAlarms LEFT JOIN idTable ON (idTable.id_link = preAlarms._id AND idTable.id_type=1)");

                if (projection != null) {
                    lProjectionList = Arrays.asList(projection);
                    i = lProjectionList.indexOf("_id");
                    if (i > -1) {
                        projection = projection.clone();
                        projection[i] = "preAlarms." + projection[i];
                    }

                }

                break;

            case 60:
                // joins table
                builder.setProjectionMap(buildProjectionMap(false));
                // No projection rewrite happens here, so requested names must already be
                // qualified, such as "preAlarms._id", to match the map keys.
                builder.setTables("preAlarms LEFT JOIN idTable ON (idTable.id_link = preAlarms._id AND idTable.id_type=1)");

                builder.appendWhere("preAlarms._id=" + url.getLastPathSegment());

                break;

            case 70:

                builder.setTables("lastLocations");
                break;

            case 80:
                builder.setTables("lastLocations");

                builder.appendWhere("lastLocations._id=" + url.getLastPathSegment());
                break;

            case 90:
                builder.setTables("labels");
                break;

            case 100:
                builder.setTables("labels");
                builder.appendWhere("labels._id=" + url.getLastPathSegment());
                break;

            case 101: {
                if (projection == null) {
                    // The default selects only the labels side of the join, giving one label row
                    // per link row.
                    projection = new String[]{"labels.*"};
                }
                builder.setTables("reminderLabels JOIN labels ON reminderLabels.labelId = labels._id");
                break;
            }

            case 102: {
                // No projection or grouping is set here, so what is returned or counted depends
                // entirely on the caller's projection and selection.
                builder.setTables("reminderLabels JOIN colReminder ON colReminder._id = reminderId");
                break;
            }

			default:
				throw new IllegalArgumentException("Unknown URI: " + url);
		}

        // do the query
        Cursor c = builder.query(dbHelper.getReadableDatabase(), projection,
                selection, selectionArgs, null,
                null, sortOrder);
		
		// Registering the notification URI lets the cursor observe the notifyChange calls that the
		// write methods make for that URI.
		ContentResolver cr = context.getContentResolver();
		if (cr == null) {
			Logger.error(logTag, "ContentResolver was null!");
		} else {
			c.setNotificationUri(cr, url);
		}
		return c;
	}

	/**
	 * Updates rows for codes 30, 40, 60, 80 and 100 and returns the number changed; the other
	 * codes throw. Single-row codes build "_id=<id>" from the path and AND any selection onto it,
	 * except code 100.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		
		String id;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		
		switch (URI_MATCHER.match(uri)) {
			
			case 30:
				count = db.update("colReminder", values, selection, selectionArgs);
                // Both reminder branches send a widget update regardless of the count, so it also
                // fires when no row matched.
                reminderTools.sendWidgetUpdate(context);
				break;
			
			case 40:
				id = uri.getLastPathSegment();
			
				count = TextUtils.isEmpty(selection) ? db.update("colReminder", values, 
						"_id=" + id, null)
							: db.update("colReminder", values, 
									"_id=" + id + " and (" + 
											selection + ")", selectionArgs);
                reminderTools.sendWidgetUpdate(context);
				break;

            case 60:
                id = uri.getLastPathSegment();

                count = TextUtils.isEmpty(selection) ? db.update("preAlarms", values,
                        "_id=" + id, null)
                        : db.update("preAlarms", values,
                        "_id=" + id + " and (" +
                                selection + ")", selectionArgs);
                break;

            case 80:
                id = uri.getLastPathSegment();

                count = TextUtils.isEmpty(selection) ? db.update("lastLocations", values,
                        "_id=" + id, null)
                        : db.update("lastLocations", values,
                        "_id=" + id + " and (" +
                                selection + ")", selectionArgs);
                break;

            case 100:
                // Selection and selectionArgs are dropped, so only the path id picks the label.
                count = db.update("labels", values, "_id=" + uri.getLastPathSegment(), null);
                break;

			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		ContentResolver cr = context.getContentResolver();
		if (cr == null) {
			Logger.error(logTag, "ContentResolver was null!");
		} else {
			cr.notifyChange(uri, null);
		}

		// Called after each completed update, as in delete and insert, independent of the table or
		// the count.
		reminderTools.setWelcomeShown(context);
		return count;
	}

}
