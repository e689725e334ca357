/*
 * Lets the user pick the color of reminder text. A sample text and a swatch image are tinted with
 * the color stored in preference slot 10. Tapping the swatch opens a ColorPickerDialog that starts
 * on the current color. A selection updates the colorReminderText field, the sample, the swatch
 * and the stored value. The "set default" menu item swaps in the color from the theme attribute
 * noteText.
 */
package com.obvero.reminder.preferences;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvero.reminder.R;
import com.obvero.reminder.dialogs.ColorPickerDialog;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.utilities.COLLog;
import com.obvero.reminder.utilities.COLPreferences;

public class PreferencesFontColorReminderText extends AppCompatActivity implements View.OnClickListener {

    private COLPreferences pref;
    private COLLog log;

    /**
     * Sample text that previews the chosen color.
     */
    private TextView etNote;
    private ImageView ivColorSelection, ivColorSelectionStroke;

    /**
     * Color the dialog opens with selected; kept in step with the color shown on this screen.
     */
    private int colorReminderText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        COLTools tools = new COLTools(this);
        tools.setLanguageAndTheme(getBaseContext(), this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.reminder_text_font_color);
        pref = new COLPreferences(this);
        log = new COLLog(this);

        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getResources().getString(R.string.font_color));
            ab.setDisplayHomeAsUpEnabled(true);
        }

        etNote = findViewById(R.id.etNote);
        etNote.setText(getString(R.string.reminder_hint_text));

        ivColorSelection = findViewById(R.id.ivColorSelection);
        // The field is loaded even when the swatch is missing, but the dialog can only be opened
        // through the swatch's click listener.
        colorReminderText = pref.getFontTextColor(10);
	    // The sample is tinted and the click listener attached only when the layout contains the
	    // swatch view.
	    if (ivColorSelection!=null) {
		    ivColorSelection.setColorFilter(pref.getFontTextColor(10));
		    etNote.setTextColor(pref.getFontTextColor(10));
		    ivColorSelection.setOnClickListener(this);
	    }

        ivColorSelectionStroke = findViewById(R.id.ivColorSelectionStroke);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_font_sizes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_set_default:
                setDefaultColor();
                break;
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
        }
        // Returns true for every item, including ones this switch does not handle.
        return true;
    }

    /**
     * Gets the theme's note-text color. A non-zero resourceId means the attribute points to a
     * color resource; otherwise tv.data holds the color directly. If the attribute does not
     * resolve, defaultColor stays 0, which is fully transparent.
     */
    private void setDefaultColor() {
        int defaultColor = 0;

        TypedValue tv = new TypedValue();

        try {
            if (getTheme().resolveAttribute(R.attr.noteText, tv, true)) {
                if (tv.resourceId != 0) {
                    defaultColor = getResources().getColor(tv.resourceId);
                } else {
                    defaultColor = tv.data;
                }
            }
        } catch (Resources.NotFoundException e) {
            log.e("PreferencesFontColorReminderText", "getFontTextColor Exception on listViewTextColorSmall", e);
            // If the resource lookup fails, the raw attribute data is used as the color instead.
            defaultColor = tv.data;
        }

        etNote.setTextColor(defaultColor);
        colorReminderText = defaultColor;
        // The color is written and then cleared through COLPreferences, so what stays stored
        // depends on that class; the preview, swatch and field all hold defaultColor either way.
        pref.setFontTextColor(10,defaultColor);
        ivColorSelection.setColorFilter(defaultColor);
        pref.clearFontTextColorToDefault(10);
    }

    /**
     * Updates colorReminderText as well, so the next dialog opens with this color selected.
     */
    ColorPickerDialog.OnColorSelectedListener colorReminderTextListener = new ColorPickerDialog.OnColorSelectedListener() {
        @Override
        public void onColorSelected(int color) {
            colorReminderText = color;
            ivColorSelection.setColorFilter(color);
            etNote.setTextColor(color);
            pref.setFontTextColor(10,color);
        }
    };

    @Override
    public void onClick(View v) {
        // The palette comes from COLTools.ColorUtils.colorChoice, and colorReminderText is the
        // color preselected when the dialog opens.
        ColorPickerDialog colorPicker = ColorPickerDialog.newInstance(
                R.string.select_color, COLTools.ColorUtils.colorChoice(this), colorReminderText, 5);
        colorPicker.setOnColorSelectedListener(colorReminderTextListener);
        // The tag "reminderTextColor" names this dialog fragment in the fragment manager.
        colorPicker.show(getSupportFragmentManager(), "reminderTextColor");
    }

}
