/*
 * Lets the user pick the font size, colour and bold/italic style of two text groups on the
 * active-reminders screen: the reminder text (preference slot 7) and the date/time lines (slot 8).
 * onCreate loads stored values into fields through readFontSizesAndColors and draws a sample
 * reminder with them. Seekbar, colour-picker and style handlers then change only the fields and
 * the preview views. setFontSizesAndColors writes the fields back on stop and destroy. The
 * set-default menu item resets the stored values and raises the setDefault flag, so that save is
 * skipped until the user edits something again.
 */
package com.obvero.reminder.preferences;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.core.app.NavUtils;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvero.reminder.AppCompatActivitySplit;
import com.obvero.reminder.R;
import app.dialogs.ColorPickerDialog;
import app.contacts.DateHelper;
import app.contacts.ReminderTools;
import app.model.RepeatModel;
import app.common.ReminderPreferences;

import java.util.Calendar;

/**
 * Acts as its own click listener for the two colour swatches and its own listener for both
 * seekbars; each handler works out which view fired by comparing it with the stored references.
 */
public class PreferencesFontSizeActiveReminders extends AppCompatActivitySplit implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Seekbar progress is used directly as the text size, so a progress of 14 gives tvTextLine or
     * the date/time lines a size of 14 via setTextSize.
     */
    private SeekBar sbReminderText, sbDateTime;
    ReminderPreferences pref;

    private TextView tvSeekBarValueReminderText, tvSeekBarValueDateTime, tvReminderTextColor,
            tvDateTimeTextColor, tvTextLine, tvDateTime, tvBirthday, tvTimeUntil, tvRepeat;
    /**
     * Working copies of the stored settings; they are the only source for setFontSizesAndColors,
     * so any edit must update them, not just the preview views.
     */
    private int fsReminderText, fsDateTime, colorReminderText, colorDateTime;
    /**
     * Base typeface taken from tvTextLine once in onCreate; every later style change for both the
     * note and the date/time previews applies bold/italic on top of this one typeface.
     */
    private Typeface currentTypeFaceInUse;
    /**
     * Typeface style constants (NORMAL, BOLD, ITALIC or BOLD_ITALIC) for slots 7 and 8, kept in
     * step with the checkboxes by cbNoteOnClick and cbDateTimeOnClick.
     */
    private int typeFaceNote, typeFaceDateTime;
    private CheckBox cbNoteBold, cbNoteItalic, cbDateTimeBold, cbDateTimeItalic;
    /**
     * True only right after the set-default menu action; every edit handler clears it, and while
     * it is true onStop and onDestroy skip writing the fields back.
     */
    private boolean setDefault = false;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ReminderTools colTools = new ReminderTools(this);
        // The theme is applied before super.onCreate so it takes effect for this activity's views.
        colTools.applyTheme(this, ReminderTools.ThemeTarget.ACTIVITY);
        ReminderTools tools = new ReminderTools(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active_reminders_fontsize);
        pref = new ReminderPreferences(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setTitle(getResources().getString(R.string.font_sizes));
        ab.setDisplayHomeAsUpEnabled(true);
        // Fields must be filled before the views below are styled and the seekbars are positioned
        // from them.
        readFontSizesAndColors();


        sbReminderText = (SeekBar) findViewById(R.id.sbReminderText);
        sbReminderText.setOnSeekBarChangeListener(this);

        tvSeekBarValueReminderText = (TextView) findViewById(R.id.tvSeekBarValueReminderText);
        tvSeekBarValueReminderText.setText(fsReminderText + " sp");

        sbDateTime = (SeekBar) findViewById(R.id.sbDateTime);
        sbDateTime.setOnSeekBarChangeListener(this);

        tvSeekBarValueDateTime = (TextView) findViewById(R.id.tvSeekBarValueDateTime);
        tvSeekBarValueDateTime.setText(fsDateTime + " sp");

        tvReminderTextColor = (TextView) findViewById(R.id.tvReminderTextColor);
        tvReminderTextColor.setOnClickListener(this);

        tvDateTimeTextColor = (TextView) findViewById(R.id.tvDateTimeTextColor);
        tvDateTimeTextColor.setOnClickListener(this);

        cbNoteBold = (CheckBox) findViewById(R.id.cbBoldReminderText);
        cbNoteItalic = (CheckBox) findViewById(R.id.cbItalicReminderText);

        cbDateTimeBold = (CheckBox) findViewById(R.id.cbBoldDateTime);
        cbDateTimeItalic = (CheckBox) findViewById(R.id.cbItalicDateTime);

        tvTextLine = (TextView) findViewById(R.id.tvTextLine);
        tvTextLine.setTextColor(colorReminderText);
        tvTextLine.setText(R.string.miscellanous);
        tvTextLine.setTextSize(fsReminderText);
        // The typeface is read before the style is applied, so currentTypeFaceInUse is the plain
        // base face that later setTypeface calls restyle.
        currentTypeFaceInUse = tvTextLine.getTypeface();
        tvTextLine.setTypeface(currentTypeFaceInUse, typeFaceNote);
        tvTextLine.setVisibility(View.VISIBLE);

        tvDateTime = (TextView) findViewById(R.id.tvTime);
        tvBirthday = (TextView) findViewById(R.id.tvBirthday);
        tvTimeUntil = (TextView) findViewById(R.id.tvTimeUntil);
        tvRepeat = (TextView) findViewById(R.id.tvRepeat);

        tvReminderTextColor.setBackgroundColor(colorReminderText);
        tvDateTimeTextColor.setBackgroundColor(colorDateTime);

        // Builds sample dates: 38 days ahead minus 30 years for the birthday line, then adding 30
        // years back gives a moment 38 days ahead for the date, countdown and repeat lines.
        Calendar calendarTemp = Calendar.getInstance();
        calendarTemp.add(Calendar.DATE, 38);
        calendarTemp.add(Calendar.YEAR, -30);

        tvBirthday.setTextColor(colorDateTime);
        tvBirthday.setTextSize(fsDateTime);
        tvBirthday.setTypeface(tvBirthday.getTypeface(), typeFaceDateTime);
        tvBirthday.setText(tools.getBirthdayText(calendarTemp.getTimeInMillis()));

        calendarTemp.add(Calendar.YEAR, 30);
        tvDateTime.setTextColor(colorDateTime);
        tvDateTime.setTextSize(fsDateTime);
        tvDateTime.setTypeface(tvDateTime.getTypeface(), typeFaceDateTime);
        tvDateTime.setText(DateHelper.formatDateTime(this, calendarTemp.getTimeInMillis(), 5));

        tvTimeUntil.setTextColor(colorDateTime);
        tvTimeUntil.setTextSize(fsDateTime);
        tvTimeUntil.setTypeface(tvTimeUntil.getTypeface(), typeFaceDateTime);
        tvTimeUntil.setText(ReminderTools.formatDuration(calendarTemp.getTimeInMillis(), false));

        // Fixed sample repeat rule used only to give the repeat preview some text.
        RepeatModel repeatModel = new RepeatModel();
        repeatModel.setInterval(1);
        repeatModel.setUntilCount(0);
        repeatModel.setFrequency(6);

        tvRepeat.setTextColor(colorDateTime);
        tvRepeat.setTextSize(fsDateTime);
        tvRepeat.setTypeface(tvTimeUntil.getTypeface(), typeFaceDateTime);
        tvRepeat.setText(tools.getRepeatText(repeatModel, calendarTemp.getTimeInMillis()));

        // Listeners are already attached, so if these calls change the progress, onProgressChanged
        // runs and rewrites the size labels and preview sizes from the same values.
        sbReminderText.setProgress(fsReminderText);
        sbDateTime.setProgress(fsDateTime);

        // The value labels get white text on a black colour and black text otherwise, so the label
        // stays readable against the swatch colour.
        setReminderTextValueTextColor(colorReminderText);
        setDateTimeValueTextColor(colorDateTime);

        // is font type bold
        if ((typeFaceNote == Typeface.BOLD) || (typeFaceNote == Typeface.BOLD_ITALIC))
            cbNoteBold.setChecked(true);
        // is font type italic
        if ((typeFaceNote == Typeface.ITALIC) || (typeFaceNote == Typeface.BOLD_ITALIC))
            cbNoteItalic.setChecked(true);

        // is font type bold
        if ((typeFaceDateTime == Typeface.BOLD) || (typeFaceDateTime == Typeface.BOLD_ITALIC))
            cbDateTimeBold.setChecked(true);
        // is font type italic
        if ((typeFaceDateTime == Typeface.ITALIC) || (typeFaceDateTime == Typeface.BOLD_ITALIC))
            cbDateTimeItalic.setChecked(true);

        // Repeats the label colouring done above with the same arguments.
        setReminderTextValueTextColor(colorReminderText);
        setDateTimeValueTextColor(colorDateTime);
    }

    @Override
    public void onStop() {
        super.onStop();
        // After a reset the stored defaults are left as written by the reset calls; otherwise the
        // current fields are saved. The language-changed flag is set either way.
        if (!setDefault)
            setFontSizesAndColors();
        pref.setLanguageChanged(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Same save rule as onStop; the settings are written again if the activity is destroyed.
        if (!setDefault)
            setFontSizesAndColors();
        pref.setLanguageChanged(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_font_sizes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.menu_set_default:
                // Resets slots 7 and 8 and the active-reminder sizes in storage, then reloads the
                // fields so the preview shows the stored result.
                pref.resetFontSettings(7);
                pref.resetFontSettings(8);
                pref.resetFontSizeActiveReminders();
                readFontSizesAndColors();
                // setProgress can fire onProgressChanged, which copies the new progress into the
                // size fields and preview views and clears setDefault.
                sbReminderText.setProgress(fsReminderText);
                sbDateTime.setProgress(fsDateTime);
                tvReminderTextColor.setBackgroundColor(colorReminderText);
                tvTextLine.setTextColor(colorReminderText);
                setReminderTextValueTextColor(colorReminderText);
                tvDateTimeTextColor.setBackgroundColor(colorDateTime);
                setDateTimeValueTextColor(colorDateTime);
                tvDateTime.setTextColor(colorDateTime);
                tvBirthday.setTextColor(colorDateTime);
                tvTimeUntil.setTextColor(colorDateTime);
                tvRepeat.setTextColor(colorDateTime);
                // All checkboxes are cleared and the style handlers are called directly, so both
                // typeface fields become NORMAL and the previews are restyled. Any typeface
                // reloaded just above is replaced.
                cbNoteBold.setChecked(false);
                cbNoteItalic.setChecked(false);
                cbDateTimeBold.setChecked(false);
                cbDateTimeItalic.setChecked(false);
                cbNoteOnClick(cbNoteBold);
                cbDateTimeOnClick(cbDateTimeBold);
                // Must come last, because the setProgress calls and both style handlers above set
                // setDefault back to false.
                setDefault = true;
                break;
            case android.R.id.home:
                // Home (Up) button in the action bar: navigate to the parent activity
                NavUtils.navigateUpFromSameTask(this);
                break;
            }
        return true;
    }

    private void readFontSizesAndColors(){
        // Numbers 7 and 8 select the two preference slots this screen edits; the same numbers are
        // used in setFontSizesAndColors, so the read and write pairs must stay matched.
        this.fsReminderText = pref.getFontSize(7);
        this.fsDateTime = pref.getFontSize(8);
        this.colorReminderText = pref.getFontColor(7);
        this.colorDateTime = pref.getFontColor(8);
        this.typeFaceNote = pref.getFontTypeface(7);
        this.typeFaceDateTime = pref.getFontTypeface(8);
    }

    private void setFontSizesAndColors(){
        pref.setFontSize(7, fsReminderText);
        pref.setFontSize(8, fsDateTime);
        pref.setFontColor(7, colorReminderText);
        pref.setFontColor(8, colorDateTime);
        pref.setFontTypeface(7, typeFaceNote);
        pref.setFontTypeface(8, typeFaceDateTime);
    }

    private void setReminderTextValueTextColor(int iColor) {
        // Color.parseColor with six hex digits yields an opaque colour, so only fully opaque black
        // (0xFF000000) gets white label text; for example 0xFF111111 still gets black.
        if (iColor == Color.parseColor("#000000")) {
            tvSeekBarValueReminderText.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            tvSeekBarValueReminderText.setTextColor(Color.parseColor("#000000"));
        }
    }

    private void setDateTimeValueTextColor(int iColor) {
        if (iColor == Color.parseColor("#000000")) {
            tvSeekBarValueDateTime.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            tvSeekBarValueDateTime.setTextColor(Color.parseColor("#000000"));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
        // Only the reminder-text seekbar affects tvTextLine. The date/time seekbar sizes all four
        // date/time previews together, matching how onCreate sizes them from the single fsDateTime
        // value.
        if (seekBar.equals(sbReminderText)) {
            tvTextLine.setTextSize(i);

            tvSeekBarValueReminderText.setText(String.valueOf(i) + " sp");
            fsReminderText = i;        }
        else if (seekBar.equals(sbDateTime)) {
                tvDateTime.setTextSize(i);
                tvBirthday.setTextSize(i);
                tvTimeUntil.setTextSize(i);
                tvRepeat.setTextSize(i);

                tvSeekBarValueDateTime.setText(String.valueOf(i) + " sp");
                fsDateTime = i;
        }
        // Cleared for any progress change, whether or not fromUser is true.
        setDefault = false;
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        // nothing to do
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
        // nothing to do
    }

    /**
     * Created at construction time, so it already exists when onClick attaches it to a new picker;
     * it updates the field, the swatch, the preview and the label contrast together.
     */
    ColorPickerDialog.OnColorSelectedListener colorReminderTextListener = new ColorPickerDialog.OnColorSelectedListener() {
        @Override
        public void onColorSelected(int color) {
            colorReminderText = color;
            tvReminderTextColor.setBackgroundColor(color);
            tvTextLine.setTextColor(color);
            setReminderTextValueTextColor(color);
            setDefault = false;
        }
    };

    /**
     * Applies one colour to all four date/time previews, since they share the single colorDateTime
     * setting.
     */
    ColorPickerDialog.OnColorSelectedListener colorDateTimeTextColorListener = new ColorPickerDialog.OnColorSelectedListener() {
        @Override
        public void onColorSelected(int color) {
            colorDateTime = color;
            tvDateTimeTextColor.setBackgroundColor(color);
            tvDateTime.setTextColor(color);
            tvBirthday.setTextColor(color);
            tvTimeUntil.setTextColor(color);
            tvRepeat.setTextColor(color);
            setDateTimeValueTextColor(color);
            setDefault = false;
        }
    };

    @Override
    public void onClick(View view) {
        // The palette is fetched on every click. The picker opens with the current colour passed
        // as the initial choice, and the fragment tag tells the two dialogs apart.
        int[] colors = ReminderTools.MaterialColors.getMaterialColors(this);
        if (view.equals(tvReminderTextColor)) {
            ColorPickerDialog colorPickerDialog = ColorPickerDialog.newInstanceWithColors(R.string.select_color, colors, colorReminderText, 5);
            colorPickerDialog.setOnColorSelectedListener(colorReminderTextListener);
            colorPickerDialog.show(getSupportFragmentManager(), "reminderTextColor");
        }
        else if (view.equals(tvDateTimeTextColor)) {
            ColorPickerDialog colorPickerDialog = ColorPickerDialog.newInstanceWithColors(R.string.select_color, colors, colorDateTime, 5);
            colorPickerDialog.setOnColorSelectedListener(colorDateTimeTextColorListener);
            colorPickerDialog.show(getSupportFragmentManager(), "dateTimeTextColor");
        }
    }

    public void cbNoteOnClick(View view) {
        // The style is derived from both checkboxes, not from the view passed in: both checked
        // gives BOLD_ITALIC, bold only gives BOLD, italic only gives ITALIC, neither gives NORMAL.
        if ((cbNoteItalic.isChecked()) && (cbNoteBold.isChecked())) {
            tvTextLine.setTypeface(currentTypeFaceInUse, Typeface.BOLD_ITALIC);
            typeFaceNote = Typeface.BOLD_ITALIC;
        }
        else if (cbNoteBold.isChecked()) {
            tvTextLine.setTypeface(currentTypeFaceInUse, Typeface.BOLD);
            typeFaceNote = Typeface.BOLD;
        }
        else if (cbNoteItalic.isChecked()) {
            tvTextLine.setTypeface(currentTypeFaceInUse, Typeface.ITALIC);
            typeFaceNote = Typeface.ITALIC;
        }
        else {
            tvTextLine.setTypeface(currentTypeFaceInUse, Typeface.NORMAL);
            typeFaceNote = Typeface.NORMAL;
        }
        setDefault = false;
    }

    /**
     * Same decision table as cbNoteOnClick, applied to all four date/time previews and stored in
     * typeFaceDateTime.
     */
    public void cbDateTimeOnClick(View view) {
        if ((cbDateTimeBold.isChecked()) && (cbDateTimeItalic.isChecked())) {
            tvDateTime.setTypeface(currentTypeFaceInUse, Typeface.BOLD_ITALIC);
            tvBirthday.setTypeface(currentTypeFaceInUse, Typeface.BOLD_ITALIC);
            tvTimeUntil.setTypeface(currentTypeFaceInUse, Typeface.BOLD_ITALIC);
            tvRepeat.setTypeface(currentTypeFaceInUse, Typeface.BOLD_ITALIC);
            typeFaceDateTime = Typeface.BOLD_ITALIC;
        }
        else if (cbDateTimeBold.isChecked()) {
            tvDateTime.setTypeface(currentTypeFaceInUse, Typeface.BOLD);
            tvBirthday.setTypeface(currentTypeFaceInUse, Typeface.BOLD);
            tvTimeUntil.setTypeface(currentTypeFaceInUse, Typeface.BOLD);
            tvRepeat.setTypeface(currentTypeFaceInUse, Typeface.BOLD);
            typeFaceDateTime = Typeface.BOLD;
        }
        else if (cbDateTimeItalic.isChecked()) {
            tvDateTime.setTypeface(currentTypeFaceInUse, Typeface.ITALIC);
            tvBirthday.setTypeface(currentTypeFaceInUse, Typeface.ITALIC);
            tvTimeUntil.setTypeface(currentTypeFaceInUse, Typeface.ITALIC);
            tvRepeat.setTypeface(currentTypeFaceInUse, Typeface.ITALIC);
            typeFaceDateTime = Typeface.ITALIC;
        }
        else {
            tvDateTime.setTypeface(currentTypeFaceInUse, Typeface.NORMAL);
            tvBirthday.setTypeface(currentTypeFaceInUse, Typeface.NORMAL);
            tvTimeUntil.setTypeface(currentTypeFaceInUse, Typeface.NORMAL);
            tvRepeat.setTypeface(currentTypeFaceInUse, Typeface.NORMAL);
            typeFaceDateTime = Typeface.NORMAL;
        }
        setDefault = false;
    }
}
