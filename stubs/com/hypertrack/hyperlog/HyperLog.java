// Stand-in for HyperLog (com.hypertrack.hyperlog), which no registry serves: keeps the log lines
// of the levels asked for in a file of the app, and hands them out as a named file. Only the
// members that logging.Logger calls.
package com.hypertrack.hyperlog;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HyperLog {

    private static final String TAG = "HyperLog";
    private static File logFolder;
    private static File store;
    private static LogFormat format;
    private static int logLevel = Log.WARN;

    private HyperLog() {
    }

    public static void initialize(Context context, LogFormat logFormat) {
        logFolder = new File(context.getFilesDir(), "LogFiles");
        store = new File(context.getFilesDir(), "hyperlog.txt");
        format = logFormat;
    }

    /**
     * Lines below this level (android.util.Log's levels) are not kept.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void d(String tag, String message) {
        write(Log.DEBUG, "DEBUG", tag, message);
    }

    public static void i(String tag, String message) {
        write(Log.INFO, "INFO", tag, message);
    }

    public static void w(String tag, String message) {
        write(Log.WARN, "WARN", tag, message);
    }

    public static void e(String tag, String message) {
        write(Log.ERROR, "ERROR", tag, message);
    }

    private static synchronized void write(int level, String levelName, String tag, String message) {
        if (store == null || level < logLevel) {
            return;
        }
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        String line = format.getFormattedLogMessage(levelName, tag, message, timeStamp,
                Thread.currentThread().getName(), Build.VERSION.RELEASE, Build.MODEL);
        try (FileWriter writer = new FileWriter(store, true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            Log.e(TAG, "Can't write the log file", e);
        }
    }

    /**
     * The folder that getDeviceLogsInFile writes to; null before initialize.
     */
    public static File getLogFolder() {
        return logFolder;
    }

    /**
     * Copies the kept lines into fileName in the log folder and returns that file (empty when no
     * line was kept); null before initialize or when it can't be written.
     */
    public static synchronized File getDeviceLogsInFile(Context context, String fileName) {
        if (store == null) {
            initialize(context, new LogFormat(context));
        }
        File file = new File(logFolder, fileName);
        try {
            Files.createDirectories(logFolder.toPath());
            if (store.exists()) {
                Files.copy(store.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.write(file.toPath(), new byte[0]);
            }
            return file;
        } catch (IOException e) {
            Log.e(TAG, "Can't write " + file, e);
            return null;
        }
    }

    public static synchronized void deleteLogs() {
        if (store != null) {
            store.delete();
        }
    }
}
