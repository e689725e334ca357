// Stand-in for HyperLog's LogFormat (com.hypertrack.hyperlog), which no registry serves: the line
// format of the file log. Only the members that the app calls; app.contacts.LogFormatter extends it.
package com.hypertrack.hyperlog;

import android.content.Context;

public class LogFormat {

    public LogFormat(Context context) {
    }

    /**
     * One line of the log file.
     */
    public String getFormattedLogMessage(String logLevelName, String tag, String message, String timeStamp,
                                         String senderName, String osVersion, String deviceUUID) {
        return timeStamp + " " + logLevelName + "/" + tag + ": " + message;
    }
}
