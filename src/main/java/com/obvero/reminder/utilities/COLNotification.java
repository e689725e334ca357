/*
 * Schedules reminder alarms with AlarmManager and turns fired reminders into status-bar
 * notifications, then cancels, dismisses, snoozes or reschedules them. Every alarm is a broadcast
 * PendingIntent to COLReceiver whose request code is a notify ID, so scheduling again or
 * cancelling with the same ID acts on the same alarm. The notification path is createNotification,
 * then buildNotification, which reads the instance fields preAlarmModel, audioManager, playSound,
 * playAlarmOnSilent and isRefreshGroupOnCancel set by earlier calls, so the order of those calls
 * matters. dismiss works out the next occurrence of a repeating reminder, and the channel methods
 * keep the per-priority and silent channels on API 26 and up.
 */
package com.obvero.reminder.utilities;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.obvero.reminder.AlarmList;
import com.obvero.reminder.COLCountDownDialog;
import com.obvero.reminder.COLDialog;
import com.obvero.reminder.MainActivity;
import com.obvero.reminder.R;
import com.obvero.reminder.db.COLDatabase;
import com.obvero.reminder.db.COLDatabasePreAlarms;
import com.obvero.reminder.helper.COLContact;
import com.obvero.reminder.helper.COLContactHelper;
import com.obvero.reminder.helper.COLDate;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.location.COLGeoFences;
import com.obvero.reminder.models.PreAlarmModel;
import com.obvero.reminder.models.ReminderModel;
import com.obvero.reminder.models.RepeatModel;
import com.obvero.reminder.receivers.COLReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

public class COLNotification {
    private final static String TAG = "COLNotification";
    /**
     * Shared by every reminder notification and the bundle summary when bundling is on, so the
     * system shows them as one group.
     */
    private final String GROUP_KEY_NOTIFICATION = "colReminderGroup";

    // Notification KEY Name
    public static final String K_NOTIFICATION_ID = "notifyId";
    /**
     * Extra holding the pre-alarm id; it is absent when the intent is for the main reminder
     * itself.
     */
    public static final String K_PRE_ID = "preId";
    /**
     * Put (as true) only on countdown alarm intents, which lets the receiver tell them apart from
     * reminder alarms.
     */
    public static final String K_IS_COUNTDOWN = "isCountDown";
    /**
     * Extra holding the countdown length in minutes; createUpdateCountDown uses it as the progress
     * bar maximum.
     */
    public static final String K_MINUTES_MAX = "minutesMaxTime";
    /**
     * Extra holding the reminder id; it is put on every alarm, dialog, popup and dismiss intent
     * built here.
     */
    public static final String K_ID = "id";

    // Wearable message paths
    private static final String WEAR_DISMISS_NOTIFICATION = "dismissNotification";
    private static final String WEAR_SHOW_NOTIFICATION = "showNotification";
    public static final String WEAR_UPDATE_PREFERENCES = "updatePreferences";


    /**
     * Fixed request code for the grouped content intent, so each grouped post reuses and updates
     * one PendingIntent instead of tying it to a single reminder id.
     */
    private static final int RC_GROUP_NOTIFICATION = -100;
    /**
     * Slot used for the grouped notification: getNotifyID returns it for every main reminder while
     * grouping is on, and cancelNotification and buildNotification cancel the literal 0 to clear
     * this same slot.
     */
    public static final int NOTIFICATION_NR_GROUP = 0;
    /**
     * Fixed ID for the shortcut notification from setShortCutIcon; cancelNotification handles this
     * ID on its own path.
     */
    public static final int NOTIFICATION_NR_SHORTCUT = 99999;
    /**
     * Fixed ID for the bundle summary posted by sendGroupSummaryNotificationAPI25 and removed by
     * cancelNotificationBundle.
     */
    public static final int NOTIFICATION_NR_BUNDLED = 99997;
    public static final int NOTIFICATION_NR_CALL_REMINDER = 99998;
    public static final int NOTIFICATION_NR_WIDGET_MIDNIGHT = -1000;


    private Context context;
    private COLDatabase db;
    private COLDatabasePreAlarms dbPre;
    private COLPreferences pref;
    private COLTools tools;
    private COLLog log;
    private AlarmManager am;
    /**
     * The constructor does not set this; createNotification and updateNotificationGroup fetch it
     * before they call buildNotification, which needs it for the ringer mode and the tone and
     * vibration helpers.
     */
    private AudioManager audioManager;
    private NotificationManager notificationManager;
    /**
     * Pre-alarm of the latest createNotification call, where null means the main reminder;
     * shouldGroup, getNotifyID, buildNotification and sendNotificationToWearApp all read it
     * instead of taking it as a parameter.
     */
    private PreAlarmModel preAlarmModel;

    /**
     * Only snooze reads this, to decide whether to show its confirmation toast.
     */
    private boolean showToastMessages = true;
    /**
     * When false, buildNotification uses the silent channel, sets no tone or vibration, and skips
     * the popup and the group re-alert step.
     */
    private boolean playSound = true;
    /**
     * Only setNotificationTone sets this to true, and no shown code sets it back to false, so once
     * it is on it stays on for the rest of this instance's life.
     */
    private boolean playAlarmOnSilent = false;
    /**
     * Set to true only by updateNotificationGroup, and no shown code resets it; while true,
     * buildNotification shows no popup, skips the cancel-and-wait step, and
     * sendNotificationToWearApp sends nothing.
     */
    private boolean isRefreshGroupOnCancel = false;


    public static final int NOTIFY_REMINDER_TYPE = 0;
    public static final int NOTIFY_PREALARM_TYPE = 1;
    public static final int NOTIFY_COUNTDOWN_TYPE = 2;

    /**
     * Creates the preference, tool, log and database helpers and takes the alarm and notification
     * system services; the audio manager is left for the notification methods to fetch.
     */
    public COLNotification(Context c) {
        this.am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        this.context = c;
        this.pref = new COLPreferences(context);
        this.tools = new COLTools(context);
        this.log = new COLLog(context);
        this.db = new COLDatabase(context);
        this.dbPre = new COLDatabasePreAlarms(context);
        this.notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Runs the main constructor first, then overrides the two flags, so toasts and sound can be
     * turned off for this instance.
     */
    public COLNotification(Context c, boolean showToastMessages, boolean playSound) {
        this(c);
        this.showToastMessages = showToastMessages;
        this.playSound = playSound;
    }


    public void setShowToastMessages(boolean showToastMessages) {
        this.showToastMessages = showToastMessages;
    }

    public void setPlaySound(boolean playSound) {
        this.playSound = playSound;
    }

///////////////////////////////////////////////////////////////////////////
///////////////// Public Alarm Manager Methods /////////////////////////////
////////////////////////////////////////////////////////////////////////////


    public void addAlarm(long notifyID, long reminderID, long triggerTime, int prio) {
        // The request code is notifyID, so scheduling the same notify ID again replaces the
        // earlier alarm, and cancelAlarmManager(notifyID) finds it, since PendingIntent matching
        // ignores extras.
        PendingIntent pendingIntent = createPendingIntent(notifyID, reminderID);

        // Lazily recreates the preferences helper if it is missing, because the unread-reminder
        // settings below depend on it.
        if (pref == null)
            pref = new COLPreferences(context);

        // Below API 19, an active unread-reminder setting for this priority gives a repeating
        // alarm that keeps firing by itself. From API 19 on, the alarm fires once and
        // addNextRepeatingAlarm schedules the next one.
        if (Build.VERSION.SDK_INT < 19 && pref.isReminderActive(prio)) {
            log.i(TAG, "Setting a repeating alarm!");
            log.i(TAG, "IntervalOfReminder: " + pref.getReminderInterval(prio));

            // The interval is in minutes; the 60L and 1000L factors make the product a long in
            // milliseconds, so 5 minutes gives 300000 ms.
            am.setRepeating(AlarmManager.RTC_WAKEUP,
                    triggerTime,
                    pref.getReminderInterval(prio) * 60L * 1000L,
                    pendingIntent);

        } else {
            log.i(TAG, "Setting onetime alarm for reminderNotifyID " + notifyID + " at " + COLDate.formatDateTime(this.context, triggerTime, 0));

            // Uses the most exact call the platform offers: API 23 and up also fires during idle
            // (Doze) mode, API 19 to 22 fires exactly, and older releases use plain set.
            if (Build.VERSION.SDK_INT >= 23)
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            else if (Build.VERSION.SDK_INT >= 19)
                am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            else
                am.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }
        log.i(TAG, "ReminderID: " + reminderID);
        log.i(TAG, "NotificationID: " + notifyID);

        log.i(TAG, "NotificationTime: " + COLDate.formatDateTime(this.context, triggerTime, 0));
        log.i(TAG, "NotificationPrio: " + prio);
        log.i(TAG, "Reminder Active: " + pref.isReminderActive(prio));
    }

    /**
     * Asks the pre-alarm table for the reminder's next pre-alarm and schedules it. It returns true
     * only when one was found and scheduled; a null reminder or no pending pre-alarm logs and
     * returns false.
     */
    public boolean addNextPreAlarm(ReminderModel reminderModel) {
        PreAlarmModel preAlarm;
        boolean nextPreAlarmFound = false;

        if (reminderModel == null)
            log.e(TAG, "addNextPreAlarm(ReminderModel) reminderModel was null!");
        else {
            // Only the single next pre-alarm is scheduled here; later ones are picked up by
            // calling this again, as dismiss does after it reschedules.
            preAlarm = dbPre.getNextPreAlarm(reminderModel.get_id());
            if (preAlarm == null)
                log.i(TAG, "No PreAlarm available");
            else {
                addPreAlarm(preAlarm, reminderModel);
                log.i(TAG, "PreAlarm " + preAlarm.get_id() + " ADD with Notification id " + reminderModel.get_id());
                nextPreAlarmFound = true;
            }
        }
        return nextPreAlarmFound;
    }

    /**
     * A reminder id with no record gives a null model, and the overload above then returns false.
     */
    public boolean addNextPreAlarm(int reminderID) {
        return addNextPreAlarm(this.db.getReminder(reminderID));
    }

    private void addPreAlarm(PreAlarmModel preAlarm, ReminderModel reminderModel) {
        // Keyed by the pre-alarm's own notify ID, so it does not replace the main reminder's
        // alarm. Both ids go into the intent so the receiver can rebuild the pre-alarm
        // notification.
        PendingIntent pendingIntent = createPendingIntent(preAlarm.getNotifyId(), reminderModel.get_id(), preAlarm.get_id());

        if (Build.VERSION.SDK_INT >= 23)
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, preAlarm.getAlarmTime(), pendingIntent);
        else if (Build.VERSION.SDK_INT >= 19)
            am.setExact(AlarmManager.RTC_WAKEUP, preAlarm.getAlarmTime(), pendingIntent);
        else
            am.set(AlarmManager.RTC_WAKEUP, preAlarm.getAlarmTime(), pendingIntent);

        log.i(TAG, "ALARM FOR PRE ALARM, NotificationID: " + preAlarm.getNotifyId() +
                ", PreAlarmTime: " + COLDate.formatDateTime(this.context, preAlarm.getAlarmTime(), 0) +
                ", ReminderID: " + reminderModel.get_id() + ", PreAlarmID: " + preAlarm.get_id());
    }

