/*
 * Lets the user pick the color of the reminder note text and shows it on a sample text and a color
 * swatch. onCreate loads the color from preference slot 10. Tapping the swatch opens a
 * ColorPickerDialog whose listener applies and stores the choice at once. The set-default menu
 * item resolves the theme's noteText color instead. selectedColor holds the color currently shown,
 * so the picker opens on it.
 */
package com.obvero.reminder.settings;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.obvero.reminder.AppCompatActivitySplit;
import com.obvero.reminder.R;

import app.dialogs.ColorPickerDialog;
import logging.Logger;
import app.common.ReminderPreferences;
import app.contacts.ReminderTools;

public class SettingsFontSizesReminderText
        extends AppCompatActivitySplit
        implements View.OnClickListener {

    private ReminderPreferences prefs;
    /**
     * The color shown on this screen. onClick passes it to the picker as the current color.
     */
    private int selectedColor;
    private TextView reminderTextView;
    private ImageView colorImage;

    /**
     * Stores the picked color right away in slot 10. The class has no lifecycle save, so this
     * listener and setDefaultColor are the only places the color is written.
     */
    ColorPickerDialog.OnColorSelectedListener colorListener = new ColorPickerDialog.OnColorSelectedListener() {
        @Override
        public void onColorSelected(int color) {
            selectedColor = color;
            colorImage.setColorFilter(color);
            reminderTextView.setTextColor(color);
            prefs.setFontColor(10, color);
        }
    };

    /**
     * Set color to default
     */
    private void setDefaultColor() {
        // If noteText does not resolve, color stays 0, and that value is applied and stored.
        TypedValue colorId = new TypedValue();
        int color = 0;
        try {
            // A resource reference is loaded through getResources; an inline color value is taken
            // directly from data.
            if (getTheme().resolveAttribute(R.attr.noteText, colorId, true)) {
                if (colorId.resourceId != 0)
                    color = getResources().getColor(colorId.resourceId);
                else
                    color = colorId.data;
            }
        } catch (Resources.NotFoundException ex) {
            Logger.error("SettingsFontSizesReminderText",
                    "getFontTextColor Exception on listViewTextColorSmall", ex);

            // If the referenced resource is missing, the attribute's raw data is used instead.
            color = colorId.data;
        }
        reminderTextView.setTextColor(color);
        selectedColor = color;
        prefs.setFontColor(10, color);
        colorImage.setColorFilter(color);
        prefs.resetFontSettings(10);
    }

    @Override
    public void onClick(View v) {
        // selectedColor preselects the current color in the picker. The tag names the dialog in
        // the fragment manager.
        ColorPickerDialog colorPicker = ColorPickerDialog.newInstanceWithColors(R.string.select_color, ReminderTools.MaterialColors.getMaterialColors(this), selectedColor, 5);
        colorPicker.setOnColorSelectedListener(colorListener);
        colorPicker.show(getSupportFragmentManager(), "reminderTextColor");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ReminderTools reminderTools = new ReminderTools(this);
        reminderTools.applyTheme(this, ReminderTools.ThemeTarget.ACTIVITY);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reminder_text_font_color);

        // General objects
        prefs = new ReminderPreferences(this);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.font_color));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        reminderTextView = findViewById(R.id.etNote);
        reminderTextView.setText(getString(R.string.reminder_hint_text));

        colorImage = findViewById(R.id.ivColorSelection);
        // selectedColor is read even when the swatch is absent. Only when the swatch is present
        // does the preview get colored and the click listener get attached, so without it no
        // picker can open.
        selectedColor = prefs.getFontColor(10);
        if (colorImage != null) {
            colorImage.setColorFilter(prefs.getFontColor(10));
            reminderTextView.setTextColor(prefs.getFontColor(10));
            colorImage.setOnClickListener(this);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_font_sizes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // This item comes from menu_font_sizes, which onCreateOptionsMenu inflates.
            case R.id.menu_set_default:
                setDefaultColor();
                break;
        }
        return true;
    }
}
