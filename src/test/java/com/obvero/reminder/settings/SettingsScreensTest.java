/*
 * Tests open SettingsActivity through an action made from "com.obvero.action.PREF_" plus a screen
 * name, which is how the settings list and menus reach each screen. The helper open builds and
 * idles the activity, and shown returns the fragment in content_frame. One test walks all eleven
 * entries of the main list and replays each started intent into a new SettingsActivity. Other
 * tests follow one setting end to end: snooze minutes into SnoozeDialog, a theme into
 * MainActivity, and a priority screen's "more" entry into the system channel settings.
 */
package com.obvero.reminder.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.obvero.reminder.MainActivity;
import com.obvero.reminder.R;
import com.obvero.reminder.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.common.ReminderNotifier;
import app.common.ReminderPreferences;
import app.dialogs.SnoozeDialog;

/**
 * The settings screens, opened through SettingsActivity as the settings list and the app's menus
 * open them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The action suffix picks the screen, and setClass makes the intent explicit. Idling the main
     * looper lets posted fragment transactions finish, so shown() finds the fragment.
     */
    static SettingsActivity open(String screen) {
        Intent intent = new Intent("com.obvero.action.PREF_" + screen)
                .setClass(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Each screen places its fragment in content_frame, and the labels screen also adds one to
     * header_frame.
     */
    static Fragment shown(SettingsActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void everyEntryOfTheSettingsListOpensItsScreenWithItsPreferences() {
        SettingsActivity main = open("MAIN");
        PreferenceFragmentCompat list = (PreferenceFragmentCompat) shown(main);
        int entries = list.getPreferenceScreen().getPreferenceCount();
        // The entry count is fixed at eleven, so adding or removing an entry in the list changes
        // this number.
        assertEquals(11, entries);
        for (int i = 0; i < entries; i++) {
            Preference entry = list.getPreferenceScreen().getPreference(i);
            entry.performClick();
            // getNextStartedActivity hands back and consumes the intent the click started. Passing
            // the entry key as the message names the entry that started nothing.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertNotNull(entry.getKey(), started);
            // The captured intent is started in a fresh SettingsActivity, just as the system would
            // start it.
            SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment fragment = shown(screen);
            if (fragment instanceof PreferenceFragmentCompat) {
                assertTrue(entry.getKey(), ((PreferenceFragmentCompat) fragment).getPreferenceScreen().getPreferenceCount() > 0);
            } else {
                // The only screen without a PreferenceFragmentCompat is expected to be the labels
                // screen, which must also have its header fragment.
                assertTrue(fragment instanceof SettingsLabelsFragment);
                assertNotNull(screen.getSupportFragmentManager().findFragmentById(R.id.header_frame));
            }
            // Every screen, of either kind, is expected to set a non-empty toolbar title.
            assertTrue(screen.toolbar.getTitle().length() > 0);
        }
    }

    @Test
    public void snoozeMinutesSetInTheNotificationSettingsReachTheSnoozeDialog() {
        SettingsActivity activity = open("NOTIFICATIONS");
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) shown(activity);
        Preference snooze = fragment.findPreference(context.getString(R.string.P_SNOOZETIME_INT));
        // Clicking the snooze entry opens an AlertDialog with a NumberPicker; it is the latest
        // dialog shown.
        snooze.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.npSpinner)).setValue(45);
        // Confirming and then idling lets the chosen 45 reach the preferences and the entry
        // summary.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(45, new ReminderPreferences(context).getSnoozeTime());
        // The summary is the number, a space, and the minute_s string.
        assertEquals("45 " + context.getString(R.string.minute_s), snooze.getSummary().toString());

        // The listener does nothing, because only the initial picker value is checked.
        SnoozeDialog snoozeDialog = new SnoozeDialog();
        snoozeDialog.setListener(new SnoozeDialog.SnoozeListener() {
            @Override
            public void onSnoozeTime(int type, long time) {
            }

            @Override
            public void onSnoozeDuration(int type, int days, int hours, int minutes) {
            }
        });
        snoozeDialog.show(activity.getSupportFragmentManager(), "snooze");
        shadowOf(Looper.getMainLooper()).idle();
        NumberPicker minutes = snoozeDialog.getDialog().findViewById(R.id.numberPickerMinutes);
        // The minutes picker counts in steps of five, so 45 minutes is expected as picker value 9.
        assertEquals(45 / 5, minutes.getValue());
    }

    @Test
    public void aThemeChosenInLookAndFeelIsTheThemeOfTheMainScreen() throws Exception {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) shown(open("LOOK_AND_FEEL"));
        ListPreference theme = fragment.findPreference(context.getString(R.string.P_THEME));
        // The value "1" goes through the change listener as a user choice would; the check below
        // expects it to give the dark note text color.
        if (theme.callChangeListener("1")) {
            theme.setValue("1");
        }

        // The theme is checked on a newly launched main screen, so the stored choice has to be
        // picked up when that screen starts.
        MainActivity main = (MainActivity) StartApp.launch();
        TypedValue noteText = new TypedValue();
        // With resolveRefs set to true, resourceId names the color resource the noteText attribute
        // points to in the applied theme.
        main.getTheme().resolveAttribute(R.attr.noteText, noteText, true);
        assertEquals(R.color.noteTextDark, noteText.resourceId);
    }

    @Test
    public void aPriorityScreenOpensTheSystemSettingsOfItsOwnChannel() {
        // The licence flag is set and the priority switch clicked first; after both, the PRIO2
        // entry is expected to be enabled.
        new ReminderPreferences(context).setLicensed(true);
        PreferenceFragmentCompat notifications = (PreferenceFragmentCompat) shown(open("NOTIFICATIONS"));
        notifications.findPreference(context.getString(R.string.P_PRIO_ACTIVE)).performClick();
        Preference prio2 = notifications.findPreference("PRIO2");
        assertTrue(prio2.isEnabled());
        SettingsActivity activity = open("NOTIFICATIONS_PRIO2");
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) shown(activity);
        // The first item of the priority screen is a group; its entry titled with the "more"
        // string is the one that is clicked.
        PreferenceGroup notificationSettings = (PreferenceGroup) fragment.getPreferenceScreen().getPreference(0);
        for (int i = 0; i < notificationSettings.getPreferenceCount(); i++) {
            Preference preference = notificationSettings.getPreference(i);
            if (context.getString(R.string.more).contentEquals(preference.getTitle())) {
                preference.performClick();
            }
        }
        // The started intent is expected to carry, as EXTRA_CHANNEL_ID, the id of the channel that
        // ReminderNotifier returns for priority 2.
        Intent channelSettings = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ReminderNotifier(context).getChannel(2).getId(),
                channelSettings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }
}
