/*
 * Receives messages from a Wear OS device and applies the snooze or dismiss choice they carry to
 * the matching reminder. Only the path held in feedbackTopic is handled, compared without regard
 * to case, and its payload is text of the form notifyID;snoozeMinutes. The notification id is
 * translated into a reminder id through ReminderDatabase before ReminderNotifier dismisses or
 * snoozes that reminder.
 */
package com.obvero.reminder.services;

import app.reminder.database.ReminderDatabase;

import app.model.ReminderModel;

import app.common.ReminderNotifier;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.Calendar;

import logging.Logger;

/**
 * Receive messages/commands from Wear OS
 */
public class WearNotificationListener extends WearableListenerService
{
    private final String logTag = "WearNotificationListener";
    public static String feedbackTopic = "feedback_from_wear";

    @Override
    public void onMessageReceived(MessageEvent messageEvent)
    {
        super.onMessageReceived(messageEvent);

        // Only messages whose path equals feedbackTopic are handled; all others are ignored after
        // the super call.
        if (messageEvent.getPath().equalsIgnoreCase(feedbackTopic))
        {
            // The bytes are decoded with the platform default charset. For example, "42;15" splits
            // into notify id 42 and 15 minutes, and a payload that is not exactly two parts is
            // dropped.
            String feedback = new String(messageEvent.getData());
            String[] feedbackArray =  feedback.split(";");
            if (feedbackArray.length != 2) {Logger.warning(logTag, "No sufficient data from Wear. Data length was lower 2"); return;}

            int notifyID, snoozeMinutes;
            try
            {
                notifyID = Integer.valueOf(feedbackArray[0]);
                snoozeMinutes = Integer.valueOf(feedbackArray[1]);
            } catch (NumberFormatException nfe) {
                Logger.error(logTag, "No number on converting notifyID (" + feedbackArray[0] + ") or snoozeMinutes (" + feedbackArray[1] + ")");
                return;
            }

            ReminderNotifier reminderNotifier = new ReminderNotifier(this);
            reminderNotifier.setSnoozeToastEnabled(false);

            //When notification has action -1, we must dismiss it
            ReminderDatabase reminderDatabase = new ReminderDatabase(this);
            final int reminderID = reminderDatabase.getReminderIdFromNotifyId(notifyID);
            // A snoozeMinutes value of -1 dismisses the reminder. A value of 1440 snoozes to the
            // reminder's own time of day on the first day that lies in the future. Any other value
            // is added to the current time as minutes.
            if (snoozeMinutes == -1)
            {
                reminderNotifier.dismissReminder(reminderID, false);
            }
            else
            {
                //Set the snoozeTime
                Calendar calendar = Calendar.getInstance();
                //Get and calculate the next snooze time, tomorrow case
                if (snoozeMinutes == 1440)
                {
                    ReminderModel reminderModel = reminderDatabase.getReminder(reminderID);
                    if (reminderModel == null) {Logger.error(logTag, "ReminderModel was null - aborting - Reminder ID was " + reminderID); return;}
                    calendar.setTimeInMillis(reminderModel.getNowTime());
                    Calendar compareCal = Calendar.getInstance();
                    // Calendar.compareTo returns 1 only when calendar is after now, so days are
                    // added until it is strictly later. With getNowTime at yesterday 08:00 and the
                    // current time today 10:00, one step gives today 08:00, which is still
                    // earlier, and a second step gives tomorrow 08:00.
                    while (calendar.compareTo(compareCal) != 1)
                    {
                        //Never set a snooze time in the past
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    reminderNotifier.snoozeReminder(reminderID, calendar.getTimeInMillis());
                }
                else
                {
                    calendar.add(Calendar.MINUTE, snoozeMinutes);
                    reminderNotifier.snoozeReminder(reminderID, calendar.getTimeInMillis());
                }
            }
        }
    }
}
