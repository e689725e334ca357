/*
 * Runs as a DashClock extension that shows how many reminders of a chosen type exist and lists
 * their texts. onInitialize registers the reminders content URI with DashClock so that
 * onUpdateData runs again when that data changes. onUpdateData reads the display preference, gets
 * id-to-text pairs from loadReminders, picks the activity a click opens, and publishes the count
 * with a body built by buildSummary. The settings and database objects are created on first use
 * and reused on later updates.
 */
package com.obvero.reminder.widgets;

import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;
import android.util.SparseArray;

import com.obvero.reminder.AlarmList;
import com.obvero.reminder.COLDialog;
import com.obvero.reminder.MainActivity;
import com.obvero.reminder.R;
import com.obvero.reminder.provider.COLReminderContentProvider;
import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;

import app.common.ReminderPreferences;
import app.reminder.database.ReminderDatabase;

public class COLDashClockExtension extends DashClockExtension {

    private final String tag = "COLDashClockExtension";

    /**
     * Reminder database
     */
    private ReminderDatabase database;

    /**
     * App Settings
     */
    private ReminderPreferences settings;

    public COLDashClockExtension() {
        super();
    }

    @Override
    protected final void onInitialize(boolean isReconnect) {
        super.onInitialize(isReconnect);
        // Only the reminders URI is watched, so changes elsewhere do not trigger an update.
        String[] contentUris = { COLReminderContentProvider.REMINDERS_URI.toString() };
        // A failure is only logged (by the library), so the extension keeps running.
        addWatchContentUris(contentUris);
    }

    @Override
    protected final void onUpdateData(int reason) {
        if (settings == null)
            settings = new ReminderPreferences(this);

        int status = Integer.valueOf(
                settings
                        .getDashClockDisplay());

        // Maps each reminder id to its text; empty means the extension is hidden.
        SparseArray<String> texts;

        // The display preference selects which reminder type is listed
        switch (status) {
            // Preference 0 lists type 3, preference 1 lists type 0, and preference 2 lists type 4.
            // Any other value leaves the list empty.
            case 0:
                texts = loadReminders(3);
                break;
            case 1:
                texts = loadReminders(0);
                break;
            case 2:
                texts = loadReminders(4);
                break;
            default:
                texts = new SparseArray<String>();
                break;
        }


        int size = texts.size();


        ExtensionData data = null;
        Intent intent;

        if (size > 0) {

            switch (status) {
                case 0:
                    // Grouping only applies to more than one reminder. SparseArray keeps its keys
                    // sorted, so keyAt(0) is the lowest id, not the earliest by rtime.
                    if (settings.isGroupNotifications() && size > 1) {
                        intent = new Intent(this, AlarmList.class);
                    } else {
                        intent = new Intent(this, COLDialog.class);
                        intent.putExtra("id", texts.keyAt(0));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    break;
                case 1:
                case 2:
                    intent = new Intent(this, MainActivity.class);
                    break;
                default:
                    intent = new Intent(this, MainActivity.class);
                    break;
            }


            data = new ExtensionData();
            data.visible(true);
            data.icon(R.drawable.ic_dashclock);
            data.status(String.valueOf(size));
            data.expandedTitle(size + " reminders");
            String body = buildSummary(texts);
            data.expandedBody(body);
            data.clickIntent(intent);

        } else {
            // Hidden data is still published so that a count shown earlier is cleared once no
            // reminders remain.
            data = new ExtensionData();
            data.visible(false);
        }

        publishUpdate(data);
        // Runs only after publishing, so the changed flag for type 1 is cleared only once the new
        // data has been sent.
        settings.setDataChangedForType(false, 1);
    }

    /**
     * Loads the reminder texts of the given type, keyed by their id.
     */
    private SparseArray<String> loadReminders(int typ) {
        SparseArray<String> reminders = new SparseArray<String>();

        if (database == null) {
            database = new ReminderDatabase(this);
        }

        // Rows come back ordered by rtime, but the SparseArray re-sorts them by id.
        Cursor elements = database.queryReminders(typ, -1, "rtime", false, null);

        try {

            if (elements != null) {
                while (elements.moveToNext()) {
                    // A repeated _id overwrites the earlier text, so the count covers distinct ids
                    // only.
                    reminders.put(elements.getInt(elements
                            .getColumnIndex("_id")), elements.getString(elements
                            .getColumnIndex("rtext")));
                }
            }

        } catch (SQLException e) {
            // The reminders read before the error are still returned, so a partial list can be
            // shown.
            Log.e(tag, "SQLException in getReminders", e);
        } finally {
            // Closed in finally so the cursor is released even when reading fails.
            if (elements != null) {
                elements.close();
            }
        }

        return reminders;
    }

    /**
     * With 7 texts, last is 6, so texts 0 to 4 go on separate lines and then " + 2" is added. With
     * 5 or fewer texts, no count line is added.
     */
    private static String buildSummary(SparseArray<String> texts) {
        int last = texts.size() - 1;
        StringBuilder summary = new StringBuilder();
        // Lists the first five texts, the rest only as a count
        for (int i = 0; i <= 4 && i <= last; i++) {
            if (i > 0) {
                summary.append("\n");
            }
            summary.append(texts.valueAt(i));
        }
        if (last > 4) {
            summary.append("\n");
            summary.append(" + " + (last - 4));
        }
        return summary.toString();
    }

}
