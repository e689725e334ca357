/*
 * Lets the user set three font sizes for the reminder widget (header, reminder text and date/time)
 * with one SeekBar each, and previews them on sample views. onCreate loads the stored sizes from
 * COLPreferences slots 0, 1 and 2 into the fields, then into the labels and preview views, and
 * then into the seek bars. As a bar moves, onProgressChanged updates its label, its preview view
 * and its field together. The fields are written back to the same slots and the widget is
 * refreshed when the activity stops or is destroyed, so nothing is saved while a bar is being
 * dragged.
 */
package com.obvero.reminder.preferences;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.utilities.COLPreferences;

public class PreferencesFontSizeWidget extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    COLPreferences pref;
    SeekBar sbWidgetHeader;
    SeekBar sbText;
    SeekBar sbText2;
    TextView tvSeekBarValue, tvSeekBarValue2, tvSeekBarValue3;
    TextView tvHeader, tvText, tvText2;
    /**
     * These are starting values only; readFontSizes overwrites all three in onCreate before
     * anything shows them.
     */
    int fsWidgetHeader = 11;
    int fsWidgetText = 11;
    int fsWidgetDateTime = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate and before any layout is inflated, so the language and theme
        // it applies are already in effect for this screen.
        new COLTools(this).setLanguageAndTheme(getBaseContext(), this);

        super.onCreate(savedInstanceState);

        // API 19 and later get the collection layout and older versions the plain one; both must
        // contain every view id looked up below, because each result is used without a null check.
        if (Build.VERSION.SDK_INT >= 19) {
            setContentView(R.layout.widget_active_reminders_collection_fontsize);
        } else {
            setContentView(R.layout.widget_active_reminders_fontsize);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setTitle(getResources().getString(R.string.widget));
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        pref = new COLPreferences(this);

        // Must run after pref is created and before the labels below are built, because the labels
        // print these fields.
        readFontSizes();

        tvHeader = (TextView) findViewById(R.id.tvHeader);
        tvHeader.setTextSize(pref.getFontSize(0));

        sbWidgetHeader = (SeekBar) findViewById(R.id.sbWidgetHeader);
        sbWidgetHeader.setOnSeekBarChangeListener(this);

        tvSeekBarValue = (TextView) findViewById(R.id.tvSeekBarValue);
        tvSeekBarValue.setText(getResources().getString(R.string.widget_header) + ": " + fsWidgetHeader + " px");

        tvText = (TextView) findViewById(R.id.activeReminder1);
        tvText.setTextSize(pref.getFontSize(1));

        sbText = (SeekBar) findViewById(R.id.sbText);
        sbText.setOnSeekBarChangeListener(this);

        tvSeekBarValue2 = (TextView) findViewById(R.id.tvSeekBarValue2);
        tvSeekBarValue2.setText(getResources().getString(R.string.reminder_hint_text) + ": " + fsWidgetText + " px");

        tvText2 = (TextView) findViewById(R.id.activeReminderTime1);
        tvText2.setTextSize(pref.getFontSize(2));

        sbText2 = (SeekBar) findViewById(R.id.sbText2);
        sbText2.setOnSeekBarChangeListener(this);

        tvSeekBarValue3 = (TextView) findViewById(R.id.tvSeekBarValue3);
        tvSeekBarValue3.setText(getResources().getString(R.string.date_time) + ": " + fsWidgetDateTime + " px");

        // The listeners are registered before this, so a stored size that differs from the bar's
        // current progress fires onProgressChanged, which refreshes the label, preview and field
        // with that same value.
        sbWidgetHeader.setProgress(fsWidgetHeader);
        sbText.setProgress(fsWidgetText);
        sbText2.setProgress(fsWidgetDateTime);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
        }
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The fields are saved before the refresh, so the widget redraws with the sizes just
        // chosen.
        setFontSizes();
        new COLTools(PreferencesFontSizeWidget.this).updateWidget(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Repeats the widget refresh and the save from onStop when the activity is torn down.
        new COLTools(PreferencesFontSizeWidget.this).updateWidget(getApplicationContext());
        setFontSizes();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Slot 0 holds the header size, slot 1 the reminder text and slot 2 the date/time, the same
     * mapping setFontSizes writes back.
     */
    private void readFontSizes() {
        fsWidgetHeader = pref.getFontSize(0);
        fsWidgetText = pref.getFontSize(1);
        fsWidgetDateTime = pref.getFontSize(2);
    }

    private void setFontSizes() {
        pref.setFontSize(0, fsWidgetHeader);
        pref.setFontSize(1, fsWidgetText);
        pref.setFontSize(2, fsWidgetDateTime);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

        // Bars are matched by identity, since View keeps Object's equals. For example, dragging
        // the header bar to 14 shows "…: 14 px", sets the header preview to 14 and stores 14 in
        // fsWidgetHeader, which is saved on stop. A bar that matches none of the three changes
        // nothing.
        if (seekBar.equals(sbWidgetHeader)) {
            tvSeekBarValue.setText(getResources().getString(R.string.widget_header) + ": " + progress + " px");
            tvHeader.setTextSize(progress);
            fsWidgetHeader = progress;
        }
        if (seekBar.equals(sbText)) {
            tvSeekBarValue2.setText(getResources().getString(R.string.reminder_hint_text) + ": " + progress + " px");
            tvText.setTextSize(progress);
            fsWidgetText = progress;
        }
        if (seekBar.equals(sbText2)) {
            tvSeekBarValue3.setText(getResources().getString(R.string.date_time) + ": " + progress + " px");
            tvText2.setTextSize(progress);
            fsWidgetDateTime = progress;
        }

    }

    /**
     * Touch start and end need no handling, because every change is already applied in
     * onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
