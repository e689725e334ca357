/*
 * Every query result is built from the static list that install fills, matched against the URI's
 * first path segment and segment count. phone_lookup matches one exact number. contacts/<id> gives
 * the contact row. Longer data paths list numbers. A bare data path gives birthday rows. Any other
 * URI gets null. Inserts, updates and deletes change nothing.
 */
package com.obvero.reminder;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the phone's contacts provider, holding a few people with their numbers and a
 * birthday. It answers the queries the app makes (phone lookup, contact by id, a contact's
 * numbers, number suggestions, birthday rows) and ignores other selections.
 */
public class FakeContacts extends ContentProvider {

    /**
     * Static so the provider instance Robolectric creates sees the rows install stored.
     */
    private static final List<Object[]> people = new ArrayList<>();

    /** Registers the provider with these people: {contactId, rawId, name, birthday, number...}. */
    public static void install(Object[]... rows) {
        // Cleared first, so only the rows of the latest install are served.
        people.clear();
        for (Object[] row : rows) {
            people.add(row);
        }
        // Registered under ContactsContract.AUTHORITY, so the app's content resolver queries for
        // contacts land here.
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        MatrixCursor cursor;
        // The last segment is the typed number; only people with that exact number string match.
        if (path.get(0).equals("phone_lookup")) {
            cursor = new MatrixCursor(new String[]{"_id", "display_name", "number"});
            for (Object[] p : people) {
                for (int i = 4; i < p.length; i++) {
                    if (p[i].equals(uri.getLastPathSegment())) {
                        cursor.addRow(new Object[]{p[0], p[2], p[i]});
                    }
                }
            }
        } else if (path.get(0).equals("contacts") && path.size() == 2) {
            // The lookup key is "key" followed by the contact id, and every match reports having a
            // phone number.
            cursor = new MatrixCursor(new String[]{"_id", "lookup", "display_name", "has_phone_number"});
            for (Object[] p : people) {
                if (String.valueOf(p[0]).equals(path.get(1))) {
                    cursor.addRow(new Object[]{p[0], "key" + p[0], p[2], "1"});
                }
            }
        } else if (path.get(0).equals("data") && path.size() > 1) {
            // A contact's numbers, or the numbers whose name starts with the typed text.
            cursor = new MatrixCursor(new String[]{"_id", "contact_id", "display_name", "data1", "data2", "lookup",
                    "data3", "is_primary"});
            // Only a four-segment path carries typed text; otherwise "" matches every name.
            String typed = path.size() == 4 ? path.get(3).toLowerCase() : "";
            for (Object[] p : people) {
                // A selection starting with contact_id keeps only the person whose id ends it,
                // e.g. "contact_id=7" keeps Anna.
                boolean wanted = selection == null || !selection.startsWith("contact_id") || selection.endsWith("=" + p[0]);
                // The name test sits in the loop condition, so a person whose name does not start
                // with the typed text adds no rows.
                for (int i = 4; wanted && i < p.length && ((String) p[2]).toLowerCase().startsWith(typed); i++) {
                    // Row ids are 1000 plus the index. The first number has phone type 2 (mobile)
                    // and is primary; each later one has type 3 (work).
                    cursor.addRow(new Object[]{1000 + i, p[0], p[2], p[i], i == 4 ? 2 : 3, "key" + p[0], null, i == 4 ? 1 : 0});
                }
            }
        } else if (path.get(0).equals("data")) {
            cursor = new MatrixCursor(new String[]{"_id", "contact_id", "raw_contact_id", "display_name", "data1",
                    "account_name", "account_type"});
            for (Object[] p : people) {
                // A selection starting with mimetype returns everyone's birthday; any other
                // selection matches the raw id in selectionArgs[0].
                if (selection.startsWith("mimetype") || String.valueOf(p[1]).equals(selectionArgs[0])) {
                    // data1 holds the birthday string; the row id is 100 plus the contact id, e.g.
                    // 107 for Anna.
                    cursor.addRow(new Object[]{100 + (long) p[0], p[0], p[1], p[2], p[3], "me@example.org", "google"});
                }
            }
        } else {
            // Null tells the resolver there is no result for this URI.
            return null;
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
