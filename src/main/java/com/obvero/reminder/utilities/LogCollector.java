package com.obvero.reminder.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.COLTools;

/**
 * Send an intent to start logging and collecting relevant information to send.
 */
public class LogCollector extends Activity {

    /**
     * This prefix names the action and extras read by the external collector app and is also the
     * store search term, so it must match that app's package.
     */
    public static final String LOG_COLLECTOR_PACKAGE_NAME = "com.obvero.logcollector";

    /**
     * Collect log and show UI that sends it to the specified email address.
     */
    public static final String ACTION_SEND_LOG = LOG_COLLECTOR_PACKAGE_NAME + ".intent.action.SEND_LOG";

    /**
     * Additional info inserted into send intent.
     */
    public static final String EXTRA_ADDITIONAL_INFO = LOG_COLLECTOR_PACKAGE_NAME + ".intent.extra.ADDITIONAL_INFO";

    /**
     * Extra that may contain an alternative log filter specification.
     */
    public static final String EXTRA_FILTER_SPECS = LOG_COLLECTOR_PACKAGE_NAME + ".intent.extra.FILTER_SPECS";

    /**
     * Extra that contains the buffer type.
     */
    public static final String EXTRA_BUFFER = LOG_COLLECTOR_PACKAGE_NAME + ".intent.extra.BUFFER";

    /**
     * Extra that contains the log format.
     */
    public static final String EXTRA_FORMAT = LOG_COLLECTOR_PACKAGE_NAME + ".intent.extra.FORMAT";

    /**
     * Extra that describes and intent action to use to send the log.
     */
    public static final String EXTRA_SEND_INTENT_ACTION = LOG_COLLECTOR_PACKAGE_NAME + ".intent.extra.SEND_INTENT_ACTION";

    /**
     * Extra that contains the data field for the sending intent.
     */
    public static final String EXTRA_DATA = LOG_COLLECTOR_PACKAGE_NAME + ".intent.extra.DATA";

    /**
     * Whether to show any UI after obtaining log.
     */
    public static final String EXTRA_SHOW_UI = LOG_COLLECTOR_PACKAGE_NAME + ".intent.extra.SHOW_UI";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        COLTools tools = new COLTools(LogCollector.this);
        // The theme is applied before super.onCreate so the dialogs shown below use it.
        tools.setLanguageAndTheme(getBaseContext(), this);
        super.onCreate(savedInstanceState);
        collectAndSendLog();
    }

    /**
     * Collects the log and sends it to the developer
     */
    void collectAndSendLog() {
        // From Jelly Bean on use SendLog, below that the external Log Collector app
        if(COLTools.getFirmwareVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
            Intent intent = new Intent(LogCollector.this, SendLog.class);
            startingIntent(intent);
        } else {
            checkAndSendLogAPIOld();
        }
    }

    /**
     * Prüfe ob der LogCollector Service vorhanden ist
     * Only for API under JellyBean
     */
    private void checkAndSendLogAPIOld(){
        // First see if have access to the logcollector activity collecting stage.
        final Intent serviceCheckIntent = new Intent(ACTION_SEND_LOG);

        // See if there is a logcollector
        boolean logCollectorServiceAvailable = getPackageManager().queryIntentActivities(serviceCheckIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
        // In this branch only Cancel finishes the activity. OK opens a store search for the
        // collector package.
        if (!logCollectorServiceAvailable) {
            new AlertDialog.Builder(LogCollector.this)
                    .setTitle(getString(R.string.app_name))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage("Install the free COL Log Collector application to collect the device log and send it to the developer.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://search?q=pname:"+LOG_COLLECTOR_PACKAGE_NAME));
                            // NEW_TASK lets the store open in its own task.
                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(marketIntent);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        } else {
            // Order LogCollector to collect the log and send it to the developer
            new AlertDialog.Builder(LogCollector.this)
                    .setTitle(getString(R.string.app_name))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage("Run COL Log Collector application.\nIt will collect the device log and send it to logs@mail.example.\nYou will have an opportunity to review the data being sent.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The intent used for the lookup is the one that gets started, so the
                            // extras added in startingIntent go to the matched collector.
                            startingIntent(serviceCheckIntent);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Fills in the extras the collector reads: send via ACTION_SENDTO to a mailto URI, device info
     * built from device_info_fmt, and the "time" log format. The same extras go to SendLog on
     * newer systems.
     */
    private void startingIntent(Intent intent){
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_SEND_INTENT_ACTION, Intent.ACTION_SENDTO);
        intent.putExtra(EXTRA_DATA, Uri.parse("mailto:logs@mail.example"));
        intent.putExtra(EXTRA_ADDITIONAL_INFO, getString(R.string.device_info_fmt,
                COLTools.getVersion(getApplicationContext()),
                android.os.Build.MODEL, android.os.Build.VERSION.RELEASE, android.os.Build.DISPLAY));
        intent.putExtra(Intent.EXTRA_SUBJECT, "COL Reminder Application Log");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"logs@mail.example"});
        intent.putExtra(EXTRA_FORMAT, "time");
        // On the older path the lookup above ensured a handler exists, and the newer path names
        // SendLog explicitly. Finishing right after means this activity leaves no screen behind.
        startActivity(intent);
        finish();
    }
}
