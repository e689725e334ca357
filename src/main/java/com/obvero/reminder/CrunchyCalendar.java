/*
 * Full-screen date picker activity. It reads a required start time in milliseconds from the
 * launching intent and shows a single-selection calendar from 1980 to 2099, using the user's first
 * day of week. When the select button is pressed, it returns the picked date's milliseconds under
 * "selectedDate" with RESULT_OK. If the intent also carries "showIndicators", a background loader
 * reads reminders from the database and hands them to the calendar as day indicators. Bottom bar
 * items go through onOptionsItemSelected to jump to a year and month, jump to today, or list
 * reminders for the stored date, and a long press on a day opens that list for the pressed day.
 */
package com.obvero.reminder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import calendar.YearMonthDialog;
import app.reminder.database.ReminderDatabase;
import app.dialogs.CalendarEventsDialog;
import events.ReminderEvent;
import app.contacts.ReminderTools;
import app.model.ReminderModel;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import logging.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import ru.cleverpumpkin.calendar.CalendarDate;
import ru.cleverpumpkin.calendar.CalendarView;

/**
 * The activity is its own date-click callback, year/month dialog listener and loader callback, so
 * the calendar view, the dialog and the LoaderManager all call back into this one instance.
 */
public class CrunchyCalendar extends AppCompatActivitySplit implements Function1<CalendarDate, Unit>, YearMonthDialog.YearMonthListener, LoaderManager.LoaderCallbacks<List<ReminderEvent>> {
    private static final String TAG = CrunchyCalendar.class.getSimpleName();

