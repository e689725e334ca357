/*
 * Builds, once per Context, the three paths used for backup: the app database file named "data",
 * the default shared-preferences XML derived from that path, and a COLReminder folder under
 * external storage. All three are parsed into Uris from plain file paths, and the getters return
 * them unchanged.
 */
package com.obvero.reminder.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

public class BackupPathHelper {

    public final static String PREF_NAME = "com.obvero.reminder_preferences.xml";
    private final Uri uriDB;
    private final Uri uriPreference;
    private final Uri uriInternalSDCard;

    public BackupPathHelper(Context context) {

        this.uriDB = Uri.parse(context.getDatabasePath("data").getPath());
        // Derived by renaming directories in the database path, e.g. .../databases/data becomes
        // .../shared_prefs/com.obvero.reminder_preferences.xml. This only matches while the
        // database file is named "data".
        this.uriPreference = Uri.parse(this.uriDB
                .toString()
                .replace("databases", "shared_prefs")
                .replace("shared_prefs/data",
                        "shared_prefs/" + PREF_NAME));

        // The folder name is appended to the external storage root, so this always ends in
        // "/COLReminder". Nothing here creates the folder.
        this.uriInternalSDCard = Uri.parse(Environment.getExternalStorageDirectory().toString() + "/COLReminder");
    }

    public Uri getUriDB() {
        return this.uriDB;
    }

    public Uri getUriPreference() {
        return this.uriPreference;
    }

    public String getPREF_NAME() {
        return PREF_NAME;

    }

    public Uri getUriInternalSDCard() {
        return this.uriInternalSDCard;
    }
}
