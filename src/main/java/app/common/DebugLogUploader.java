package app.common;

import android.app.Activity;
import android.content.Context;

import logging.Logger;

/**
 * Turns the debug log on or off as the debug setting says, for every entry of the app.
 */
public class DebugLogUploader {

    public static void configureLogging(Context context, boolean debug) {
        Logger.configure(context.getApplicationContext(), debug);
    }

    /**
     * Called when an activity is attached: configures the debug log from the settings.
     */
    public static void uploadDebugLogs(Activity activity) {
        configureLogging(activity, new ReminderPreferences(activity).isDebug());
    }
}
