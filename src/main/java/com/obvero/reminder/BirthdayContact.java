/*
 * Hosts BirthdayContactFragment, where contacts are chosen, and returns the chosen map to the
 * caller when the import button is pressed. Up finishes without setting a result, so the caller
 * gets RESULT_CANCELED, as it does with an empty selection.
 */
package com.obvero.reminder;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obvero.reminder.fragments.BirthdayContactFragment;

import java.util.HashMap;

import app.contacts.ReminderTools;

/**
 * Birthday import: the user picks contacts with a birthday; the result (extra
 * "extra_selected_items") maps the raw contact id of each chosen birthday to its contact id.
 */
public class BirthdayContact extends AppCompatActivity {

    private BirthdayContactFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the inflated views use it.
        new ReminderTools(this).applyTheme(this, ReminderTools.ThemeTarget.ACTIVITY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_birthday_contact);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After recreation the fragment manager has already restored the fragment, so a new one is
        // added only on first start.
        fragment = (BirthdayContactFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment == null) {
            fragment = new BirthdayContactFragment();
            // commitNow attaches the fragment at once, so the click handler can read its selection
            // right away.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commitNow();
        }
        findViewById(R.id.btnImportBirthdays).setOnClickListener(this::onImportClick);
    }

    private void onImportClick(View view) {
        HashMap<Long, Long> selected = fragment.getSelectedItems();
        if (selected.isEmpty()) {
            // An empty selection returns no data at all.
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("extra_selected_items", selected));
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
