/*
 * Hosts WidgetSettingsFragment to configure one app widget whose id comes from the launching
 * intent. Leaving by Back or by the Up arrow reloads the widgets and finishes with RESULT_OK
 * carrying that same id.
 */
package com.obvero.reminder.settings;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.obvero.reminder.AppCompatActivitySplit;
import com.obvero.reminder.R;

import app.contacts.ReminderTools;

import app.settings.WidgetSettingsFragment;

public class SettingsWidgetActivity extends AppCompatActivitySplit
{
    /**
     * Stays 0 when the intent has no extras, and becomes INVALID_APPWIDGET_ID when the extras lack
     * the id.
     */
    private int appWidgetId;

    @Override
    public void onBackPressed()
    {
        // Widgets are reloaded before finishing so they pick up settings changed in the fragment.
        new ReminderTools(this).reloadWidgets(this);
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.appWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        ReminderTools factory = new ReminderTools(this);
        factory.applyTheme(this, ReminderTools.ThemeTarget.ACTIVITY);
        super.onCreate(savedInstanceState);
        // Content draws behind the system bars; the insets listener below pads the toolbar so it
        // stays clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.settings_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // apply system bar insets to left/top/right, keep the bottom padding
            v.setPadding(barInsets.left, barInsets.top, barInsets.right, v.getPaddingBottom());
            return WindowInsetsCompat.CONSUMED;
        });
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(getResources().getString(R.string.widget));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            this.appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        WidgetSettingsFragment fragment = new WidgetSettingsFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment,
                getString(R.string.widget)).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Up goes through the same path as Back, so the widget reload and the result happen
            // either way.
            onBackPressed();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }
}
