package com.obvero.reminder;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obvero.reminder.fragments.SmartTimesEditFragment;

import app.contacts.ReminderTools;
import app.reminderlist.SmartTimeItem;

/**
 * Edits the smart times of the reminder type given in the "view" extra; SmartTimesEditFragment shows
 * the list and SmartTimeEditDialog hands its result to applyTimeSetting.
 */
public class SmartTimesEdit extends AppCompatActivity {

    /**
     * Anchor of the fragment's undo bar.
     */
    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        new ReminderTools(this).applyTheme(this, ReminderTools.ThemeTarget.ACTIVITY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_times_edit);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    /**
     * The reminder type whose smart times are edited.
     */
    public int getViewId() {
        return getIntent().getIntExtra("view", 0);
    }

    /**
     * Saves the time from SmartTimeEditDialog; null (cancelled) only clears the selection.
     */
    public void applyTimeSetting(SmartTimeItem smartTime) {
        ((SmartTimesEditFragment) getSupportFragmentManager().findFragmentById(R.id.smartTimesFragment))
                .saveSmartTime(smartTime);
    }
}
