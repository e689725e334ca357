/*
 * When a broadcast arrives (logged as boot completed), calls ReminderUtils.restoreOnBoot and then
 * applies the startup option read from Settings, in that order.
 */
package com.obvero.reminder.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obvero.reminder.helper.ReminderUtils;

public class COLBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("COLBootReceiver", "Boot completed received");
		ReminderUtils.restoreOnBoot(context);
		Settings settings = new Settings(context);
		ReminderUtils.applyStartupSetting(context, settings.getStartupSetting());
	}

}
