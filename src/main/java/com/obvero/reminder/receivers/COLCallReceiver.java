/*
 * Offers a silent notification after a phone call, so the user can create a reminder for the
 * caller, and removes that notification about 15 seconds later. onReceive handles two actions: the
 * phone-state broadcast, which leads to showCallReminder, and a self-sent cancel broadcast
 * carrying mode 1, which leads to cancelNotification. showCallReminder posts the notification and
 * then calls scheduleCancelNotification, which sets an alarm that sends the cancel broadcast back
 * to this receiver. The notification id and both PendingIntent request codes are 99998, which ties
 * the posted notification, its tap intent and the cancel alarm together. onReceive stores the
 * context and preferences in fields, and the private helpers rely on them being set.
 */
package com.obvero.reminder.receivers;

import app.reminder.database.ReminderDatabase;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.os.BaseBundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.obvero.reminder.R;
import com.obvero.reminder.ReminderActivity;

import app.contacts.ContactHelper;
import app.contacts.ReminderTools;

import java.util.Calendar;

import app.common.DebugLogUploader;
import app.common.ReminderPreferences;
import app.common.ChannelIds;

import logging.Logger;

public class COLCallReceiver extends BroadcastReceiver
{
    /**
     * Set on each onReceive call; the private helpers read this field instead of taking a context
     * parameter.
     */
    private Context context;
    private ReminderPreferences preferences;
    /**
     * Created lazily in showCallReminder and kept for later calls on the same instance.
     */
    private ReminderDatabase reminderDatabase;