    /**
     * Starts a repeating alarm right away that fires every 60000 ms. RTC, unlike RTC_WAKEUP, does
     * not wake a sleeping device. Each firing carries the countdown flag and maxMinutes, and
     * createUpdateCountDown cancels it through cancelAlarmManager once the time is up, so notifyId
     * must be the same ID that method reads from the database.
     */
    public void addAlarmCountDown(long notifyId, int reminderId, int maxMinutes) {
        PendingIntent pendingIntent = createPendingIntentCountDown(notifyId, reminderId, maxMinutes);
        Calendar calendar = Calendar.getInstance();
        am.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), 60000L, pendingIntent);
    }

    /**
     * Rebuilds a PendingIntent with the same component, a null action and the same request code.
     * That matches any alarm made by the createPendingIntent variants for this ID, whatever extras
     * it had, so all of them can be cancelled by notify ID alone.
     */
    public void cancelAlarmManager(long notifyID) {
        PendingIntent pendingIntent = createPendingIntent(notifyID);
        am.cancel(pendingIntent);
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////  Notification Bar Methods  ////////////////////////////////
    /////////////////////////////////////////////////////////////////////////
    public void cancelNotificationBundle() {
        // Removes only the bundle summary; the child notifications are cancelled one by one by
        // cancelNotification.
        notificationManager.cancel(NOTIFICATION_NR_BUNDLED);
    }

    public void cancelNotification(long notifyID) {
        // The shortcut notification has no reminder behind it, so it is removed with no count
        // update, broadcast or wearable message.
        if (notifyID == NOTIFICATION_NR_SHORTCUT) {
            log.i(TAG, "Cancel of ShortcutIcon!");
            notificationManager.cancel(NOTIFICATION_NR_SHORTCUT);

        } else {
            // Counts what is still fired off at the time of the call; dismiss deletes or
            // reschedules the reminder first, so the count no longer includes it.
            int reminderCount = db.getFiredOffRemindersCount();

            tools.updateTeslaUnreadCount(reminderCount);

            // Maps the notify ID back to a reminder. Pre-alarm notify IDs may find no reminder,
            // and a null result goes to the general branch below.
            ReminderModel reminder = db.getReminder(db.getReminderIdFromNotifyId(notifyID));
            // Type 3 reminders only lose their own notification, with no group refresh, bundle
            // handling, broadcast or wearable removal.
            if (reminder != null && reminder.getType() == 3) {
                notificationManager.cancel((int) notifyID);
            } else {
                // With grouping on, the shared group slot is 0. A notifyID of 0 is the group
                // itself and falls to the plain cancel below; any other ID is cancelled and then
                // the group is rebuilt for the remaining reminders, or slot 0 is cleared when none
                // are left.
                if (pref.isGroupNotificatonEnabled() && notifyID != 0) {
                    notificationManager.cancel((int) notifyID);
                    if (reminderCount > 0) {
                        updateNotificationGroup(notifyID);
                    } else {
                        notificationManager.cancel(0);
                    }
                } else {
                    notificationManager.cancel((int) notifyID);
                }

                // The bundle summary goes away when nothing is fired off any more, or when the
                // caller passes the bundle ID itself (99997 is NOTIFICATION_NR_BUNDLED).
                if (pref.isBundleNotifications() && (reminderCount == 0 || notifyID == 99997)) {
                    cancelNotificationBundle();
                }

                log.i(TAG, "Sending Broadcast com.obvero.reminder.intent.action.DIALOG");
                // Local broadcast carrying the cancelled notify ID, so that in-app receivers of
                // this action can react to the cancel.
                Intent intentNotificationCanceled = new Intent("com.obvero.reminder.intent.action.DIALOG");
                intentNotificationCanceled.putExtra(K_NOTIFICATION_ID, notifyID);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentNotificationCanceled);

                removeNotificationFromWearApp((int) notifyID);
            }
        }
    }

    /**
     * Each ID goes through the full cancelNotification path, so each one re-reads the count,
     * broadcasts and messages the wearable on its own.
     */
    private void cancelNotifications(ArrayList<Integer> notificationIds) {
        for (int i : notificationIds)
            cancelNotification(i);
    }

    /**
     * Collects the notify ID of every fired-off reminder first and cancels them afterwards; with
     * zero fired off it only logs.
     */
    public void cancelAllNotifications() {
        if (db.getFiredOffRemindersCount() == 0) {
            log.i(TAG, "No fired off reminders active!");
        } else {
            ArrayList<Integer> notifyIDs = new ArrayList<>(db.getFiredOffRemindersCount());
            ReminderModel reminderModel;
            for (int i : db.getFiredOffRemindersIDs()) {
                reminderModel = db.getReminder(i);
                notifyIDs.add(reminderModel.getNotifyId());
            }

            cancelNotifications(notifyIDs);
        }
    }

    public void createNotification(ReminderModel reminderModel, PreAlarmModel preAlarm) {
        int reminderCount;

        log.i(TAG, "====== CREATE NEW NOTIFICATION ======");
        log.i(TAG, "Creating Notification for Reminder/Notify ID: " + reminderModel.get_id() + "/" + reminderModel.getNotifyId());

        // Fetched on every call because buildNotification and the tone and vibration helpers read
        // the ringer mode through this field.
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Must be stored before shouldShowPreAlarm runs on the next line, because that method
        // reads the field and not a parameter.
        this.preAlarmModel = preAlarm;

        // A pre-alarm whose time is already past, as judged by shouldShowPreAlarm, only logs; no
        // notification is built and no alarm is scheduled.
        if (preAlarm != null && (!shouldShowPreAlarm(reminderModel))) {
            log.i(TAG, "PreAlarm ID: " + this.preAlarmModel.get_id());
        } else {

            // A location reminder has now fired, so its geofence, registered under the reminder's
            // notify ID, is removed.
            if(reminderModel.getLocationAlarmType() > 0) {
                // DEACTIVATE GEOFENCE
                COLGeoFences geoFences = new COLGeoFences(context);
                geoFences.removeGeofence(reminderModel.getNotifyId());
            }

            reminderCount = db.getFiredOffRemindersCount();
            tools.updateTeslaUnreadCount(reminderCount);

            // The bundle summary is posted before the child notification so the group has a
            // summary, with the current fired-off count in its text.
            if (pref.isBundleNotifications())
                sendGroupSummaryNotificationAPI25(reminderModel.getPriority(), reminderCount);

            buildNotification(reminderModel);

            // Only main reminders get an unread re-reminder alarm; because of the &&
            // short-circuit, addUnreadNotificationReminderAlarm is not called at all for
            // pre-alarms.
            if (this.preAlarmModel == null && (!addUnreadNotificationReminderAlarm(reminderModel)))
                log.i(TAG, "Unread Notification Reminder not active or count was exceeded!");
        }
    }

    private void buildNotification(ReminderModel reminderModel) {
        // Create notification manager instance
        log.i(TAG, "==> buildNotification with " + isRefreshGroupOnCancel);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this.context);

        // Create notification builder
        NotificationCompat.Builder mBuilder = null;

        // With sound, the builder uses the channel for the reminder's priority; without sound, it
        // uses the silent channel, which on API 26 and up is what keeps the post quiet.
        if (this.playSound)
            mBuilder = getNotificationBuilder(reminderModel.getPriority());
        else
            mBuilder = getNotificationBuilder(Const.NOTIFY_CHANNEL_ID_SILENT);

        if (pref.isBundleNotifications())
            mBuilder.setGroup(GROUP_KEY_NOTIFICATION);

        // Grouped posts reuse ID 0, and with onlyAlertOnce an update to a live ID would not alert
        // again. That is why the group slot is cancelled further down before a new post that
        // should sound.
        if (pref.isGroupNotificatonEnabled()) {
            log.i(TAG, "Group Notification is enabled, setOnlyAlertOnce = true!");
            mBuilder.setOnlyAlertOnce(true);
        }

        mBuilder.setColor(ContextCompat.getColor(this.context, R.color.app_color));

        mBuilder = setNotificationTitleAndText(mBuilder, reminderModel, this.preAlarmModel);

        // Up to API 25, sound, vibration and lights are set on the builder. The tone goes first so
        // that vibration mode 2 in setNotificationVibrateMode can remove it again. On API 26 and
        // up the channel decides these, except that the tone is still set on the builder when
        // tools reports a Huawei device on Oreo.
        if (Build.VERSION.SDK_INT <= 25) {
            if (this.playSound)
                mBuilder = setNotificationVibrateMode(setNotificationTone(mBuilder, reminderModel), reminderModel);
            else {
                mBuilder.setSound(null);
                mBuilder.setVibrate(null);
            }

            mBuilder.setLights(Color.GREEN, 300, 1000);
            log.i(TAG, "LED Light on - Blinking");
        } else if (tools.isHuaweiOreo() && this.playSound)
            mBuilder = setNotificationTone(mBuilder, reminderModel);

        // The alternative status icon is used only up to API 19, even when the preference is on.
        if (pref.isAlternativeNotifyIconActive() && Build.VERSION.SDK_INT <= 19)
            mBuilder.setSmallIcon(R.drawable.ic_stat_icon_alternative);
        else
            mBuilder.setSmallIcon(R.drawable.ic_status_icon);

        mBuilder.setContentIntent(getContentIntent(reminderModel, this.preAlarmModel));

        mBuilder = setNotificationActions(mBuilder, reminderModel, this.preAlarmModel);

        // Picks the style here (inbox, big picture or plain); the flags below are then added to
        // whichever notification was built.
        Notification n = getNotification(mBuilder, reminderModel);

        // FLAG_NO_CLEAR keeps the notification when the user clears all notifications, so it goes
        // away only through the dismiss, snooze or cancel paths.
        n.flags |= Notification.FLAG_NO_CLEAR;
        if (Build.VERSION.SDK_INT <= 25)
            n.flags |= Notification.FLAG_SHOW_LIGHTS;

        // Pre-alarms use their own ID; with grouping on, every main reminder posts to slot 0 and
        // replaces the previous entry.
        int notifyId = getNotifyID(reminderModel, this.preAlarmModel);

        // Workaround: temporarily switch to ringer mode NORMAL and restore the old mode afterwards
        int ringerMode = audioManager.getRingerMode();

        // IMPORTANT notification.streamType is deprecated for API >= 26, means getNotification().audioStreamType won't work!!
        if (Build.VERSION.SDK_INT <= 25) {
            // playAlarmOnSilent is set by setNotificationTone when the sound-always workaround
            // applies. On API 24 and up the ringer switch is attempted only with notification
            // policy access, which changing the ringer mode there may require; below 24 no check
            // is made.
            if (this.playAlarmOnSilent && ((Build.VERSION.SDK_INT >= 24 && isNotificationPolicyAccessGranted()) || Build.VERSION.SDK_INT < 24)) {
                log.i(TAG, "Workaround, setting ringer mode to NORMAL!");
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        }

        log.i(TAG, "Reminder NotifyID ===> " + notifyId);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = getNotificationChannel(reminderModel.getPriority());
            if (channel != null)
                log.i(TAG, "Notification Sound ===> " + channel.getSound());
        } else {
            log.i(TAG, "Notification StreamType ===> " + n.audioStreamType);
            log.i(TAG, "Notification Sound ===> " + n.sound);
        }

        // The popup opens only on a reminder's first firing (notify count 0), never during a group
        // rebuild, and only when sound is on.
        if (pref.isShowPopup() && !isRefreshGroupOnCancel && playSound && reminderModel.getNotifyCount() == 0)
            showPopup(reminderModel, this.preAlarmModel);


        // Removing slot 0 and waiting one second makes the following post a new notification, so
        // it alerts despite onlyAlertOnce; a rebuild after a cancel skips this so it stays quiet.
        // The sleep blocks the calling thread.
        if (pref.isGroupNotificatonEnabled() && !isRefreshGroupOnCancel && playSound) {
            log.i(TAG, "Cancel Group Notification to make sound afterwards");
            notificationManagerCompat.cancel(0);

            // Sleep to give system some time to processing
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                log.e(TAG, "Cancel Group Notification Thread.sleep has crashed!", e);
            }
        }

        log.i(TAG, "Send Notification with notifyId " + notifyId);
        // A failed post is logged together with its sound Uri, and the method carries on with the
        // ringer restore, wearable and widget steps.
        try {
            notificationManagerCompat.notify(notifyId, n);
        } catch (Exception e) {
            log.e(TAG, "Exception on Notify, can't show notification!!", e);
            log.e(TAG, "Notification Uri was: " + n.sound);
        }

        // Workaround
        if (Build.VERSION.SDK_INT <= 25) {
            // Same condition as the switch above, so the saved ringer mode is restored, after five
            // seconds, only when it was changed.
            if (this.playAlarmOnSilent && ((Build.VERSION.SDK_INT >= 24 && isNotificationPolicyAccessGranted()) || Build.VERSION.SDK_INT < 24))
                setRingerModeBackWithDelay(audioManager, ringerMode);
        }

        // Send to wearable
        sendNotificationToWearApp(reminderModel);

        // Update Widget
        tools.updateWidget(context);
    }

    /**
     * Once grouping is on, a main reminder gets ID 0 even when only one reminder is fired off;
     * shouldGroup only changes the style, not the ID.
     */
    private int getNotifyID(ReminderModel reminderModel, PreAlarmModel preAlarm) {
        int notificationId;
        if (preAlarm != null)
            notificationId = preAlarm.getNotifyId();
        else if (pref.isGroupNotificatonEnabled())
            notificationId = NOTIFICATION_NR_GROUP; // Group Notification for multiple triggers
        else
            notificationId = reminderModel.getNotifyId();
        return notificationId;
    }

    /**
     * Builds one of three shapes: an inbox list of fired-off reminders when shouldGroup holds, a
     * big-picture post when the reminder has a picture or its contact has a high-resolution image,
     * and otherwise a plain post. setLocalOnly keeps the inbox and plain posts from being bridged
     * to other devices, while the big-picture post does not set it.
     */
    private Notification getNotification(NotificationCompat.Builder mBuilder, ReminderModel reminderModel) {
        Notification n;
        Bitmap largeIconImage = null;

        if (shouldGroup()) {
            mBuilder.setLocalOnly(true);
            NotificationCompat.InboxStyle inboxStyle = getInboxStyleData(mBuilder);
            n = inboxStyle.build();
        } else {
            // Set picture or contact image
            if (!reminderModel.getPictureUri().equals(Uri.EMPTY) && (!shouldGroup()))
                largeIconImage = BitmapFactory.decodeFile(this.tools.getThumbnailUri(reminderModel.getPictureUri()).getPath());
            else if (reminderModel.getContactLookupKey().length() > 0 && (!shouldGroup())) {
                COLContactHelper contactHelper = new COLContactHelper(this.context);
                Uri contactUri = reminderModel.getContactUriFromLookupKey(this.context);
                COLContact contact = contactHelper.getContact(contactUri);

                // The contact's small image becomes the large icon even when no high-resolution
                // image exists and the plain style is used.
                Bitmap b = contact.getImageLargeIcon();
                if (b != null)
                    mBuilder.setLargeIcon(b);

                largeIconImage = contact.getImageHighRes();

                // The subtext is set to an empty string for contact reminders.
                mBuilder.setSubText("");
            }

            if (largeIconImage != null) {
                n = new NotificationCompat.BigPictureStyle(mBuilder).bigPicture(largeIconImage).build();
            } else {
                mBuilder.setLocalOnly(true);
                n = mBuilder.build();
            }
        }
        return n;
    }

    /**
     * Adds one line for each of the first four fired-off reminders: birthday reminders (type 5)
     * show the contact name and the days text, others show their note. On reaching a fifth ID it
     * sets a summary counting the rest and stops; with 7 fired off it shows 4 lines and a summary
     * with 3.
     */
    private NotificationCompat.InboxStyle getInboxStyleData(NotificationCompat.Builder mBuilder) {
        int totalReminderCount = db.getFiredOffRemindersCount();
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(mBuilder);

        int idx = 0;
        ReminderModel reminder;
        for (int i : db.getFiredOffRemindersIDs()) {
            idx++;
            if (idx > 4) {
                inboxStyle.setSummaryText("+ " + (totalReminderCount - 4) + "more");
                break;
            } else {
                reminder = db.getReminder(i);
                if (reminder.getType() == 5) {
                    String bdayText = this.tools.getBirthdayTextInDays(reminder.getBirthdayDate());
                    inboxStyle.addLine(reminder.getContactName() + " - " + bdayText);
                } else
                    inboxStyle.addLine(reminder.getNote());
            }
        }
        return inboxStyle;
    }

    /**
     * Grouped posts open the reminder list with the fixed group request code. A single post opens
     * COLDialog for this reminder, with the reminder id as request code, so a later post for the
     * same reminder overwrites the extras, including the pre-alarm id.
     */
    private PendingIntent getContentIntent(ReminderModel reminderModel, PreAlarmModel preAlarm) {
        PendingIntent contentIntent;
        Intent dialogIntent;
        int requestCode;

        // For grouped notifications, open the app
        if (shouldGroup()) {
            requestCode = RC_GROUP_NOTIFICATION;
            dialogIntent = new Intent(this.context, AlarmList.class);
        } else {
            // Start dialog
            requestCode = reminderModel.get_id();
            dialogIntent = new Intent(this.context, COLDialog.class);
            dialogIntent.putExtra(K_ID, reminderModel.get_id());
            if (preAlarm != null) {
                dialogIntent.putExtra(K_PRE_ID, preAlarm.get_id());
            }
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        contentIntent = PendingIntent.getActivity(this.context, requestCode, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return contentIntent;
    }

    /**
     * Grouped posts get no buttons, only the fired-off count as their number. Single posts get
     * Snooze for main reminders only, Call only for type 2, and always a dismiss button, which is
     * labelled OK for pre-alarms.
     */
    private NotificationCompat.Builder setNotificationActions(NotificationCompat.Builder mBuilder, ReminderModel reminderModel, PreAlarmModel preAlarm) {
        Intent intent;
        PendingIntent piSnooze;
        PendingIntent piDismiss;
        PendingIntent piCall;

        if (shouldGroup()) {
            mBuilder.setNumber(db.getFiredOffRemindersCount());
        } else {

            intent = new Intent(this.context, COLDialog.class);

            if (preAlarm == null) {
                // Snooze
                intent.putExtra(K_ID, reminderModel.get_id());
                intent.putExtra("mode", 0);
                // Snooze and Call share the component and the request code (the reminder id). A
                // random action makes their Intents differ, so the system keeps two PendingIntents
                // instead of merging them and overwriting the mode extra through
                // FLAG_UPDATE_CURRENT.
                intent.setAction(String.valueOf(UUID.randomUUID()));
                piSnooze = PendingIntent.getActivity(this.context, reminderModel.get_id(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.addAction(R.drawable.ic_stat_snooze, this.context.getString(R.string.snooze), piSnooze);

            }


            // CALL - Only show call button for call reminders
            if (reminderModel.getType() == 2) {
                intent = new Intent(this.context, COLDialog.class);
                intent.putExtra(K_ID, reminderModel.get_id());
                intent.putExtra("mode", 2);
                intent.setAction(String.valueOf(UUID.randomUUID()));
                piCall = PendingIntent.getActivity(this.context, reminderModel.get_id(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.addAction(R.drawable.ic_stat_call, this.context.getString(R.string.call), piCall);
            }

            //Dismiss
            String dismissText;
            if (preAlarm != null)
                dismissText = this.context.getString(android.R.string.ok);
            else
                dismissText = this.context.getString(R.string.dismiss);

            // Dismiss goes straight to COLReceiver as a broadcast with mode 1 and no dialog; the
            // time-based action keeps it apart from other PendingIntents that share this request
            // code.
            intent = new Intent(this.context, COLReceiver.class);
            intent.putExtra(K_ID, reminderModel.get_id());
            if (preAlarm != null)
                intent.putExtra(K_PRE_ID, preAlarm.get_id());
            intent.putExtra("mode", 1);
            intent.putExtra("dismiss", true);
            intent.setAction(Long.toString(System.currentTimeMillis()));
            piDismiss = PendingIntent.getBroadcast(this.context, reminderModel.get_id(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(R.drawable.ic_stat_dismiss, dismissText, piDismiss);
        }
        return mBuilder;
    }

    /**
     * Decides vibration from the priority's vibration mode and the current ringer mode. Mode 0
     * uses the custom pattern if one is set, otherwise follows the ringer mode (on firmware below
     * 16 it always uses the default). Mode 1 vibrates only in vibrate ringer mode. Mode 2 never
     * vibrates and, in vibrate ringer mode, also removes the tone. Any other value uses the
     * default vibration.
     */
    private NotificationCompat.Builder setNotificationVibrateMode(NotificationCompat.Builder mBuilder, ReminderModel reminderModel) {
        int ringerMode = this.audioManager.getRingerMode();
        int vibrationMode = pref.getVibrationMode(reminderModel.getPriority());
        // A missing system value counts as 0, meaning the phone does not vibrate while ringing.
        int vibrateSetting = Settings.System.getInt(this.context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0);
        boolean vibrateWhenRinging = false;

        if (vibrateSetting == 1)
            vibrateWhenRinging = true;

        log.i(TAG, "Notification Prio ===> " + reminderModel.getPriority());
        log.i(TAG, "Vibration Mode is ===> " + vibrationMode);
        log.i(TAG, "Vibration Pattern ===> " + pref.isVibrationPattern(reminderModel.getPriority()));

        if (pref.isVibrationPattern(reminderModel.getPriority()))
            log.i(TAG, "Vibration Pattern ===> " + Arrays.toString(tools.getVibrationPattern(pref.getVibrationPattern(reminderModel.getPriority(), 0),
                    pref.getVibrationPattern(reminderModel.getPriority(), 1),
                    pref.getVibrationPattern(reminderModel.getPriority(), 2))));

        log.i(TAG, "RingerMode (0 = SILENT, 1 = VIBRATE, 2 = NORMAL) ==> " + ringerMode);

        switch (vibrationMode) {
            case 0:
                if (pref.isVibrationPattern(reminderModel.getPriority()))
                    mBuilder.setVibrate(getVibrationPattern(reminderModel.getPriority()));
                else if ((COLTools.getFirmwareVersion() < 16))
                    mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                else {
                    // In normal ringer mode the default vibration is used only when the system
                    // setting to vibrate while ringing is on; silent mode gets no vibration.
                    switch (ringerMode) {
                        case AudioManager.RINGER_MODE_SILENT:
                            mBuilder.setVibrate(null);
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            if (vibrateWhenRinging)
                                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                            else
                                mBuilder.setVibrate(null);
                            break;
                    }
                }
                break;
            case 1:
                if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    if (pref.isVibrationPattern(reminderModel.getPriority()))
                        mBuilder.setVibrate(getVibrationPattern(reminderModel.getPriority()));
                    else
                        mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                } else
                    mBuilder.setVibrate(null);
                break;
            case 2:
                mBuilder.setVibrate(null);
                if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    log.i(TAG, "Setting RingerMode to mode VIBRATE and Sound to null!");
                    // Called after setNotificationTone, so this removes the tone that method just
                    // set, leaving a post with no sound and no vibration.
                    mBuilder.setSound(null);
                }
                break;
            default:
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                break;
        }
        return mBuilder;
    }

    /**
     * With sound-always on and the ringer in silent or vibrate mode, the tone plays on the alarm
     * stream, which follows the alarm volume, and the ringer workaround may be turned on.
     * Otherwise it plays on the notification stream. The stream type only takes effect up to API
     * 25.
     */
    private NotificationCompat.Builder setNotificationTone(NotificationCompat.Builder mBuilder, ReminderModel reminderModel) {
        int stream;
        int ringerMode = this.audioManager.getRingerMode();

        log.i(TAG, "Notification Sound ===> " + pref.getNotificationTone(reminderModel.getPriority()));

        log.i(TAG, "Sound Always ===> " + pref.isSoundAlways(reminderModel.getPriority()));

        if ((pref.isSoundAlways(reminderModel.getPriority()) && ringerMode == AudioManager.RINGER_MODE_SILENT) ||
                (pref.isSoundAlways(reminderModel.getPriority()) && ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {

            if (pref.isSoundAlwaysWorkaround()) {
                log.i(TAG, "Sound Always Workaround is active!");
                this.playAlarmOnSilent = true;
            }
            log.i(TAG, "Setting Sound file with AudioStream to ALARM!");
            log.i(TAG, "Sound level for stream ALARM is " + this.audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
            stream = AudioManager.STREAM_ALARM;
        } else {
            log.i(TAG, "Setting Sound file with AudioStream to NOTIFICATION!");
            log.i(TAG, "Sound level for stream NOTIFICATION is " + this.audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
            stream = AudioManager.STREAM_NOTIFICATION;
        }

        mBuilder.setSound(pref.getNotificationTone(reminderModel.getPriority()), stream);

        return mBuilder;
    }

    /**
     * True only for a main reminder with grouping on and more than one fired-off reminder. With
     * exactly one, the post keeps the single style even though getNotifyID still puts it in slot
     * 0.
     */
    private boolean shouldGroup() {
        return (preAlarmModel == null && pref.isGroupNotificatonEnabled() && db.getFiredOffRemindersCount() > 1);
    }

    /**
     * Grouped posts show the app name and the fired-off count. Birthday reminders (type 5) replace
     * the note title with the contact name and show the days text. Other pre-alarms show the time
     * left until the reminder's alarm time plus one second. Main reminders show the second note
     * only when it is non-empty.
     */
    private NotificationCompat.Builder setNotificationTitleAndText(NotificationCompat.Builder mBuilder, ReminderModel reminderModel, PreAlarmModel preAlarm) {

        if (shouldGroup()) {
            mBuilder.setContentTitle(this.context.getString(R.string.app_name));
            String numberOfReminders = this.context.getString(R.string.new_reminders_waiting, db.getFiredOffRemindersCount());
            mBuilder.setContentText(numberOfReminders);
            mBuilder.setTicker(numberOfReminders);
        } else {
            // Set Reminder Note as Title
            mBuilder.setContentTitle(reminderModel.getNote());
            mBuilder.setTicker(reminderModel.getNote());

            if (reminderModel.getType() == 5) {
                mBuilder.setContentTitle(reminderModel.getContactName());
                if (preAlarm != null)
                    mBuilder.setContentText(this.tools.getBirthdayTextInDays(reminderModel.getBirthdayDate()));
                else
                    mBuilder.setContentText(this.tools.getBirthdayTextInDays(reminderModel.getBirthdayDate()));
            } else {
                if (preAlarm != null) {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(reminderModel.getAlarmTime());
                    c.add(Calendar.SECOND, 1);
                    mBuilder.setContentText("PreAlarm only " + COLTools.calculateDiffTime(c.getTimeInMillis(), false) + " left!");
                } else {
                    if (reminderModel.getNote2().length() > 0)
                        mBuilder.setContentText(reminderModel.getNote2());
                }
            }
        }
        return mBuilder;
    }

    /**
     * On API 26 and up the priority picks the channel (values outside 0 to 3 use the default
     * channel); older releases build without a channel.
     */
    private NotificationCompat.Builder getNotificationBuilder(int priority) {
        NotificationCompat.Builder mBuilder;

        if (Build.VERSION.SDK_INT >= 26) {
            log.i(TAG, "Creating NotificationChannel with " + getNotificationChannelId(priority));
            mBuilder = new NotificationCompat.Builder(this.context, getNotificationChannelId(priority));
        } else
            mBuilder = new NotificationCompat.Builder(context);

        return mBuilder;
    }

    private NotificationCompat.Builder getNotificationBuilder(String channelId) {
        NotificationCompat.Builder mBuilder;

        if (Build.VERSION.SDK_INT >= 26)
            mBuilder = new NotificationCompat.Builder(this.context, channelId);
        else
            mBuilder = new NotificationCompat.Builder(context);

        return mBuilder;
    }


    /**
     * Counts a firing of a main reminder while unread re-reminders are active for its priority.
     * The count is increased, stored, and compared with the allowed number, where 99 means no
     * limit. With a limit of 3 the alarm keeps going after the 1st to 3rd firing; the 4th makes
     * the count 4, which cancels it. It returns true while reminding goes on.
     */
    private boolean addUnreadNotificationReminderAlarm(ReminderModel reminder) {
        boolean reminderAdded = false;

        if (pref.isReminderActive(reminder.getPriority())) {
            log.i(TAG, "Unread Notification Reminder is active for prio: " + reminder.getPriority());
            log.i(TAG, "Unread Notification Count was before: " + reminder.getNotifyCount());

            int unreadCount = reminder.getNotifyCount() + 1;
            db.updateReminder(reminder.get_id(), unreadCount);
            reminder.setNotifyCount(unreadCount);

            log.i(TAG, "Unread Notification Count is now: " + reminder.getNotifyCount());
            log.i(TAG, "Unread Notification Number of Reminders is: " + pref.getNumberOfReminders(reminder.getPriority()));

            // 99 means remind always
            if (unreadCount > pref.getNumberOfReminders(reminder.getPriority()) &&
                    pref.getNumberOfReminders(reminder.getPriority()) != 99) {
                log.i(TAG, "Unread Notification CANCEL of AlarmManager with NotifyID: " + reminder.getNotifyId());
                // Below API 19 this also stops the repeating alarm set by addAlarm, which would
                // otherwise keep firing by itself.
                cancelAlarmManager(reminder.getNotifyId());
            } else {
                // From KitKat on, set the next available alarm time!
                if (Build.VERSION.SDK_INT >= 19)
                    addNextRepeatingAlarm(reminder);
                reminderAdded = true;
            }
        }
        return reminderAdded;
    }

    /**
     * The next trigger is the alarm time plus interval × count. If that is already past, the same
     * gap is added again while the local count rises, and it gives up once the count passes the
     * limit. With a 10:00 alarm, a 5-minute interval, count 2, a limit of 3 and the time now
     * 10:25, it tries 10:10, then 10:20 (count 3), then 10:30 (count 4 is over 3), so nothing is
     * scheduled. The count raised in the loop is never stored.
     */
    private boolean addNextRepeatingAlarm(ReminderModel reminder) {
        int unreadCount = reminder.getNotifyCount();
        boolean reminderAdded = true;
        long nextReminderTime;
        long diff = pref.getReminderInterval(reminder.getPriority()) * unreadCount * 1000L * 60L;
        Calendar now = Calendar.getInstance();

        nextReminderTime = (reminder.getAlarmTime() + diff);

        while (nextReminderTime < now.getTimeInMillis()) {
            nextReminderTime = nextReminderTime + diff;
            unreadCount++;
            if (unreadCount > pref.getNumberOfReminders(reminder.getPriority()) &&
                    pref.getNumberOfReminders(reminder.getPriority()) != 99) {
                log.i(TAG, "Unread Notification Reminder not added because all triggers are in the past for reminder with ReminderID/NotifyID: " + reminder.get_id() + "/" + reminder.getNotifyId());
                reminderAdded = false;
                break;
            }

        }
        if (reminderAdded) {
            log.i(TAG, "Unread Notification Reminder adding a new alarm for reminder with ReminderID/NotifyID: " + reminder.get_id() + "/" + reminder.getNotifyId());
            addAlarm(reminder.getNotifyId(), reminder.get_id(), nextReminderTime, reminder.getPriority());
        }
        return reminderAdded;
    }

    /**
     * Returns false for a pre-alarm whose time is already past. Pre-alarms counted in minutes are
     * compared with the current second, and the other kinds are compared with midnight today, so a
     * day-based pre-alarm from earlier today still shows. It reads this.preAlarmModel, which the
     * caller must set first.
     */
    private boolean shouldShowPreAlarm(ReminderModel reminderModel) {
        boolean showPreAlarm = true;
        Calendar today = Calendar.getInstance();
        // Dropping the milliseconds lets a pre-alarm stamped within the current second still count
        // as not past.
        today.set(Calendar.MILLISECOND, 0);

        Calendar preAlarmTimeInfo = Calendar.getInstance();
        preAlarmTimeInfo.setTimeInMillis(this.preAlarmModel.getAlarmTime());

        log.i(TAG, "PreAlarm Time is " + preAlarmTimeInfo.get(Calendar.HOUR_OF_DAY) + ":" + preAlarmTimeInfo.get(Calendar.MINUTE) + ":" +
                preAlarmTimeInfo.get(Calendar.SECOND) + "," + preAlarmTimeInfo.get(Calendar.MILLISECOND));
        log.i(TAG, "Current Time is " + today.get(Calendar.HOUR_OF_DAY) + ":" + today.get(Calendar.MINUTE) + ":" +
                today.get(Calendar.SECOND) + "," + today.get(Calendar.MILLISECOND));

        // Pre-alarms counted in days are compared against the start of today
        if (this.preAlarmModel.getCountType() != 0) {
            long timeInMillis = COLDate.clearTimeOnTimeInMillis(today.getTimeInMillis());
            today.setTimeInMillis(timeInMillis);
        }

        if (this.preAlarmModel.getAlarmTime() < today.getTimeInMillis()) {
            log.i(TAG, "====== Old PRE-Alarm =====");
            log.i(TAG, "Pre Alarm was not shown because it is in the past!");
            log.i(TAG, "Pre Alarm for .. " + reminderModel.getNote() + "/" + reminderModel.getContactName());
            log.i(TAG, "Pre Alarm for .. " + COLDate.formatDateTime(this.context, reminderModel.getAlarmTime(), 1));
            log.i(TAG, "Pre Alarm ID was " + this.preAlarmModel.get_id());
            showPreAlarm = false;
        }
        return showPreAlarm;
    }

    public void createNotification(ReminderModel reminderModel) {
        createNotification(reminderModel, null);
    }

    /**
     * An id with no record is only logged; no notification is shown.
     */
    public void createNotification(int reminderID) {
        ReminderModel reminderModel = this.db.getReminder(reminderID);
        if (reminderModel == null)
            log.e(TAG, "No record found with this given reminder ID --> " + reminderID);
        else
            createNotification(reminderModel);
    }

    /**
     * A preAlarmID of -1 means the main reminder; any other id must exist in the pre-alarm table
     * or nothing is shown.
     */
    public void createNotification(int reminderID, int preAlarmID) {
        ReminderModel reminderModel = this.db.getReminder(reminderID);
        if (reminderModel == null)
            log.e(TAG, "No record found with this given reminder ID --> " + reminderID);
        else {
            if (preAlarmID == -1)
                createNotification(reminderModel);
            else {
                this.preAlarmModel = this.dbPre.getPreAlarm(preAlarmID);
                if (this.preAlarmModel == null)
                    log.e(TAG, "No record found with this given preAlarm ID --> " + preAlarmID);
                else
                    createNotification(reminderModel, this.preAlarmModel);
            }
        }
    }


    //////////////////////////////////////////////////////////////////////////
    /////// GROUPED NOTIFICATON IN NOTIFICATION TRAY  //////////
    /////////////////////////////////////////////////////////////////////////
    private void sendGroupSummaryNotificationAPI25(int prio, int reminderCount) {
        // Create notification manager instance
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this.context);

        // Create notification builder
        NotificationCompat.Builder mBuilder = getNotificationBuilder(prio);

        // Below API 26 the summary is silenced on the builder. It is ongoing, it alerts only once
        // so the repost for each new reminder is quiet, and it opens the main screen.
        if (Build.VERSION.SDK_INT <= 25) {
            mBuilder.setSound(null);
            mBuilder.setVibrate(null);
        }
        // The shared key plus the summary flag make this the parent of the reminder posts that
        // buildNotification puts in the same group when bundling is on.
        mBuilder.setGroup(GROUP_KEY_NOTIFICATION);
        mBuilder.setGroupSummary(true);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setContentText(context.getString(R.string.new_reminders_waiting, reminderCount));
        mBuilder.setSmallIcon(R.drawable.ic_status_icon);
        mBuilder.setOngoing(true);

        Intent notificationIntent = new Intent(this.context, MainActivity.class);
        PendingIntent intent = PendingIntent.getActivity(this.context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(intent);

        mBuilder.setOnlyAlertOnce(true);

        // Posted under the fixed bundle ID, so each call replaces the previous summary and updates
        // its count text.
        notificationManagerCompat.notify(NOTIFICATION_NR_BUNDLED, mBuilder.build());
    }


    /**
     * Rebuilds the single grouped entry after one reminder was cancelled. The refresh flag keeps
     * this rebuild silent: no popup, no cancel-and-wait step and no wearable message. With one
     * reminder left it shows that reminder (in the single style, since shouldGroup needs more than
     * one); otherwise it uses the cancelled ID's reminder or falls back to the first one fired
     * off.
     */
    private void updateNotificationGroup(long reminderNotifyID) {
        this.isRefreshGroupOnCancel = true;

        int current = db.getFiredOffRemindersCount();

        tools.updateTeslaUnreadCount(current);

        ReminderModel reminder;

        // buildNotification reads the ringer mode through this field, so it has to be set on this
        // path too.
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (current == 1) {
            reminder = db.getReminder(db.getFiredOffRemindersIDs().get(0));
        } else {
            reminder = db.getReminder(db.getReminderIdFromNotifyId(reminderNotifyID));
            if (reminder == null)
                reminder = db.getReminder(db.getFiredOffRemindersIDs().get(0));
        }

        buildNotification(reminder);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    ////////   Notification will be shown in full view  //////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void setRingerModeBackWithDelay(final AudioManager audioManager, final int ringerModeOld) {
        // Restore the previous ringer mode after 5 seconds
        new CountDownTimer(5000, 1000) {

            public void onTick(long millisUntilFinished) {
                // not used here
            }

            // Runs once, five seconds after buildNotification, and puts back the ringer mode that
            // was saved before the switch to normal.
            public void onFinish() {
                log.i(TAG, "Workaround, setting ringer mode back from NORMAL!");
                audioManager.setRingerMode(ringerModeOld);
            }
        }.start();
    }

    /**
     * Reads the three stored values of the priority's vibration pattern and lets tools turn them
     * into the long array that the builder takes.
     */
    private long[] getVibrationPattern(int prio) {
        return (tools.getVibrationPattern(pref.getVibrationPattern(prio, 0),
                pref.getVibrationPattern(prio, 1),
                pref.getVibrationPattern(prio, 2)));
    }

    /**
     * Opens COLDialog as a popup only when the phone is idle, not ringing or in a call. With the
     * turn-screen-on option, a wake lock lights the screen for p0×p1 + p0×p2 ms of the stored
     * vibration values (p0=3, p1=500 and p2=200 give 2100 ms), or for 20 s without a pattern. A
     * missing PowerManager returns early and skips the sleep.
     */
    private void showPopup(ReminderModel reminder, PreAlarmModel preAlarm) {
        log.i(TAG, "Popup will be shown!!");

        TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null)
            log.e(TAG, "TelephonyManager was null in showPopup()");
        else {
            if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                Intent fullscreenIntent = new Intent(this.context, COLDialog.class);
                if (preAlarm != null)
                    fullscreenIntent.putExtra(K_PRE_ID, preAlarm.get_id());
                fullscreenIntent.putExtra(K_ID, reminder.get_id());
                // NEW_TASK is required when starting an activity from a non-activity context;
                // MULTIPLE_TASK allows another dialog task to start alongside an existing one.
                fullscreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                this.context.startActivity(fullscreenIntent);

                if (pref.isTurnScreenOn()) {
                    PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);

                    if (pm == null) {
                        log.e(TAG, "PowerManager was null in showPopup()!");
                        return;
                    }
                    PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "COLReceiver");
                    if (pref.isVibrationPattern(reminder.getPriority())) {
                        // Screen will stay on as long as the pattern is played
                        wakeLock.acquire(pref.getVibrationPattern(reminder.getPriority(), 0) * pref.getVibrationPattern(reminder.getPriority(), 1) +
                                pref.getVibrationPattern(reminder.getPriority(), 0) * pref.getVibrationPattern(reminder.getPriority(), 2));
                    } else {
                        // Else hold 20s
                        wakeLock.acquire(20000);
                    }
                }
            }

            // Sleep to give system some time to processing
            try {
                // Runs whether or not the popup was started, and blocks the calling thread for one
                // second before the notification is posted.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                log.e(TAG, "Thread interrupt!");
            }
        }
    }

    /**
     * Shows or refreshes the countdown notification; addAlarmCountDown's one-minute alarm calls it
     * each time. The remaining time is cut to whole minutes for the progress bar. Once the alarm
     * time is past, the repeating alarm and the notification are removed, both under the same ID
     * taken from the database.
     */
    public void createUpdateCountDown(int reminderId, int maxMinutes) {
        int notifyID = db.getCountDownNotificationId(reminderId);
        ReminderModel reminderModel = db.getReminder(reminderId);

        Calendar today = Calendar.getInstance();
        long timeInMilliseconds = today.getTimeInMillis();
        long difference = reminderModel.getAlarmTime() - timeInMilliseconds;

        log.i(TAG, "ParkingCountDown Diff: " + difference);

        double diffInMinutesDouble = difference / 60000.0;

        log.i(TAG, "ParkingCountDown Double: " + diffInMinutesDouble);

        // The cast to int happens before the division, and the division cuts toward zero, so
        // anything from −59999 to 59999 ms becomes 0.
        int diffInMinutes = (int) difference / 60000;

        // The fractional value tells the two zeros apart: −30000 ms gives −0.5, which becomes −1
        // and ends the countdown, while 45000 ms stays 0 and shows "< 1 m".
        if (diffInMinutes == 0) {
            log.i(TAG, "ParkingCountDown Progress Double: " + diffInMinutesDouble);
            if (diffInMinutesDouble < 0)
                diffInMinutes = -1;
        }

        log.i(TAG, "ParkingCountDown Progress: " + diffInMinutes);

        if (diffInMinutes < 0) {
            // Cancel this CountDownNotification and ridding of it!
            cancelAlarmManager(notifyID);
            notificationManager.cancel(notifyID);
        } else {
            log.i(TAG, "ParkingCountDown create update of CountDown for reminderId " + reminderId);
            log.i(TAG, "And notifyID " + notifyID);

            Intent fullscreenIntent = new Intent(this.context, COLCountDownDialog.class);
            fullscreenIntent.putExtra(K_ID, reminderModel.get_id());
            fullscreenIntent.putExtra(K_PRE_ID, reminderModel.getPreAlarmID());

            PendingIntent contentIntent = PendingIntent.getActivity(this.context, notifyID, fullscreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Always built on the silent channel with onlyAlertOnce, so the refresh every minute
            // does not alert the user.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context, Const.NOTIFY_CHANNEL_ID_SILENT);
            mBuilder.setOnlyAlertOnce(true);
            mBuilder.setContentTitle(this.context.getResources().getText(R.string.parking_time));
            if (diffInMinutes == 0)
                mBuilder.setContentText("< 1 m");
            else
                mBuilder.setContentText(COLTools.calculateDiffTime(reminderModel.getAlarmTime(), false));

            mBuilder.setTicker(this.context.getResources().getText(R.string.parking_time));
            mBuilder.setSmallIcon(R.drawable.ic_stat_countdown);
            // Determinate progress bar: with maxMinutes 60 and 25 minutes left, it stands at 25
            // out of 60.
            mBuilder.setProgress(maxMinutes, diffInMinutes, false);

            if (Build.VERSION.SDK_INT <= 25) {
                mBuilder.setSound(null);
                mBuilder.setVibrate(null);
            }

            mBuilder.setOngoing(true);
            mBuilder.setContentIntent(contentIntent);

            Notification n = mBuilder.build();
            n.flags = Notification.FLAG_NO_CLEAR;

            notificationManager.notify(notifyID, n);
        }
    }

    /**
     * Carries no extras, which is enough for cancelAlarmManager, since matching uses the
     * component, the action (null here) and the request code, and ignores extras.
     */
    private PendingIntent createPendingIntent(long notifyID) {
        Intent alarmIntent = new Intent(this.context, COLReceiver.class);
        return (PendingIntent.getBroadcast(this.context, (int) notifyID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private PendingIntent createPendingIntent(long notifyID, long reminderID) {
        Intent alarmIntent = new Intent(this.context, COLReceiver.class);
        // The receiver reads the reminder id as an int, so the long is narrowed here.
        alarmIntent.putExtra(K_ID, (int) reminderID);
        return (PendingIntent.getBroadcast(this.context, (int) notifyID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private PendingIntent createPendingIntent(long notifyID, long reminderID, long preID) {
        Intent alarmIntent = new Intent(this.context, COLReceiver.class);
        alarmIntent.putExtra(K_ID, (int) reminderID);
        alarmIntent.putExtra(K_PRE_ID, (int) preID);

        return (PendingIntent.getBroadcast(this.context, (int) notifyID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Keyed by the notify ID like the reminder alarms, so this ID should not be shared with any of
     * them; the extras mark the alarm as a countdown and carry the bar maximum.
     */
    private PendingIntent createPendingIntentCountDown(long notifyID, int reminderID, int maxMinutes) {
        Intent alarmIntent = new Intent(this.context, COLReceiver.class);
        alarmIntent.putExtra(K_ID, reminderID);
        alarmIntent.putExtra(K_IS_COUNTDOWN, true);
        alarmIntent.putExtra(K_MINUTES_MAX, maxMinutes);

        return (PendingIntent.getBroadcast(this.context, (int) notifyID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Posts a quiet, ongoing notification with minimum priority under the shortcut ID that opens
     * the main screen; cancelNotification removes it only when given that ID.
     */
    public void setShortCutIcon() {
        log.i("COLReminder", "setShortCutIcon called!");

        // Create notification builder
        NotificationCompat.Builder mBuilder = getNotificationBuilder(Const.NOTIFY_CHANNEL_ID_SILENT);

        mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
        mBuilder.setContentText(context.getResources().getString(R.string.click_to_start_colreminder));
        mBuilder.setSmallIcon(R.drawable.ic_stat_shortcut);

        if (Build.VERSION.SDK_INT >= 21)
            mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);

        Intent notificationIntent = new Intent(this.context, MainActivity.class);

        log.i("COLReminder", "setShortCutIcon NotificationID: " + NOTIFICATION_NR_SHORTCUT);
        PendingIntent intent = PendingIntent.getActivity(this.context, NOTIFICATION_NR_SHORTCUT, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(intent);

        mBuilder.setSound(null);
        mBuilder.setVibrate(null);
        mBuilder.setOngoing(true);

        Notification n = mBuilder.build();
        n.flags = Notification.FLAG_NO_CLEAR;

        notificationManager.notify(NOTIFICATION_NR_SHORTCUT, n);
    }


    /**
     * Closes a fired reminder. A repeating reminder that is still within its until rule moves to
     * its next occurrence with new alarms and pre-alarms; otherwise the reminder and its
     * pre-alarms are deleted. Either way its notification is cancelled. With checkOnly true the
     * reschedule branch is skipped, so control reaches the delete branch. It returns false only
     * when the id has no record.
     */
    public boolean dismiss(int reminderID, boolean checkOnly) {
        boolean nextReminderAlarmSet = false;
        boolean dismissed;
        ReminderModel reminderModel = db.getReminder(reminderID);

        if (reminderModel == null) {
            log.e(TAG, "No reminder found with ID " + reminderID);
            log.e(TAG, "Reminder can'tbe dismissed!");
            dismissed = false;
        } else {
            RepeatModel repeatModel = new RepeatModel(reminderModel);

            if ((repeatModel.getFrequency() != 0)) {
                nextReminderAlarmSet = true;
            }

            // Cancel an existing alarm
            if(pref.isReminderActive(reminderModel.getPriority())) {
                cancelAlarmManager(reminderModel.getNotifyId());
            }


            Calendar today = Calendar.getInstance();
            int repeatCurrentCount = 0;

            // Mode 1 stops once today is on or after the until date. Mode 2 stops when the count
            // including this occurrence reaches the limit: with a limit of 3 and a stored count of
            // 2, the result is 3 and the series ends. In the other modes, 0 is stored as the
            // count.
            switch (repeatModel.getUntil()) {
                case 0:
                    // Repeat always
                    break;
                case 1:
                    // Repeat until date
                    if ((COLDate.compareDateWithoutTime(today.getTimeInMillis(), repeatModel.getUntilDate())) >= 0)
                        nextReminderAlarmSet = false;
                    break;
                case 2:
                    // Repeat until count
                    repeatCurrentCount = reminderModel.getRepeatUntilCurrentCount() + 1;
                    if (repeatCurrentCount >= (repeatModel.getUntilCount()))
                        nextReminderAlarmSet = false;
                    log.i(TAG, "Repeat Until Current Count is " + reminderModel.getRepeatUntilCurrentCount());
                    log.i(TAG, "Repeat Until Current Count now is " + repeatCurrentCount);
                    break;
            }

            if (nextReminderAlarmSet && (!checkOnly)) {
                log.i(TAG, "Repeat Mode is " + repeatModel.getFrequency());
                log.i(TAG, "Repeat Every Count is " + repeatModel.getEveryCount());
                log.i(TAG, "Repeat Days are " + repeatModel.getDaysSelectedAsString());

                Calendar nextTime = Calendar.getInstance();
                Calendar now = Calendar.getInstance();
                // Weeks start on Sunday, so the weekly branch's set(DAY_OF_WEEK) stays within a
                // Sunday-to-Saturday week.
                nextTime.setFirstDayOfWeek(Calendar.SUNDAY);

                // SET New Repeat Format
                if (reminderModel.getRepeatNewTimeFromDismiss()) {
                    nextTime.setTimeInMillis(now.getTimeInMillis());
                } else {
                    nextTime.setTimeInMillis(reminderModel.getCreationDate());
                }

                // If the creation date lies in the future, count from it instead of now
                if (now.getTimeInMillis() < reminderModel.getCreationDate()) {
                    // When the series starts in the future, the result must come after that start,
                    // so the comparison point is moved to one millisecond past it.
                    now.setTimeInMillis(reminderModel.getCreationDate() + 1);
                }


                // So long until we have a date that is bigger than today!
                // e.g. For 15 min every and today set, we get 17:30, 17.45, 18:00, 18:15, ....
                while (nextTime.compareTo(now) != 1) {
                    switch (repeatModel.getFrequency()) {
                        case 1:
                            // Minutes
                            nextTime.add(Calendar.MINUTE, repeatModel.getEveryCount());
                            // Minute and hour steps are clamped to the allowed daily window, which
                            // can move the time to the window start on the same day or the next
                            // one.
                            nextTime.setTimeInMillis(setCheckAllowedBetweenTime(repeatModel, nextTime));
                            break;
                        case 2:
                            // Hours
                            nextTime.add(Calendar.HOUR_OF_DAY, repeatModel.getEveryCount());
                            nextTime.setTimeInMillis(setCheckAllowedBetweenTime(repeatModel, nextTime));
                            break;
                        case 3:
                            // Days
                            nextTime.add(Calendar.DAY_OF_MONTH, repeatModel.getEveryCount());
                            break;
                        case 4:
                            // Weeks
                            int nextDayToRepeat = -1;
                            int currentDay = nextTime.get(Calendar.DAY_OF_WEEK);
                            boolean dayFound = false;
                            int firstDayOfWeekIdx = -1;
                            int lastDayOfWeekIdx = -1;

                            // Index i of the selected days maps to DAY_OF_WEEK i + 1, Sunday being
                            // 1. The loop records the first and last selected day and stops at the
                            // first selected day after the current one.
                            boolean[] daysWeekSelected = repeatModel.getDaysSelected();

                            // Look if a day matches bigger than currentDay
                            for (int i = 0; i < daysWeekSelected.length; i++) {
                                if (daysWeekSelected[i] && firstDayOfWeekIdx == -1) {
                                    firstDayOfWeekIdx = (i + 1);
                                }

                                if (daysWeekSelected[i]) {
                                    lastDayOfWeekIdx = (i + 1);
                                }

                                if (daysWeekSelected[i] && currentDay < (i + 1)) {
                                    dayFound = true;
                                    nextDayToRepeat = (i + 1);
                                    break;
                                }
                            }
                            // We found a date bigger than today!
                            if (dayFound)
                                // So set to value
                                nextTime.set(Calendar.DAY_OF_WEEK, nextDayToRepeat);
                            else {
                                // Add 7 days and set back to first idx, or one week when no day is selected
                                nextTime.add(Calendar.DATE, firstDayOfWeekIdx == -1 ? 7 : 7 - currentDay + firstDayOfWeekIdx);
                                // Add weeks
                                nextTime.add(Calendar.WEEK_OF_YEAR, (repeatModel.getEveryCount() - 1));
                            }
                            break;
                        case 5:
                            // Months
                            nextTime.add(Calendar.MONTH, repeatModel.getEveryCount());
                            // The last-day option uses the target month's real length, for example
                            // 28 or 29 in February. Otherwise a non-zero monthly count picks the
                            // nth weekday: a count of 2 with first selected day index 1 gives the
                            // second Monday.
                            if (repeatModel.isMonthlyByLastDayOfMonth()) {
                                nextTime.set(Calendar.DAY_OF_MONTH, nextTime.getActualMaximum(Calendar.DAY_OF_MONTH));
                            } else {
                                if (repeatModel.getMonthlyCount() != 0) {
                                    nextTime.set(Calendar.DAY_OF_WEEK, repeatModel.getFirstDaySelected() + 1);
                                    nextTime.set(Calendar.DAY_OF_WEEK_IN_MONTH, repeatModel.getMonthlyCount());
                                }
                            }
                            break;
                        case 6:
                            // Years
                            nextTime.add(Calendar.YEAR, repeatModel.getEveryCount());
                            break;
                    }
                }
                // Alarm time and creation date both move to the new occurrence, and the until
                // count is stored with them before the alarm is set.
                reminderModel.setAlarmTime(nextTime.getTimeInMillis());
                reminderModel.setCreationDate(nextTime.getTimeInMillis());
                db.updateReminder(reminderID, nextTime.getTimeInMillis(), nextTime.getTimeInMillis(), repeatCurrentCount);
                addAlarm(reminderModel.getNotifyId(), reminderID, nextTime.getTimeInMillis(), reminderModel.getPriority());

                // Old pre-alarms are cancelled before the next one is scheduled relative to the
                // new occurrence.
                cancelAllPreAlarms(reminderModel);
                // Add preAlarm
                addNextPreAlarm(reminderModel);
            } else {
                // The row is deleted first, so the fired-off count read by cancelNotification
                // below no longer includes this reminder.
                db.deleteReminder(reminderID);
                deletePreAlarms(reminderModel);
            }
            // Remove current notification
            cancelNotification(reminderModel.getNotifyId());
            dismissed = true;
        }
        return dismissed;
    }

    /**
     * Clamps nextTime into the repeat window from getBetweenFrom to getBetweenTo, with seconds and
     * milliseconds cleared; an end of 00:00 is taken as 23:59, meaning the window runs to the end
     * of the day. A time before the start moves to the start's hour and minute, and a time past
     * the end moves to the start on the following day, so with a 08:00–20:00 window a step landing
     * on 20:15 becomes 08:00 the next day. It changes nextTime in place and also returns its
     * millis.
     */
    private long setCheckAllowedBetweenTime(RepeatModel repeatSettings, Calendar nextTime) {
        Calendar repeatFromTime = Calendar.getInstance();
        repeatFromTime.setTimeInMillis(COLDate.clearSecondsMillisecondsOnTimeInMillis(repeatSettings.getBetweenFrom()));

        Calendar repeatToTime = Calendar.getInstance();
        repeatToTime.setTimeInMillis(COLDate.clearSecondsMillisecondsOnTimeInMillis(repeatSettings.getBetweenTo()));

        if (repeatToTime.get(Calendar.HOUR_OF_DAY) == 0 && repeatToTime.get(Calendar.MINUTE) == 0) {
            repeatToTime.set(Calendar.HOUR_OF_DAY, 23);
            repeatToTime.set(Calendar.MINUTE, 59);
        }

        if (!COLDate.isBetweenTime(nextTime.getTimeInMillis(), repeatFromTime.getTimeInMillis(), repeatToTime.getTimeInMillis())) {

            if (nextTime.before(repeatFromTime)) {
                nextTime.set(Calendar.HOUR_OF_DAY, repeatFromTime.get(Calendar.HOUR_OF_DAY));
                nextTime.set(Calendar.MINUTE, repeatFromTime.get(Calendar.MINUTE));
            }

            if (nextTime.after(repeatToTime)) {
                nextTime.add(Calendar.DATE, 1);
                nextTime.set(Calendar.HOUR_OF_DAY, repeatFromTime.get(Calendar.HOUR_OF_DAY));
                nextTime.set(Calendar.MINUTE, repeatFromTime.get(Calendar.MINUTE));
            }
        }
        return nextTime.getTimeInMillis();
    }

    private void deletePreAlarms(ReminderModel reminderModel) {
        // Cancel and delete all pre-alarms of the reminder
        COLNotification notification = new COLNotification(this.context);

        ArrayList<PreAlarmModel> preAlarms = dbPre.getPreAlarms(reminderModel.get_id());


        // A null list does nothing; for each pre-alarm its alarm and notification are removed
        // before its row is deleted.
        if (preAlarms != null) {
            for (PreAlarmModel alarm : preAlarms) {
                notification.cancelAlarmManager(alarm.getNotifyId());
                notification.cancelNotification(alarm.getNotifyId());
                this.dbPre.deletePreAlarm(alarm.get_id());
            }
        }
    }

    /***
     * Cancel the alarms and notifications of all preAlarms of the given reminder
     */
    public boolean cancelAllPreAlarms(ReminderModel reminderModel) {
        // Unlike deletePreAlarms, the rows are kept. It returns true whenever the table gave back
        // a list, even an empty one.
        boolean cancelAll = false;

        ArrayList<PreAlarmModel> preAlarms = dbPre.getPreAlarms(reminderModel.get_id());

        if (preAlarms != null) {
            cancelAll = true;
            for (PreAlarmModel alarm : preAlarms) {
                cancelAlarmManager(alarm.getNotifyId());
                cancelNotification(alarm.getNotifyId());
            }
        }
        return cancelAll;
    }

    /**
     * Moves the reminder to the new time and sets its unread count back to 0, so unread
     * re-reminders start over after the snooze. A SQLException while reading or writing returns
     * false before any alarm or notification is touched.
     */
    public boolean snooze(int reminderID, long snoozeToTime) {
        long notificationID;
        boolean snoozeOk;
        int priority;
        try {
            notificationID = db.getReminder(reminderID).getNotifyId();
            db.updateReminder(reminderID, snoozeToTime);
            // Reset the notify count
            db.updateReminder(reminderID, 0);

            priority = db.getReminderPrio(reminderID);
        } catch (SQLException e) {
            Log.e(TAG, "Can't open database in snooze method", e);
            return false;
        }

        //Cancel existing alarm for the new set one!
        cancelAlarmManager(notificationID);
        // Cancel current notification
        cancelNotification(notificationID);
        // Set new alarm
        addAlarm(notificationID, reminderID, snoozeToTime, priority);

        if (showToastMessages) {
            Resources res = this.context.getResources();
            Toast.makeText(this.context, res.getString(R.string.reminder_snoozed_to) + " " + COLDate.formatDateTime(this.context, snoozeToTime, 5), Toast.LENGTH_SHORT).show();
        }
        snoozeOk = true; // Edit success
        return snoozeOk;
    }

    private void sendNotificationToWearApp(ReminderModel reminder) {
        // Skipped during a group rebuild, so reposting slot 0 after a cancel does not resend a
        // reminder the wearable already has. The wearable always receives the real reminder or
        // pre-alarm ID, never the group slot 0.
        if (!this.isRefreshGroupOnCancel) {
            int notifyID = 0;
            if(preAlarmModel != null)
                notifyID = preAlarmModel.getNotifyId();
            else
                notifyID = reminder.getNotifyId();

            String title;
            String text;

            if (reminder.getType() == 5) {
                title = reminder.getContactName();
                text = this.tools.getBirthdayTextInDays(reminder.getBirthdayDate());
            } else {
                title = reminder.getNote();
                text = reminder.getNote2();
            }

            // Sent on a new thread so the caller is not blocked; the last argument flags a
            // pre-alarm.
            new Thread(new SendDataToWearable(this.context,WEAR_SHOW_NOTIFICATION,notifyID, title, text, (this.preAlarmModel != null))).start();
        }
    }

    private void removeNotificationFromWearApp(int notificationID) {
        // Uses the same notify ID that sendNotificationToWearApp sent, so the wearable can match
        // the message.
        new Thread(new SendDataToWearable(this.context, WEAR_DISMISS_NOTIFICATION, notificationID)).start();
    }

    public boolean isNotificationPolicyAccessGranted() {
        // Reports whether the user granted this app Do Not Disturb (notification policy) access;
        // buildNotification checks it only on API 24 and up.
        return this.notificationManager.isNotificationPolicyAccessGranted();
    }


    //////////// NOTIFICATION CHANNEL METHODS ///////////////////////

    @TargetApi(26)
    public void createNotificationChannels() {
        // Channels are recreated only when the count differs from the expected one: 5 with
        // priorities on (default, three priority channels, silent) or 2 without (default and
        // silent, which is what deleteNotificationChannelsPriority leaves). Creating a channel
        // that already exists does not change its sound or vibration, so these settings apply only
        // on first creation.
        if (Build.VERSION.SDK_INT < 26) {
            log.i(TAG, "No need to create notification channels on pre Android O!");
        } else if (!((pref.isPrioActive() && notificationManager.getNotificationChannels().size() == 5) || (!pref.isPrioActive() && notificationManager.getNotificationChannels().size() == 2))) {

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .build();

            ////////////////////////////
            ///   PRIO   ////
            ///////////////////////////
            NotificationChannel channel0, channel1, channel2, channel3, silentChannel;

            channel0 = new NotificationChannel(Const.NOTIFY_CHANNEL_ID_DEFAULT, context.getString(R.string.notification_default), NotificationManager.IMPORTANCE_HIGH);
            channel0.enableLights(true);
            channel0.setLightColor(context.getColor(R.color.app_color));
            // Vibration mode 2 means no vibration, matching the builder path used up to API 25;
            // the sound-always setting becomes the right to bypass Do Not Disturb.
            channel0.enableVibration(pref.getVibrationMode(0) != 2);
            channel0.setSound(pref.getNotificationTone(0), audioAttributes);
            channel0.setBypassDnd(pref.isSoundAlways(0));

            channel1 = new NotificationChannel(Const.NOTIFY_CHANNEL_ID_PRIO1, context.getString(R.string.prio1_settings), NotificationManager.IMPORTANCE_HIGH);
            channel1.enableLights(true);
            channel1.setLightColor(context.getColor(R.color.app_color));
            channel1.enableVibration(pref.getVibrationMode(1) != 2);
            channel1.setSound(pref.getNotificationTone(1), audioAttributes);
            channel1.setBypassDnd(pref.isSoundAlways(1));

            channel2 = new NotificationChannel(Const.NOTIFY_CHANNEL_ID_PRIO2, context.getString(R.string.prio2_settings), NotificationManager.IMPORTANCE_HIGH);
            channel2.enableLights(true);
            channel2.setLightColor(context.getColor(R.color.app_color));
            channel2.enableVibration(pref.getVibrationMode(2) != 2);
            channel2.setSound(pref.getNotificationTone(2), audioAttributes);
            channel2.setBypassDnd(pref.isSoundAlways(2));


            channel3 = new NotificationChannel(Const.NOTIFY_CHANNEL_ID_PRIO3, context.getString(R.string.prio3_settings), NotificationManager.IMPORTANCE_HIGH);
            channel3.enableLights(true);
            channel3.setLightColor(context.getColor(R.color.app_color));
            channel3.enableVibration(pref.getVibrationMode(3) != 2);
            channel3.setSound(pref.getNotificationTone(3), audioAttributes);
            channel3.setBypassDnd(pref.isSoundAlways(3));

            //Register the silent Channel
            silentChannel = new NotificationChannel(Const.NOTIFY_CHANNEL_ID_SILENT, context.getString(R.string.silent), NotificationManager.IMPORTANCE_LOW);
            silentChannel.enableLights(false);
            silentChannel.enableVibration(false);
            silentChannel.setShowBadge(false);
            silentChannel.setSound(null, audioAttributes);

            notificationManager.createNotificationChannel(channel0);
            notificationManager.createNotificationChannel(channel1);
            notificationManager.createNotificationChannel(channel2);
            notificationManager.createNotificationChannel(channel3);
            notificationManager.createNotificationChannel(silentChannel);
        }
    }

    /**
     * Priorities outside 0 to 3 fall back to the default channel, just as priority 0 does.
     */
    private String getNotificationChannelId(int prio) {
        String channelId;
        switch (prio) {
            case 0:
                channelId = Const.NOTIFY_CHANNEL_ID_DEFAULT;
                break;
            case 1:
                channelId = Const.NOTIFY_CHANNEL_ID_PRIO1;
                break;
            case 2:
                channelId = Const.NOTIFY_CHANNEL_ID_PRIO2;
                break;
            case 3:
                channelId = Const.NOTIFY_CHANNEL_ID_PRIO3;
                break;

            default:
                channelId = Const.NOTIFY_CHANNEL_ID_DEFAULT;
                break;
        }
        return channelId;
    }

    public NotificationChannel getNotificationChannel(int prio) {
        // Returns null when the channel has not been created yet; buildNotification checks for
        // this before logging its sound.
        return notificationManager.getNotificationChannel(getNotificationChannelId(prio));
    }

    public void deleteNotificationChannelsPriority() {
        // Removes only the three priority channels, leaving default and silent, which brings the
        // count to the 2 that createNotificationChannels expects with priorities off.
        if (Build.VERSION.SDK_INT <= 25) {
            log.i(TAG, "No need to delete notification channel on pre Android O!");
        } else {
            notificationManager.deleteNotificationChannel(Const.NOTIFY_CHANNEL_ID_PRIO1);
            notificationManager.deleteNotificationChannel(Const.NOTIFY_CHANNEL_ID_PRIO2);
            notificationManager.deleteNotificationChannel(Const.NOTIFY_CHANNEL_ID_PRIO3);
        }
    }
}
