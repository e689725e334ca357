/*
 * Lets the user set the font sizes used by the reminder dialog for three text parts, stored in
 * preference slots 4, 5 and 6, and shows a live preview. onCreate copies stored sizes into fields
 * through readFontSizes, sizes the preview views and places three seekbars. onProgressChanged then
 * keeps the label, the preview and the field in step. setFontSizes writes all four fields back on
 * pause, stop and destroy. Slot 3 is read and written back unchanged, since no control edits it.
 */
package com.obvero.reminder.preferences;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.COLDate;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.models.RepeatModel;
import com.obvero.reminder.utilities.COLPreferences;

import java.util.Calendar;

/**
 * Receives all three seekbars' progress events itself and tells them apart by reference.
 */
public class PreferencesFontSizeDialog extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    private SeekBar sbDateTime, sbRepeat, sbReminderText;
    COLPreferences pref;

    private TextView tvSeekBarValueDateTime, tvSeekBarValueRepeat, tvSeekBarValueReminderText, tvDateTime,
            tvRepeat, tvReminderText, tvReminderText2;
    // default values
    int fsDialogType = 11, fsDialogDateTime = 11, fsDialogRepeat = 8, fsDialogReminderText = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        COLTools colTools = new COLTools(this);
        colTools.setLanguageAndTheme(this.getBaseContext(), this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_fontsize);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getResources().getString(R.string.dialog));
            ab.setDisplayHomeAsUpEnabled(true);
        }

        pref = new COLPreferences(this);
        COLTools tools = new COLTools(this);
        // Needs pref, so it must follow the COLPreferences construction above.
        readFontSizes();

        LinearLayout flContactArea = (LinearLayout) findViewById(R.id.flContactArea);
        // The contact area is hidden only when the layout contains it.
        if (flContactArea != null)
            flContactArea.setVisibility(View.GONE);

        tvDateTime = (TextView) findViewById(R.id.tvTime);
        // Sized straight from slot 4, which equals fsDialogDateTime after readFontSizes.
        tvDateTime.setTextSize(pref.getFontSize(4));
        Calendar cal = Calendar.getInstance();
        tvDateTime.setText(COLDate.formatDateTime(this, cal.getTimeInMillis(), 5));

        sbDateTime = (SeekBar) findViewById(R.id.sbDateTime);
        if (sbDateTime != null)
            sbDateTime.setOnSeekBarChangeListener(this);

        tvSeekBarValueDateTime = (TextView) findViewById(R.id.tvSeekBarValueDateTime);
        tvSeekBarValueDateTime.setText(getResources().getString(R.string.date_time) + ": "  + fsDialogDateTime  + " px");

        tvRepeat = (TextView) findViewById(R.id.tvRepeat);
        tvRepeat.setTextSize(pref.getFontSize(5));
        // Fixed sample repeat rule whose formatted text fills the repeat preview.
        RepeatModel repeatModel = new RepeatModel();
        repeatModel.setFrequency(4);
        repeatModel.setDaySelected(3, true);
        repeatModel.setEveryCount(2);
        repeatModel.setUntil(0);
        
        tvRepeat.setText(tools.getFormattedRepeatText(repeatModel));

        sbRepeat = (SeekBar) findViewById(R.id.sbRepeat);
        sbRepeat.setOnSeekBarChangeListener(this);

        tvSeekBarValueRepeat = (TextView) findViewById(R.id.tvSeekBarValueRepeatText);
        tvSeekBarValueRepeat.setText(getResources().getString(R.string.repeating) + ": " + fsDialogRepeat + " px");

        tvReminderText = (TextView) findViewById(R.id.tvMessage);
        tvReminderText.setTextSize(pref.getFontSize(6));
        tvReminderText.setText(R.string.reminder_text);

        tvReminderText2 = (TextView) findViewById(R.id.tvMessage2);
        // The second message starts 2 smaller than the first, e.g. stored 8 shows 6.
        // onProgressChanged keeps the second one 2 smaller.
        tvReminderText2.setTextSize(pref.getFontSize(6) - 2);
        tvReminderText2.setText(R.string.reminder_text);
        
        sbReminderText = (SeekBar) findViewById(R.id.sbReminderText);
        sbReminderText.setOnSeekBarChangeListener(this);

        tvSeekBarValueReminderText = (TextView) findViewById(R.id.tvSeekBarValueReminderText);
        tvSeekBarValueReminderText.setText(getResources().getString(R.string.reminder) + ": " + fsDialogReminderText + " px");

        // Listeners are already attached, so if the progress changes, onProgressChanged rewrites
        // the labels and previews from these same stored values.
        sbDateTime.setProgress(fsDialogDateTime);
        sbRepeat.setProgress(fsDialogRepeat);
        sbReminderText.setProgress(fsDialogReminderText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home (Up) button in the action bar: navigate to the parent activity
                NavUtils.navigateUpFromSameTask(this);
                break;
            
        }
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving in onPause, onStop and onDestroy repeats the same four writes of the current
        // fields; each call writes the same values.
        setFontSizes();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setFontSizes();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        setFontSizes();
    }

    private void readFontSizes(){
        this.fsDialogType = pref.getFontSize(3);
        this.fsDialogDateTime = pref.getFontSize(4);
        this.fsDialogRepeat = pref.getFontSize(5);
        this.fsDialogReminderText = pref.getFontSize(6);
    }

    private void setFontSizes(){
        // Slot 3 has no seekbar, so fsDialogType is written back exactly as readFontSizes loaded
        // it.
        pref.setFontSize(3, this.fsDialogType);
        pref.setFontSize(4, this.fsDialogDateTime);
        pref.setFontSize(5, this.fsDialogRepeat);
        pref.setFontSize(6, this.fsDialogReminderText);
    }

    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
            // Three separate checks rather than else-if; the seekbars are distinct views, so at
            // most one branch matches per event.
            if (seekBar.equals(sbDateTime)) {
                tvSeekBarValueDateTime.setText(getResources().getString(R.string.date_time) + ": " + i + " px");
                tvDateTime.setTextSize(i);
                this.fsDialogDateTime = i;
            }
            if (seekBar.equals(sbRepeat)) {
                tvSeekBarValueRepeat.setText(getResources().getString(R.string.repeating) + ": " + i + " px");
                tvRepeat.setTextSize(i);
                this.fsDialogRepeat = i;
            }
            if (seekBar.equals(sbReminderText)) {
                tvSeekBarValueReminderText.setText(getResources().getString(R.string.reminder) + ": " + i + " px");
                tvReminderText.setTextSize(i);
                // The second message follows the first at two sizes smaller, so a progress of 12
                // gives 12 and 10.
                tvReminderText2.setTextSize(i - 2);
                this.fsDialogReminderText = i;
            }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        // nothing to do
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        // nothing to do
    }
}
