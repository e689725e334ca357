/*
 * Lets the user edit one vibration pattern, chosen by the "key_vibration_prio" extra (priority 0
 * without extras), as a repeat count, a length in ms and a pause in ms. The values are loaded from
 * ReminderPreferences under indices 0, 1 and 2, shown on three seek bars, and written back on
 * pause, stop, destroy and before each test. The test button's text doubles as its state: while it
 * reads other than vibration a looping vibration is running, and the lifecycle methods check that
 * text to cancel or restart it.
 */
package com.obvero.reminder.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;

import com.obvero.reminder.AppCompatActivitySplit;
import com.obvero.reminder.R;

import app.common.ReminderPreferences;
import app.contacts.ReminderTools;

import logging.Logger;

public class SettingsVibrationPattern extends AppCompatActivitySplit implements SeekBar.OnSeekBarChangeListener
{
    private static final String TAG = "SettingsVibrationPattern";

    private ReminderPreferences vibrationPatternStore;
    /**
     * Defaults used only until loadPattern overwrites them in onCreate.
     */
    private int repeatCount = 10;
    private int patternLength = 1000;
    private int pausePause = 1000;
    private int priority = 0;


    // Views
    private Toolbar toolbar;

    private SeekBar repeatSeekBar;
    private SeekBar lengthSeekBar;
    private SeekBar pauseSeekBar;
    private TextView repeatLabel;
    private TextView lengthLabel;
    private TextView pauseLabel;
    private Button testButton;


    private void loadPattern()
    {
        // Index 0 is the repeat count, 1 the length, 2 the pause; savePattern writes the same
        // indices.
        this.repeatCount = this.vibrationPatternStore.getVibrationPatternValue(this.priority, 0);
        this.patternLength = this.vibrationPatternStore.getVibrationPatternValue(this.priority, 1);
        this.pausePause  =this.vibrationPatternStore.getVibrationPatternValue(this.priority, 2);
    }

    private void savePattern()
    {
        this.vibrationPatternStore.setVibrationPattern(this.priority, 0, this.repeatCount);
        this.vibrationPatternStore.setVibrationPattern(this.priority, 1, this.patternLength);
        this.vibrationPatternStore.setVibrationPattern(this.priority, 2, this.pausePause);
    }

