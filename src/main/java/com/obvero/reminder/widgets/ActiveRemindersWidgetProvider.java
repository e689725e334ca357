/*
 * Builds the frame of the active-reminders widget: toolbar, empty-view text, background and click
 * targets. The list rows come from ActiveRemindersWidgetService through its factory. onReceive
 * resets settings, helper and widgetColors on each broadcast before handling it, so onUpdate and
 * updateWidgets, reached from there, see current values. onUpdate checks the license on an IO
 * thread and hands the result to updateWidgets on the main thread, which rebuilds every given
 * widget id. A WIDGET_UPDATE broadcast, sent by the refresh button, only asks the host to reload
 * list data, while a theme change or WIDGET_RELOAD rebuilds the whole widget.
 */
package com.obvero.reminder.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.obvero.reminder.Donate;
import com.obvero.reminder.MainActivity;
import com.obvero.reminder.R;
import com.obvero.reminder.ReminderActivity;
import com.obvero.reminder.settings.SettingsWidgetActivity;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import app.common.ReminderPreferences;
import app.contacts.ImageUtils;
import app.contacts.ReminderTools;

import logging.Logger;

public class ActiveRemindersWidgetProvider extends AppWidgetProvider {

    /**
     * These three fields are set in onReceive on every broadcast; onUpdate and updateWidgets
     * depend on that having run first.
     */
    private ReminderPreferences settings;
    private int[] widgetColors;
    private ReminderTools helper;


