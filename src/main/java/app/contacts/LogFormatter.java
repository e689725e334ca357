/*
 * Formats each log line as timestamp, fixed build label, thread name, lowercased device brand and
 * manufacturer, then tag/classMethod and message; the methodName and exception arguments are not
 * included.
 */
package app.contacts;

import android.content.Context;
import android.os.Build;

import com.hypertrack.hyperlog.LogFormat;

public class LogFormatter extends LogFormat {

    /**
     * Read from Build once per formatter instance.
     */
    private String brand = Build.BRAND.toLowerCase();
    private String manufacturer = Build.MANUFACTURER.toLowerCase();

    public LogFormatter(Context context) {
        super(context);
    }

    @Override
    public String getFormattedLogMessage(String tag, String classMethod, String message, String timeStamp, String methodName, String threadName, String exception) {
        return timeStamp + " | 3.7.7.6(694) : "
                + threadName + " | "
                + brand + "/" + manufacturer + " | [" + tag + "/" + classMethod + "]: "
                + message;
    }
}
