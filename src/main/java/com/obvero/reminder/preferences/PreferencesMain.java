/*
 * Top-level settings activity that shows PreferencesMainFragment in content_frame under the shared
 * toolbar. When a result arrives for request code 0, it reads the shared language-changed flag
 * from COLPreferences and, if the flag is set, restarts itself without animation so the change
 * appears. Only the flag decides; the result code is not read.
 */
package com.obvero.reminder.preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.AppCompatPreferenceActivity;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.utilities.COLPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PreferencesMain extends AppCompatPreferenceActivity {

    ActionBar actionBar;
    private static Method activity_overridePendingTransition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        new COLTools(this).setLanguageAndTheme(getBaseContext(), this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.toolbar_preferences);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setTitle(getResources().getString(R.string.settings));
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        // The fragment replaces whatever is in content_frame and supplies the actual settings
        // entries.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, new PreferencesMainFragment()).commit();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        switch (requestCode) {
            // Only request code 0 is handled, and a fresh COLPreferences is read here so the flag
            // reflects what the child screen wrote.
            case 0:
                COLPreferences pref = new COLPreferences(this);
                if (pref.isLanguageChanged())
                    restartActivity();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
        }
        return true;
    }

    /**
     * Restarts the same way as the child screens: finish, suppress transitions by reflection,
     * ignore the four caught failures, and start the same intent again so onCreate reapplies
     * language and theme.
     */
    private void restartActivity() {
        finish();
        getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            activity_overridePendingTransition = Activity.class.getMethod(
                    "overridePendingTransition", int.class, int.class);
            Integer[] integers = new Integer[]{0, 0};
            activity_overridePendingTransition.invoke(PreferencesMain.this, (Object[]) integers);
        } catch (NoSuchMethodException | IllegalArgumentException
                | IllegalAccessException | InvocationTargetException e) {
        }
        startActivity(getIntent());
    }
}