    private ReminderTools themeHelper;
    private Toolbar toolbar;
    private CalendarView calendarView;
    /**
     * Set to the start date in onCreate and updated on each date click; the go-to-date and
     * show-reminders actions read it, and it is only set once onCreate has found the start-date
     * extra.
     */
    private CalendarDate selectedDate;
    /**
     * Captured once in onCreate, so go-to-today scrolls to the day the activity was created even
     * if it stays open past midnight.
     */
    private CalendarDate todayDate;
    private BottomAppBar bottomAppBar;
    /**
     * Forwards clicks on the bottom bar's own menu to onOptionsItemSelected so both bars share one
     * dispatch, and reports every click as handled whatever the item.
     */
    private final Toolbar.OnMenuItemClickListener createMenuClickListener() {
        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onOptionsItemSelected(item);
                return true;
            }
        };
    }

    /**
     * Runs only after the start-date extra is found, so an activity opened without it keeps the
     * toolbar without this title and up button.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.select_date);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CrunchyCalendar.this.onBackPressed();
            }
        });
    }

    @Override
    public Loader<List<ReminderEvent>> onCreateLoader(int i, Bundle bundle) {
        // Called by LoaderManager for the single loader started in onCreate; the id and bundle are
        // not needed to build it.
        return new EventsLoader(this);
    }

    @Override
    public void onYearMonthSelected(int year, int month) {
        // Builds the first day of the chosen month from the current time, so only year and month
        // come from the dialog; the month is zero-based as in Calendar.MONTH, e.g. month 1 gives
        // February 1. Day 1 is set before getTime computes the fields, so on the 31st the date
        // cannot roll over into March.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        this.calendarView.moveToDate(new CalendarDate(calendar.getTime()));
    }

    @Override
    public Unit invoke(CalendarDate dateModel) {
        this.selectedDate = dateModel;
        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<ReminderEvent>> loader, List<ReminderEvent> dates) {
        // LoaderManager delivers the list built by EventsLoader on the main thread, and it is
        // passed straight to the calendar as indicators.
        this.calendarView.setDatesIndicators(dates);
    }

    @Override
    public void onLoaderReset(Loader<List<ReminderEvent>> loader) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so views inflate with it; the helper is kept
        // for the first day of week and the menu icons.
        themeHelper = new ReminderTools(this);
        themeHelper.applyTheme(this, ReminderTools.ThemeTarget.ACTIVITY);
        super.onCreate(savedInstanceState);
        // Edge-to-edge drawing, which is why the toolbar pads itself by the system bar insets
        // below.
        WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);
        setContentView(R.layout.crunchy_calendar);
        calendarView = (CalendarView) findViewById(R.id.calendar_view);
        bottomAppBar = findViewById(R.id.bottomAppBar);
        // The calendar actions live in the bottom bar's menu; onCreateOptionsMenu adds no items of
        // its own.
        bottomAppBar.replaceMenu(R.menu.menu_crunchy_calendar);
        bottomAppBar.setOnMenuItemClickListener(createMenuClickListener());
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Pads the toolbar by the left, top and right system bar insets, keeps its own bottom
        // padding, and consumes the insets so child views do not apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right, v.getPaddingBottom());
            return WindowInsetsCompat.CONSUMED;
        });
        // Initial setup
        Bundle extras = getIntent().getExtras();
        // Without extras or the start date, the layout stays on screen but the calendar is not set
        // up and no listeners are attached; the activity is not finished.
        if (extras == null) {
            Logger.warn(TAG, "Extras are null, can't show Crunchy Calendar!");
            return;
        }
        if (!extras.containsKey("startDate")) {
            Logger.warn(TAG, "Need at least extra E_START_DATE!");
            return;
        }
        setupToolbar();
        // One Calendar object is reused, first for today, then for the start date, then
        // overwritten with the two bounds.
        Calendar calendar = Calendar.getInstance();
        this.todayDate = new CalendarDate(calendar.getTime());
        calendar.setTimeInMillis(extras.getLong("startDate"));
        this.selectedDate = new CalendarDate(calendar.getTime());
        List<CalendarDate> selectedDates = new ArrayList<>(1);
        selectedDates.add(selectedDate);
        // set(year, month, day) keeps the hour and minutes of the start date, so both bounds carry
        // that time of day.
        calendar.set(1980, Calendar.JANUARY, 1);
        CalendarDate minDate = new CalendarDate(calendar.getTime());
        calendar.set(2099, Calendar.DECEMBER, 31);
        CalendarDate maxDate = new CalendarDate(calendar.getTime());
        int firstDayOfWeek = themeHelper.getFirstDayOfWeek(this);
        calendarView.setupCalendar(selectedDate, minDate, maxDate, CalendarView.SelectionMode.SINGLE, selectedDates, firstDayOfWeek, false);
        // Only the presence of the key matters; its value is never read.
        if (extras.containsKey("showIndicators")) {
            // initLoader keeps an existing loader with id 1 across configuration changes instead
            // of creating a new one.
            LoaderManager.getInstance(this).initLoader(1, null, this);
        }
        calendarView.setOnDateClickListener(this);
        // A long press opens the reminder list for the pressed day without changing selectedDate.
        calendarView.setOnDateLongClickListener(dateModel -> {
            CalendarEventsDialog.newInstance(dateModel.getDate().getTime())
                    .show(CrunchyCalendar.this.getSupportFragmentManager(), "CrunchyEventsDialog");
            return null;
        });
        FloatingActionButton fab2 = findViewById(R.id.fabSelect);
        fab2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The result is read from the view's current selection, not from the selectedDate
                // field.
                CalendarDate dateModel = CrunchyCalendar.this.calendarView.getSelectedDate();
                // With nothing selected the activity stays open; the cancelled result applies if
                // the user then leaves by going back.
                if (dateModel == null) {
                    CrunchyCalendar.this.setResult(RESULT_CANCELED);
                    Snackbar.make(toolbar, "No date selected!", Snackbar.LENGTH_SHORT).show();
                    return;
                }
                Intent toReturn = new Intent();
                // Returned as epoch milliseconds, the same form in which the "startDate" extra is
                // read.
                toReturn.putExtra("selectedDate", dateModel.getDate().getTime());
                CrunchyCalendar.this.setResult(RESULT_OK, toReturn);
                CrunchyCalendar.this.finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so any entries come only from the bottom bar's menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Receives both action bar items and the bottom bar items forwarded by
        // createMenuClickListener; unknown ids fall through and are still reported as handled.
        switch (item.getItemId()) {
            case R.id.go_to_date:
                // The dialog opens at the stored selected date and reports the choice back through
                // onYearMonthSelected.
                YearMonthDialog yearMonthPickerDialog = YearMonthDialog.newInstance(selectedDate.getDate().getTime(), this);
                FragmentManager fm = getSupportFragmentManager();
                yearMonthPickerDialog.show(fm, "YearMonthSelectionDialog");
                break;
            case R.id.go_to_today:
                calendarView.moveToDate(todayDate);
                break;
            case R.id.show_reminders:
                CalendarEventsDialog.newInstance(selectedDate.getDate().getTime())
                        .show(CrunchyCalendar.this.getSupportFragmentManager(), "CrunchyEventsDialog");
                break;
        }
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Icons are set on the bottom bar's menu rather than the menu passed in, each item looked
        // up by id and skipped if absent, and that same menu is passed to super.
        Menu menu2 = this.bottomAppBar.getMenu();
        MenuItem item = menu2.findItem(R.id.go_to_today);
        if (item != null) {
            item.setIcon(themeHelper.createIconForRepeat(CommunityMaterial.Icon.cmd_calendar_today, true));
        }
        MenuItem item2 = menu2.findItem(R.id.go_to_date);
        if (item2 != null) {
            item2.setIcon(themeHelper.createIconForRepeat(CommunityMaterial.Icon.cmd_calendar_question, true));
        }
        MenuItem item3 = menu2.findItem(R.id.show_reminders);
        if (item3 != null) {
            item3.setIcon(themeHelper.createIconForRepeat(CommunityMaterial.Icon.cmd_calendar_text, true));
        }

        return super.onPrepareOptionsMenu(menu2);
    }

    /**
     * Static nested class that holds the context only weakly, so a running background load does
     * not keep the activity alive.
     */
    private static class EventsLoader extends AsyncTaskLoader<List<ReminderEvent>> {
        private final WeakReference<Context> contextRef;

        EventsLoader(Context context) {
            super(context);
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public List<ReminderEvent> loadInBackground() {
            Context context = this.contextRef.get();
            // If the context has been collected, an empty list is returned rather than null.
            if (context == null) {
                return new ArrayList<>(0);
            }
            ReminderDatabase db = new ReminderDatabase(context);
            // Fetches reminder models by type with the arguments shown and wraps each one in a
            // ReminderEvent, keeping the database order.
            ArrayList<ReminderModel> models = db.getRemindersByType(0, -1);
            List<ReminderEvent> dates = new ArrayList<>(models.size());
            for (ReminderModel model : models) {
                dates.add(new ReminderEvent(context, model));
            }
            return dates;
        }

        @Override
        protected void onStartLoading() {
            super.onStartLoading();
            forceLoad();
        }
    }
}
