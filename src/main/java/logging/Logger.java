package logging;

import android.content.Context;
import android.util.Log;

/**
 * The app's logger: every message goes to logcat under its tag. The older names of this facade
 * (app.logging.Logger, logging.AppLog, ...) point here.
 */
public final class Logger {

    private static boolean debug;

    private Logger() {
    }

    /**
     * Turns the debug log on or off (the debug setting, see app.common.DebugLogUploader).
     */
    public static void configure(Context context, boolean enabled) {
        debug = enabled;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void w(String tag, String message) {
        warn(tag, message);
    }

    public static void warning(String tag, String message) {
        warn(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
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