    @Override
    public void onReceive(Context context, Intent intent) {
        {
            this.context = context;
            preferences = new ReminderPreferences(context);
            DebugLogUploader.configureLogging(context, preferences.isDebug());
            Logger.info("COLCallReceiver", "COLCallReceiver onReceive called!");
            // A null action or any other action is only logged.
            if (intent.getAction() != null &&
                    (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED) ||
                            intent.getAction().equals("android.intent.action.PHONE_STATE_CANCEL_NOTIFICATION"))) {

                // Mode 1 is put only on the cancel broadcast built in scheduleCancelNotification;
                // phone-state broadcasts carry no mode extra and read the default 0.
                if(intent.getIntExtra("mode", 0) == 1)
                {
                    cancelNotification(context);
                    return;
                }
                // Nothing is shown unless the call-reminder preference is on and contacts may be
                // read.
                if (preferences.isPhoneCallReminder()) {
                    if(hasContactsPermission()){
                        showCallReminder(intent);
                    }
                }
            } else
                Logger.error("COLCallReceiver", "COLCallReceiver was called but with wrong action. " + intent.getAction());
        }
    }

    private void scheduleCancelNotification() {
        Calendar now = Calendar.getInstance();
        // The cancel time is now plus 15 seconds; for example, a call ending at 10:00:00 schedules
        // removal at 10:00:15.
        now.add(Calendar.SECOND, 15);
        Intent cancelIntent = new Intent(context, COLCallReceiver.class);
        cancelIntent.setAction("android.intent.action.PHONE_STATE_CANCEL_NOTIFICATION");
        cancelIntent.putExtra("mode", 1);
        // Because the request code is fixed and FLAG_UPDATE_CURRENT is set, the same pending
        // broadcast is reused, so a later call moves the existing alarm rather than adding
        // another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 99998, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | ReminderTools.getMutableFlag());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Logger.error("COLCallReceiver", "AlarmManager was null, cant' set new Alarm!");
            return;
        }
        // set() with RTC_WAKEUP is not exact, so the removal can arrive somewhat later than 15
        // seconds.
        alarmManager.set(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), pendingIntent);
    }

    private void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        if(notificationManager == null)
        {
            Logger.error("COLCallReceiver", "COLCallReceiver NotificationManager is null. Can't cancel notification!");
            return;
        }
        // 99998 is the same id that showCallReminder passes to notify.
        notificationManager.cancel(99998);
    }

    /**
     * Reads the context field, so it must only be called after onReceive has set it.
     */
    private boolean hasContactsPermission()
    {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
        {
            Logger.warn("COLCallReceiver", "Permission READ_CONTACTS was not given. Disable Quick Call Reminder and don't show a notification!");
            // A denied permission also switches the preference off, so later calls stop at the
            // preference check until the user enables it again.
            preferences.setPhoneCallReminder(false);
            return false;
        }
        return true;
    }

    private void showCallReminder(Intent intent) {
        NotificationManager notificationManager;
        TelephonyManager telephonyManager;

        if (intent == null) {
            Logger.error("COLCallReceiver", "No extras found in COLCallReceiver. Can't show the notification!");
            return;
        }
        BaseBundle bd = intent.getExtras();

        if (bd == null) {
            Logger.error("COLCallReceiver", "No extras found in COLCallReceiver. Can't show the notification!");
            return;
        }
        // A missing incoming-number extra reads as an empty string and ends the method below.
        String number = bd.getString(TelephonyManager.EXTRA_INCOMING_NUMBER, "");

        if (number.length() == 0) {
            Logger.error("COLCallReceiver", "Extra TelephonyManager.EXTRA_INCOMING_NUMBER not found in COLCallReceiver. Can't show the notification!");
            return;
        }

        notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Logger.error("COLCallReceiver", "Call Receiver was called, but NotificationManager was null!");
            return;
        }
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            Logger.error("COLCallReceiver", "Call Receiver was called, but TelephonyManager was null!");
            return;
        }
        Logger.debug("COLCallReceiver", "Call Receiver called with status: " + telephonyManager.getCallState());
        // Only show the reminder once the telephony is at rest again
        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            return;
        }
        Resources res = context.getResources();
        // Uses the silent channel and also clears sound and vibration on the builder.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ChannelIds.channelIdSilent);
        builder.setContentTitle(res.getString(R.string.phone_reminder));
        builder.setContentText(res.getString(R.string.add_phone_reminder));
        builder.setSmallIcon(R.drawable.ic_stat_automatic_phone_reminder);
        builder.setSound(null);
        builder.setVibrate(null);
        Intent activityIntent = new Intent(context, ReminderActivity.class);
        activityIntent.putExtra("view", 2);
        ContactHelper contactHelper = new ContactHelper(context);
        // Looks up the caller's name from the number; the name is used only when no matching
        // previous reminder is found.
        String number_name = contactHelper.getContact(number, 1).getName();
        if(reminderDatabase == null)
            reminderDatabase = new ReminderDatabase(context);

        int lastReminderId = -1;
        String lastNumber = "";
        try {
            // Last finished telephone reminder
            Cursor cursor = reminderDatabase.queryReminders(1, 2, "rtime", true, "1");
            // If no row comes back, lastReminderId stays -1 and lastNumber stays empty, which
            // forces the new-contact branch below.
            if(cursor != null && cursor.moveToFirst()) {
                lastReminderId = cursor.getInt(cursor.getColumnIndex("_id"));
                lastNumber = cursor.getString(cursor.getColumnIndex("rnumber"));
            }
            if(cursor != null)
                cursor.close();
        }catch (SQLException e){
            Logger.error("COLCallReceiver", "SQLException on read of last finished telephone reminder!", e);
        }

        // Whitespace is stripped from both numbers before the comparison, so "0123 456" and
        // "0123456" match.
        number = number.replaceAll("\\s+", "");
        lastNumber = lastNumber.replaceAll("\\s+", "");

        // If the caller matches the number of the last finished telephone reminder, the tap opens
        // that reminder by id. Otherwise, the activity receives the caller's name and number.
        if(!(TextUtils.isEmpty(number) || TextUtils.isEmpty(lastNumber)) && number.equals(lastNumber))
        {
            activityIntent.putExtra("id", lastReminderId);
        }else
        {
            activityIntent.putExtra("contactname", number_name);
            activityIntent.putExtra("contactnumber", number);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 99998, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | ReminderTools.getMutableFlag());
        builder.setContentIntent(pendingIntent);
        Notification instanceNotify = builder.build();
        // FLAG_AUTO_CANCEL removes the notification as soon as it is tapped.
        instanceNotify.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(99998, instanceNotify);
        // Runs only after the notification is posted, so none of the early returns above leaves a
        // cancel alarm behind.
        scheduleCancelNotification();
    }
}
