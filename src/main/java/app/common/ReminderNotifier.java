package app.common;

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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obvero.reminder.AlarmList;
import com.obvero.reminder.COLCountDownDialog;
import com.obvero.reminder.COLDialog;
import com.obvero.reminder.MainActivity;
import com.obvero.reminder.R;
import com.obvero.reminder.receivers.COLReceiver;
import com.obvero.reminder.utilities.SendDataToWearable;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.functions.FirebaseFunctionsException;

import app.browser.BrowserMessageSender;
import app.browser.BrowserMessageSender.MessageSendListener;
import app.contacts.ContactHelper;
import app.contacts.ContactInfo;
import app.contacts.DateHelper;
import app.contacts.ReminderTools;
import com.obvero.reminder.location.COLGeoFences;
import logging.Logger;
import app.model.Reminder;
import app.model.ReminderModel;
import app.model.RepeatModel;
import app.reminder.database.PreAlarmDao;
import app.reminder.database.ReminderDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.reactivex.Observable;

/**
 * This class holds everything you need to notify, dismiss, snooze or cancel a reminder.
 * Holds also every notification channel related options to create, update and remove any channels, which are related
 * to specific notification channel mode.
 */
public class ReminderNotifier implements MessageSendListener
{
    /**
     * COL Reminder application context that invoked this class
     */
    private Context context;

    /**
     * A reference to the app preference class
     */
    private ReminderPreferences preferences;

    /**
     * General App utils
     */
    private ReminderTools appUtils;

    /**
     * A reference to the reminder store
     */
    private ReminderDatabase reminderStore;

    /**
     * A reference to the pre alarm store
     */
    private PreAlarmDao preAlarmStore;

    /**
     * A reference to the native Alarm Manager
     */
    private AlarmManager alarmManager;

    /**
     * A reference to the Notification Manager
     */
    private NotificationManager notificationManager;

    /**
     * A reference to the audio manager
     */
    private AudioManager audioManager;

    /**
     * A flag if toast should be shown, after snoozing a reminder
     */
    private boolean snoozeToastEnabled;

    /**
     * A flag if channel should be used
     */
    private boolean channelsEnabled;

    /**
     * State of the sound always workaround
     */
    private boolean soundWorkaroundActive;

    /**
     * State of refresh group on cancel
     */
    private boolean groupUpdating;

    /**
     * The notification group tag
     */
    private final String groupTag = "colReminderGroup";

    /**
     * The notification group tag for the countdown
     */
    private final String countdownTag = "colReminderCountdown";

    /**
     * The notification group tag for errors
     */
    private final String groupErrorsTag = "colReminderGroupErrors";

    /**
     * The reference to the PreAlarm which is currently used
     */
    private Reminder activePreAlarm;

    /**
     * Creates the notifier instance with a application context. This is required to create the notifications.
     *
     * @param applicationContext to use for reading database or resources
     */
    public ReminderNotifier(final Context applicationContext)
    {
        // Defaults: snooze toasts on, channels on, no sound workaround and no group update.
        this.snoozeToastEnabled = true;
        this.channelsEnabled = true;
        this.soundWorkaroundActive = false;
        this.groupUpdating = false;

        // Get the Alarm Manager Reference
        this.alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);

        // Keep the context
        this.context = applicationContext;

        // Create a preference instance
        this.preferences = new ReminderPreferences(applicationContext);

        // Create an util instance
        this.appUtils = new ReminderTools(applicationContext);

        // Create a reminder store instance
        this.reminderStore = new ReminderDatabase(applicationContext);

        // Create a pre alarm store instance
        this.preAlarmStore = new PreAlarmDao(applicationContext);

        this.notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Creates the notifier instance with a flag showing toasts and with using channels
     *
     * @param applicationContext
     */
    public ReminderNotifier(final Context applicationContext, final boolean showToasts, final boolean useChannels)
    {
        // The full setup runs first, then the two flags override its defaults.
        this(applicationContext);
        this.snoozeToastEnabled = showToasts;
        this.channelsEnabled = useChannels;
    }

    /**
     * Send and cancel failures and the lifecycle callbacks are ignored. Only a token failure shows
     * a notification.
     */
    @Override
    public void onSendFailure(final Exception e)
    {
    }

    @Override
    public void onCancelFailure(final Exception e)
    {
    }

    @Override
    public void onReady()
    {
    }

    @Override
    public void onFinished()
    {
    }

    /**
     * Sends the given reminder to all browser tokens, either as message or as cancel message.
     *
     * @param browserTokens the tokens of the browsers
     * @param reminderModel the reminder to send
     */
    @Override
    public void sendToBrowserTokens(ArrayList<String> browserTokens, final ReminderModel reminderModel)
    {
        // An empty list only logs. Otherwise each token gets the same choice: a reminder time of 0
        // sends a cancel, anything else sends the reminder.
        if (browserTokens.isEmpty())
        {
            Logger.debug("COLNotification", "No browser tokens found.");
        } else
        {
            // Ok send something to all active browser now!
            for (String token : browserTokens)
            {
                // A reminder time of 0 means the reminder was removed
                if (reminderModel.getReminderTime() == 0L)
                {
                    // Remove the record from the browser because it was deleted
                    sendCancelToBrowser(token, reminderModel.getId());
                } else
                {
                    // Add or update the record on the browser
                    sendMessageNotification(token, reminderModel);
                }
            }
        }
    }

    /**
     * If it comes that there was a failure, output error message to default notification channel
     *
     * @param e the exception that happened on handling
     */
    @Override
    public void onTokenFailure(final Exception e)
    {
        // Uses id 1, which showDefaultSoundWarning uses as well.
        showErrorNotification("Error", "Error getting Browser token.", 1);
    }

    // region IMPLEMENTATION OF PUBLIC METHODS

    /**
     * <p>showReminderById.</p>
     *
     * @param reminderId
     *            identifier of reminder that should be used for notification creation
     */
    public void showReminderById(final int reminderId)
    {
        // An unknown id only logs and shows nothing.
        final ReminderModel reminder = reminderStore.getReminder(reminderId);
        if (reminder == null)
        {
            Logger.error("COLNotification", "No record found with this given reminder ID --> " + reminderId);
            return;
        }

        showReminder(reminder);
    }

    /**
     * <p>showPreAlarmOrReminder.</p>
     *
     * @param reminderId
     *            identifier of reminder that should be used to create notification
     * @param preAlarmId
     *            identifier of the pre alarm/notification that should be used
     */
    public void showPreAlarmOrReminder(final int reminderId, final int preAlarmId)
    {
        final ReminderModel reminder = reminderStore.getReminder(reminderId);
        if (reminder == null)
        {
            Logger.error("COLNotification", "No record found with this given reminder ID --> " + reminderId);
            return;
        }

        // -1 means we have no pre alarm and show only a normal notification/alarm
        if (preAlarmId == -1)
        {
            // showReminder passes null, which also resets activePreAlarm.
            showReminder(reminder);
            return;
        }

        // Otherwise we make now all steps to show the notification with the preAlarm settings
        activePreAlarm = preAlarmStore.getById(preAlarmId);
        // A missing pre alarm leaves activePreAlarm null and shows nothing.
        if (activePreAlarm == null)
        {
            Logger.error("COLNotification", "No record found with this given preAlarm ID --> " + preAlarmId);
            return;
        }

        // Create the notification
        createNotification(reminder, activePreAlarm);
    }

    /**
     * This method takes as parameter a {@link ReminderModel} and pass it to the {@link #createNotification(ReminderModel, Reminder)} method
     * without a pre alarm.
     *
     * @param reminder the reminder to be used for notification
     */
    public void showReminder(final ReminderModel reminder)
    {
        createNotification(reminder, null);
    }

    /**
     * Creates a system notification with the given reminder model and preAlarm.
     *
     * @param reminder the reminder to be used for notification
     *                 with its uri and all the other values
     * @param preAlarm the preAlarm that should be used or null
     */
    public void createNotification(final ReminderModel reminder, final Reminder preAlarm)
    {
        Logger.debug("COLNotification", "====== CREATE NEW NOTIFICATION ======");

        // Get the Audio Manager reference
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Set this to our current known preAlarm, so we work on this one in the next flow steps
        this.activePreAlarm = preAlarm;
        this.groupUpdating = false;

        // activePreAlarm must be set before building. isGroupMode, buildNotification and
        // showNotificationAsync read the field, not the parameter.
        if (activePreAlarm != null)
        {
            // Pre alarms in the past are not shown
            if (!isPreAlarmCurrent(reminder))
            {
                return;
            }

            // Pre alarms skip the geofence, unread count, group summary and unread reminder steps
            // below.
            Logger.debug("COLNotification", "Creating Notification for PreAlarm/Notify ID: " + activePreAlarm.getRowId() + "/" + activePreAlarm.getEffectiveId());
            buildAndShow(reminder, activePreAlarm);
        } else
        {
            // No pre alarm, so it's only a normal notification or alarm
            Logger.debug("COLNotification", "Creating Notification for Reminder/Notify ID: " + reminder.getId() + "/" + reminder.getUid());

            // Hand location based reminders over to the geofence manager
            final int mode = reminder.getLocationAlarmType();
            // The geofence registered under the reminder's uid is removed once it fires.
            if (mode > 0)
            {
                COLGeoFences geofenceManager = new COLGeoFences(context);
                geofenceManager.removeGeofence(reminder.getUid());
            }

            //Count the total fired off reminders again
            final int firedOffReminderCount = reminderStore.countDelayedReminders();
            appUtils.updateTeslaUnreadCount(firedOffReminderCount);

            // If the bundle feature is activated, then send a Group Notification, not showing anything, but make the group working
            if (preferences.isBundleNotifications())
            {
                // The summary is posted before the reminder's own notification.
                showGroupSummary(firedOffReminderCount);
            }

            //this is where the notification is created
            showNotification(reminder);

            //Show Unread Notifications
            if (!handleUnreadNotification(reminder))
                Logger.debug("COLNotification", "Unread Notification Reminder not active or count was exceeded!");
        }

    }

    /**
     * This method creates all priority notification channels.
     */
    public void createPriorityChannels()
    {
        // Check if we are on a older android than Oreo and ignore all steps
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            Logger.debug("COLNotification", "No need to create notification channels on pre Android O!");
            return;
        }

        // Check if all priority channels already exist, then we don't repeat this!
        if (notificationManager.getNotificationChannels().size() == 5)
        {
            // Five means the default, silent and three priority channels already exist. Any other
            // count recreates all three. Creating a channel with an existing id keeps the user's
            // sound and vibration on Android, so changed tones only take effect through
            // recreateChannel.
            return;
        }

        // Create and define the attributes of our notification
        final AudioAttributes attrs = createAudioAttributes();

        // Create priority 1 channel
        NotificationChannel prio1 = new NotificationChannel(ChannelIds.channelIdPrio1,
                context.getString(R.string.prio1_settings),
                NotificationManager.IMPORTANCE_HIGH);
        prio1.enableLights(true);
        prio1.setLightColor(context.getColor(R.color.app_color));
        // Vibration mode 2 is the "no vibration" mode, the same value applyVibration treats as
        // off.
        prio1.enableVibration((preferences.getVibration(1) != 2));
        prio1.setSound(preferences.getNotificationTone(1), attrs);
        prio1.setBypassDnd(preferences.isSoundAlways(1));

        // Create priority 2 channel
        NotificationChannel prio2 = new NotificationChannel(ChannelIds.channelIdPrio2,
                context.getString(R.string.prio2_settings),
                NotificationManager.IMPORTANCE_HIGH);
        prio2.enableLights(true);
        prio2.setLightColor(context.getColor(R.color.app_color));
        prio2.enableVibration((preferences.getVibration(2) != 2));
        prio2.setSound(preferences.getNotificationTone(2), attrs);
        prio2.setBypassDnd(preferences.isSoundAlways(2));

        // Create priority 3 channel
        NotificationChannel prio3 = new NotificationChannel(ChannelIds.channelIdPrio3,
                context.getString(R.string.prio3_settings),
                NotificationManager.IMPORTANCE_HIGH);
        prio3.enableLights(true);
        prio3.setLightColor(context.getColor(R.color.app_color));
        prio3.enableVibration(preferences.getVibration(3) != 2);
        prio3.setSound(preferences.getNotificationTone(3), attrs);
        prio3.setBypassDnd(preferences.isSoundAlways(3));

