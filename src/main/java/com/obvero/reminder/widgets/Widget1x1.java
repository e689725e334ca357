/*
 * Drives a small widget that shows the number of active reminders and opens MainActivity when
 * tapped. The system reaches onUpdate directly, and a WIDGET_UPDATE broadcast reaches it through
 * onReceive for every instance of this provider. Each pass checks the license synchronously. When
 * licensed, it reads the count from ReminderDatabase and hides the donate text; otherwise it shows
 * an x and the donate text.
 */
package com.obvero.reminder.widgets;

import app.reminder.database.ReminderDatabase;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.obvero.reminder.MainActivity;
import com.obvero.reminder.R;

import app.contacts.ReminderTools;

public class Widget1x1 extends AppWidgetProvider {

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.i("Widet1x1", "onDisabled called on Widget1x1");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.i("Widget1x1","onEnabled called on Widget1x1");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Refreshes all instances of this widget, not only the ids carried by the broadcast.
        if(intent.getAction().equals("com.obvero.reminder.action.WIDGET_UPDATE")){
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            ComponentName component = new ComponentName(context.getPackageName(), Widget1x1.class.getName());
            int[] widgetIds = appWidgetManager.getAppWidgetIds(component);

            onUpdate(context, appWidgetManager, widgetIds);
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context,
                         AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {

            ReminderTools reminderTools = new ReminderTools(context);

            // Checked synchronously on the calling thread, once for each widget id.
            boolean isLicensed = reminderTools.checkLicense();

            Intent myIntent = new Intent(context, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent
                    .getActivity(context, 0, myIntent, ReminderTools.getImmutableFlag());


            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_1x1);
            remoteViews.setOnClickPendingIntent(R.id.widget1x1, pendingIntent);

            if(isLicensed) {
                ReminderDatabase db = new ReminderDatabase(context);
                int countActiveReminders = db.countActiveReminders(-1);
                remoteViews.setTextViewText(R.id.tvCounter,
                        "" + countActiveReminders);
                // Example: a count of 100 or more has three digits, so the text shrinks to 10 sp
                // to fit.
                if (countActiveReminders >= 100) {
                    remoteViews.setTextViewTextSize(R.id.tvCounter,
                            TypedValue.COMPLEX_UNIT_SP, 10);
                }
                remoteViews.setViewVisibility(R.id.tvDonate, View.GONE);
            } else {
                // Unlicensed widgets show an x instead of a count, next to the donate text.
                remoteViews.setTextViewText(R.id.tvCounter,
                        "x");
                remoteViews.setViewVisibility(R.id.tvDonate, View.VISIBLE);
            }

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
