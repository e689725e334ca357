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
 * Test helper: the phone's contacts provider, holding a few people with a number and a birthday.
 * It answers the queries the app makes (phone lookup, contact by id, a contact's numbers,
 * birthday rows) and ignores other selections.
 */
public class FakeContacts extends ContentProvider {

    private static final List<Object[]> people = new ArrayList<>();

    /** Registers the provider with these people: {contactId, rawId, name, number, birthday}. */
    public static void install(Object[]... rows) {
        people.clear();
        for (Object[] row : rows) {
            people.add(row);
        }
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
        if (path.get(0).equals("phone_lookup")) {
            cursor = new MatrixCursor(new String[]{"_id", "display_name", "number"});
            for (Object[] p : people) {
                if (p[3].equals(uri.getLastPathSegment())) {
                    cursor.addRow(new Object[]{p[0], p[2], p[3]});
                }
            }
        } else if (path.get(0).equals("contacts") && path.size() == 2) {
            cursor = new MatrixCursor(new String[]{"_id", "lookup", "display_name", "has_phone_number"});
            for (Object[] p : people) {
                if (String.valueOf(p[0]).equals(path.get(1))) {
                    cursor.addRow(new Object[]{p[0], "key" + p[0], p[2], "1"});
                }
            }
        } else if (path.get(0).equals("data") && path.size() == 2) {
            cursor = new MatrixCursor(new String[]{"data1", "data2", "data3", "is_primary"});
            for (Object[] p : people) {
                if (selection.endsWith("=" + p[0])) {
                    cursor.addRow(new Object[]{p[3], 2, null, 1});
                }
            }
        } else if (path.get(0).equals("data")) {
            cursor = new MatrixCursor(new String[]{"_id", "contact_id", "raw_contact_id", "display_name", "data1",
                    "account_name", "account_type"});
            for (Object[] p : people) {
                if (selection.startsWith("mimetype") || String.valueOf(p[1]).equals(selectionArgs[0])) {
                    cursor.addRow(new Object[]{100 + (long) p[0], p[0], p[1], p[2], p[4], "me@example.org", "google"});
                }
            }
        } else {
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
