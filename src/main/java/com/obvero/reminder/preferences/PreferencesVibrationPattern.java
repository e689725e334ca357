/*
 * Lets the user edit the vibration pattern (repeat count, vibration length and pause) stored for
 * one priority level, chosen by the K_VIBRATION_PRIO extra, and test it on the device vibrator.
 * onCreate reads the three stored values through COLPreferences into fields, shows them in labels
 * and pushes them into three seek bars. onProgressChanged then keeps the fields and labels in step
 * with the bars. The fields are written back to the same priority on pause, stop and destroy, and
 * the test button plays the current, possibly unsaved, fields once.
 */
package com.obvero.reminder.preferences;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.utilities.COLPreferences;

public class PreferencesVibrationPattern extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    private SeekBar sbPatternRepeatCount;
    private SeekBar sbPatternLength;
    private SeekBar sbPatternPause;

    private COLPreferences pref;
    private Button btnTest;
    private TextView tvSeekBarValue;
    private TextView tvSeekBarValue2;
    private TextView tvSeekBarValue3;

    private COLTools tools;

    /**
     * Defaults used only until readVibrationPattern overwrites them in onCreate; the length and
     * the pause are in milliseconds.
     */
    private int vibrationPatternRepeatCount = 10;
    private int vibrationPatternLength = 1000;
    private int vibrationPatternPause = 1000;

    /**
     * Priority slot whose pattern is read and saved; it stays at the default 0 when the activity
     * is started without extras.
     */
    private int vibration_prio = PreferencesVibrationPattern.E_VIBRATION_PRIO_DEFAULT;

    public static final String K_VIBRATION_PRIO = "key_vibration_prio";

    public static final int E_VIBRATION_PRIO_DEFAULT = 0;
    public static final int E_VIBRATION_PRIO_1 = 1;
    public static final int E_VIBRATION_PRIO_2 = 2;
    public static final int E_VIBRATION_PRIO_3 = 3;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Language and theme are applied before super.onCreate and setContentView so that the
        // inflated layout uses them.
        tools = new COLTools(PreferencesVibrationPattern.this);
        tools.setLanguageAndTheme(getBaseContext(), this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_vibration_pattern);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.vibration_pattern));
        actionBar.setDisplayHomeAsUpEnabled(true);

        pref = new COLPreferences(PreferencesVibrationPattern.this);

        // hole die Übergabe Parameter

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            // getInt returns 0 when the key is absent, which equals E_VIBRATION_PRIO_DEFAULT, so a
            // bundle without this key still edits the default slot.
            vibration_prio = extras.getInt(K_VIBRATION_PRIO);
        }

        // Must run after pref is created and vibration_prio is known, and before the labels below
        // are filled from the fields.
        readVibrationPattern();

        sbPatternRepeatCount = (SeekBar) findViewById(R.id.sbPatternRepeatCount);
        sbPatternRepeatCount.setOnSeekBarChangeListener(PreferencesVibrationPattern.this);

        tvSeekBarValue = (TextView) findViewById(R.id.tvSeekBarValue);
        tvSeekBarValue.setText(getResources().getString(R.string.repeat_count) + ": " + vibrationPatternRepeatCount + " " + getResources().getString(R.string.times));

        sbPatternLength = (SeekBar) findViewById(R.id.sbPatternLength);
        sbPatternLength.setOnSeekBarChangeListener(PreferencesVibrationPattern.this);

        tvSeekBarValue2 = (TextView) findViewById(R.id.tvSeekBarValue2);
        tvSeekBarValue2.setText(getResources().getString(R.string.length) + ": " + vibrationPatternLength + " ms");

        sbPatternPause = (SeekBar) findViewById(R.id.sbPatternPause);
        sbPatternPause.setOnSeekBarChangeListener(PreferencesVibrationPattern.this);

        tvSeekBarValue3 = (TextView) findViewById(R.id.tvSeekBarValue3);
        tvSeekBarValue3.setText(getResources().getString(R.string.pause) + ": " + vibrationPatternPause + " ms");

        btnTest = (Button) findViewById(R.id.btnTest);
        btnTest.setOnClickListener(btnTestOnClick());


        // UI Setzen mit Vibration
        sbPatternRepeatCount.setProgress(vibrationPatternRepeatCount);
        // The length and pause bars count in steps of 100 ms, so 1000 ms becomes progress 10. When
        // this fires onProgressChanged the value is multiplied back, so a stored 1250 would come
        // back as 1200.
        sbPatternLength.setProgress(vibrationPatternLength / 100);
        sbPatternPause.setProgress(vibrationPatternPause / 100);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(PreferencesVibrationPattern.this);
                break;
        }
        // Reports every menu item as handled, not only the home button.
        return true;
    }

    @Override
    public void onStop(){
        super.onStop();
        setVibrationPattern();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        setVibrationPattern();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
        // The same three values are written at pause, stop and destroy, so the pattern is stored
        // whichever of these callbacks ends the screen.
        setVibrationPattern();
    }

    private View.OnClickListener btnTestOnClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator v1 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                COLTools tools = new COLTools(PreferencesVibrationPattern.this);
                // Uses the in-memory fields rather than the saved preferences, so a change can be
                // tried before it is stored; repeat index -1 plays the pattern once without
                // looping.
                long[] VIBRATION_PATTERN = tools.getVibrationPattern(vibrationPatternRepeatCount, vibrationPatternLength, vibrationPatternPause);
                v1.vibrate(VIBRATION_PATTERN, -1);
            }
        };
    }

    // Index 0 = repeat count, 1 = length, 2 = pause
    private void readVibrationPattern(){
        vibrationPatternRepeatCount = pref.getVibrationPattern(vibration_prio, 0);
        vibrationPatternLength = pref.getVibrationPattern(vibration_prio, 1);
        vibrationPatternPause = pref.getVibrationPattern(vibration_prio, 2);
    }

    /**
     * Writes each field to the same priority slot and index that readVibrationPattern reads it
     * from.
     */
    private void setVibrationPattern(){
        pref.setVibrationPattern(vibration_prio, 0, vibrationPatternRepeatCount);
        pref.setVibrationPattern(vibration_prio, 1, vibrationPatternLength);
        pref.setVibrationPattern(vibration_prio, 2, vibrationPatternPause);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // The length and pause bars work in units of 100 ms: progress 15 becomes 1500 ms before it
        // is shown and stored, while the repeat count is used as is.
        if(seekBar.equals(sbPatternLength) || seekBar.equals(sbPatternPause))
            progress = progress * 100;

        if(seekBar.equals(sbPatternRepeatCount)){
            tvSeekBarValue.setText(getResources().getString(R.string.repeat_count) + ": " + progress + " " + getResources().getString(R.string.times));
            vibrationPatternRepeatCount = progress;
        }

        if(seekBar.equals(sbPatternLength)){
            tvSeekBarValue2.setText(getResources().getString(R.string.length) + ": " + progress + " ms");
            vibrationPatternLength = progress;
        }

        if(seekBar.equals(sbPatternPause)){
            tvSeekBarValue3.setText(getResources().getString(R.string.pause) + ": " + progress + " ms");
            vibrationPatternPause = progress;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