        notificationManager.createNotificationChannel(prio1);
        notificationManager.createNotificationChannel(prio2);
        notificationManager.createNotificationChannel(prio3);
    }

    /**
     * This method removes unknown channels and creates the default notification channels.
     */
    public void cleanupChannels()
    {
        // Check if we are on a older android than Oreo and ignore all steps
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            Logger.debug("COLNotification", "No need to create notification channels on pre Android O!");
            return;
        }

        List<NotificationChannel> channels = notificationManager.getNotificationChannels();
        Logger.debug("COLNotification", "Notification Channel Count is " + channels.size());

        // Delete all channels with unknown ids
        int count = 0;
        for (NotificationChannel channel : channels)
        {
            Logger.debug("COLNotification", "Notification Channel " + channel.getName() + " / " + channel.getId());
            // Ids starting with a priority and "_" come from createUniqueTag, for example "2_"
            // followed by the current time in milliseconds. They are kept so recreated channels
            // survive this cleanup.
            if (channel.getId().startsWith("0_") || channel.getId().startsWith("1_") || channel.getId().startsWith("2_") || channel.getId().startsWith("3_") ||
                    channel.getId().equals(ChannelIds.channelIdDefault) || channel.getId().equals(ChannelIds.channelIdSilent) ||
                    channel.getId().equals(ChannelIds.channelIdPrio1) || channel.getId().equals(ChannelIds.channelIdPrio2) || channel.getId().equals(ChannelIds.channelIdPrio3))
            {
                // It is a normal channel ignore it! Increase channel count
                count++;
            } else
            {
                // Unknown channel id, delete it
                notificationManager.deleteNotificationChannel(channel.getId());
            }
        }

        Logger.debug("COLNotification", "Notification Channel Count after correction " + count);

        // Check if we have the right count of channels so we don't have to create them
        // Take care of Priority Channels, has to be equal 2 or 5, otherwise go on and recreate
        if (!preferences.isPrioActive() && count == 2 || preferences.isPrioActive() && count == 5)
        {
            return;
        }

        // Otherwise delete all channels because our fixed channels have not been there
        if (count != 2 && count != 5)
        {
            deleteAllChannels();
        }

        // Create and define the attributes of our notification
        final AudioAttributes attrs = createAudioAttributes();

        // Create the default channel
        NotificationChannel defaultChannel = new NotificationChannel(ChannelIds.channelIdDefault,
                context.getString(R.string.notification_default),
                NotificationManager.IMPORTANCE_HIGH);
        defaultChannel.enableLights(true);
        defaultChannel.setLightColor(context.getColor(R.color.app_color));
        defaultChannel.enableVibration(preferences.getVibration(0) != 2);
        defaultChannel.setSound(preferences.getNotificationTone(0), attrs);
        defaultChannel.setBypassDnd(preferences.isSoundAlways(0));

        // Create the silent channel as low priority
        NotificationChannel silentChannel = new NotificationChannel(ChannelIds.channelIdSilent,
                context.getString(R.string.silent),
                NotificationManager.IMPORTANCE_LOW);
        silentChannel.enableLights(false);
        silentChannel.enableVibration(false);
        silentChannel.setShowBadge(false);
        silentChannel.setSound(null, attrs);

        notificationManager.createNotificationChannel(defaultChannel);
        notificationManager.createNotificationChannel(silentChannel);

        // checks if priorities are activated but the channels havent been created yet
        if (preferences.isPrioActive() && count == 2)
        {
            createPriorityChannels();
        }
    }

    /**
     * This method is used to update the permanent notification of the countdown with the new time left.
     *
     * @param reminderId the Reminder ID
     * @param maxMinutes the configured maximum time
     */
    public void updateCountdown(final int reminderId, final int maxMinutes)
    {
        // Fetch the notification id of the countdown
        final int notifyId = reminderStore.getCountDownNotificationId(reminderId);

        // Now fetch the reminder itself
        final ReminderModel reminder = reminderStore.getReminder(reminderId);

        // Get the current time to compare with the reminder time
        final long nowTime = Calendar.getInstance().getTimeInMillis();
        final long duration = reminder.getReminderTime() - nowTime;

        Logger.debug("COLNotification", "ParkingCountDown Diff: " + duration);
        // The int division truncates toward zero, so the double carries the sign. Example: -30 000
        // ms gives 0 as int but -0.5 as double, which turns into -1 and cancels. +30 000 ms stays
        // 0 and is shown as "< 1 m".
        final double durationInMinutesDouble = (double) duration / DateUtils.MINUTE_IN_MILLIS;
        Logger.debug("COLNotification", "ParkingCountDown Double: " + durationInMinutesDouble);
        int durationInMinutes = (int) (duration / DateUtils.MINUTE_IN_MILLIS);
        // Only the zero case needs the double. -90 000 ms already gives -1 from the integer
        // division.
        if (durationInMinutes == 0)
        {
            Logger.debug("COLNotification", "ParkingCountDown Progress Double: " + durationInMinutesDouble);
            if (durationInMinutesDouble < 0)
            {
                //so that the countdown shows 0 min if not expired and x min if expired
                durationInMinutes = -1;
            }
        }
        Logger.debug("COLNotification", "ParkingCountDown Progress: " + durationInMinutes);

        // Now decide what to do
        if (durationInMinutes < 0)
        {
            // Cancel the Alarm because that is the last to do
            cancelAlarm(notifyId);

            // To make sure we have also cancelled the notification we also do this now
            notificationManager.cancel((int) notifyId);

            // The countdown has expired, we can leave here
            return;
        }

        // Otherwise we create a new update of this notification
        Logger.debug("COLNotification", "ParkingCountDown create update of CountDown for reminderId " + reminderId);
        Logger.debug("COLNotification", "And notifyID " + notifyId);

        // Create a click intent in case someone clicks the ongoing notification
        Intent countDownDialogIntent = new Intent(context, COLCountDownDialog.class);
        countDownDialogIntent.putExtra("id", reminder.getId());
        countDownDialogIntent.putExtra("preId", reminder.getFlags());
        // notifyId as request code gives each countdown its own click intent. FLAG_UPDATE_CURRENT
        // refreshes its extras on every update.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notifyId, countDownDialogIntent, PendingIntent.FLAG_UPDATE_CURRENT | ReminderTools.getImmutableFlag());

        // Now create a new Notification Builder
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, ChannelIds.channelIdSilent);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setContentTitle(context.getResources().getText(R.string.parking_time));
        if (durationInMinutes == 0)
        {
            mBuilder.setContentText("< 1 m");
        } else
        {
            mBuilder.setContentText(ReminderTools.formatDuration(reminder.getReminderTime(), false));
        }

        // Then Add the normal values
        mBuilder.setTicker(context.getResources().getText(R.string.parking_time));
        mBuilder.setSmallIcon(R.drawable.ic_stat_countdown);
        mBuilder.setProgress(maxMinutes, durationInMinutes, false);

        // No sound and vibration before Android O
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
        {
            mBuilder.setSound(null);
            mBuilder.setVibrate(null);
        }

        // Set that this notification cannot be swiped away and has to be dismissed
        mBuilder.setOngoing(true);

        // Set the notification content intent to launch the activity
        mBuilder.setContentIntent(contentIntent);

        // Set the notification group
        mBuilder.setGroup(countdownTag);

        // Create the final Notification
        Notification note = mBuilder.build();

        // Tweak the notifications if it's the right API version
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2)
        {
            note.flags = Notification.FLAG_ONGOING_EVENT;
        } else
        {
            note.flags = Notification.FLAG_NO_CLEAR;
        }

        // Now show the notification
        notificationManager.notify(notifyId, note);
    }

    /**
     * This method safely deletes all priority notification channels.
     */
    public void deletePriorityChannels()
    {
        // Check if we are on a older android than Oreo and ignore all steps
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            Logger.debug("COLNotification", "No need to delete notification channel on pre Android O!");
            return;
        }

        // Delete each of the channels
        notificationManager.deleteNotificationChannel(getChannelId(1));
        notificationManager.deleteNotificationChannel(getChannelId(2));
        notificationManager.deleteNotificationChannel(getChannelId(3));
    }

    /**
     * <p>dismissReminder.</p>
     *
     * @param reminderId
     *            the id of the reminder we want to dismiss
     * @param fromGeofence
     *            true if no next repeat should be scheduled
     */
    public boolean dismissReminder(final int reminderId, final boolean fromGeofence)
    {
        // Then cancel the notification itself, first we have to fetch the reminder
        final ReminderModel reminderModel = reminderStore.getReminder(reminderId);
        // Returns false and changes nothing for an unknown id.
        if (reminderModel == null)
        {
            Logger.error("COLNotification", "No reminder found with ID " + reminderId);
            Logger.error("COLNotification", "Reminder can'tbe dismissed!");
            return false;
        }

        // Check if we should repeat this notification or change the repeat mode
        RepeatModel repeatModel = new RepeatModel(reminderModel);
        boolean repeatMode = repeatModel.getFrequency() != 0;

        // Cancel the unread notification alarm if it is active for this priority
        if (preferences.isNotificationReminder(reminderModel.getPriority()))
        {
            cancelAlarm(reminderModel.getUid());
        }

        // Now we have to update repeat mode check if there are any repeat times left
        Calendar cal = Calendar.getInstance();
        // Until type 1 ends the repeat by date, 2 by count, any other value never ends it here.
        // Example for 2: an until count of 3 with a stored count of 2 gives 3, so this dismissal is
        // the last.
        int untilType = repeatModel.getUntilType();
        int repeatMissingIncrease = 0;
        switch (untilType)
        {
            case 1:
                // We have to check if our end date has been reached
                int diff = DateHelper.compareDays(cal.getTimeInMillis(), repeatModel.getUntilDate());
                if (diff >= 0)
                {
                    repeatMode = false;
                }
                break;
            case 2:
                int repeatCnt = reminderModel.getRepeatUntilCurrentCount();

                // If we are here then it has to be increased and check if it has reached the limit
                ++repeatCnt;
                if (repeatCnt >= repeatModel.getUntilCount())
                {
                    // It's here the end, block the repeat
                    repeatMode = false;
                }
                Logger.debug("COLNotification", "Repeat Until Current Count is " + reminderModel.getRepeatUntilCurrentCount());
                Logger.debug("COLNotification", "Repeat Until Current Count now is " + repeatCnt);
                // The new count is written to the database only in the repeat branch. When the
                // limit ends the repeat it is not stored.
                repeatMissingIncrease = repeatCnt;
                break;
            default:
                break;
        }

        // Now check if we have disabled the repeat function by something before
        if (repeatMode && !fromGeofence)
        {
            // Get the current repeat mode and put into a log
            Logger.debug("COLNotification", "Repeat Mode is " + repeatModel.getFrequency());
            Logger.debug("COLNotification", "Repeat Every Count is " + repeatModel.getInterval());
            Logger.debug("COLNotification", "Repeat Days are " + repeatModel.encode());

            // Create the reference day to compare in the while loop
            final Calendar referenceDay = Calendar.getInstance();
            boolean isReminderTimeSetToDismissedTime = reminderModel.isRepeatTimeFromDismiss();

            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, and the days array index plus one
            // uses the same numbering. With Sunday as first day, cal.set(DAY_OF_WEEK, later day)
            // moves forward inside the current week.
            cal.setFirstDayOfWeek(Calendar.SUNDAY);

            // Start the next repeat time search either with now or with the time of the reminder
            if (isReminderTimeSetToDismissedTime)
            {
                cal.setTimeInMillis(referenceDay.getTimeInMillis());
            } else
            {
                cal.setTimeInMillis(reminderModel.getNowTime());
            }

            // If the reminder time is in the future, search a time after it (+1 because equal times don't count)
            if (referenceDay.getTimeInMillis() < reminderModel.getNowTime())
            {
                // If the stored time is still ahead, the search must pass it. The +1 ms makes an
                // equal time not count, because the loop stops only once cal is strictly after
                // referenceDay.
                referenceDay.setTimeInMillis(reminderModel.getNowTime() + 1);
            }

            // Enter this while loop until we are after the reference time
            while (cal.compareTo(referenceDay) != 1)
            {
                switch (repeatModel.getFrequency())
                {
                    case 1: // Minutes
                        cal.add(Calendar.MINUTE, repeatModel.getInterval());
                        // Minute and hour steps are then pushed into the daily time range of the
                        // repeat.
                        cal.setTimeInMillis(nextRepeatTime(repeatModel, cal));
                        break;
                    case 2: // Hours
                        cal.add(Calendar.HOUR_OF_DAY, repeatModel.getInterval());
                        cal.setTimeInMillis(nextRepeatTime(repeatModel, cal));
                        break;
                    case 3: // Days
                        cal.add(Calendar.DATE, repeatModel.getInterval());
                        break;
                    case 4: // Weeks
                    {
                        // First we have to count the current day of week
                        int actualRTCDay = cal.get(Calendar.DAY_OF_WEEK);

                        // The selected days of the week
                        boolean[] daysToCheck = repeatModel.getDays();

                        int lowestDayInWeek = -1;
                        // Day numbers here are index + 1, the same as Calendar.DAY_OF_WEEK. With
                        // no day selected both stay -1.
                        int nextDayInWeek = -1;
                        boolean found = false;
                        for (int day = 0; day < daysToCheck.length; day++)
                        {
                            // This is later used for the shift to the next week
                            if (daysToCheck[day] && lowestDayInWeek == -1)
                            {
                                lowestDayInWeek = day + 1;
                            }

                            // Is this day checked and is it higher than the current day?
                            if (daysToCheck[day] && (day + 1) > actualRTCDay)
                            {
                                // Ok take this as new day and leave the loop
                                nextDayInWeek = day + 1;
                                found = true;
                                break;
                            }
                        }

                        if (found)
                        {
                            // The next day is in the same week
                            cal.set(Calendar.DAY_OF_WEEK, nextDayInWeek);
                        } else
                        {
                            // Advance from the current day to the first selected day of the next week,
                            // or by one week when no day is selected
                            int daysToAdvance = lowestDayInWeek == -1 ? 7 : (7 - actualRTCDay) + lowestDayInWeek;
                            cal.add(Calendar.DAY_OF_MONTH, daysToAdvance);

                            // And finally advance the week count as well!
                            cal.add(Calendar.WEEK_OF_YEAR, repeatModel.getInterval() - 1);
                        }
                    }
                    break;
                    case 5: // Months
                    {
                        // Apply the interval
                        cal.add(Calendar.MONTH, repeatModel.getInterval());

                        if (repeatModel.isLastDayOfMonth())
                        {
                            // Use the last day of the month
                            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                        } else
                        {
                            // Use the configured weekday and its occurrence in the month
                            if (repeatModel.getMonthlyCount() != 0)
                            {
                                // Day numbers here start at 0, hence the +1. Monthly count 2 picks
                                // the second such weekday of the month. Count 0 keeps the clamped
                                // day of month from add.
                                cal.set(Calendar.DAY_OF_WEEK, repeatModel.getFirstDay() + 1);
                                cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, repeatModel.getMonthlyCount());
                            }
                        }
                    }
                    break;
                    case 6: // Years
                    {
                        // Just advance the year
                        cal.add(Calendar.YEAR, repeatModel.getInterval());
                    }
                    break;
                    // Leaves cal unchanged, so the loop never ends for an unknown frequency.
                    default:
                }// end switch

            }// end while loop

            // Now set this new found day
            reminderModel.setReminderTime(cal.getTimeInMillis());
            reminderModel.setNowTime(cal.getTimeInMillis());

            // Now update the repeat state in the database
            reminderStore.updateRepeatState(reminderId,
                    reminderModel.getReminderTime(),
                    reminderModel.getNowTime(),
                    repeatMissingIncrease);

            // Now create a new alarm entry at the new time
            scheduleAlarm(reminderModel.getUid(), reminderId, cal.getTimeInMillis(), reminderModel.getPriority());

            // Cancel the old pre alarms before adding the next one
            cancelPreAlarms(reminderModel);

            // Check if we have a preAlarm
            addNextPreAlarm(reminderModel);
        } else
        {
            // ok we dont have any more repeats left
            reminderStore.markDeleted(reminderId);

            // Remove the pre alarms of this reminder
            cleanupPreAlarms(reminderModel);
        }

        // Now cancel the notification itself
        cancelNotification(reminderModel.getUid());

        return true;
    }

    /**
     * This method recreates the channel of the given priority with a new id, so that changed settings of the app are used.
     *
     * @param priority the priority of the reminder, which it should deduce the channel from.
     */
    public void recreateChannel(final int priority)
    {
        // Check if we are on a older android than Oreo and ignore all steps
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            Logger.debug("COLNotification", "No need to recreate notification channel on pre Android O!");
            return;
        }

        // Fetch the current NotificationChannel
        final String channelId = getChannelId(priority);
        Logger.debug("COLNotification", "Recreating Notification Channel " + channelId + " because of change inside the app!");
        // A channel's sound and vibration cannot be changed once it exists. The old channel is
        // therefore deleted and a new one is created under a fresh id, carrying over the copied
        // settings and taking sound and vibration from the preferences.
        final NotificationChannel mChannel = notificationManager.getNotificationChannel(channelId);
        if (mChannel != null)
        {
            // Keep the settings of the existing channel
            final String channelDescription = mChannel.getDescription();
            final String group = mChannel.getGroup();
            final int importance = mChannel.getImportance();
            final boolean lights = mChannel.shouldShowLights();
            final int color = mChannel.getLightColor();
            final int lockscreenVisibility = mChannel.getLockscreenVisibility();
            final CharSequence channelName = mChannel.getName();
            final boolean hasDnd = mChannel.canBypassDnd();

            // Delete the old channel
            Logger.debug("COLNotification", "Deleting notification channel " + channelId);
            notificationManager.deleteNotificationChannel(channelId);

            // create a new unique id for the channel
            final String channelIdNew = createUniqueTag(priority);

            // Now recreate the channel again
            final ReminderPreferences preferences = new ReminderPreferences(context);
            NotificationChannel channel = new NotificationChannel(channelIdNew, channelName, importance);
            channel.enableLights(lights);
            channel.setLightColor(color);
            // Vibration and the pattern come fresh from the preferences, which is the point of
            // recreating.
            channel.enableVibration(preferences.isVibrationEnabled(priority));
            if (preferences.isVibrationPattern(priority))
            {
                channel.setVibrationPattern(preferences.getVibrationPattern(priority));
                Logger.debug("COLNotification", "New vibration pattern is " + preferences.getVibrationPatternDescription(priority));
            }
            Logger.debug("COLNotification", "Vibration Pattern of notification channel is " + appUtils.joinLongs(channel.getVibrationPattern()));
            channel.setSound(preferences.getNotificationTone(priority), createAudioAttributes());
            // The do not disturb bypass and lock screen visibility are taken from the old channel,
            // not from the preferences.
            channel.setBypassDnd(hasDnd);
            channel.setLockscreenVisibility(lockscreenVisibility);
            channel.setDescription(channelDescription);
            channel.setGroup(group);

            // Now create the new channel again
            notificationManager.createNotificationChannel(channel);

            Logger.debug("COLNotification", "Created new notification channel " + getChannelId(priority));
        } else
        {
            // With no existing channel nothing is recreated.
            Logger.error("COLNotification", "Notification Channel " + channelId + " is null, can't recreate!");
        }
    }

    /**
     * Updates the snooze toast setting flag.
     *
     * @param enabled true to enable snooze toasts, false to disable
     */
    public void setSnoozeToastEnabled(boolean enabled)
    {
        this.snoozeToastEnabled = enabled;
    }

    /**
     * Switches between the use of channels and the classical notification API.
     *
     * @param channelsEnabled if true, the API 26+ function will be used
     */
    public void setChannelsEnabled(boolean channelsEnabled)
    {
        this.channelsEnabled = channelsEnabled;
    }

    /**
     * Creates the notification which is shown while the service runs.
     *
     * @return the notification of the service
     */
    public Notification buildServiceNotification()
    {
        final NotificationCompat.Builder builder = createBuilder(ChannelIds.channelIdSilent);
        builder.setContentTitle("COL Reminder Service");
        builder.setContentText("Service to stop system killing COL Reminder");
        builder.setSmallIcon(R.drawable.ic_status_icon);
        // Lowest priority for the service notification.
        builder.setPriority(Notification.PRIORITY_MIN);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Request code -3000 is used only for this click intent.
        builder.setContentIntent(PendingIntent.getActivity(context, -3000, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | ReminderTools.getImmutableFlag()));
        return builder.build();
    }

    /**
     * Shows a snackbar with the time the reminder was snoozed to.
     *
     * @param view the view to show the snackbar on
     * @param time the time the reminder was snoozed to
     */
    public void showSnoozeSnackbar(View view, long time)
    {
        Snackbar.make(view, context.getResources().getString(R.string.reminder_snoozed_to) + " " + DateHelper.formatDateTime(context, time, 5), Snackbar.LENGTH_SHORT).show();
    }
    // endregion

    // region IMPLEMENTATION OF PUBLIC METHODS (UNTESTED)

    /**
     * <p>startCountdown.</p>
     *
     * @param notifyId
     *            identifier of notification
     * @param reminderId
     *            identifier of reminder
     * @param minutesMaxTime
     *            minutes to show up the notification
     */
    public void startCountdown(long notifyId, int reminderId, int minutesMaxTime)
    {
        // Create our pending intent
        PendingIntent reminderIntent = buildCountdownIntent(notifyId, reminderId, minutesMaxTime);

        // Update the notification right now
        updateCountdown(reminderId, minutesMaxTime);

        // Now set up the repeating alarm every minute in the system
        alarmManager.setRepeating(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS, reminderIntent);
    }

    /**
     * This method creates the broadcast intent which is fired at the time of the pre alarm.
     *
     * @param notifyId   identifier of notification
     * @param reminderId identifier of reminder
     * @param preAlarmId identifier of prealarm
     * @return PendingIntent the intent to be used to schedule the alarm
     */
    private PendingIntent buildPreAlarmIntent(long notifyId, long reminderId, long preAlarmId)
    {
        // Create a pending intent with the reminder ID for the alarm
        final Intent intent = new Intent(context, COLReceiver.class);
        // Both extras are ints, matching what buildPopupIntent puts as "preId".
        intent.putExtra("id", (int) reminderId);
        intent.putExtra("preId", (int) preAlarmId);
        return PendingIntent.getBroadcast(context, (int) notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | ReminderTools.getMutableFlag());
    }

    /**
     * This method creates the broadcast intent which is fired every minute for the countdown.
     *
     * @param notifyId       identifier of notification
     * @param reminderId     identifier of reminder
     * @param minutesMaxTime the configured maximum time
     * @return PendingIntent the intent to be used to schedule the alarm
     */
    private PendingIntent buildCountdownIntent(long notifyId, int reminderId, int minutesMaxTime)
    {
        final Intent intent = new Intent(context, COLReceiver.class);
        intent.putExtra("id", reminderId);
        // The request code equals the countdown notification id, so cancelAlarm(notifyId) stops
        // this repeating alarm.
        intent.putExtra("isCountDown", true);
        intent.putExtra("minutesMaxTime", minutesMaxTime);
        return PendingIntent.getBroadcast(context, (int) notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | ReminderTools.getMutableFlag());
    }

    /**
     * Adds the next pre alarm of the reminder with the given id.
     *
     * @param reminderId identifier of the reminder
     */
    public boolean addNextPreAlarmById(int reminderId)
    {
        // The reminder may be null, which addNextPreAlarm logs and rejects.
        final ReminderModel reminderModel = reminderStore.getReminder(reminderId);
        return addNextPreAlarm(reminderModel);
    }

    /**
     * Returns true if the notification service has policy access so the notifier can manage it's ringer mode by itself.
     *
     * @return true if the user has given notification access permission
     */
    public boolean hasNotificationPolicyAccess()
    {
        // buildAndShow checks this before changing the ringer mode.
        return notificationManager.isNotificationPolicyAccessGranted();
    }

    /**
     * <p>Method which adds an alarm for the next pre alarm of the reminder.</p>
     *
     * @param reminderModel the reminder
     */
    public boolean addNextPreAlarm(ReminderModel reminderModel)
    {
        if (reminderModel == null)
        {
            Logger.error("COLNotification", "addNextPreAlarm(ReminderModel) reminderModel was null!");
            return false;
        }

        // Search the next pre alarm for this ID
        final Reminder model = preAlarmStore.getNextAlarm(reminderModel.getId());
        if (model == null)
        {
            Logger.debug("COLNotification", "No PreAlarm available");
            return false;
        }

        // And add a new, if yes
        addPreAlarmAlarm(model, reminderModel);

        // Log the success
        Logger.debug("COLNotification", "PreAlarm " + model.getRowId() + " ADD with Notification id " + reminderModel.getId());
        // True means a pre alarm record was found, not that an alarm was set. addPreAlarmAlarm
        // returns quietly without the exact alarm permission.
        return true;
    }

    /**
     * This method creates a notification with the COL Reminder icon to start the app with it.
     */
    public void setShortcutIcon()
    {
        Logger.debug("COLReminder", "setShortCutIcon called!");

        // Fetch the notification builder
        final NotificationCompat.Builder builder = createBuilder(ChannelIds.channelIdSilent);

        // Set some subject and texts here
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        // Same silent channel as the service notification.
        builder.setContentText(context.getResources().getString(R.string.click_to_start_colreminder));
        builder.setSmallIcon(R.drawable.ic_stat_shortcut);
        builder.setPriority(Notification.PRIORITY_MIN);

        // Create a click intent and pass it on
        Intent notificationIntent = new Intent(context, MainActivity.class);

        // Create the shortcut
        final int shortCutId = 99999;
        Logger.debug("COLReminder", "setShortCutIcon NotificationID: " + shortCutId);
        PendingIntent contentIntent = PendingIntent.getActivity(context, shortCutId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | ReminderTools.getImmutableFlag());

        // Set the notification content intent to launch the activity
        builder.setContentIntent(contentIntent);

        builder.setSound(null);
        builder.setVibrate(null);

        // Set that this notification cannot be swiped away and has to be dismissed
        builder.setOngoing(true);
        Notification note = builder.build();

        // Tweak the notifications if it's the right API version
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2)
        {
            note.flags = Notification.FLAG_ONGOING_EVENT;
        } else
        {
            // This notification can't be destroyed by a swipe or touch
            note.flags = Notification.FLAG_NO_CLEAR;
        }

        // Show a notification with the shortcut
        notificationManager.notify(shortCutId, note);
    }

    /**
     * This method checks if the exact date can be scheduled by this application.
     *
     * @return true if yes, otherwise false
     */
    public boolean canScheduleExactAlarms()
    {
        // Check if not Android 12 and nor above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
        {
            // Before API 31 exact alarms need no permission.
            return true;
        } else
        {
            return alarmManager.canScheduleExactAlarms();
        }
    }

    /**
     * Cancels the notifications of all fired off reminders.
     */
    public void cancelFiredNotifications()
    {
        // Only cancel if we have something to cancel!
        if (reminderStore.countDelayedReminders() == 0)
        {
            Logger.debug("COLNotification", "No fired off reminders active!");
            return;
        }

        // Now create a new array list which holds all notifications we want to cancel
        final ArrayList<Integer> notificationIds = new ArrayList<>(reminderStore.countDelayedReminders());
        final ArrayList<Integer> rowIds = reminderStore.getFiredOffReminderIds();
        for (int rowId : rowIds)
        {
            // Each fired reminder is looked up to get its uid, which is the notification id to
            // cancel.
            final ReminderModel delayedNotification = reminderStore.getReminder(rowId);
            notificationIds.add(delayedNotification.getUid());
        }

        // Now call the method which loops through this array and cancels one by one
        cancelNotifications(notificationIds);
    }
    // endregion



    // region IMPLEMENTATION OF PRIVATE METHODS

    /**
     * Helper method to schedule a snooze or normal alarm.
     *
     * @param notifyId   the notification ID that was delayed
     * @param reminderId the reminder ID for this notification
     * @param alarmTime  the Timestamp of the next alarm in the system millis format
     * @param priority   the priority of the reminder
     */
    public void scheduleAlarm(long notifyId, long reminderId, long alarmTime, int priority)
    {
        // First check if we can schedule exact alarms
        if (!canScheduleExactAlarms())
        {
            // Returns without scheduling, and the caller is not told.
            Logger.error("COLNotification", "Can't add alarm to the system because exact alarm permission is not given!");
            return;
        }
        Logger.debug("COLNotification", "====================================================");
        Logger.debug("COLNotification", "Adding now an alarm to the system!");

        // Clear the seconds/millis of the alarm
        long alarmTimeWOSeconds = DateHelper.clearSeconds(alarmTime);

        // Create a pending intent with the reminder ID for the alarm
        final PendingIntent reminderIntent = buildReminderIntent(notifyId, reminderId);

        // Half safety at least check if preferences are not null
        if (preferences == null)
        {
            preferences = new ReminderPreferences(context);
        }

        try
        {
            // Try to add the alarm to the system
            Logger.debug("COLNotification", "Setting onetime alarm for reminderNotifyID " + notifyId +
                    " at " + DateHelper.formatDateTime(context, alarmTimeWOSeconds, 0));

            if (preferences.isUseAlarmClock())
            {
                // -1 leaves out the "preId" extra, so the alarm clock click opens the plain
                // reminder dialog.
                AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(alarmTimeWOSeconds, buildAlarmClockIntent(notifyId, reminderId, -1));
                alarmManager.setAlarmClock(ac, reminderIntent);
            } else
            {
                // setExactAndAllowWhileIdle still fires while the device dozes.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTimeWOSeconds, reminderIntent);
            }
        } catch (SecurityException | IllegalStateException exc)
        {
            // The exact alarm permission can be revoked between the check above and this call.
            ReminderTools.showAlarmError(this, context, exc);
        }

        // These logs run even when scheduling failed.
        Logger.debug("COLNotification", "ReminderID: " + reminderId);
        Logger.debug("COLNotification", "NotificationID: " + notifyId);
        Logger.debug("COLNotification", "NotificationTime: " + DateHelper.formatDateTime(context, alarmTimeWOSeconds, 0));
        Logger.debug("COLNotification", "NotificationPrio: " + priority);
        Logger.debug("COLNotification", "Reminder Active: " + preferences.isNotificationReminder(priority));
        Logger.debug("COLNotification", "====================================================");
    }

    /**
     * Cancels the notifications with the given ids.
     *
     * @param ids ArrayList of integers used to cancel the notifications
     */
    private void cancelNotifications(final ArrayList<Integer> ids)
    {
        for (int id : ids)
        {
            cancelNotification(id);
        }
    }

    /**
     * Starts the popup dialog for the reminder, if the phone is not in a call.
     *
     * @param reminderModel the reminder to show
     * @param preAlarm      the pre alarm or null
     * @return true if the popup was started, otherwise false
     */
    private boolean showPopup(ReminderModel reminderModel, Reminder preAlarm)
    {
        // The popup is only shown if the phone is idle
        final TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // Without a TelephonyManager no popup is shown.
        if (telephonyManager == null)
        {
            Logger.error("COLNotification", "TelephonyManager was null in showPopup()");
            return false;
        }

        // Any call state other than idle returns false and shows no popup.
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)
        {
            // Ok show the popup
            Logger.debug("COLNotification", "Popup will be shown!!");
            final Intent popupIntent = buildPopupIntent(reminderModel, preAlarm);
            // buildDialogIntent sets FLAG_ACTIVITY_NEW_TASK, which starting from a non-activity
            // context needs.
            context.startActivity(popupIntent);
        } else
        {
            Logger.warn("COLNotification", "Can't show popup because telephone call state was not idle!");
            return false;
        }

        return true;
    }

    /**
     * Shows the group summary notification.
     *
     * @param reminderCount
     */
    private void showGroupSummary(int reminderCount)
    {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        Logger.debug("COLNotification", "Sending Group Summary Notification (Bundle is activated). Fired off Reminders Count is " + reminderCount);

        // Fetch the notification builder
        final NotificationCompat.Builder builder = createBuilder(ChannelIds.channelIdSilent);

        // No sound and vibration for the summary before Android O
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
        {
            builder.setSound(null);
            builder.setVibrate(null);
        }

        // Set the notification group
        builder.setGroup(groupTag);

        // Now mark the summary notification as summary
        builder.setGroupSummary(true);

        // The summary text shows the fired reminder count passed in.
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.new_reminders_waiting, reminderCount));
        builder.setSmallIcon(R.drawable.ic_status_icon);
        builder.setOngoing(true);

        // Create a click intent and pass it on
        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | ReminderTools.getMutableFlag());

        // Set the notification content intent to launch the activity
        builder.setContentIntent(contentIntent);

        // Now set the notification ONLY ALERT ONCE because it is the group summary
        builder.setOnlyAlertOnce(true);

        // 99997 is the id cancelNotification removes when no fired reminders remain.
        notificationManagerCompat.notify(99997, builder.build());
    }

    /**
     * Do the real snooze.
     *
     * @param reminderModel the reminder model to snooze
     * @param delayTime     the time to snooze to
     */
    public boolean snooze(ReminderModel reminderModel, long delayTime)
    {
        long oldNotifyId;
        int priority;
        // Only the database calls are guarded. Failures of the alarm and notification steps below
        // are not caught here.
        try
        {
            // Fetch the current notify id
            oldNotifyId = reminderModel.getUid();

            // Update the snooze time and reset the unread notification count
            reminderStore.restoreReminder(reminderModel.getId(), delayTime);
            // Resetting the count to 0 makes the next firing count as the first. buildAndShow then
            // again allows the popup, screen wake-up and full screen intent.
            reminderStore.updateNotificationCount(reminderModel.getId(), 0);

            priority = reminderModel.getPriority();
        } catch (SQLException sql)
        {
            Logger.error("COLNotification", "Can't open database in snooze method", sql);
            return false;
        }

        // Now cancel the alarm and the notification
        cancelAlarm(oldNotifyId);
        cancelNotification(oldNotifyId);

        // Now create a new Alarm entry at the new snoozeDate
        scheduleAlarm(oldNotifyId, reminderModel.getId(), delayTime, priority);

        if (snoozeToastEnabled)
        {
            Resources res = context.getResources();
            Toast.makeText(context,
                    res.getString(R.string.reminder_snoozed_to) + " " + DateHelper.formatDateTime(context, delayTime, 5),
                    Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Snooze the reminder with the given id.
     *
     * @param reminderId the reminder ide to snooze
     * @param time       the time to snooze to
     */
    public boolean snoozeReminder(int reminderId, long time)
    {
        // A reminder missing from the store cannot be snoozed.
        final ReminderModel reminderModel = reminderStore.getReminder(reminderId);
        if (reminderModel == null)
        {
            Logger.error("COLNotification", "No record found with this given reminder ID --> " + reminderId);
            return false;
        }
        return snooze(reminderModel, time);
    }

    /**
     * Snooze the reminder with the given id in a completable.
     *
     * @param reminderId the reminder id to snooze
     * @param time       the time to snooze to
     * @return the completable doing the snooze
     */
    public Observable snoozeReminderAsync(int reminderId, long time)
    {
        final ReminderModel reminderModel = reminderStore.getReminder(reminderId);
        if (reminderModel == null)
        {
            Logger.error("COLNotification", "No record found with this given reminder ID --> " + reminderId);
            return Observable.empty();
        }
        return snoozeAsync(reminderModel, time);
    }

    /**
     * Snooze the reminder in a completable, without showing a toast.
     *
     * @param reminderModel the reminder model to snooze
     * @param time          the time to snooze to
     * @return the completable doing the snooze
     */
    public Observable snoozeAsync(final ReminderModel reminderModel, final long time)
    {
        // The flag is set when snoozeAsync is called, not when the completable runs. It stays
        // false on this instance for later snooze calls too.
        snoozeToastEnabled = false;
        return Observable.create(emitter -> {
            // The result of snooze is not checked, so the completable completes even when snooze
            // returned false.
            snooze(reminderModel, time);
            emitter.onComplete();
        });
    }

    /**
     * Cancels the notification with the given id and updates group, summary, wearable and browsers.
     *
     * @param id the notification id
     */
    public void cancelNotification(long id)
    {
        // The shortcut icon has always the ID 99999
        if (id == 99999L)
        {
            Logger.debug("COLNotification", "Cancel of ShortcutIcon!");
            notificationManager.cancel(99999);
            return;
        }

        //Count the total fired off reminders again
        final int firedOffReminderCount = reminderStore.countDelayedReminders();
        appUtils.updateTeslaUnreadCount(firedOffReminderCount);

        // Now let's check if the reminder of this notification is a countdown or not
        final int reminderId = reminderStore.getReminderIdFromNotifyId(id);
        final ReminderModel reminderModel = reminderStore.getReminder(reminderId);

        // Countdown notifications are just cancelled
        final long status = reminderModel != null ? reminderStore.getCountDownNotificationId(reminderModel.getId()) : 0;
        if (reminderModel != null && id == status)
        {
            notificationManager.cancel((int) id);
            return;
        }

        // Remove the reminder from the browsers
        if (reminderModel != null)
        {
            cancelReminderRecord(reminderModel.getId());
        }

        // Check if we have a group id active or not
        if (preferences.isGroupNotifications() && id != 0L)
        {
            // Pre alarms post under their own id even in group mode
            notificationManager.cancel((int) id);
            // Check if we have to clean up something at all
            if (firedOffReminderCount > 0)
            {
                updateGroupNotification(id);
            } else
            {
                notificationManager.cancel(0);
            }
        } else
        {
            // Now destroy the notification itself
            notificationManager.cancel((int) id);
        }

        // Now dismiss the group summary as well
        if (preferences.isBundleNotifications() && (firedOffReminderCount == 0 || id == 99997L))
        {
            notificationManager.cancel(99997);
        }

        // Inform the dialog that we are now cancelling the current active notification, if available
        Logger.debug("COLNotification", "Sending Broadcast com.obvero.reminder.intent.action.DIALOG");
        Intent intent = new Intent("com.obvero.reminder.intent.action.DIALOG");
        // The id is put as a long extra, so receivers must read it as long.
        intent.putExtra("notifyId", id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // Remove it from the wearable
        dismissNotificationAsync((int) id);

        // Send the current reminder texts to the wearable
        sendMessagesAsync();
    }

    /**
     * Sends an empty reminder with the given id to the browsers, so they remove it.
     *
     * @param id identifier of reminder
     */
    private void cancelReminderRecord(final int id)
    {
        final BrowserMessageSender sender = new BrowserMessageSender(this);

        // A reminder time of 0 makes the browsers remove the reminder
        final ReminderModel reminderModel = new ReminderModel();
        // A reminder time of 0 is what sendToBrowserTokens turns into a cancel message.
        reminderModel.setId(id);
        reminderModel.setReminderTime(0L);

        sender.sendReminder(reminderModel);
    }

    /**
     * Sends the reminder to the browsers.
     *
     * @param reminderModel the reminder to send
     */
    private void sendReminderToBrowsers(final ReminderModel reminderModel)
    {
        new BrowserMessageSender(this).sendReminder(reminderModel);
    }

    /**
     * This method creates the broadcast intent which is fired at the time of the reminder.
     *
     * @param id         integer used to set the notification ID
     * @param reminderId integer used to set the reminder ID
     * @return PendingIntent the broadcast intent for the receiver
     */
    private PendingIntent buildReminderIntent(long id, long reminderId)
    {
        final Intent intent = new Intent(context, COLReceiver.class);
        intent.putExtra("id", (int) reminderId);
        return PendingIntent.getBroadcast(context, (int) id, intent, PendingIntent.FLAG_UPDATE_CURRENT | ReminderTools.getMutableFlag());
    }

    /**
     * This method maintains the group notification.
     *
     * @param id identifier of notification
     */
    private void updateGroupNotification(final long id)
    {
        // The flag makes buildAndShow skip the popup, screen wake-up, full screen intent, group
        // re-cancel and wearable post. createNotification clears it again.
        groupUpdating = true;

        //Fetch the total count
        final int firedOffReminderCount = reminderStore.countDelayedReminders();
        appUtils.updateTeslaUnreadCount(firedOffReminderCount);
        // buildAndShow reads audioManager, and this path can run without createNotification having
        // set it first.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        final ReminderModel reminderModel;
        // With more than one fired reminder isGroupMode is true, so the chosen reminder only
        // supplies the id and channel, not the text.
        if (firedOffReminderCount == 1)
        {
            // Only one fired off reminder left, show it
            reminderModel = reminderStore.getReminder(reminderStore.getFiredOffReminderIds().get(0));
            if (reminderModel == null)
            {
                Logger.error("COLNotification", "Can't find Reminder (firedOffReminder = 1) for ID " + reminderStore.getFiredOffReminderIds().get(0));
                Logger.error("COLNotification", "Cancel and don't update the notification group!");
                return;
            }
        } else
        {
            // Fetch the reminder of this notification
            reminderModel = reminderStore.getReminder(reminderStore.getReminderIdFromNotifyId(id));
            if (reminderModel == null)
            {
                Logger.error("COLNotification", "Can't find Reminder (firedOffReminder > 1) for Notify ID " + id + " and Reminder ID " + reminderStore.getReminderIdFromNotifyId(id));
                Logger.error("COLNotification", "Cancel and don't update the notification group!");
                return;
            }
        }

        showNotification(reminderModel);
    }

    /**
     * This method dismiss a notification on the Android Wear.
     *
     * @param id integer used to set the notification ID
     */
    private void dismissNotificationAsync(final int id)
    {
        // Runs on a new thread, so the caller does not wait for the wearable.
        Thread thread = new Thread(new SendDataToWearable(context, "dismissNotification", id));
        // Started at once; nothing waits for it.
        thread.start();
    }

    /**
     * This method creates a notification on the Android Wear.
     *
     * @param reminderModel
     */
    private void showNotificationAsync(ReminderModel reminderModel)
    {
        // Do nothing, when we update the group!
        if (groupUpdating)
        {
            return;
        }

        String title;
        String message;

        // Pre alarms use their effective id, so the wearable entry matches the phone notification
        // id.
        final int notificationId = activePreAlarm != null ? activePreAlarm.getEffectiveId() : reminderModel.getUid();

        // Birthday reminders show the contact and the birthday text
        if (reminderModel.getType() == 5)
        {
            title = reminderModel.getContactName();
            message = appUtils.getBirthdayText(reminderModel.getBirthdayDate());
        } else
        {
            title = reminderModel.getText();
            message = reminderModel.getHint();
        }

        // Create a new Thread with our data sender
        boolean isPreAlarm = activePreAlarm != null;
        Thread thread = new Thread(new SendDataToWearable(context, "showNotification", notificationId, title, message, isPreAlarm));
        // The pre alarm flag travels with the data.
        thread.start();
    }

    /**
     * Sends the current reminder texts to the Android Wear.
     */
    private void sendMessagesAsync()
    {
        // The wearable gets only the texts of these reminders.
        final ArrayList<ReminderModel> reminders = reminderStore.getRemindersByType(3, -1);
        final ArrayList<String> texts = new ArrayList<>(reminders.size());
        for (ReminderModel reminder : reminders)
        {
            texts.add(reminder.getText());
        }
        // A new thread for each call.
        new Thread(new SendDataToWearable(context, texts)).start();
    }

    /**
     * This method shows the notification of a reminder without a pre alarm.
     *
     * @param reminderModel the reminder to show
     */
    private void showNotification(ReminderModel reminderModel)
    {
        buildAndShow(reminderModel, null);
    }

    /**
     * This method builds and shows the notification of a reminder or pre alarm.
     *
     * @param reminderModel
     * @param preAlarm
     */
    private void buildAndShow(ReminderModel reminderModel, Reminder preAlarm)
    {
        final boolean isPreAlarm = preAlarm != null;
        Logger.debug("COLNotification", "buildNotification() with refresh Group on cancel " + groupUpdating);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

        // Fetch the correct notification builder
        final NotificationCompat.Builder builder;
        // Without channels the silent channel is used and, before Android O, sound and vibration
        // are cleared.
        if (channelsEnabled)
        {
            // Fetch a notification Builder for the given priority
            builder = createBuilderForPriority(reminderModel.getPriority());
        } else
        {
            builder = createBuilder(ChannelIds.channelIdSilent);
        }

        // Only if is it not a pre alarm, we change to a group mode
        if (!isPreAlarm)
        {
            if (preferences.isBundleNotifications())
            {
                // Use our COL Reminder Specific Group Tag
                builder.setGroup(groupTag);
            }
        }

        if (!isPreAlarm)
        {
            if (preferences.isGroupNotifications())
            {
                Logger.debug("COLNotification", "Group Notification is enabled, setOnlyAlertOnce = true!");
                builder.setOnlyAlertOnce(true);
            }
        }

        // The app color is set on every reminder notification.
        builder.setColor(ContextCompat.getColor(context, R.color.app_color));

        // Now fill the data into the notification builder
        final NotificationCompat.Builder updatedBuilder = fillContent(builder, reminderModel, preAlarm);

        soundWorkaroundActive = false;

        // Before Android O set sound, vibration and light in the notification
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
        {
            if (channelsEnabled)
            {
                // applySound runs first and applyVibration second. With vibration mode 2 and the
                // phone in vibrate mode, applyVibration then clears the sound that applySound has
                // just set. Swapping the calls would let the sound come back.
                applyVibration(applySound(updatedBuilder, reminderModel), reminderModel);
            } else
            {
                updatedBuilder.setSound(null);
                updatedBuilder.setVibrate(null);
            }

            // Before Android O the LED is set on the notification itself.
            updatedBuilder.setLights(Color.GREEN, 300, 1000);
            Logger.debug("COLNotification", "LED Light on - Blinking");
        }

        // The status icon is the same for reminders and pre alarms.
        updatedBuilder.setSmallIcon(R.drawable.ic_status_icon);

        updatedBuilder.setContentIntent(buildContentIntent(reminderModel, preAlarm));

        // Possible action buttons
        addActions(updatedBuilder, reminderModel, preAlarm);

        // Show the popup as a full screen notification
        if (preferences.isHighPriority() && !groupUpdating && channelsEnabled && reminderModel.getCount() == 0)
        {
            Logger.debug("COLNotification", "Setting priority HIGH and show a popup if the screen is off!");
            updatedBuilder.setPriority(Notification.PRIORITY_HIGH);
            updatedBuilder.setCategory(Notification.CATEGORY_ALARM);
            Intent intent = buildPopupIntent(reminderModel, preAlarm);
            // The uid as request code gives each reminder its own full screen intent.
            updatedBuilder.setFullScreenIntent(PendingIntent.getActivity(context, reminderModel.getUid(), intent, PendingIntent.FLAG_UPDATE_CURRENT | ReminderTools.getImmutableFlag()), true);
        }

        // register the delete intent, if dismiss or cancelled
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU)
        {
            updatedBuilder.setDeleteIntent(buildReminderIntent(reminderModel.getUid(), reminderModel.getId()));
        }

        final Notification note = buildNotification(updatedBuilder, reminderModel);

        // |= keeps the flags the builder set. updateCountdown and setShortcutIcon assign instead
        // and replace them.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2)
        {
            note.flags |= Notification.FLAG_ONGOING_EVENT;
        } else
        {
            // This notification can't be destroyed by a swipe or touch
            note.flags = note.flags | Notification.FLAG_NO_CLEAR;
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
        {
            note.flags = note.flags | Notification.FLAG_SHOW_LIGHTS;
        }

        // In group mode every reminder posts under id 0, so a newer reminder replaces the older
        // notification.
        int id = getNotifyId(reminderModel, preAlarm);

        // Check if we have a special workaround active with sound always
        final int originalRingerMode = audioManager.getRingerMode();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
        {
            // soundWorkaroundActive is only set by applySound, which runs in the pre-O branch
            // above with channels on.
            if (soundWorkaroundActive)
            {
                if (hasNotificationPolicyAccess())
                {
                    // Set the ringer mode to normal, then show the notification
                    Logger.debug("COLNotification", "Workaround, setting ringer mode to NORMAL!");
                    // Changing the ringer mode needs notification policy access, hence the check.
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                }
            }
        }

        if (isPreAlarm)
        {
            Logger.debug("COLNotification", "PreAlarm NotifyID ==> " + id);
        } else
        {
            Logger.debug("COLNotification", "Reminder NotifyID ===> " + id);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Log the settings of the channel
            NotificationChannel channel = getChannel(reminderModel.getPriority());
            // The channel may be missing, which is only logged.
            if (channel != null)
            {
                Logger.debug("COLNotification", "Notification Sound ===> " + channel.getSound());
                Logger.debug("COLNotification", "Notification Vibration ===> " + channel.shouldVibrate());
                if (channel.shouldVibrate())
                {
                    Logger.debug("COLNotification", "Notification Vibration Pattern ===> " + appUtils.joinLongs(channel.getVibrationPattern()));
                }
            } else
            {
                Logger.error("COLNotification", "Notification Sound ===> Notification Channel was null with priority " + reminderModel.getPriority());
            }
        } else
        {
            Logger.debug("COLNotification", "Notification StreamType ===> " + note.audioStreamType);
            // Before Android O sound and stream are on the notification itself.
            Logger.debug("COLNotification", "Notification Sound ===> " + note.sound);
        }

        // Show a popup and wake up the phone on the first notification
        if (!groupUpdating && channelsEnabled && reminderModel.getCount() == 0)
        {
            if (preferences.isPopupEnabled())
            {
                showPopup(reminderModel, preAlarm);
            }

            turnOnScreen(reminderModel);
        }

        // In group mode cancel the group first, so that the sound is played again
        if (!isPreAlarm && preferences.isGroupNotifications() && (!groupUpdating && channelsEnabled))
        {
            Logger.debug("COLNotification", "Cancel Group Notification to make sound afterwards");
            notificationManagerCompat.cancel(0);
            try
            {
                Thread.sleep(1000);
            } catch (InterruptedException ex)
            {
                Logger.error("COLNotification", "Cancel Group Notification Thread.sleep has crashed!", ex);
            }
        }

        // The id is logged before posting.
        Logger.debug("COLNotification", "Send Notification with notifyId " + id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Logger.debug("COLNotification", "and Notification Channel Id " + note.getChannelId());
        }

        // Any exception on posting, for example from a tone that cannot be used, leads to one
        // retry under the same id with the system default notification sound.
        try
        {
            notificationManagerCompat.notify(id, note);
        } catch (Exception exc)
        {
            Logger.error("COLNotification", "Exception on Notify, can't show notification, trying to send it via default sound!!", exc);
            Logger.error("COLNotification", Log.getStackTraceString(exc));
            Logger.error("COLNotification", "Notification Uri was: " + note.sound);
            updatedBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            // The retry rebuilds the notification from the same builder.
            final Notification note2 = buildNotification(updatedBuilder, reminderModel);
            try
            {
                // And try to send the notification again with the default sound
                notificationManagerCompat.notify(id, note2);

                // Inform the user that we have used the default sound
                Logger.error("COLNotification", "Showing Info Notification about using default sound!");
                // The warning uses id 1, the same id as the browser token error, so one replaces
                // the other.
                showDefaultSoundWarning();
            } catch (Exception ex1)
            {
                // The user has to change his notification sound, otherwise we can't show it
                Logger.error("COLNotification", "Showing Error Notification!");
                // If the default sound fails too, an error notification with id -2000 is shown
                // instead of the reminder.
                showErrorNotificationRes(R.string.error_cant_show_reminder, R.string.warning_not_supported_notification_tone_selection, -2000);
            }
        }

        // Check if we have to put back the old ringer mode
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
        {
            if (soundWorkaroundActive)
            {
                if (hasNotificationPolicyAccess())
                {
                    // Restored only when the workaround was active and access is granted.
                    restoreRingerModeLater(audioManager, originalRingerMode);
                }
            }
        }

        // Show the notification on the wearable
        showNotificationAsync(reminderModel);

        // Send the current reminder texts to the wearable
        sendMessagesAsync();

        // Send the reminder to the browsers
        sendReminderToBrowsers(reminderModel);

        // Update also the widget!
        appUtils.sendWidgetUpdate(context);
    }

    /**
     * This method keeps a timer alive until the playback is over and then restores the ringer mode of the user.
     *
     * @param audioManager
     * @param originalRingerMode
     */
    private void restoreRingerModeLater(final AudioManager audioManager, final int originalRingerMode)
    {
        // CountDownTimer posts to the looper of the creating thread, so this must run on a thread
        // with a looper. The ringer mode is restored 5 000 ms after start.
        CountDownTimer soundTimer = new CountDownTimer(5000, 1000)
        {
            @Override
            public void onTick(long diff)
            {
            }

            @Override
            public void onFinish()
            {
                Logger.debug("COLNotification", "Workaround, setting ringer mode back from NORMAL!");
                audioManager.setRingerMode(originalRingerMode);
            }
        };

        soundTimer.start();
    }

    /**
     * This method calls the cloud function which removes the reminder from the browser with the token.
     *
     * @param token      to be sent
     * @param reminderId the id of the reminder to remove
     */
    private void sendCancelToBrowser(final String token, long reminderId)
    {
        // Prepare the Parameters of the Cloud Function
        Map<String, String> data = new HashMap<>(2);
        // The id is sent as a string.
        data.put("reminderId", String.valueOf(reminderId));
        data.put("token", token);

        // The complete listener also runs on failure, so a failed call is logged by both
        // listeners.
        FirebaseUtils.callFunction("sendCancelToBrowser", data)
                .addOnCompleteListener(task -> onCancelMessageComplete(token, task))
                .addOnFailureListener(e -> onCancelMessageFailure(token, e));
    }

    /**
     * This method calls the cloud function which sends the reminder to the browser with the token.
     *
     * @param token that you need to place the notification on the registered device
     */
    private void sendMessageNotification(final String token, final ReminderModel reminderModel)
    {
        // Prepare the Parameters of the Cloud Function
        Map<String, String> data = new HashMap<>(2);
        data.put("id", String.valueOf(reminderModel.getId()));
        data.put("token", token);
        data.put("message", reminderModel.getText());

        FirebaseUtils.callFunction("sendMessageNotification", data)
                .addOnCompleteListener(task -> onMessageComplete(token, task))
                .addOnFailureListener(e -> onSendMessageFailure(token, e));
    }

    /**
     * This method is the onComplete callback of the cancel message, only for a log output.
     *
     * @param token as string (id of browser)
     * @param task  the task that has received from other end
     */
    public static void onCancelMessageComplete(final String token, Task task)
    {
        if (task.isSuccessful())
        {
            Logger.debug("COLNotification", "Send cancel message to token " + token +
                    " successfully!");
        } else
        {
            final Exception e = task.getException();
            // Only FirebaseFunctionsException is logged here. Other exceptions are logged by the
            // failure listener.
            if (e instanceof FirebaseFunctionsException)
            {
                final FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                FirebaseFunctionsException.Code code = ffe.getCode();
                Object details = ffe.getDetails();

                Logger.error("COLNotification", "Send cancel message to token " + token + " was not successfully!");
                Logger.error("COLNotification", "Code: " + code + " / Details: " + details);
            }
        }
    }

    /**
     * This method is the onComplete callback of the message to a browser, only for a log output.
     *
     * @param token as string (id of browser)
     * @param task  the task that has received from other end
     */
    public static void onMessageComplete(final String token, Task task)
    {
        if (task.isSuccessful())
        {
            Logger.debug("COLNotification", "Send message to token " + token +
                    " successfully!");
        } else
        {
            final Exception e = task.getException();
            if (e instanceof FirebaseFunctionsException)
            {
                final FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                FirebaseFunctionsException.Code code = ffe.getCode();
                Object details = ffe.getDetails();

                Logger.error("COLNotification", "Send message to token " + token + " was not successfully!");
                Logger.error("COLNotification", "Code: " + code + " / Details: " + details);
            }
        }
    }

    /**
     * This method is the on failure callback to tell us that the message was not send to a browser.
     *
     * @param token the token send to other end
     * @param error the error that happen on other end
     */
    public static void onSendMessageFailure(final String token, final Exception error)
    {
        // The token is logged with the failure.
        Logger.error("COLNotification", "Failed to call cloud function sendMessageNotification to " + token);
        Logger.error("COLNotification", error.getMessage());
    }

    /**
     * This method is the on failure callback to tell us that the cancel message was not send to a browser.
     *
     * @param token the token send to other end
     * @param error the error that happen on other end
     */
    public static void onCancelMessageFailure(final String token, final Exception error)
    {
        Logger.error("COLNotification", "Failed to call cloud function sendCancelToBrowser to " + token);
        Logger.error("COLNotification", error.getMessage());
    }

    /**
     * This method supports setting the wake lock to wake up the phone on new reminders.
     *
     * @param reminderModel the given reminder model
     */
    private void turnOnScreen(ReminderModel reminderModel)
    {
        // Does nothing unless the preference is on.
        if (preferences.isTurnOnScreen())
        {
            Logger.debug("COLNotification", "Turning on the light!");
            final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Without a PowerManager the screen stays off and nothing else happens.
            if (pm == null)
            {
                Logger.error("COLNotification", "PowerManager was null in showPopup()!");
                return;
            }

            // Now create a new wakeUpLock and set the necessary flags
            @SuppressWarnings("deprecation")
            final PowerManager.WakeLock wakeUpLock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE,
                    "COLReminder:COLReceiver");

            // Calculate the time out of the wake lock
            final long maxTime;
            // Multiplies the first pattern value by the second and by the third. Example: 3, 500
            // and 200 give 3 × 500 + 3 × 200 = 2 100 ms.
            if (preferences.isVibrationPattern(reminderModel.getPriority()))
            {
                // Use the duration of the configured vibration pattern
                maxTime = preferences.getVibrationPatternValue(reminderModel.getPriority(), 0) * preferences.getVibrationPatternValue(reminderModel.getPriority(), 1) +
                        preferences.getVibrationPatternValue(reminderModel.getPriority(), 0) * preferences.getVibrationPatternValue(reminderModel.getPriority(), 2);
            } else
            {
                // Without a pattern the wake lock lasts 20 000 ms.
                maxTime = 20000L;
            }

            // Acquire the previous created wake up lock with a timeOut
            wakeUpLock.acquire(maxTime);

            // Now sleep here for a second, so this thread will not finish directly
            try
            {
                // Blocks the calling thread for one second.
                Thread.sleep(1000);
            } catch (InterruptedException ex)
            {
                Logger.error("COLNotification", "Thread interrupt!");
            }
        }
    }

    /**
     * This method adds an alarm for the provided pre-alarm.
     *
     * @param prealarmModel  the given pre-alarm
     * @param reminderModel
     */
    private void addPreAlarmAlarm(final Reminder prealarmModel, final ReminderModel reminderModel)
    {
        // First check if we can schedule exact alarms
        if (!canScheduleExactAlarms())
        {
            Logger.error("COLNotification", "Can't add pre alarm to the system because exact alarm permission is not given!");
            return;
        }

        // The pre alarm's effective id is the request code, and cancelPreAlarms cancels by the
        // same id.
        PendingIntent getpreAlarm = buildPreAlarmIntent(prealarmModel.getEffectiveId(), reminderModel.getId(), prealarmModel.getRowId());
        try
        {
            if (preferences.isUseAlarmClock())
            {
                // The alarm clock click intent carries the pre alarm row id, so the dialog opens
                // for that pre alarm.
                AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(prealarmModel.getTimestamp(), buildAlarmClockIntent(prealarmModel.getEffectiveId(), reminderModel.getId(), (int) prealarmModel.getRowId()));
                alarmManager.setAlarmClock(ac, getpreAlarm);
            } else
            {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, prealarmModel.getTimestamp(), getpreAlarm);
            }
        } catch (SecurityException | IllegalStateException exc)
        {
            // Alarm errors are reported through ReminderTools.
            ReminderTools.showAlarmError(this, context, exc);
        }

        // Inform the log that the pre alarm has been added
        Logger.debug("COLNotification", "ALARM FOR PRE ALARM, NotificationID: " + prealarmModel.getEffectiveId() +
                ", PreAlarmTime: " + DateHelper.formatDateTime(context, prealarmModel.getTimestamp(), 0) +
                 ", ReminderID: " + reminderModel.getId() + ", PreAlarmID: " + prealarmModel.getRowId());
    }

    /**
     * This method adds actions to the recently created notification builder.
     *
     * @param builder    the builder of the notification
     * @param reminderModel
     * @param preAlarm
     */
    private NotificationCompat.Builder addActions(NotificationCompat.Builder builder, ReminderModel reminderModel, Reminder preAlarm)
    {
        // In group mode only the number of reminders is shown
        if (isGroupMode())
        {
            builder.setNumber(reminderStore.countDelayedReminders());
            return builder;
        }

        // Dont show snoozeButton when it is a preAlarm
        if (preAlarm == null)
        {
            Intent snoozeIntent = new Intent(context, COLDialog.class);
            snoozeIntent.putExtra("id", reminderModel.getId());
            snoozeIntent.putExtra("mode", 0);
            // PendingIntent matching compares the action but ignores the extras. Snooze and call
            // both target COLDialog with the reminder id as request code. Without a distinct
            // action they would resolve to one PendingIntent, and FLAG_UPDATE_CURRENT would
            // overwrite the "mode" extra of the other button.
            snoozeIntent.setAction(String.valueOf(UUID.randomUUID()));
            PendingIntent snoozePendingIntent = PendingIntent.getActivity(context, reminderModel.getId(), snoozeIntent, ReminderTools.getMutableFlag() | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_stat_snooze, context.getString(R.string.snooze), snoozePendingIntent);
        }

        // Phone reminders get a call action
        if (reminderModel.getType() == 2)
        {
            Intent callIntent = new Intent(context, COLDialog.class);
            callIntent.putExtra("id", reminderModel.getId());
            callIntent.putExtra("mode", 2);
            callIntent.setAction(String.valueOf(UUID.randomUUID()));
            PendingIntent callPendingIntent = PendingIntent.getActivity(context, reminderModel.getId(), callIntent, ReminderTools.getMutableFlag() | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_stat_call, context.getString(R.string.call), callPendingIntent);
        }

        // Use okay instead of dismiss if a preAlarm is active
        String dismissText = context.getString(R.string.dismiss);
        // Pre alarms get an OK button and no snooze button.
        if (preAlarm != null)
        {
            dismissText = context.getString(android.R.string.ok);
        }

        // The dismiss action is handled by the receiver
        Intent intent = new Intent(context, COLReceiver.class);
        intent.putExtra("id", reminderModel.getId());
        if (preAlarm != null)
        {
            // With a pre alarm the dismiss also carries its row id.
            intent.putExtra("preId", preAlarm.getRowId());
        }
        intent.putExtra("mode", 1);
        intent.putExtra("dismiss", true);
        // The current time as action keeps this intent apart from the alarm intents for
        // COLReceiver (buildReminderIntent, buildReceiverIntent), which have no action. A shared
        // request code therefore cannot make the dismiss button and a scheduled alarm the same
        // PendingIntent.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, reminderModel.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | ReminderTools.getMutableFlag());
        builder.addAction(R.drawable.ic_stat_dismiss, dismissText, dismissPendingIntent);
        return builder;
    }

    /**
     * Here we handle an unread notification, by adding a repeat notification until the limited number of allowed notifications is exceeded.
     *
     * @param reminderModel to be used
     */
    private boolean handleUnreadNotification(final ReminderModel reminderModel)
    {
        // Returns false both when unread reminders are off for this priority and when the limit is
        // passed.
        if (!preferences.isNotificationReminder(reminderModel.getPriority()))
        {
            return false;
        } else
        {
            Logger.debug("COLNotification", "Unread Notification Reminder is active for prio: " + reminderModel.getPriority());
        }

        Logger.debug("COLNotification", "Unread Notification Count was before: " + reminderModel.getCount());
        int notificationCount = reminderModel.getCount() + 1;
        // The count is stored and set on the model before rescheduling, because
        // rescheduleUnreadAlarm reads it from the model.
        reminderStore.updateNotificationCount(reminderModel.getId(), notificationCount);
        reminderModel.setCount(notificationCount);
        Logger.debug("COLNotification", "Unread Notification Count is now: " + reminderModel.getCount());

        Logger.debug("COLNotification", "Unread Notification Number of Reminders is: " + preferences.getNumberOfReminders(reminderModel.getPriority()));

        // 99 means an unlimited number of reminders
        if ((notificationCount > preferences.getNumberOfReminders(reminderModel.getPriority())) && (!(preferences.getNumberOfReminders(reminderModel.getPriority()) == 99)))
        {
            // Cancel the Alarm no more annoying reminders
            Logger.debug("COLNotification", "Unread Notification CANCEL of AlarmManager with NotifyID: " + reminderModel.getUid());

            cancelAlarm(reminderModel.getUid());
            return false;
        } else
        {
            rescheduleUnreadAlarm(reminderModel);
            return true;
        }
    }

    /**
     * Schedules the next alarm of an unread notification, skipping the times in the past.
     *
     * @param reminderModel, so we get reminder time, prio etc
     */
    private boolean rescheduleUnreadAlarm(final ReminderModel reminderModel)
    {
        int count = reminderModel.getCount();
        // The interval in minutes times the unread count. Example: interval 5 and count 2 gives 10
        // minutes after the reminder time.
        long additionalInterval = preferences.getReminderInterval(reminderModel.getPriority()) * count * DateUtils.MINUTE_IN_MILLIS;
        final Calendar actualTimeCal = Calendar.getInstance(); //get actual time
        long calcReminderDate = reminderModel.getReminderTime() + additionalInterval;

        // Each skip adds the same count-based step. Example: reminder at T, step 10 minutes, now T
        // + 25: T + 10 and T + 20 are skipped and T + 30 is scheduled, with the local count
        // reaching 4. Only this local count rises; the stored count is untouched.
        while (calcReminderDate < actualTimeCal.getTimeInMillis())
        {
            // skip the values in past
            calcReminderDate += additionalInterval;
            count++;
            if (count > preferences.getNumberOfReminders(reminderModel.getPriority()) && !(preferences.getNumberOfReminders(reminderModel.getPriority()) == 99))
            {
                Logger.debug("COLNotification", "Unread Notification Reminder not added because all triggers are in the past for reminder with ReminderID/NotifyID: " + reminderModel.getId() + "/" + reminderModel.getUid());
                return false;
            }
        }

        Logger.debug("COLNotification", "Unread Notification Reminder adding a new alarm for reminder with ReminderID/NotifyID: " + reminderModel.getId() + "/" + reminderModel.getUid());
        scheduleAlarm(reminderModel.getUid(), reminderModel.getId(), calcReminderDate, reminderModel.getPriority());
        return true;
    }

    /**
     * Here we fill the content of the notification.
     *
     * @param builder
     */
    private NotificationCompat.Builder fillContent(NotificationCompat.Builder builder, ReminderModel reminderModel, Reminder preAlarm)
    {
        // In group mode only the number of waiting reminders is shown
        if (isGroupMode())
        {
            builder.setContentTitle(context.getString(R.string.app_name));
            // The count comes from the database on every build.
            String text = context.getString(R.string.new_reminders_waiting, reminderStore.countDelayedReminders());
            builder.setContentText(text);
            builder.setTicker(text);
            return builder;
        }

        // Use the text as headline
        builder.setContentTitle(reminderModel.getText());

        builder.setTicker(reminderModel.getText());

        // Birthday reminders show the contact and the birthday text
        if (reminderModel.getType() == 5)
        {
            builder.setContentTitle(reminderModel.getContactName());
            if (preAlarm != null)
            {
                // Pre alarm and reminder show the same birthday text here.
                builder.setContentText(appUtils.getBirthdayText(reminderModel.getBirthdayDate()));
            } else
            {
                builder.setContentText(appUtils.getBirthdayText(reminderModel.getBirthdayDate()));
            }
            return builder;
        }

        // A pre alarm shows the time left until the reminder
        if (preAlarm != null)
        {
            Calendar calBeforeReminder = Calendar.getInstance();
            calBeforeReminder.setTimeInMillis(reminderModel.getReminderTime());
            // One second is added before the time left is formatted.
            calBeforeReminder.add(Calendar.SECOND, 1);
            builder.setContentText(context.getString(R.string.pre_alarm_only_left, ReminderTools.formatDuration(calBeforeReminder.getTimeInMillis(), false)));
            return builder;
        }

        // Show the hint or, if configured, the repeat and priority
        if (reminderModel.getHint().length() > 0)
        {
            builder.setContentText(reminderModel.getHint());
        } else if (preferences.isNotificationShowRepeatAndPriority())
        {
            String descText = "";
            if (reminderModel.getRepeating() != 0)
            {
                RepeatModel repeatModel = new RepeatModel(reminderModel);
                // Example: repeating with priority 2 gives "⟳ " + repeat text + " ☆ 2"; priority
                // alone gives "☆ 2".
                descText = "\u27F3 " + appUtils.getRepeatText(repeatModel, reminderModel.getReminderTime());
            }

            if (reminderModel.getPriority() > 0)
            {
                descText += (descText.length() == 0 ? "\u2606 " : " \u2606 ") + reminderModel.getPriority();
            }

            // With an empty hint and the option off, no content text is set.
            builder.setContentText(descText);
        }

        return builder;
    }

    /**
     * This method sets and configure the vibration of the notification.
     *
     * @param builder       the builder to configure the notification
     * @param reminderModel the reminderModel the configured reminder
     */
    private NotificationCompat.Builder applyVibration(NotificationCompat.Builder builder, ReminderModel reminderModel)
    {
        // Fetch the ringer mode of the phone, to check if we have to vibrate or not
        final int currentRingerMode = audioManager.getRingerMode();

        // The vibration mode selected for the priority
        final int vibrationMode = preferences.getVibration(reminderModel.getPriority());

        // 1 means the system's vibrate when ringing setting is on; a missing setting counts as 0.
        int ringAndVibrate = Settings.System.getInt(context.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0);

        // Debug logs for vibration
        Logger.debug("COLNotification", "Notification Prio ===> " + reminderModel.getPriority());
        Logger.debug("COLNotification", "Vibration Mode is ===> " + vibrationMode);
        Logger.debug("COLNotification", "Vibration Pattern ===> " + preferences.isVibrationPattern(reminderModel.getPriority()));
        Logger.debug("COLNotification", "RingerMode (0 = SILENT, 1 = VIBRATE, 2 = NORMAL) ==> " + currentRingerMode);

        switch (vibrationMode)
        {
            // Mode 0 follows the phone: silent gives no vibration, vibrate mode vibrates, normal
            // mode vibrates only with vibrate when ringing.
            case 0:
                // Vibrate like the phone does
                if (preferences.isVibrationPattern(reminderModel.getPriority()))
                {
                    // Use the defined pattern
                    builder.setVibrate(preferences.getVibrationPattern(reminderModel.getPriority()));
                } else
                {
                    // Below API 16 the default vibration is always used.
                    if (ReminderTools.getSdkVersion() < 16)
                    {
                        builder.setDefaults(Notification.DEFAULT_VIBRATE);
                    } else
                    {
                        if (currentRingerMode == AudioManager.RINGER_MODE_SILENT)
                        {
                            builder.setVibrate(null);
                        } else if (currentRingerMode == AudioManager.RINGER_MODE_VIBRATE)
                        {
                            builder.setDefaults(Notification.DEFAULT_VIBRATE);
                        }
                        else if (currentRingerMode == AudioManager.RINGER_MODE_NORMAL)
                        {
                            // In normal mode vibrate only when "vibrate when ringing" is activated
                            if (ringAndVibrate == 1)
                            {
                                builder.setDefaults(Notification.DEFAULT_VIBRATE);
                            } else
                            {
                                builder.setVibrate(null);
                            }
                        }
                    }
                }
                break;

            // Mode 1 vibrates only while the phone is in vibrate mode.
            case 1:
                // Vibrate only when the phone is in vibrate mode
                if (currentRingerMode == AudioManager.RINGER_MODE_VIBRATE)
                {
                    if (preferences.isVibrationPattern(reminderModel.getPriority()))
                    {
                        builder.setVibrate(preferences.getVibrationPattern(reminderModel.getPriority()));
                    } else
                    {
                        builder.setDefaults(Notification.DEFAULT_VIBRATE);
                    }
                } else
                {
                    builder.setVibrate(null);
                }
                break;

            // Mode 2 also mutes the sound in vibrate mode.
            case 2:
                // No vibration
                builder.setVibrate(null);

                if (currentRingerMode == AudioManager.RINGER_MODE_VIBRATE)
                {
                    Logger.debug("COLNotification", "Setting RingerMode to mode VIBRATE and Sound to null!");
                    builder.setSound(null);
                }
                break;

            // Unknown vibration modes use the default vibration.
            default:
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        return builder;
    }

    /**
     * This method sets and configure the sound of the notification.
     *
     * @param builder       the builder to configure the notification
     * @param reminderModel the reminderModel the configured reminder
     */
    private NotificationCompat.Builder applySound(NotificationCompat.Builder builder, ReminderModel reminderModel)
    {
        int ringerMode = audioManager.getRingerMode();

        Logger.debug("COLNotification", "Sound Always ===> " + preferences.isSoundAlways(reminderModel.getPriority()));

        // With sound always in silent or vibrate mode use the alarm stream, otherwise the notification stream
        if ((preferences.isSoundAlways(reminderModel.getPriority()) && ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (preferences.isSoundAlways(reminderModel.getPriority()) && ringerMode == AudioManager.RINGER_MODE_VIBRATE))
        {
            if (preferences.isSoundAlwaysWorkaround())
            {
                Logger.debug("COLNotification", "Sound Always Workaround is active!");

                // The ringer mode will be set to normal right before the notification is shown
                soundWorkaroundActive = true;
            }

            Logger.debug("COLNotification", "Setting Sound file with AudioStream to ALARM!");
            Logger.debug("COLNotification", "Sound level for stream ALARM is " + audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
            // The tone is the one configured for this priority.
            builder.setSound(preferences.getNotificationTone(reminderModel.getPriority()), AudioManager.STREAM_ALARM);
        } else
        {
            Logger.debug("COLNotification", "Setting Sound file with AudioStream to NOTIFICATION!");
            Logger.debug("COLNotification", "Sound level for stream NOTIFICATION is " + audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
            // Normal mode uses the notification stream.
            builder.setSound(preferences.getNotificationTone(reminderModel.getPriority()), AudioManager.STREAM_NOTIFICATION);
        }
        return builder;
    }

    /**
     * This method shows an error notification.
     *
     * @param title to use
     * @param text  of the notification
     */
    public void showErrorNotification(String title, String text, int notificationId)
    {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

        // The silent channel keeps error notices quiet.
        NotificationCompat.Builder builder = createBuilder(ChannelIds.channelIdSilent);

        builder.setColor(ContextCompat.getColor(context, R.color.app_color));
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        // No sound or vibration for errors.
        builder.setSound(null);
        builder.setVibrate(null);
        // A separate tag keeps errors out of the reminder group.
        builder.setGroup(groupErrorsTag);

        // As well as the Led Light
        builder.setLights(Color.GREEN, 300, 1000);

        builder.setSmallIcon(R.drawable.ic_status_icon);

        notificationManagerCompat.notify(notificationId, builder.build());
    }

    /**
     * Shows an error notification with texts from the resources.
     *
     * @param title     to use
     * @param text      of the notification
     * @param messageId the id of the notification
     */
    public void showErrorNotificationRes(int title, int text, int messageId)
    {
        // Resource ids are resolved to strings first.
        showErrorNotification(context.getString(title), context.getString(text), messageId);
    }

    /**
     * Shows a notification that the default sound was used, because the selected tone is not supported.
     */
    private void showDefaultSoundWarning()
    {
        NotificationCompat.Builder errorSoundBuilder = new NotificationCompat.Builder(context, ChannelIds.channelIdSilent);
        errorSoundBuilder.setSmallIcon(R.drawable.ic_status_icon);
        errorSoundBuilder.setContentTitle(context.getString(R.string.warning_default_sound));
        errorSoundBuilder.setContentText(context.getString(R.string.warning_not_supported_notification_tone_selection));
        errorSoundBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.warning_not_supported_notification_tone_selection)));

        // Posted directly under id 1, the same id as the browser token error.
        notificationManager.notify(1, errorSoundBuilder.build());
    }

    /**
     * Helper method which checks if the active pre alarm is not in the past.
     *
     * @param reminderModel the reminder we're interested in
     * @return true if this preAlarm should be shown, otherwise false
     */
    private boolean isPreAlarmCurrent(ReminderModel reminderModel)
    {
        Calendar now = Calendar.getInstance();
        // Milliseconds are cleared so a pre alarm due in this second still counts. Example: pre
        // alarm 10:00:00.000 and now 10:00:00.400 gives now 10:00:00.000, so it is shown.
        now.set(Calendar.MILLISECOND, 0);

        Calendar preAlarmCal = Calendar.getInstance();
        preAlarmCal.setTimeInMillis(activePreAlarm.getTimestamp());
        // The logs show the raw times before any adjustment.
        Logger.debug("COLNotification", "PreAlarm Time is " + preAlarmCal.get(Calendar.HOUR_OF_DAY) + ":" + preAlarmCal.get(Calendar.MINUTE) + ":" + preAlarmCal.get(Calendar.SECOND) + "," + preAlarmCal.get(Calendar.MILLISECOND));
        Logger.debug("COLNotification", "Current Time is " + now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE) + ":" + now.get(Calendar.SECOND) + "," + now.get(Calendar.MILLISECOND));
        // Repeating pre alarms are compared with the start of today, so any time today counts as
        // current. Example: pre alarm 08:00 and now 15:00 on the same day is shown.
        if (activePreAlarm.getRepeatCount() != 0)
        {
            now.setTimeInMillis(DateHelper.startOfDay(now.getTimeInMillis()));
        }
        if (activePreAlarm.getTimestamp() < now.getTimeInMillis())
        {
            Logger.debug("COLNotification", "====== Old PRE-Alarm =====");
            Logger.debug("COLNotification", "Pre Alarm was not shown because it is in the past!");
            Logger.debug("COLNotification", "Pre Alarm for .. " + reminderModel.getText() + "/" + reminderModel.getContactName());
            Logger.debug("COLNotification", "Pre Alarm for .. " + DateHelper.formatDateTime(context, reminderModel.getReminderTime(), 1));
            Logger.debug("COLNotification", "Pre Alarm ID was " + activePreAlarm.getRowId());
            return false;
        }
        return true;
    }

    /**
     * Creates the intent which shows the dialog of the alarm clock.
     *
     * @param id         the request code
     * @param reminderId the id of the reminder
     * @param preAlarmId the id of the pre alarm or -1
     * @return PendingIntent the intent of the alarm clock
     */
    private PendingIntent buildAlarmClockIntent(long id, long reminderId, int preAlarmId)
    {
        Intent alarmIntent = buildDialogIntent((int) reminderId, preAlarmId);
        // Immutable, unlike the receiver intents, which are built mutable.
        return PendingIntent.getActivity(context, (int) id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | ReminderTools.getImmutableFlag());
    }

    /**
     * This method builds an intent to be launched based on the pre-alarm.
     *
     * @param reminder the reminder to be launched
     * @param prealarm the pre alarm as launch flow type
     */
    private Intent buildPopupIntent(ReminderModel reminder, Reminder prealarm)
    {
        Intent intent;
        if (prealarm == null)
        {
            intent = buildDialogIntent(reminder.getId(), -1);
        } else
        {
            intent = buildDialogIntent(reminder.getId(), prealarm.getRowId());
        }

        return intent;
    }

    /**
     * Creates dialog intent with basic parameters set.
     *
     * @param prealarmId the optional preAlarm id if one is available
     * @param reminderId the reminder if used to create intent
     * @return Intent the intent without the starting method
     */
    private Intent buildDialogIntent(int reminderId, int prealarmId)
    {
        Intent intent = new Intent(context, COLDialog.class);
        // A negative id, as -1 from buildPopupIntent, leaves out the "preId" extra.
        if (prealarmId >= 0)
        {
            intent.putExtra("preId", prealarmId);
        }
        intent.putExtra("id", reminderId);
        intent.putExtra("coming_from_show_popup", true);
        // NEW_TASK is needed because the context may not be an activity. With MULTIPLE_TASK each
        // start opens a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }

    /**
     * Get the correct notification id for almost all cases.
     *
     * @param reminderModel
     * @param prealarm
     * @return notification id for the notification
     */
    private int getNotifyId(ReminderModel reminderModel, Reminder prealarm)
    {
        int id;
        // Pre alarms always use their own effective id, even in group mode.
        if (prealarm != null)
        {
            id = prealarm.getEffectiveId();
        } else
        {
            // Use group id if active
            if (preferences.isGroupNotifications())
            {
                // Id 0 is also the id cancelNotification cancels or rebuilds in group mode.
                id = 0;
            } else
            {
                id = reminderModel.getUid();
            }
        }
        return id;
    }

    /**
     * Moves the calendar into the configured time range of the repeat.
     *
     * @param repeatModel the repeat to calc the
     * @param cal         the current cal
     * @return long next repeat time
     */
    private long nextRepeatTime(RepeatModel repeatModel, Calendar cal)
    {
        final Calendar startTimeCal = Calendar.getInstance();
        // Start and end times have their seconds cleared before the comparison.
        startTimeCal.setTimeInMillis(DateHelper.clearSeconds(repeatModel.getStartTime()));
        final Calendar endTimeCal = Calendar.getInstance();
        endTimeCal.setTimeInMillis(DateHelper.clearSeconds(repeatModel.getEndTime()));

        // With an interval step until we are in the time range, otherwise just move into the range
        if (repeatModel.getInterval() > 0)
        {
            // Steps by the interval until DateHelper accepts the time. A frequency other than
            // minutes or hours leaves the loop after one check.
            while (!DateHelper.isTimeInRange(cal.getTimeInMillis(), startTimeCal.getTimeInMillis(), endTimeCal.getTimeInMillis()))
            {
                if (repeatModel.getFrequency() == 2)
                {
                    // Hour steps for hourly repeats, minute steps for repeats by minutes.
                    cal.add(Calendar.HOUR_OF_DAY, repeatModel.getInterval());
                } else if (repeatModel.getFrequency() == 1)
                {
                    cal.add(Calendar.MINUTE, repeatModel.getInterval());
                } else
                {
                    break;
                }
            }
        } else
        {
            if (!DateHelper.isTimeInRange(cal.getTimeInMillis(), startTimeCal.getTimeInMillis(), endTimeCal.getTimeInMillis()))
            {
                // Without an interval the time is moved to the start time, on the same day or,
                // after the end time, on the next day.
                if (cal.before(startTimeCal))
                {
                    // Use the start time on the same day
                    cal.set(Calendar.HOUR_OF_DAY, startTimeCal.get(Calendar.HOUR_OF_DAY));
                    cal.set(Calendar.MINUTE, startTimeCal.get(Calendar.MINUTE));
                }

                if (cal.after(endTimeCal))
                {
                    // Use the start time on the next day
                    cal.add(Calendar.DATE, 1);
                    cal.set(Calendar.HOUR_OF_DAY, startTimeCal.get(Calendar.HOUR_OF_DAY));
                    cal.set(Calendar.MINUTE, startTimeCal.get(Calendar.MINUTE));
                }
            }
        }

        return cal.getTimeInMillis();
    }

    /**
     * This cancels an alarm for the given id if that alarm was scheduled prior.
     *
     * @param id identifier of notification
     */
    public void cancelAlarm(long id)
    {
        // buildReceiverIntent carries no extras, but PendingIntent matching ignores extras. So
        // this matches any alarm for COLReceiver with this request code and no action: reminder
        // alarms, pre alarm alarms and the countdown alarm all use that shape.
        PendingIntent getPending = buildReceiverIntent(id);
        alarmManager.cancel(getPending);
    }

    /**
     * This method cancels the alarms and notifications of all pre alarms of the reminder.
     *
     * @param reminderModel
     */
    public boolean cancelPreAlarms(final ReminderModel reminderModel)
    {
        final ArrayList<Reminder> prealarms = preAlarmStore.getAllByReminderId(reminderModel.getId());
        // Null gives false. An empty list gives true without doing anything.
        if (prealarms != null)
        {
            for (Reminder model : prealarms)
            {
                cancelAlarm(model.getEffectiveId());
                cancelNotification(model.getEffectiveId());
            }
            return true;
        }
        return false;
    }

    /**
     * This method cleans up/remove all pre alarms/notifications from the system.
     *
     * @param reminderModel the reminder model
     */
    private void cleanupPreAlarms(final ReminderModel reminderModel)
    {
        // A separate notifier has its own activePreAlarm and groupUpdating state, so the cancels
        // below don't change this instance's state.
        final ReminderNotifier reminderNotifier = new ReminderNotifier(context);
        final ArrayList<Reminder> prealarms = preAlarmStore.getAllByReminderId(reminderModel.getId());
        if (prealarms != null)
        {
            for (Reminder prealarm : prealarms)
            {
                // Remove the alarms we have for this reminder
                reminderNotifier.cancelAlarm(prealarm.getEffectiveId());
                reminderNotifier.cancelNotification(prealarm.getEffectiveId());

                // And delete the prealarm itself
                preAlarmStore.deleteById(prealarm.getRowId());
            }
        }
    }

    /**
     * Creates a builder for the given channel.
     *
     * @param channelId unique identifier of one of COL Reminder Channels
     * @return a prepared instance of NotificationCompat.Builder that is ready to accept further content elements
     */
    private NotificationCompat.Builder createBuilder(final String channelId)
    {
        // Before Android O the channel id is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            return new NotificationCompat.Builder(context, channelId);
        } else
        {
            return new NotificationCompat.Builder(context);
        }
    }

    /**
     * Creates a builder for the channel of the given priority.
     *
     * @param priority priority from the reminderModel
     * @return instance of Builder
     */
    private NotificationCompat.Builder createBuilderForPriority(final int priority)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final String priorityId = getChannelId(priority);
            Logger.debug("COLNotification", "Using NotificationChannel " + priorityId);
            // The builder uses the current channel id for this priority, which may be a recreated
            // one.
            return new NotificationCompat.Builder(context, priorityId);
        } else
        {
            return new NotificationCompat.Builder(context);
        }
    }

    /**
     * Generates a new channel id from the priority and the current time.
     *
     * @param priority the priority used in the tag
     * @return String a new channel id
     */
    private String createUniqueTag(final int priority)
    {
        // Example: priority 2 gives "2_" followed by the current time in milliseconds.
        return priority + "_" + System.currentTimeMillis();
    }

    /**
     * This method removes all notification channels of the app.
     */
    private void deleteAllChannels()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            for (NotificationChannel channel : channels)
            {
                Logger.debug("COLNotification", "Deleting notification channel " + channel.getId());
                // Every channel of the app is deleted, including recreated ones.
                notificationManager.deleteNotificationChannel(channel.getId());
            }
        }
    }

    /**
     * Returns the id of the existing notification channel of the priority.
     *
     * @param priority the priority used to define the name
     * @return String the id of the current NotificationChannel
     */
    private String getChannelId(final int priority)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            // Before Android O an empty id is returned. Builders there ignore the channel.
            return "";
        }

        final List<NotificationChannel> channels = notificationManager.getNotificationChannels();
        if (channels.size() == 0)
        {
            Logger.warn("COLNotification", "No current notification channel available, return default: " + getDefaultChannelId(priority));
            return getDefaultChannelId(priority);
        } else
        {
            String defaultId = getDefaultChannelId(priority);
            for (NotificationChannel channel : channels)
            {
                // The first match wins. The prefix catches ids from createUniqueTag, for example
                // "1_" plus millis for priority 1.
                if (channel.getId().contains(defaultId) || channel.getId().startsWith(priority + "_"))
                {
                    Logger.debug("COLNotification", "Notification channel id of prio " + priority + " is " + channel.getId());
                    return channel.getId();
                }
            }

            // Otherwise fall back to the default id
            Logger.warn("COLNotification", "No current channel found for priority " + priority + ", returning the default");
            return getDefaultChannelId(priority);
        }
    }

    /**
     * Returns the default notification channel identifier of a priority.
     *
     * @param priority the priority of the channel
     * @return String text of the channel id
     */
    private String getDefaultChannelId(final int priority)
    {
        // Priority 0 and any value above 3 use the default channel.
        switch (priority)
        {
            case 1:
                return ChannelIds.channelIdPrio1;
            case 2:
                return ChannelIds.channelIdPrio2;
            case 3:
                return ChannelIds.channelIdPrio3;
            default:
                return ChannelIds.channelIdDefault;
        }
    }

    /**
     * Returns the notification channel of the given priority.
     *
     * @param priority the priority as the base of the identifier
     * @return the corresponding channel to the given priority
     */
    public NotificationChannel getChannel(final int priority)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            // Null before Android O; callers check for null.
            return null;
        } else
        {
            return notificationManager.getNotificationChannel(getChannelId(priority));
        }
    }

    /**
     * Creates the audio attributes of the notification channels on Oreo and above.
     *
     * @return audio attributes if able to configure them, otherwise null
     */
    private AudioAttributes createAudioAttributes()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return null;
        }

        AudioAttributes attrs;
        attrs = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .build();
        // The same attributes serve every channel created here.
        return attrs;
    }

    /**
     * Creates the intent which is launched on a click on the notification.
     *
     * @param reminderModel the reminder of the notification
     * @param prealarm      the pre alarm or null
     * @return the content intent
     */
    private PendingIntent buildContentIntent(ReminderModel reminderModel, Reminder prealarm)
    {
        int id;
        Intent intent;
        // The group click goes to AlarmList under request code -100. The single click uses the
        // reminder id and stays apart from the buttons through its component or action.
        if (isGroupMode())
        {
            intent = new Intent(context, AlarmList.class);
            id = -100;
        } else
        {
            id = reminderModel.getId();
            intent = new Intent(context, COLDialog.class);
            intent.putExtra("id", reminderModel.getId());
            // The row id is cast to int for the "preId" extra.
            if (prealarm != null)
            {
                // The pre alarm row id goes into the click intent.
                intent.putExtra("preId", (int) prealarm.getRowId());
            }
        }
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | ReminderTools.getMutableFlag());
    }

    /**
     * This method creates the inbox style with the first 4 fired off reminders.
     *
     * @param builder the already ongoing builder
     */
    private NotificationCompat.InboxStyle buildInboxStyle(final NotificationCompat.Builder builder)
    {
        final NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle(builder);

        // Count all fired off reminders
        final int count = reminderStore.countDelayedReminders();

        // The remaining number uses countDelayedReminders, the line loop uses
        // getFiredOffReminderIds.
        final ArrayList<Integer> reminderIds = reminderStore.getFiredOffReminderIds();
        int index = 0;
        for (int reminderId1 : reminderIds)
        {
            index++;
            // Only four reminders get a line. Example: 6 fired reminders give four lines plus "+
            // 2more".
            if (index > 4)
            {
                // Tell the user that there are more reminders
                style.setSummaryText("+ " + ((count - 4)) + "more");
                return style;
            }

            // The reminder for each id is read from the store.
            final ReminderModel reminder = reminderStore.getReminder(reminderId1);
            if (reminder.getType() == 5)
            {
                // Birthday reminders show the contact and the birthday text.
                final String phoneText = appUtils.getBirthdayText(reminder.getBirthdayDate());
                style.addLine(reminder.getContactName() + " - " + phoneText);
                continue;
            }
            // Other reminders show their text.
            style.addLine(reminder.getText());
        }

        return style;
    }

    /**
     * This method creates the notification from the builder, as inbox style, big picture or normal notification.
     *
     * @param builder
     * @return the notification
     */
    private Notification buildNotification(NotificationCompat.Builder builder, ReminderModel reminderModel)
    {
        Logger.debug("COLNotification", "shouldGroup() GroupNotificationEnabled is " + preferences.isGroupNotifications());
        Logger.debug("COLNotification", "shouldGroup() PreAlarm is " + (activePreAlarm == null ? "true" : "false"));
        Logger.debug("COLNotification", "shouldGroup() Fired Off Reminders Count is " + reminderStore.countDelayedReminders());

        if (isGroupMode())
        {
            builder.setAutoCancel(true);

            return buildInboxStyle(builder).build();
        } else
        {
            Bitmap bitmap = null;

            // Use the picture of the reminder or of its contact
            if (!reminderModel.getPictureUri().equals(Uri.EMPTY) && !isGroupMode())
            {
                final String mUriPath = appUtils.toThumbnailUri(reminderModel.getPictureUri()).getPath();
                // BitmapFactory.decodeFile returns null for a missing or unreadable file, and the
                // plain style is used then.
                bitmap = BitmapFactory.decodeFile(mUriPath);
            } else if (reminderModel.getContactLookupKey().length() > 0 && !isGroupMode())
            {
                final ContactHelper contactHelper = new ContactHelper(context);
                // The contact's lookup key gives the Uri for the contact photo.
                final Uri contactUri = reminderModel.getContactLookupUri(context);

                final ContactInfo contactInfo = contactHelper.getContactFromUri(contactUri);

                // The scaled photo is used as large icon
                final Bitmap scaledBitmap = contactInfo.getScaledPhoto();
                if (scaledBitmap != null)
                {
                    // Only a non-null scaled photo is set.
                    builder.setLargeIcon(scaledBitmap);
                }

                bitmap = contactInfo.getDisplayPhoto();

                // Only set on the contact path.
                builder.setSubText("");
            }

            // With a picture use the big picture style
            if (bitmap != null)
            {
                // The bitmap from the picture or the contact is used.
                return new NotificationCompat.BigPictureStyle(builder).bigPicture(bitmap).build();
            } else
            {
                // Also set on the group path above.
                builder.setAutoCancel(true);

                return builder.build();
            }
        }
    }

    /**
     * This method creates the broadcast intent used for alarms of reminders, in updating and canceling situations.
     *
     * @param id identifier of notification
     */
    private PendingIntent buildReceiverIntent(long id)
    {
        // Must stay the same component and flag set as buildReminderIntent, buildPreAlarmIntent
        // and buildCountdownIntent, so that cancelAlarm finds their PendingIntents by request code
        // alone.
        Intent receiverIntent = new Intent(context, COLReceiver.class);
        return PendingIntent.getBroadcast(context, (int) id, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | ReminderTools.getMutableFlag());
    }

    /**
     * <p>
     * isGroupMode.
     * </p>
     *
     * @return true if group mode is activated and more than one reminder is in the system
     */
    private boolean isGroupMode()
    {
        // Reads the activePreAlarm field and the database on every call. Example: group on with 2
        // fired reminders gives true; with 1, the reminder is shown normally.
        return activePreAlarm == null && preferences.isGroupNotifications() && reminderStore.countDelayedReminders() > 1;
    }
    // endregion
}
