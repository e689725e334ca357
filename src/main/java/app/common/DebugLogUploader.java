package app.common;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;

import java.io.File;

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

    /**
     * Uploads the debug log to the app's storage under logs/MAIL/, and tells the callback how it
     * went.
     */
    public static void uploadLogs(Activity activity, UploadCallback callback, String mail) {
        File logFile = Logger.getLogFile(activity, "DebugLog.txt");
        FirebaseStorage.getInstance().getReference()
                .child("logs/" + mail + "/" + System.currentTimeMillis() + "_" + logFile.getName())
                .putFile(Uri.fromFile(logFile))
                .addOnSuccessListener(callback::onUploadSuccess)
                .addOnFailureListener(e -> callback.onUploadError(e, logFile));
    }

    public interface UploadCallback {
        void onUploadSuccess(UploadTask.TaskSnapshot taskSnapshot);

        void onUploadError(Exception e, File file);
    }
}