    private void updateWidgets(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Boolean isLicensed) {
        for (int widgetId : appWidgetIds) {
            Logger.debug("ActiveRemindersWidgetProvider", "Updating Widget id " + widgetId);
            // The list is bound to the service, whose factory supplies the rows; the empty view
            // appears whenever the factory reports no items.
            RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_active_reminders_collection);
            Intent svcIntent = new Intent(context, ActiveRemindersWidgetService.class);
            svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            remoteView.setRemoteAdapter(R.id.lvActiveReminders, svcIntent);
            remoteView.setEmptyView(R.id.lvActiveReminders, R.id.empty_view);
            remoteView.setViewVisibility(R.id.btnDonate, View.GONE);
            boolean darkTheme;
            boolean lightHeader;
            // darkTheme true gives the empty-view text black and lightHeader true gives the header
            // text half_black. Light, Light Green and unknown themes set darkTheme; Light,
            // Material Dark and unknown themes set lightHeader.
            switch (settings.getWidgetTheme()) {
                case R.style.Theme_COLReminder_Material_Dark:
                    Logger.debug("ActiveRemindersWidgetProvider", "Theme Material Dark selected.");
                    darkTheme = false;
                    lightHeader = true;
                    break;
                case R.style.Theme_COLReminder_Material_Light:
                    Logger.debug("ActiveRemindersWidgetProvider", "Theme Material Material Light selected.");
                    darkTheme = true;
                    lightHeader = true;
                    break;
                case R.style.Theme_COLReminder_Material_Dark_Green:
                    Logger.debug("ActiveRemindersWidgetProvider", "Theme Material Dark Green selected.");
                    darkTheme = false;
                    lightHeader = false;
                    break;
                case R.style.Theme_COLReminder_Material_Light_Green:
                    Logger.debug("ActiveRemindersWidgetProvider", "Theme Material Light Green selected.");
                    darkTheme = true;
                    lightHeader = false;
                    break;

                case R.style.Theme_COLReminder_Material_Black:
                    Logger.debug("ActiveRemindersWidgetProvider", "Theme Material Black selected.");
                    darkTheme = false;
                    lightHeader = false;
                    break;

                default:
                    Logger.warning("ActiveRemindersWidgetProvider", "Default case for Theme. Something went wrong?");
                    darkTheme = true;
                    lightHeader = true;
                    break;
            }

            // When unlicensed, the factory's getCount returns 0, so this extend message is what
            // the empty view shows.
            if (!isLicensed) {
                Intent myIntent1 = new Intent(context, Donate.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myIntent1, ReminderTools.getImmutableFlag());
                remoteView.setOnClickPendingIntent(R.id.btnDonate, pendingIntent);

                remoteView.setTextViewText(R.id.tvDonate, context.getResources().getString(R.string.extendcolreminder));
            } else {
                // The empty text matches the today-only filter that loadReminders applies.
                if (settings.isWidgetShowOnlyToday()) {
                    remoteView.setTextViewText(R.id.tvDonate, context.getString(R.string.no_reminders_today));
                } else {
                    remoteView.setTextViewText(R.id.tvDonate, context.getString(R.string.no_reminders));
                }

                if (darkTheme) {
                    remoteView.setTextColor(R.id.tvDonate, ContextCompat.getColor(context, R.color.black));
                } else {
                    remoteView.setTextColor(R.id.tvDonate, ContextCompat.getColor(context, R.color.white));
                }
            }


            if (settings.isWidgetShowToolbar()) {
                remoteView.setViewVisibility(R.id.rlHeader, View.VISIBLE);
                //Headline text size with help of user preferences
                remoteView.setFloat(R.id.tvWidgetHeader, "setTextSize", settings.getFontSize(0));

                if (lightHeader) {
                    remoteView.setTextColor(R.id.tvWidgetHeader, ContextCompat.getColor(context, R.color.half_black));
                } else {
                    remoteView.setTextColor(R.id.tvWidgetHeader, ContextCompat.getColor(context, R.color.white));
                }

                // The refresh icon broadcasts WIDGET_UPDATE to this provider, which onReceive
                // turns into a list data reload.
                Intent refreshIntent = new Intent(context, getClass());
                refreshIntent.setAction("com.obvero.reminder.action.WIDGET_UPDATE");
                remoteView.setOnClickPendingIntent(R.id.ivRefresh, PendingIntent.getBroadcast(context, 0, refreshIntent, ReminderTools.getImmutableFlag()));

                // The refresh and settings icons are drawn as bitmaps tinted with the widget theme
                // colour.
                remoteView.setImageViewBitmap(R.id.ivRefresh, ImageUtils.toBitmap(helper.createIconWithColor(CommunityMaterial.Icon2.cmd_refresh, 24, false).color(helper.getWidgetThemeColor())));
                Intent myIntent = new Intent(context, SettingsWidgetActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myIntent, ReminderTools.getImmutableFlag());
                remoteView.setOnClickPendingIntent(R.id.ibWidgetSetting, pendingIntent);
                remoteView.setImageViewBitmap(R.id.ibWidgetSetting, ImageUtils.toBitmap(helper.createIconWithColor(CommunityMaterial.Icon.cmd_dots_vertical, 24, false).color(helper.getWidgetThemeColor())));

                //Header click opens the MainActivity
                Intent appIntent = new Intent(context, MainActivity.class);
                PendingIntent appPendingIntent =
                        PendingIntent.getActivity(context, 0, appIntent, ReminderTools.getImmutableFlag());
                remoteView.setOnClickPendingIntent(R.id.rlHeader, appPendingIntent);
            } else {
                remoteView.setViewVisibility(R.id.rlHeader, View.GONE);
            }

            // Uses the widgetColors computed in onReceive for the same transparency value.
            applyBackground(settings.getWidgetTransparency(), remoteView);


            Intent clickIntent = new Intent(context, ReminderActivity.class);
            // The template must be mutable so the fill-in intents set on each row by the factory
            // can add their extras.
            PendingIntent clickPI = PendingIntent.getActivity(context, 1, clickIntent, ReminderTools.getMutableFlag());

            remoteView.setPendingIntentTemplate(R.id.lvActiveReminders, clickPI);

            Logger.debug("ActiveRemindersWidgetProvider", "Starting updateAppWidget with id " + widgetId);
            // Notifying makes the host call the factory's onDataSetChanged, so rows reload with
            // the current theme before the frame is pushed.
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.lvActiveReminders);
            appWidgetManager.updateAppWidget(widgetId, remoteView);
        }
    }

    private void applyBackground(int transparency, RemoteViews remoteViews) {
        // When element 0 is 0, the layout's own backgrounds stay. Otherwise a transparency of 0
        // applies elements 2 and 3 as background resources, and any other value applies elements 0
        // and 1 as colours; the header part is set only when the toolbar is shown.
        if (widgetColors[0] != 0) {
            if (transparency == 0) {
                remoteViews.setInt(R.id.llMainContentHolder, "setBackgroundResource", widgetColors[2]);
                if (settings.isWidgetShowToolbar()) {
                    remoteViews.setInt(R.id.ivHeader, "setBackgroundResource", widgetColors[3]);
                }
            } else {
                remoteViews.setInt(R.id.llMainContentHolder, "setBackgroundColor", widgetColors[0]);
                if (settings.isWidgetShowToolbar()) {
                    remoteViews.setInt(R.id.ivHeader, "setBackgroundColor", widgetColors[1]);
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("ActiveRemindersWidgetProvider", "onReceive Widget is called!");
        // Rebuilt on every broadcast, because a provider instance is not kept between broadcasts.
        settings = new ReminderPreferences(context);
        helper = new ReminderTools(context);
        widgetColors = helper.getWidgetColors(100 - settings.getWidgetTransparency());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        ComponentName component = new ComponentName(context.getPackageName(), ActiveRemindersWidgetProvider.class.getName());
        int[] widgetIds = appWidgetManager.getAppWidgetIds(component);

        // A theme that differs from the stored current theme, or a WIDGET_RELOAD action, forces a
        // full rebuild. The new theme is stored afterwards so the next broadcast does not rebuild
        // again.
        if (settings.getWidgetTheme() != settings.getWidgetThemeCurrent() || (intent.getAction() != null && intent.getAction().equals("com.obvero.reminder.action.WIDGET_RELOAD"))) {
            Logger.debug("ActiveRemindersWidgetProvider", "Theme Changed. Calling onUpdate to refresh theme!");
            onUpdate(context, appWidgetManager, widgetIds);
            settings.setWidgetThemeCurrent(settings.getWidgetTheme());
        }

        // A data-only refresh: every widget's list reloads through the factory, and the frame
        // stays as it is.
        if (intent.getAction() != null && intent.getAction().equals("com.obvero.reminder.action.WIDGET_UPDATE")) {
            Logger.debug("ActiveRemindersWidgetProvider", "onReceive Widget with WIDGET UPDATE is called!");
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.lvActiveReminders);
        }

        // The base class dispatches the standard widget broadcasts, such as update, to onUpdate;
        // by then the fields above are set.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        Logger.debug("ActiveRemindersWidgetProvider", "onUpdate Widget is called!");

        // The license check runs on an IO thread, and the result is delivered on the main thread,
        // where the RemoteViews are built.
        Observable.fromCallable(() -> helper.checkLicense())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer(){

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        //Do nothing
                    }

                    public void onLicenseChecked(Boolean isLicensed) {
                        updateWidgets(context, appWidgetManager, appWidgetIds, isLicensed);
                    }

                    @Override
                    public void onComplete() {
                        Logger.debug("ActiveRemindersWidgetProvider", "isLicensed onComplete called");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error the widgets are not rebuilt, and the last layout stays on
                        // screen.
                        Logger.error("ActiveRemindersWidgetProvider", "Error getting isLicensed: " + e.getMessage());
                        Logger.error("ActiveRemindersWidgetProvider", Log.getStackTraceString(e));
                    }

                    @Override
                    public void onNext(Object o) {
                        // The callable yields a Boolean, so the cast matches the emitted value.
                        onLicenseChecked((Boolean)o);
                    }
                });
        // Runs at once, before the asynchronous license result arrives.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
