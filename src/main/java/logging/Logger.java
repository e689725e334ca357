package logging;

import android.content.Context;
import android.util.Log;

import com.hypertrack.hyperlog.HyperLog;

import java.io.File;

import app.contacts.LogFormatter;

/**
 * The app's logger: every message goes to logcat under its tag, and with the debug setting on
 * also to the debug log file (HyperLog, in LogFormatter's line format). The older names of this
 * facade (app.logging.Logger, logging.AppLog, ...) point here.
 */
public final class Logger {

    private Logger() {
    }

    /**
     * Turns the debug log on or off (the debug setting, see app.common.DebugLogUploader).
     */
    public static void configure(Context context, boolean enabled) {
        HyperLog.initialize(context, new LogFormatter(context));
        HyperLog.setLogLevel(enabled ? Log.VERBOSE : Log.ASSERT);
    }

    /**
     * The debug log so far, written to a file of the given name in the log folder.
     */
    public static File getLogFile(Context context, String fileName) {
        return HyperLog.getDeviceLogsInFile(context, fileName);
    }

    /**
     * The folder that getLogFile writes to ("" before the logging is configured).
     */
    public static String getLogPath() {
        File folder = HyperLog.getLogFolder();
        return folder == null ? "" : folder.getPath();
    }

    /**
     * Starts the debug log afresh: the lines kept so far are deleted.
     */
    public static void enable() {
        HyperLog.deleteLogs();
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
        HyperLog.d(tag, message);
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
        HyperLog.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
        HyperLog.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
        HyperLog.w(tag, message + "\n" + Log.getStackTraceString(throwable));
    }

    public static void w(String tag, String message) {
        warn(tag, message);
    }

    public static void warning(String tag, String message) {
        warn(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
        HyperLog.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
        HyperLog.e(tag, message + "\n" + Log.getStackTraceString(throwable));
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }

    public static void exception(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }

    public static void logException(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }

    public static void log(String tag, String message) {
        info(tag, message);
    }
}
