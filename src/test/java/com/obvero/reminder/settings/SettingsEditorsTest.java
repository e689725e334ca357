/*
 * Robolectric tests drive each settings editor, leave the screen, and then read back what
 * ReminderPreferences stored. The vibration editor and the two font size editors store their seek
 * bar values when paused. The widget font editor also sends a WIDGET_UPDATE broadcast once it is
 * stopped and the main looper has run. The widget configuration stores the chosen categories when
 * back is pressed and returns RESULT_OK with the widget id it was started with. Every assertion
 * comes after the leave step, because that is where the values are expected to be written.
 */
package com.obvero.reminder.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.obvero.reminder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.common.ReminderPreferences;

/**
 * The settings that have their own editor screens: vibration pattern, font sizes, widget.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsEditorsTest {

    /**
     * The application context is also the one the activities run in, so what they store is visible
     * through the preferences below.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Reads the same preference store the editors write, which lets each test check stored values
     * without going through the UI.
     */
    private final ReminderPreferences preferences = new ReminderPreferences(context);

    @Test
    public void theVibrationPatternOfAPriorityIsStoredAndTestedAgainAndAgain() {
        // Starts the editor for priority 2; the checks at the end read the pattern values of that
        // same priority.
        Intent intent = new Intent(context, SettingsVibrationPattern.class).putExtra("key_vibration_prio", 2);
        // setup() takes the activity through create, start and resume, so its views exist before
        // the seek bars are set.
        ActivityController<SettingsVibrationPattern> controller = Robolectric.buildActivity(SettingsVibrationPattern.class, intent).setup();
        SettingsVibrationPattern activity = controller.get();
        ((SeekBar) activity.findViewById(R.id.sbPatternRepeatCount)).setProgress(3);
        ((SeekBar) activity.findViewById(R.id.sbPatternLength)).setProgress(5);
        ((SeekBar) activity.findViewById(R.id.sbPatternPause)).setProgress(2);

        Button test = activity.findViewById(R.id.btnTest);
        // Two runs show that the test button goes back to its start label after each stop and can
        // be used again; each click pair goes from the stop label to the vibration label.
        for (int run = 0; run < 2; run++) {
            test.performClick();
            assertEquals(activity.getString(R.string.stop), test.getText().toString());
            test.performClick();
            assertEquals(activity.getString(R.string.vibration), test.getText().toString());
        }
        // After the final stop click, the Vibrator shadow is expected to report that its vibration
        // was cancelled.
        assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isCancelled());

        // Pausing is the leave step after which the three pattern values are expected to be
        // stored.
        controller.pause();
        // Index 0 holds the repeat count unchanged, so progress 3 is stored as 3.
        assertEquals(3, preferences.getVibrationPatternValue(2, 0));
        // Length and pause are stored as progress times 100 here: length progress 5 gives 500, and
        // pause progress 2 gives 200.
        assertEquals(500, preferences.getVibrationPatternValue(2, 1));
        assertEquals(200, preferences.getVibrationPatternValue(2, 2));
    }

    @Test
    public void popupFontSizesAreStoredWhenTheScreenIsLeft() {
        ActivityController<SettingsFontSizesDialog> controller = Robolectric.buildActivity(SettingsFontSizesDialog.class).setup();
        SettingsFontSizesDialog activity = controller.get();
        ((SeekBar) activity.findViewById(R.id.sbDateTime)).setProgress(21);
        ((SeekBar) activity.findViewById(R.id.sbRepeat)).setProgress(15);
        ((SeekBar) activity.findViewById(R.id.sbReminderText)).setProgress(25);
        // Nothing is asserted before pause, because pausing is when the sizes are expected to be
        // written.
        controller.pause();

        // Popup sizes sit at indices 4, 5 and 6, in the order date/time, repeat and reminder text,
        // and each stores the seek bar progress unchanged.
        assertEquals(21, preferences.getFontSize(4));
        assertEquals(15, preferences.getFontSize(5));
        assertEquals(25, preferences.getFontSize(6));
    }

    @Test
    public void widgetFontSizesAndTransparencyAreStoredAndTheWidgetsUpdated() {
        ActivityController<SettingsFontSizesWidget> controller = Robolectric.buildActivity(SettingsFontSizesWidget.class).setup();
        SettingsFontSizesWidget activity = controller.get();
        ((SeekBar) activity.findViewById(R.id.sbHeader)).setProgress(14);
        // The plus button raises the header size by one, from 14 to 15, which is the value
        // expected at index 0.
        activity.findViewById(R.id.btnHeaderPlus).performClick();
        ((SeekBar) activity.findViewById(R.id.sbTransparency)).setProgress(30);
        // Pause and stop are both run, and the looper is idled next so that posted work, including
        // the update broadcast, has run before the checks.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(15, preferences.getFontSize(0));
        assertEquals(30, preferences.getWidgetTransparency());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.obvero.reminder.action.WIDGET_UPDATE".equals(i.getAction())));
    }

    @Test
    public void theWidgetConfigurationStoresTheCategoriesAndAnswersWithTheWidgetId() {
        // Widget id 7 goes in as an extra; the result intent is expected to return that same id.
        Intent intent = new Intent(context, SettingsWidgetActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        SettingsWidgetActivity activity = Robolectric.buildActivity(SettingsWidgetActivity.class, intent).setup().get();
        // The configuration's preferences live in the fragment placed in content_frame.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        MultiSelectListPreference categories = fragment.findPreference(context.getString(R.string.P_WIDGET_AR_TYPES_TO_SHOW));
        Set<String> parkingAndPhone = new HashSet<>(Arrays.asList("1", "2"));
        // Going through the change listener, as a user click does, applies the value only if the
        // listener accepts it; the summary check below relies on that listener having run.
        if (categories.callChangeListener(parkingAndPhone)) {
            categories.setValues(parkingAndPhone);
        }
        // Back press ends the configuration; storing the categories and setting the result are
        // both checked after it.
        activity.onBackPressed();

        assertEquals(parkingAndPhone, preferences.getWidgetCategoriesToShow());
        // The summary is expected to match the preferences' own text form of the same category
        // set.
        assertEquals(preferences.getWidgetCategoriesAsString(parkingAndPhone), categories.getSummary().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }
}
