/*
 * Exercises the app's home-screen widget providers, the list widget's RemoteViewsService and the
 * refresh after a time change, all under Robolectric. Each test starts from an empty database,
 * with IO-scheduled Rx work run on the calling thread and the app marked licensed; the teardown
 * resets Rx and the database again. addWidget binds an id in ShadowAppWidgetManager and hands an
 * APPWIDGET_UPDATE for that id straight to a new provider instance. It then drains the main looper
 * and returns the view the provider pushed, which the tests read or click. Every reminder is
 * inserted with a type, a text and a due time a week ahead.
 */
package com.obvero.reminder.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.obvero.reminder.MainActivity;
import com.obvero.reminder.R;
import com.obvero.reminder.ReminderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import app.common.ReminderPreferences;
import app.model.ReminderModel;
import app.reminder.database.FreshDatabase;
import app.reminder.database.ReminderDatabase;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * The home-screen widgets as the launcher drives them: the update broadcast, the list widget's
 * RemoteViewsFactory, a tap on a row or on the 1x1 widget, and the broadcasts that refresh them.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    /**
     * Computed once when the class loads: now plus 7 × 86 400 000 ms, so no reminder falls due
     * while the tests run.
     */
    private static final long IN_A_WEEK = System.currentTimeMillis() + 7 * 86_400_000L;

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The shadow keeps the RemoteViews each provider pushes, so getViewFor can return an inflated
     * view for a widget id.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    @Before
    public void unlocked() throws ReflectiveOperationException {
        FreshDatabase.reset();
        // Trampoline runs IO-scheduled work at once on the subscribing thread, so database reads
        // finish before the assertions run.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Tests run licensed unless they clear it; the locked test shows that the 1x1 widget then
        // gives "x" instead of a count.
        new ReminderPreferences(context).setLicensed(true);
    }

    @After
    public void closeDatabase() throws ReflectiveOperationException {
        RxJavaPlugins.reset();
        FreshDatabase.reset();
    }

    private int addReminder(int type, String text) {
        ReminderModel reminder = new ReminderModel();
        reminder.setType(type);
        reminder.setText(text);
        reminder.setReminderTime(IN_A_WEEK);
        // insertReminder returns a long row id. It is narrowed to int so it can be compared with
        // the int "id" extra of the intent a row opens.
        return (int) new ReminderDatabase(context).insertReminder(reminder);
    }

    /** Binds a widget of the provider and hands the provider the update the system sends. */
    private View addWidget(Class<? extends AppWidgetProvider> provider, int widgetId) throws ReflectiveOperationException {
        widgets.bindAppWidgetId(widgetId, new ComponentName(context, provider));
        // The provider is built and given the update intent directly rather than through a
        // broadcast; the extra names the one bound id.
        provider.getDeclaredConstructor().newInstance().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(context, provider))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        // Runs anything the provider posted to the main looper before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        return widgets.getViewFor(widgetId);
    }

    @Test
    public void listWidgetShowsRemindersOfItsTypesAndARowOpensTheReminder() throws Exception {
        // Only type "2" is chosen for the list widget, so of the two reminders below only "Call
        // Anna" should be listed, giving a count of 1.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet(context.getString(R.string.P_WIDGET_AR_TYPES_TO_SHOW), Collections.singleton("2")).commit();
        addReminder(0, "Buy milk");
        int callId = addReminder(2, "Call Anna");
        View widget = addWidget(ActiveRemindersWidgetProvider.class, 7);

        Intent serviceIntent = new Intent(context, ActiveRemindersWidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(ActiveRemindersWidgetService.class, serviceIntent)
                .create().get().onGetViewFactory(serviceIntent);
        // The host calls onCreate and then onDataSetChanged before asking for the count; without
        // onDataSetChanged the factory would not have loaded the rows.
        factory.onCreate();
        factory.onDataSetChanged();
        assertEquals(1, factory.getCount());
        RemoteViews rowViews = factory.getViewAt(0);
        // Only views flagged as a collection child get their setOnClickFillInIntent applied;
        // without this flag the platform skips it, and the row would carry no fill-in tag.
        rowViews.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View row = rowViews.apply(context, new FrameLayout(context));
        assertEquals("Call Anna", ((TextView) row.findViewById(R.id.tvReminderText)).getText().toString());

        // The launcher merges a row's fill-in intent into the list's pending-intent template. Here
        // that is done by hand: the fill-in Intent is read from the response object tagged on the
        // row, and the template from the list view's tag.
        Intent fillIn = ReflectionHelpers.getField(row.findViewById(R.id.widget_row).getTag(com.android.internal.R.id.fillInIntent), "mFillIntent");
        PendingIntent template = (PendingIntent) widget.findViewById(R.id.lvActiveReminders).getTag();
        template.send(context, 0, fillIn);
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(ReminderActivity.class.getName(), started.getComponent().getClassName());
        // The row's fill-in carries the database id returned when the reminder was inserted, under
        // the extra "id".
        assertEquals(callId, started.getIntExtra("id", -1));
    }

    @Test
    public void oneByOneWidgetShowsTheCountAndOpensTheMainScreen() throws Exception {
        // Two reminders of different types both count toward the 1x1 widget's "2"; a click on the
        // widget opens MainActivity.
        addReminder(0, "Buy milk");
        addReminder(5, "Anna");
        View widget = addWidget(Widget1x1.class, 3);

        assertEquals("2", ((TextView) widget.findViewById(R.id.tvCounter)).getText().toString());
        widget.findViewById(R.id.widget1x1).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lockedAppShowsNoCountOnTheOneByOneWidget() throws Exception {
        // Cleared before the widget is first drawn, so the counter shows "x" and the donate view
        // is visible.
        new ReminderPreferences(context).setLicensed(false);
        addReminder(0, "Buy milk");
        View widget = addWidget(Widget1x1.class, 3);

        assertEquals("x", ((TextView) widget.findViewById(R.id.tvCounter)).getText().toString());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.tvDonate).getVisibility());
    }

    @Test
    public void timeChangeBroadcastRefreshesTheWidgets() throws Exception {
        // The widget is first drawn while locked, showing "x". The app is then licensed without
        // telling the widget, so only the time-change broadcast below can turn the counter into
        // "1".
        new ReminderPreferences(context).setLicensed(false);
        addReminder(0, "Buy milk");
        addWidget(Widget1x1.class, 3);
        new ReminderPreferences(context).setLicensed(true);

        context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // The broadcast is delivered on the main looper; idling it lets the refresh run before the
        // widget's view is read again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", ((TextView) widgets.getViewFor(3).findViewById(R.id.tvCounter)).getText().toString());
    }

    @Test
    public void typeFilterFallsBackToAllTypesWhenNoneIsChosen() {
        // An empty set of chosen types must not hide everything: both reminders, of types 0 and 1,
        // are expected.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet(context.getString(R.string.P_WIDGET_AR_TYPES_TO_SHOW), Collections.emptySet()).commit();
        addReminder(0, "Buy milk");
        addReminder(1, "Parking");
        // This intent has no widget id, and only onDataSetChanged is called, which is enough to
        // load the rows.
        Intent serviceIntent = new Intent(context, ActiveRemindersWidgetService.class);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(ActiveRemindersWidgetService.class, serviceIntent)
                .create().get().onGetViewFactory(serviceIntent);
        factory.onDataSetChanged();
        assertTrue(factory.getCount() == 2);
    }
}
