/*
 * Handles Wearable messages: "showNotification" posts a notification built from a
 * semicolon-separated payload, and "dismissNotification" cancels one by id. Each action button on
 * the posted notification holds a PendingIntent that broadcasts to ActionReceiver with the id, the
 * action code and, for snoozes, the minutes. The payload id serves both as the notification id and
 * as the PendingIntent request code, so a later dismiss message with the same id removes the
 * notification.
 */
package com.obvero.reminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.UUID;

public class ShowNotificationListener extends WearableListenerService {

    /**
     * Message paths, matched without regard to case.
     */
    private static final String SHOW_NOTIFICATION = "showNotification";
    private static final String DISMISS_NOTIFICATION = "dismissNotification";

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        if (messageEvent.getPath().equalsIgnoreCase(SHOW_NOTIFICATION)) {
            // The payload bytes are decoded with the platform default charset.
            showNotification(new String(messageEvent.getData()));
        } else if (messageEvent.getPath().equalsIgnoreCase(DISMISS_NOTIFICATION)) {
            dismissNotification(new String(messageEvent.getData()));
        } else {
            // Any other path falls through to the base class.
            super.onMessageReceived(messageEvent);
        }
    }


    /**
     * The order matters: "%253B", an escaped literal "%3B", first passes the "%3B" step unchanged
     * and then becomes "%3B". In the reverse order it would end up as ";".
     */
    private static String unescapeField(String text) {
        return text.replace("%3B", ";").replace("%25", "%");
    }

    /**
     * The message is "id;title[;text[;isPreAlarm]]", for example "12;Meeting;Room 4;true". Fewer
     * than two fields or a non-numeric id throws. A '%' or ';' inside the title or text comes as
     * "%25" or "%3B".
     */
    private void showNotification(String message) {

        Resources res = getResources();

        // split drops trailing empty fields, so "12;Title;" gives two fields and an empty text,
        // while "12;Title;;true" gives four fields with an empty text.
        String[] data = message.split(";");

        int notifyId = Integer.valueOf(data[0]);
        String contentTitle = unescapeField(data[1]);

        String contentText = "";

        if (data.length >= 3)
            contentText = unescapeField(data[2]);


        Boolean isPreAlarm = false;

        // Only exactly four fields set the flag; five or more leave it false. Boolean.valueOf is
        // true only for "true" in any case.
        if (data.length == 4)
            isPreAlarm = Boolean.valueOf(data[3]);


        // Button labels for 10, 30 and 60 minutes, with the count also choosing the plural form,
        // plus a label for the next-day snooze.
        String snoozeMinutesTextFirst = res.getQuantityString(R.plurals.minutes, 10, 10);
        String snoozeMinutesTextSecond = res.getQuantityString(R.plurals.minutes, 30, 30);
        String snoozeMinutesTextThird = res.getQuantityString(R.plurals.minutes, 60, 60);
        String snoozeMinutesTextFourth = res.getString(R.string.tomorrow);


        // Put stuff together to create the notification
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this);

        // DEFAULT_ALL turns on the default sound, vibration and lights.
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher).
                setContentTitle(contentTitle).
                setContentText(contentText).
                setDefaults(Notification.DEFAULT_ALL).
                setGroup("COLWear");       // Group all notifications


        // A pre-alarm notification gets only the dismiss button, with no snooze choices.
        if (!isPreAlarm) {

            NotificationCompat.Action actionSnooze10 = new NotificationCompat.Action.Builder
                    (R.drawable.ic_action_snooze,
                            snoozeMinutesTextFirst,
                            createPendingIntentSnooze(notifyId, 10))
                    .build();

            // This button snoozes for 30 minutes.
            NotificationCompat.Action actionSnooze20 = new NotificationCompat.Action.Builder
                    (R.drawable.ic_action_snooze,
                            snoozeMinutesTextSecond,
                            createPendingIntentSnooze(notifyId, 30))
                    .build();

            NotificationCompat.Action actionSnooze30 = new NotificationCompat.Action.Builder
                    (R.drawable.ic_action_snooze,
                            snoozeMinutesTextThird,
                            createPendingIntentSnooze(notifyId, 60))
                    .build();

            // 1440 minutes is 24 hours, shown with the "tomorrow" label.
            NotificationCompat.Action actionSnoozeTomorrow = new NotificationCompat.Action.Builder
                    (R.drawable.ic_action_snooze,
                            snoozeMinutesTextFourth,
                            createPendingIntentSnooze(notifyId, 1440))
                    .build();

            notificationBuilder
                    .addAction(actionSnooze10)
                    .addAction(actionSnooze20)
                    .addAction(actionSnooze30)
                    .addAction(actionSnoozeTomorrow);
        }

        // Dismiss is added in every case, after any snooze buttons.
        String action = res.getString(R.string.dismiss);

        notificationBuilder.addAction(R.drawable.ic_stat_dismiss,
                action, createPendingIntentDismiss(notifyId));

        Notification notification = notificationBuilder.build();

        // Get an instance of the NotificationManager service
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Issue the notification with the notification manager.
        notificationManager.notify(notifyId, notification);
    }


    /**
     * The whole payload is the id, and it cancels the notification posted under that id; a
     * non-numeric payload throws.
     */
    private void dismissNotification(String message) {

        int notifyId = Integer.valueOf(message);

        // Get an instance of the NotificationManager service
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(notifyId);

    }

    /**
     * The value is stored under K_SNOOZE_TIME, and ActionReceiver sends it on as minutes.
     */
    private PendingIntent createPendingIntentSnooze(int notifyId, int seconds) {

        Intent snoozeIntent = new Intent(this, ActionReceiver.class);
        snoozeIntent.putExtra(ActionReceiver.K_ID, notifyId);
        snoozeIntent.putExtra(ActionReceiver.K_ACTION, ActionReceiver.ACTION_SNOOZE);
        snoozeIntent.putExtra(ActionReceiver.K_SNOOZE_TIME, seconds);
        // A random action makes each Intent distinct, so the five PendingIntents sharing request
        // code notifyId don't match one another, and FLAG_UPDATE_CURRENT cannot overwrite one
        // button's extras with another's.
        snoozeIntent.setAction(String.valueOf(UUID.randomUUID()));

        return PendingIntent.getBroadcast(this, notifyId, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * No snooze time is put in; ActionReceiver sends -1 for a dismiss.
     */
    private PendingIntent createPendingIntentDismiss(int notifyId) {

        Intent snoozeIntent = new Intent(this, ActionReceiver.class);
        snoozeIntent.putExtra(ActionReceiver.K_ID, notifyId);
        snoozeIntent.putExtra(ActionReceiver.K_ACTION, ActionReceiver.ACTION_DISMISS);
        snoozeIntent.setAction(String.valueOf(UUID.randomUUID()));

        return PendingIntent.getBroadcast(this, notifyId, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
