/*
 * Handles a reminder broadcast: reads the reminder id and minutes from the intent extras and
 * passes them to ReminderScheduler.showReminder with false as the third argument, logging them
 * first when debug logging is on.
 */
package com.obvero.reminder.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obvero.reminder.helper.ReminderUtils;

public class COLReceiver extends BroadcastReceiver {

	Context context;
	Settings settings;
	Bundle extras;
	boolean hasExtras;
	int notificationId;
	int minutes;

	@Override
	public void onReceive(Context context, Intent intent) {
		new ReminderUtils().setupContext(context);
		this.context = context;
		settings = new Settings(context);
		extras = intent.getExtras();
		if (extras != null) {
			hasExtras = true;
			// Bundle.getInt returns 0 for a missing key, so an intent with extras but without "id"
			// or "minutes" passes 0 to the scheduler.
			notificationId = extras.getInt("id");
			minutes = extras.getInt("minutes");
			if (settings.isDebugLogEnabled()) {
				Log.i("COLReceiver", "NotificationID is " + notificationId);
				Log.i("COLReceiver", "NotificationMinutes is " + minutes);
			}
			ReminderScheduler reminderScheduler = new ReminderScheduler(context);
			reminderScheduler.showReminder(notificationId, minutes,  false);
		} else {
			Log.e("COLReceiver", "Extras is null!");
		}
	}
}
