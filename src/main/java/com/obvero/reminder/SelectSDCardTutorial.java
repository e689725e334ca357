package com.obvero.reminder;

import android.os.Bundle;

import app.contacts.ReminderTools;

/**
 * Explains the SD-card folder pick before the backup settings open the system folder picker. OK or
 * Back return to them, which then open the picker.
 */
public class SelectSDCardTutorial extends AppCompatActivitySplit {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        new ReminderTools(this).applyTheme(this, ReminderTools.ThemeTarget.ACTIVITY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_sd_card_tutorial);
        findViewById(R.id.btnOK).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }
}
