/*
 * Walks through three intro pages, numbered 0 to 2, with one button that moves to the next page
 * and, on the last page, ends the intro. The page index survives recreation in the saved state.
 * The fragment manager restores the page already shown, so a fresh page is placed only on first
 * creation.
 */
package com.obvero.reminder;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import app.backup.ui.AppIntroAddMethodFragment;
import app.backup.ui.AppIntroAutoStartOemFragment;
import app.backup.ui.GoogleDriveBackupFragment;
import app.common.ReminderPreferences;
import app.contacts.ReminderTools;

/**
 * The intro of a new user, shown once by MainActivity: restore a Drive backup, choose how to add
 * reminders, allow the auto-start. Its end marks the first run as done and opens the main screen.
 */
public class FirstStartTutorial extends AppCompatActivitySplit {

    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        new ReminderTools(this).applyTheme(this, ReminderTools.ThemeTarget.ACTIVITY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_start_tutorial);
        // Restores the index saved by onSaveInstanceState; a new start begins at page 0.
        page = savedInstanceState == null ? 0 : savedInstanceState.getInt("page");
        Button next = findViewById(R.id.btnIntroNext);
        next.setOnClickListener(v -> {
            if (page < 2) {
                page++;
                showPage();
            } else {
                // The flag is cleared before MainActivity starts, so MainActivity does not open
                // the intro again.
                new ReminderPreferences(this).setFirstRun(false);
                startActivity(new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        });
        if (savedInstanceState == null) {
            showPage();
        }
    }

    private void showPage() {
        Fragment fragment;
        switch (page) {
            case 0:
                fragment = GoogleDriveBackupFragment.newInstance();
                break;
            case 1:
                fragment = AppIntroAddMethodFragment.newInstance();
                break;
            // Every index from 2 on shows the auto-start page.
            default:
                fragment = AppIntroAutoStartOemFragment.newInstance();
                break;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.introContainer, fragment).commit();
        ((Button) findViewById(R.id.btnIntroNext)).setText(page < 2 ? R.string.next : R.string.done);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", page);
    }
}