    private void cancelTestVibration()
    {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null)
        {
            vibrator.cancel();
        }
    }

    private View.OnClickListener createTestClickListener()
    {
        return v -> {

            // Saves first so the stored values match the sliders before the pattern is read back
            // from the store.
            savePattern();

            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null)
            {
                Logger.error(TAG, "Vibrator is null, can't vibrate!");
                return;
            }

            if (vibrationPatternStore.getVibrationPattern(priority) == null)
            {
                Logger.error(TAG, "Vibration Pattern is null! Can't test.");
                return;
            }

            // Any text other than vibration means a test is running, so this click stops it and
            // resets the label.
            if (!testButton.getText().equals(getString(R.string.vibration)))
            {
                testButton.setText(R.string.vibration);
                vibrator.cancel();
            }
            else
            {
                // Repeat index 0 makes the Vibrator loop the whole pattern from the start until
                // cancel() is called.
                vibrator.vibrate(vibrationPatternStore.getVibrationPattern(priority), 0);
                testButton.setText(R.string.stop);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        new ReminderTools(this).applyTheme(this, ReminderTools.ThemeTarget.ACTIVITY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_vibration_pattern);
        toolbar        = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // apply system bar insets to left/top/right, keep the bottom padding
            v.setPadding(barInsets.left, barInsets.top, barInsets.right, v.getPaddingBottom());
            return WindowInsetsCompat.CONSUMED;
        });

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is used without a null check, so the layout's toolbar must exist for
        // this to work.
        actionBar.setTitle(getResources().getString(R.string.vibration_pattern));
        actionBar.setDisplayHomeAsUpEnabled(true);

        this.vibrationPatternStore = new ReminderPreferences(this);

        final Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            // A missing key also yields 0, the same as having no extras.
            this.priority = extras.getInt("key_vibration_prio");
        }

        this.loadPattern();


        this.repeatSeekBar = findViewById(R.id.sbPatternRepeatCount);
        this.repeatSeekBar.setOnSeekBarChangeListener(this);
        this.repeatLabel = findViewById(R.id.tvSeekBarValue);

        String text = getResources().getString(R.string.repeat_count) + ": " + this.repeatCount + " " + getResources().getString(R.string.times);
        this.repeatLabel.setText(text);

        this.lengthSeekBar = findViewById(R.id.sbPatternLength);
        this.lengthSeekBar.setOnSeekBarChangeListener(this);
        this.lengthLabel= findViewById(R.id.tvSeekBarValue2);
        text = getResources().getString(R.string.length) + ": " + this.patternLength + " ms";
        this.lengthLabel.setText(text);

        this.pauseSeekBar = findViewById(R.id.sbPatternPause);
        this.pauseSeekBar.setOnSeekBarChangeListener(this);
        this.pauseLabel= findViewById(R.id.tvSeekBarValue3);
        text = getResources().getString(R.string.pause) + ": " + this.pausePause + " ms";
        this.pauseLabel.setText(text);

        this.testButton = findViewById(R.id.btnTest);
        this.testButton.setOnClickListener(createTestClickListener());

        // A pattern with no repeats or zero length cannot be tested, so the button starts
        // disabled; onProgressChanged enables it again.
        if (this.repeatCount == 0 || this.patternLength == 0)
        {
            this.testButton.setEnabled(false);
        }

        // The listener is already set, so these calls can run onProgressChanged. Length and pause
        // go in as hundreds of ms (1000 ms becomes progress 10) and come back multiplied by 100,
        // so a stored 1050 can return as 1000.
        this.repeatSeekBar.setProgress(this.repeatCount);
        this.lengthSeekBar.setProgress(this.patternLength / 100);
        this.pauseSeekBar.setProgress(this.pausePause / 100);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        this.savePattern();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
        }
        // Reports every item as handled, including ones the switch ignores.
        return true;
    }

    @Override
    public void onPause()
    {
        // Stops a running test but leaves the button text as it was, so onResume starts the
        // pattern again when the activity returns.
        super.onPause();
        this.savePattern();
        if (!this.testButton.getText().equals(getString(R.string.vibration)))
        {
            cancelTestVibration();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // length and pause seek bars move in steps of 100 ms
        if (seekBar.equals(this.lengthSeekBar) ||
                seekBar.equals(this.pauseSeekBar))
        {
            // e.g. progress 7 on the length bar becomes 700 ms; the repeat bar keeps its raw value
            // as the count.
            progress *= 100;
        }

        if (seekBar.equals(this.repeatSeekBar))
        {
            String text = getResources().getString(R.string.repeat_count) + ": " + progress + " " + getResources().getString(R.string.times);
            this.repeatLabel.setText(text);
            this.repeatCount = progress;
        }

        if (seekBar.equals(this.lengthSeekBar))
        {
            String text = getResources().getString(R.string.length) + ": " + progress + " ms";
            this.lengthLabel.setText(text);
            this.patternLength = progress;
        }

        if (seekBar.equals(this.pauseSeekBar))
        {
            String text = getResources().getString(R.string.pause) + ": " + progress + " ms";
            this.pauseLabel.setText(text);
            this.pausePause = progress;
        }

        // Testing needs at least one repeat and a non-zero length; otherwise a running test is
        // stopped and the label reset before the button is disabled.
        if (this.repeatCount > 0 &&
                this.patternLength > 0)
        {
            this.testButton.setEnabled(true);
        }
        else
        {
            if (!this.testButton.getText().equals(getString(R.string.vibration)))
            {
                cancelTestVibration();
                this.testButton.setText(R.string.vibration);
            }
            this.testButton.setEnabled(false);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (!this.testButton.getText().equals(getString(R.string.vibration)))
        {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrationPatternStore.getVibrationPattern(priority) != null)
            {
                vibrator.vibrate(vibrationPatternStore.getVibrationPattern(priority), 0);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStop()
    {
        super.onStop();
        this.savePattern();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }
}
