/*
 * Previews the home-screen widget and lets the user set the header, reminder text and reminder
 * time sizes and the background transparency, each by a seek bar or by minus/plus buttons. Both
 * inputs go through the same setters, which update the label, the preview and an int field.
 * applyTransparency also rewrites the alpha of the header and content backgrounds. loadSettings
 * fills the fields from preference slots 0 to 2 and the widget transparency, and saveSettings
 * writes them back. onStop and onDestroy each save and ask themeHelper to update widgets.
 */
package com.obvero.reminder.settings;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.obvero.reminder.AppCompatActivitySplit;
import com.obvero.reminder.R;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import logging.Logger;
import app.common.ReminderPreferences;
import app.contacts.ReminderTools;

public class SettingsFontSizesWidget
        extends AppCompatActivitySplit
        implements SeekBar.OnSeekBarChangeListener {


    private SeekBar headerSeekBar;
    private SeekBar reminderTextSeekBar;
    private SeekBar reminderTimeSeekBar;
    private SeekBar transparencySeekBar;

    private TextView headerDescription;
    /**
     * The label text is read from the layout in onCreate, and each setter appends the current
     * value to it. For example, label text L with size 14 becomes "L: 14 sp".
     */
    private String headerDescriptionText;

    private TextView headerTitle;
    private TextView reminderTextView;
    private TextView reminderTextDescription;
    private String reminderTextDescriptionText;

    private TextView reminderTimeView;
    private TextView reminderTimeDescription;
    private String reminderTimeDescriptionText;

    private TextView transparencyDescription;
    private String transparencyDescriptionText;

    private LinearLayout mainContentHolder;
    private ImageView headerImage;
    private LinearLayout rowHeader;

    /**
     * Kept as a field so applyTransparency can convert the alpha and so onStop and onDestroy can
     * update widgets.
     */
    private ReminderTools themeHelper;
    private ReminderPreferences prefs;

    /**
     * loadSettings replaces these defaults in onCreate before any setter or save reads them.
     */
    int headerSize = 11;
    int reminderTextSize = 11;
    int reminderTimeSize = 8;
    int transparency = 0;

    /**
     * Writes all four fields. It is called from both onStop and onDestroy, so the second call
     * stores the same values again.
     */
    private void saveSettings() {
        prefs.setFontSize(0, headerSize);
        prefs.setFontSize(1, reminderTextSize);
        prefs.setFontSize(2, reminderTimeSize);
        prefs.setWidgetTransparency(transparency);
    }

    /**
     * Each size setter passes the value to setTextSize and stores it in the field that
     * saveSettings writes.
     */
    private void setHeaderSize(int size) {
        headerDescription.setText(headerDescriptionText + ": " + size + " sp");
        headerTitle.setTextSize(size);
        headerSize = size;
    }

    private void setReminderTextSize(int size) {
        reminderTextDescription.setText(reminderTextDescriptionText + ": " + size + " px");
        reminderTextView.setTextSize(size);
        reminderTextSize = size;
    }

    private void setReminderTimeSize(int size) {
        reminderTimeDescription.setText(reminderTimeDescriptionText + ": " + size + " px");
        reminderTimeView.setTextSize(size);
        reminderTimeSize = size;
    }


    /**
     * trans is a percentage, and 100 - trans is the opacity handed to toAlphaHex. Its result,
     * prefixed with "#", replaces the leading "#ff" of each color string. For trans 30, the alpha
     * comes from toAlphaHex(70).
     */
    private void applyTransparency(int trans) {
        String hex = themeHelper.toAlphaHex(100 - trans);
        hex = "#" + hex;
        String appColor = getResources().getString(R.color.app_color);
        // getString returns the color in text form. Lowercasing lets "#ff" match whatever case the
        // resource uses. A string not starting with "#ff" is left unchanged by replaceFirst.
        appColor = appColor.toLowerCase();
        Logger.debug("SettingsFontSizesWidget", "Color: " + appColor);
        Logger.debug("SettingsFontSizesWidget", "Transparency: " + hex);

        // replace the opaque alpha of the color with the chosen transparency
        appColor = appColor.replaceFirst("#ff", hex);

        // If the edited header color cannot be parsed, the method returns here. The content
        // backgrounds, the label and the transparency field then keep their old state.
        try {
            headerImage.setBackgroundColor(Color.parseColor(appColor));
        } catch (IllegalArgumentException ex) {
            Logger.warning("SettingsFontSizesWidget", "Can't parse Color: " + appColor);
            return;
        }

        appColor = getResources().getString(R.color.white);
        appColor = appColor.toLowerCase();
        appColor = appColor.replaceFirst("#ff", hex);


        // White gets the same alpha, and the result is used for both the content holder and the
        // header row.
        mainContentHolder.setBackgroundColor(Color.parseColor(appColor));
        rowHeader.setBackgroundColor(Color.parseColor(appColor));

        transparencyDescription.setText(transparencyDescriptionText + ": " + trans + " %");
        transparency = trans;
    }

    /**
     * Must run after prefs is created and before the setProgress calls at the end of onCreate,
     * which push these values into the views.
     */
    private void loadSettings() {
        headerSize = prefs.getFontSize(0);
        reminderTextSize = prefs.getFontSize(1);
        reminderTimeSize = prefs.getFontSize(2);
        transparency = prefs.getWidgetTransparency();
    }

    /**
     * Click handler that takes the tapped view and uses its id to pick the value. The
     * pre-increment or pre-decrement changes the field by one first, then the setter shows and
     * stores it. For example, headerSize 11 becomes 12 on plus, and the label shows 12.
     */
    public void ibMinusPlusOnClick(View view) {

        switch (view.getId()) {
            case R.id.btnHeaderMinus:
                setHeaderSize(--headerSize);
                break;

            case R.id.btnHeaderPlus:
                setHeaderSize(++headerSize);
                break;

            case R.id.btnReminderTextMinus:
                setReminderTextSize(--reminderTextSize);
                break;

            case R.id.btnReminderTextPlus:
                setReminderTextSize(++reminderTextSize);
                break;

            case R.id.btnReminderTimeMinus:
                setReminderTimeSize(--reminderTimeSize);
                break;

            case R.id.btnReminderTimePlus:
                setReminderTimeSize(++reminderTimeSize);
                break;

            case R.id.btnTransparencyMinus:
                applyTransparency(--transparency);
                break;

            case R.id.btnTransparencyPlus:
                applyTransparency(++transparency);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        themeHelper = new ReminderTools(this);
        themeHelper.applyTheme(this, ReminderTools.ThemeTarget.ACTIVITY);

        super.onCreate(savedInstanceState);

        // Content is laid out behind the system bars, so the toolbar listener below pads the
        // toolbar by the bar insets.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.widget_active_reminders_layout_settings);
        ReminderTools reminderTools = new ReminderTools(this);

        ImageView setting = findViewById(R.id.ibWidgetSetting);
        Drawable settingDrawable = reminderTools.createIconWithColor(CommunityMaterial.Icon.cmd_dots_vertical, 24, false);
        setting.setImageDrawable(settingDrawable);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Adds the system-bar insets on the left, top and right and keeps the toolbar's own bottom
        // padding. Returning CONSUMED stops the insets from reaching other views.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets statusBar = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(statusBar.left, statusBar.top, statusBar.right, v.getPaddingBottom());
            return WindowInsetsCompat.CONSUMED;
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.widget));
        actionBar.setDisplayHomeAsUpEnabled(true);

        // General objects
        prefs = new ReminderPreferences(this);
        loadSettings();
        // Must be found before the final setProgress calls, because applyTransparency draws on
        // these three views.
        headerImage = findViewById(R.id.ivHeader);
        mainContentHolder = findViewById(R.id.llMainContentHolder);
        rowHeader = findViewById(R.id.llRowHeader);


        // widget type icon image
        ImageView ivType = findViewById(R.id.ivType);
        ivType.setImageResource(R.drawable.circle);

        // widget category icon image
        ImageView ivCatIcon = findViewById(R.id.ivCategoryIcon);
        ivCatIcon.setImageResource(R.drawable.category_misc);

        // Widget Header
        headerTitle = findViewById(R.id.tvWidgetHeader);
        headerTitle.setTextSize(prefs.getFontSize(0));

        headerSeekBar = findViewById(R.id.sbHeader);
        headerSeekBar.setOnSeekBarChangeListener(this);

        headerDescription = findViewById(R.id.tvHeaderDescription);
        // Captured before any setter runs, since every setter prefixes its label with this text.
        // Otherwise the label would start with "null".
        headerDescriptionText = headerDescription.getText().toString();

        ImageButton ivPlus = findViewById(R.id.btnHeaderPlus);
        Drawable addIcon = reminderTools.createIconWithColor(CommunityMaterial.Icon.cmd_arrow_up_drop_circle_outline, 24, true);
        ivPlus.setImageDrawable(addIcon);

        ImageButton ivMinus = findViewById(R.id.btnHeaderMinus);
        Drawable minusIcon = reminderTools.createIconWithColor(CommunityMaterial.Icon.cmd_arrow_down_drop_circle_outline, 24, true);
        ivMinus.setImageDrawable(minusIcon);

        // Widget Reminder Text
        reminderTextView = findViewById(R.id.tvReminderText);
        reminderTextView.setTextSize(prefs.getFontSize(1));
        reminderTextView.setText(R.string.reminder_text);

        reminderTextDescription = findViewById(R.id.tvReminderTextDescription);
        reminderTextDescriptionText = reminderTextDescription.getText().toString();

        reminderTextSeekBar = findViewById(R.id.sbReminderText);
        reminderTextSeekBar.setOnSeekBarChangeListener(this);

        ImageButton ivReminderTextPlus = findViewById(R.id.btnReminderTextPlus);
        addIcon = reminderTools.createIconWithColor(CommunityMaterial.Icon.cmd_arrow_up_drop_circle_outline, 24, true);
        ivReminderTextPlus.setImageDrawable(addIcon);

        ImageButton ivReminderTextMinus = findViewById(R.id.btnReminderTextMinus);
        minusIcon = reminderTools.createIconWithColor(CommunityMaterial.Icon.cmd_arrow_down_drop_circle_outline, 24, true);
        ivReminderTextMinus.setImageDrawable(minusIcon);


        // Widget Reminder Time
        reminderTimeView = findViewById(R.id.tvReminderTime);
        reminderTimeView.setTextSize(prefs.getFontSize(2));
        reminderTimeView.setText("01.01.01 00:01");

        reminderTimeDescription = findViewById(R.id.tvReminderTimeDescription);
        reminderTimeDescriptionText = reminderTimeDescription.getText().toString();

        reminderTimeSeekBar = findViewById(R.id.sbReminderTime);
        reminderTimeSeekBar.setOnSeekBarChangeListener(this);

        ImageButton ibReminderTimePlus = findViewById(R.id.btnReminderTimePlus);
        addIcon = reminderTools.createIconWithColor(CommunityMaterial.Icon.cmd_arrow_up_drop_circle_outline, 24, true);
        ibReminderTimePlus.setImageDrawable(addIcon);

        ImageButton ibReminderTimeMinus = findViewById(R.id.btnReminderTimeMinus);
        minusIcon = reminderTools.createIconWithColor(CommunityMaterial.Icon.cmd_arrow_down_drop_circle_outline, 24, true);
        ibReminderTimeMinus.setImageDrawable(minusIcon);


        transparencyDescription = findViewById(R.id.tvTransparencyDescription);
        transparencyDescriptionText = transparencyDescription.getText().toString();
        transparencySeekBar = findViewById(R.id.sbTransparency);
        transparencySeekBar.setOnSeekBarChangeListener(this);

        ImageButton ivPlusTr = findViewById(R.id.btnTransparencyPlus);
        addIcon = reminderTools.createIconWithColor(CommunityMaterial.Icon.cmd_arrow_up_drop_circle_outline, 24, true);
        ivPlusTr.setImageDrawable(addIcon);

        ImageButton ivMinusTr = findViewById(R.id.btnTransparencyMinus);
        minusIcon = reminderTools.createIconWithColor(CommunityMaterial.Icon.cmd_arrow_down_drop_circle_outline, 24, true);
        ivMinusTr.setImageDrawable(minusIcon);


        // SeekBar
        headerSeekBar.setProgress(headerSize);
        reminderTextSeekBar.setProgress(reminderTextSize);
        reminderTimeSeekBar.setProgress(reminderTimeSize);
        transparencySeekBar.setProgress(transparency);
    }

    @Override
    public void onDestroy() {
        // Refreshes the widgets, then saves; onStop has already made the same save.
        super.onDestroy();
        themeHelper.updateWidgets(getApplicationContext());
        saveSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * fromUser is ignored, so programmatic and user changes take the same setter path. Each bar is
     * matched by equality with its field.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.equals(headerSeekBar)) {
            setHeaderSize(progress);
        }
        if (seekBar.equals(reminderTextSeekBar)) {
            setReminderTextSize(progress);
        }
        if (seekBar.equals(reminderTimeSeekBar)) {
            setReminderTimeSize(progress);
        }
        if (seekBar.equals(transparencySeekBar)) {
            applyTransparency(progress);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Saves the four values, then asks themeHelper to update the widgets through the application
     * context.
     */
    @Override
    public void onStop() {
        super.onStop();
        saveSettings();
        themeHelper.updateWidgets(getApplicationContext());
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
