/*
 * Shows a preview of the reminder popup, with a sample date, repeat rule, message and contact, and
 * lets three seek bars change the text sizes of the date/time, repeat and message previews.
 * onCreate loads the stored sizes into int fields with loadSizes, builds the preview, then sets
 * each bar's progress. onProgressChanged copies every bar movement into the matching preview view,
 * its value label and its field. saveSizes writes those fields back to the preferences in onPause,
 * onStop and onDestroy, so the last slider positions are stored when the screen is left.
 */
package com.obvero.reminder.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.obvero.reminder.AppCompatActivitySplit;
import com.obvero.reminder.R;
import com.google.android.material.imageview.ShapeableImageView;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import app.model.RepeatModel;
import app.common.ReminderPreferences;
import app.contacts.DateHelper;
import app.contacts.ReminderTools;

import java.util.Calendar;

public class SettingsFontSizesDialog
        extends AppCompatActivitySplit
        implements SeekBar.OnSeekBarChangeListener {


    // Widget DateTime
    private TextView dateTimeText;
    private SeekBar dateTimeSeekBar;
    private TextView dateTimeValueText;
    /**
     * loadSizes replaces this default in onCreate before anything reads it. No method here changes
     * dateTimeSize, so it is read from slot 3 and written back unchanged. The date/time seek bar
     * edits dateTimeTextSize (slot 4) instead.
     */
    int dateTimeSize = 11;
    int dateTimeTextSize = 11;

    // Widget Repeat
    private TextView repeatText;
    private SeekBar repeatSeekBar;
    private TextView repeatValueText;
    int repeatTextSize = 8;

    // Widget Reminder
    private TextView reminderText;
    private TextView reminderTextSmall;
    private SeekBar reminderTextSeekBar;
    private TextView reminderTextValueText;
    int reminderTextSize = 8;

    /**
     * Assigned in onCreate; loadSizes and saveSizes both depend on it.
     */
    ReminderPreferences prefs;

    /**
     * Reads preference slots 3 to 6 into the four size fields. saveSizes writes the same fields to
     * the same slots, so the two methods must keep matching slot numbers.
     */
    private void loadSizes() {
        dateTimeSize = prefs.getFontSize(3);
        dateTimeTextSize = prefs.getFontSize(4);
        repeatTextSize = prefs.getFontSize(5);
        reminderTextSize = prefs.getFontSize(6);
    }

    /**
     * Writes all four fields each time, so the repeated calls from onPause, onStop and onDestroy
     * store the same values again.
     */
    private void saveSizes() {
        prefs.setFontSize(3, dateTimeSize);
        prefs.setFontSize(4, dateTimeTextSize);
        prefs.setFontSize(5, repeatTextSize);
        prefs.setFontSize(6, reminderTextSize);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        new ReminderTools(this).applyTheme(this, ReminderTools.ThemeTarget.ACTIVITY);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_fontsize);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.dialog));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // General objects
        prefs = new ReminderPreferences(this);
        ReminderTools reminderTools = new ReminderTools(this);

        // Must run before the views are set up, because the value labels and the setProgress calls
        // below read the loaded fields.
        loadSizes();

        // Widget DateTime
        dateTimeText = findViewById(R.id.tvTime);
        // Without the date/time preview view the rest of the setup is skipped. The sizes are
        // already loaded, so the lifecycle saves write the stored values back unchanged.
        if (dateTimeText == null)
            return;

        dateTimeText.setTextSize(prefs.getFontSize(4));
        Calendar calendar1 = Calendar.getInstance();
        dateTimeText.setText(DateHelper.formatDateTime(this, calendar1.getTimeInMillis(), 5));

        dateTimeSeekBar = findViewById(R.id.sbDateTime);
        if (dateTimeSeekBar != null)
            dateTimeSeekBar.setOnSeekBarChangeListener(this);

        dateTimeValueText = findViewById(R.id.tvSeekBarValueDateTime);
        String dateTimeTitle = getResources().getString(R.string.date_time);
        dateTimeValueText.setText(dateTimeTitle + ": " + dateTimeTextSize + " px");


        // Widget Repeat
        repeatText = findViewById(R.id.tvRepeat);
        repeatText.setTextSize(prefs.getFontSize(5));

        // A fixed sample repeat rule is passed with the current time to getRepeatText, so the
        // preview shows a formatted repeat description.
        RepeatModel repeatModel = new RepeatModel();
        repeatModel.setFrequency(4);
        repeatModel.setDay(3, true);
        repeatModel.setInterval(2);
        repeatModel.setUntilType(0);
        String repeatTitle = reminderTools.getRepeatText(repeatModel, calendar1.getTimeInMillis());
        repeatText.setText(repeatTitle);

        repeatSeekBar = findViewById(R.id.sbRepeat);
        repeatSeekBar.setOnSeekBarChangeListener(this);
        repeatValueText = findViewById(R.id.tvSeekBarValueRepeatText);
        String repeatReminderRepeat = getResources().getString(R.string.repeating);
        repeatValueText.setText(repeatReminderRepeat + ": " + repeatTextSize + " px");


        // Widget Reminder
        reminderText = findViewById(R.id.tvMessage);
        reminderText.setTextSize(prefs.getFontSize(6));
        reminderText.setText(R.string.reminder_text);

        reminderTextSmall = findViewById(R.id.tvMessage2);
        // The small message preview starts 2 below the stored size, for example stored 8 shows 6.
        // The reminder seek bar keeps the small preview 2 below its progress.
        reminderTextSmall.setTextSize(prefs.getFontSize(6) - 2);
        reminderTextSmall.setText(R.string.reminder_text);

        reminderTextSeekBar = findViewById(R.id.sbReminderText);
        reminderTextSeekBar.setOnSeekBarChangeListener(this);
        reminderTextValueText = findViewById(R.id.tvSeekBarValueReminderText);
        String reminderTitle = getResources().getString(R.string.reminder);
        reminderTextValueText.setText(reminderTitle + ": " + reminderTextSize + " px");


        // SeekBar values
        dateTimeSeekBar.setProgress(dateTimeTextSize);
        repeatSeekBar.setProgress(repeatTextSize);
        reminderTextSeekBar.setProgress(reminderTextSize);

        // Header color
        View header = findViewById(R.id.header);
        header.setBackgroundColor(ReminderTools.getCategoryColor(this, 2));

        // type icon
        ImageView typeIcon = findViewById(R.id.ivCircle);
        Drawable circle = reminderTools.getThemedDrawable(this, R.drawable.circle, R.color.white);
        typeIcon.setImageDrawable(circle);

        // category icon
        ImageView ivCatIcon = findViewById(R.id.ivCategoryIcon);
        Drawable categoryIcon = reminderTools.createCategoryIconWithOptions(2, 24, true, true);
        ivCatIcon.setImageDrawable(categoryIcon);

        LinearLayout llDeleteOnDismiss = findViewById(R.id.llDeleteOnDismiss);
        llDeleteOnDismiss.setVisibility(View.GONE);

        LinearLayout llButtonBar = findViewById(R.id.llButtonBar);
        llButtonBar.setVisibility(View.GONE);

        // Widget Contact
        TextView number = findViewById(R.id.tvContactNumber);
        number.setText("+43 9999 222 23333");

        TextView contact = findViewById(R.id.tvContactName);
        contact.setText("Contact Name");

        ShapeableImageView image = findViewById(R.id.civContactImage);
        Drawable contactImage = reminderTools.createIconWithColor(CommunityMaterial.Icon.cmd_account_circle, 45, true);
        image.setImageDrawable(contactImage);

        Button btnCall = findViewById(R.id.btnCall);
        btnCall.setVisibility(View.VISIBLE);
        Drawable drawable = reminderTools.createIconWithColor(CommunityMaterial.Icon2.cmd_phone, 18, true);
        btnCall.setCompoundDrawables(null, drawable, null, null);

        Button btnSMS = findViewById(R.id.btnSMS);
        btnSMS.setVisibility(View.VISIBLE);
        drawable = reminderTools.createIconWithColor(CommunityMaterial.Icon2.cmd_message_text, 18, true);
        btnSMS.setCompoundDrawables(null, drawable, null, null);

        Button btnWhatsApp = findViewById(R.id.btnWhatsApp);
        btnWhatsApp.setVisibility(View.VISIBLE);
        drawable = reminderTools.createIconWithColor(CommunityMaterial.Icon2.cmd_whatsapp, 18, true);
        btnWhatsApp.setCompoundDrawables(null, drawable, null, null);

        // With a null listener, tapping the arrow images runs no handler.
        ImageView ivLeft = findViewById(R.id.ivLeft);
        ivLeft.setOnClickListener(null);

        ImageView ivRight = findViewById(R.id.ivRight);
        ivRight.setOnClickListener(null);
    }

    /**
     * Saves after super.onDestroy; onPause and onStop have already made the same write.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        saveSizes();
    }

    /**
     * The up arrow finishes the activity, which leads through onPause, onStop and onDestroy and so
     * saves the sizes. Returning true reports every item as handled.
     */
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
     * onPause is the earliest of the three save points, so the sizes are stored even if the
     * activity gets no further than pausing.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveSizes();
    }

    /**
     * Each bar is matched by equality with its field, one if per bar. fromUser is ignored, so the
     * setProgress calls in onCreate take the same path as user drags. The new progress goes to the
     * label, to the preview's text size and to the field that saveSizes reads.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.equals(dateTimeSeekBar)) {
            String dateTimeTitle = getResources().getString(R.string.date_time);
            dateTimeValueText.setText(dateTimeTitle + ": " + progress + " px");
            dateTimeText.setTextSize(progress);
            dateTimeTextSize = progress;

        }
        if (seekBar.equals(repeatSeekBar)) {
            String repeatReminderRepeat = getResources().getString(R.string.repeating);
            repeatValueText.setText(repeatReminderRepeat + ": " + progress + " px");
            repeatText.setTextSize(progress);
            repeatTextSize = progress;
        }
        if (seekBar.equals(reminderTextSeekBar)) {
            String reminderTitle = getResources().getString(R.string.reminder);
            reminderTextValueText.setText(reminderTitle + ": " + progress + " px");
            reminderText.setTextSize(progress);
            reminderTextSmall.setTextSize(progress - 2);
            reminderTextSize = progress;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Nothing happens at touch start or stop; all updates are made in onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStop() {
        super.onStop();
        saveSizes();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
