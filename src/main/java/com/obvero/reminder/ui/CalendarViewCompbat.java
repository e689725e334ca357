/*
 * Lets the user pick a day and hands it back to the caller as a "selecteddate" extra in
 * milliseconds with RESULT_OK, then finishes. The calendar opens on the "startdate" extra from the
 * launching intent. A result is sent when a day other than the start day is tapped, or when the
 * Tomorrow or Today button is pressed. The options menu jumps the calendar to today or toggles
 * week numbers, and the week-number choice is stored in AppPreferences and read back in onCreate.
 */
package com.obvero.reminder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.i;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.obvero.reminder.R;
import com.obvero.reminder.settings.AppPreferences;
import com.obvero.reminder.util.UiHelper;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.Calendar;

import net.simonvt.widget.CalendarView;

public class CalendarViewCompbat extends i implements View.OnClickListener {

    /**
     * Created in onCreate; its shared preferences supply the week-number setting and the menu
     * toggle writes it back.
     */
    private AppPreferences prefs;
	private net.simonvt.widget.CalendarView calendarView;

    /**
     * Holds the opening day so the date listener can ignore a tap on that same day.
     */
    Calendar startDate;
    /**
     * Set to the current moment in onCreate; the listener replaces only year, month and day, so
     * the returned value keeps the time of day at which the screen opened.
     */
    Calendar selectedDate;

    /**
     * Stays 0 when the intent has no "startdate" extra, so both startDate and the calendar are
     * then set to time 0.
     */
    private long startTimeMillis;

    private Button tomorrowButton;
    private Button todayButton;

	/**
	 * Buttons are told apart by reference. Tomorrow adds one day to now, keeping the current time
	 * of day; Calendar.add rolls over month and year, so 31 Dec becomes 1 Jan.
	 */
	@Override
	public void onClick(View v) {
        if(v == tomorrowButton) {
            Intent i = new Intent();
            selectedDate = Calendar.getInstance();
            selectedDate.add(Calendar.DAY_OF_MONTH, 1);
            i.putExtra("selecteddate", selectedDate.getTimeInMillis());
            setResult(RESULT_OK, i);
            finish();
        }

        if(v == todayButton){
            Intent i = new Intent();
            i.putExtra("selecteddate", Calendar.getInstance().getTimeInMillis());
            setResult(RESULT_OK, i);
            finish();
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_calendar, menu);
		return true;
	}

	/**
	 * Going to today writes the current time into the view's tempDate and calls goTo on it. The
	 * week-number item flips the view and the stored preference together, so the next opening
	 * starts the same way. Every item returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
		switch (id)
		{
            case R.id.menu_gototoday:
                Calendar today = Calendar.getInstance();
                calendarView.tempDate.setTimeInMillis(today.getTimeInMillis());
                calendarView.goTo(calendarView.tempDate, false, true);
                break;
            case R.id.menu_showweeknumbers:
                if (calendarView.getShowWeekNumber()) {
                    this.calendarView.setShowWeekNumber(false);
                    prefs.setShowWeekNumber(false);
                } else {
                    this.calendarView.setShowWeekNumber(true);
                    prefs.setShowWeekNumber(true);
                }
                break;
		}
		return true;
	}

	/**
	 * Icons are set each time the menu is prepared, at size 24; the null checks skip items the
	 * inflated menu does not contain.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		UiHelper uiHelper = new UiHelper(this);

		MenuItem gotoTodayItem = menu.findItem(R.id.menu_gototoday);
		if (gotoTodayItem != null) {
            gotoTodayItem.setIcon(uiHelper.getIconDrawable(CommunityMaterial.Icon.cmd_calendar_today, 24, true));
		}

		MenuItem showWeekNumbersItem = menu.findItem(R.id.menu_showweeknumbers);
		if (showWeekNumbersItem != null) {
            showWeekNumbersItem.setIcon(uiHelper.getIconDrawable(CommunityMaterial.Icon.cmd_calendar_text, 24, true));
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = new AppPreferences(this);

        UiHelper uiHelper = new UiHelper(this);
        uiHelper.prepareActivity(this, this);

        selectedDate = Calendar.getInstance();
        startDate = Calendar.getInstance();

        if(getIntent().hasExtra("startdate"))
        {
            startTimeMillis = getIntent().getExtras().getLong("startdate");
        }

        startDate.setTimeInMillis(startTimeMillis);
		// The layout must be set before the findViewById calls below, or they find no views.
		setContentView(R.layout.calendarview);
		
		calendarView = (net.simonvt.widget.CalendarView) this.findViewById(R.id.calendarViewSimonVt);
		calendarView.setDate(startTimeMillis);
        calendarView.setFirstDayOfWeek(uiHelper.getFirstDayOfWeek(this));
		// The listener's month is compared with and written to Calendar.MONTH directly, so it uses
		// the same zero-based months as Calendar.
		calendarView.setOnDateChangeListener(new net.simonvt.widget.CalendarView.OnDateChangeListener() {

			@Override
			public void onDateChange(int year, int month, int dayOfMonth) {
				Log.i("CalendarViewCompbat","DATE: "+year+"."+month+"."+dayOfMonth);
                // Only return a result when a different day than the start date was picked
                if (startDate.get(Calendar.YEAR) != year ||
                        startDate.get(Calendar.MONTH) != month ||
                        startDate.get(Calendar.DAY_OF_MONTH) != dayOfMonth) {
                    selectedDate.set(Calendar.YEAR, year);
                    selectedDate.set(Calendar.MONTH, month);
                    selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    Intent i = new Intent();
                    i.putExtra("selecteddate", selectedDate.getTimeInMillis());
                    setResult(RESULT_OK, i);
                    finish();
                }
			}
		});

        // Reads the raw preference under the key from P_SHOWWEEKNUMBER, defaulting to true when it
        // has never been stored.
        calendarView.setShowWeekNumber(this.prefs.sharedPreferences.getBoolean(
                this.prefs.context.getString(R.string.P_SHOWWEEKNUMBER), true));

        // Both buttons report to this activity's onClick, which checks which one was pressed.
        tomorrowButton = (Button) findViewById(R.id.btnTomorrow);
        tomorrowButton.setOnClickListener(this);
        todayButton = (Button) findViewById(R.id.btnToday);
        todayButton.setOnClickListener(this);
	}
}
