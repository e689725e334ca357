/*
 * When call reminders are enabled and the phone is idle, posts a notification offering to add a
 * phone reminder for the newest call-log entry, then schedules its own broadcast to remove it.
 * onReceive keeps the context and intent in fields that showCallReminderNotification reads. The
 * first broadcast posts notification 99998 and sets an alarm 15 seconds ahead carrying mode 1;
 * when that alarm comes back here, the mode 1 branch cancels the same id.
 */
package com.obvero.reminder.utilities;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.obvero.reminder.R;
import com.obvero.reminder.ReminderActivity;
import com.obvero.reminder.helper.ReminderUtils;

import java.util.Calendar;

public class COLCallReceiver extends BroadcastReceiver {
	
	private static String logTag = "COLCallReceiver";
	
	private Context context;
	private Intent intent;
	private ReminderDatabase dbHelper;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
		Settings settings = new Settings(context);
		if (settings.isCallReminderEnabled()) {
			showCallReminderNotification();	
		}
	}
	
	private void showCallReminderNotification() {		
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);       
        int state = tm.getCallState();       
		// Only the idle state is handled; while ringing or in a call nothing is posted or
		// cancelled.
		switch (state)
        {
		case TelephonyManager.CALL_STATE_IDLE:
			Bundle bundle = intent.getExtras();
			// Bundle.getInt gives 0 when "mode" is absent, so a broadcast without it takes the
			// posting path.
			int mode =  bundle.getInt("mode");
			// Delayed broadcast: remove the notification again
			if (mode == 1) {
				NotificationManager notificationmanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationmanager.cancel(99998);
				break;
			}
			Resources res = context.getResources();
			CharSequence from = res.getString(R.string.app_name);
			CharSequence message = res.getString(R.string.add_phone_reminder);
			final Notification notification = new Notification(R.drawable.ic_stat_automatic_phone_reminder, res.getString(R.string.phone_reminder), System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.sound = null;
			notification.vibrate = null;
			
			Intent addreminder = new Intent(context, ReminderActivity.class);
			addreminder.putExtra("view", 2);
						
			// Blocks the receiving thread for two seconds before the call log is queried below.
			SystemClock.sleep(2000);
			String number = "";
			String name = "";
            ContentResolver cr = context.getContentResolver();
            // Sorted by date descending, so moveToFirst picks the newest call; with no rows,
            // number and name stay empty.
            Cursor c = cr.query(CallLog.Calls.CONTENT_URI, new String[] {CallLog.Calls.NAME, CallLog.Calls.NUMBER},
                                null, null,
                                CallLog.Calls.DATE + " DESC");
            if (c != null) {
                if(c.moveToFirst()) {
                    int numberField = c.getColumnIndex(CallLog.Calls.NUMBER);
                    int nameField = c.getColumnIndex(CallLog.Calls.NAME);
                    number = c.getString(numberField);
                    name = c.getString(nameField);      
                }
                c.close();
            }

            // These defaults fail the reuse test below when the reminder lookup finds no row or
            // throws.
            long time = -1;
            int id = -1;
            String rnumber = "";
            
            if (dbHelper == null) {
	            dbHelper = new ReminderDatabase(context);
	            try {
		            dbHelper.open();
		            // Only the first row of this query is read; its id, rtime and rnumber feed the
		            // reuse test below.
		            Cursor cursor = dbHelper.queryReminders((int)1, (int)2, "rtime", true, 1 + "");
		            if (cursor != null) {
						if (cursor.moveToFirst()) {
							id = cursor.getInt(cursor.getColumnIndex("_id"));
							time = cursor.getLong(cursor.getColumnIndex("rtime"));
							rnumber = cursor.getString(cursor.getColumnIndex("rnumber"));
						}
						cursor.close();
		            }		            
	            } catch (SQLException e) {
					Log.e(logTag, "SQLException on read of last finished telephone reminder!", e);
				}
            }
            
            // Reuse the last finished phone reminder if it was for the same number and recent
            if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(rnumber) && 
            		number.equals(rnumber) && 
            			ReminderUtils.minuteDif(context, time, true, 12) < 16) {
            	// Example: the newest call matches the stored reminder's number and minuteDif
            	// reports 10, under 16, so only the id is sent; an empty number or a difference of
            	// 16 or more sends the contact name and number instead.
            	addreminder.putExtra("id", id);
            } else {
            	addreminder.putExtra("contactname", name);
            	addreminder.putExtra("contactnumber", number);
            }
   
            // Request code 99998 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces
            // its extras with those of the latest post.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 99998, addreminder, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context, from, message, contentIntent);
			nm.notify(99998, notification);
			Calendar cal = Calendar.getInstance();
			// Fifteen seconds from now the alarm broadcasts to this receiver with mode 1, which
			// cancels this notification if call reminders are still enabled and the phone is idle.
			cal.add(Calendar.SECOND, 15);
			Intent cancelIntent = new Intent(context, COLCallReceiver.class);
			cancelIntent.putExtra("mode", 1);
			PendingIntent sender = PendingIntent.getBroadcast(context, 99998, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),	sender);
			break;
		}
	}

}
