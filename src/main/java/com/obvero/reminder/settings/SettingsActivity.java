/*
 * Turns the screen name, which is the action with its prefix removed, into both a toolbar title
 * and a fragment for content_frame; LABELS also fills header_frame. Fragments are created only on
 * a fresh start, because after recreation the fragment manager restores them. Permission results
 * and colour-picker choices are passed on to the fragment in content_frame. Up simply finishes the
 * activity.
 */
package com.obvero.reminder.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.obvero.reminder.AppCompatActivitySplit;
import com.obvero.reminder.R;

import app.contacts.ReminderTools;
import app.settings.BackupSettingsFragment;
import app.settings.BirthdaySettingsFragment;
import app.settings.DateTimeSettingsFragment;
import app.settings.FontSizeSettingsFragment;
import app.settings.GeneralSettingsFragment;
import app.settings.LabelSettingsFragment;
import app.settings.LookAndFeelSettingsFragment;
import app.settings.MainSettingsFragment;
import app.settings.MiscFragment;
import app.settings.NotificationDetailsFragment;
import app.settings.NotificationSettingsFragment;
import app.settings.ParkingFragment;
import app.settings.PhoneFragment;
import app.settings.WearSettingsFragment;

/**
 * Hosts the settings screens. The intent's action (com.obvero.action.PREF_*) picks the screen; the
 * settings list is shown without one. The entries of the list and of the notification screen
 * start this activity again with their action.
 */
public class SettingsActivity extends AppCompatActivitySplit implements ColorPickerDialogListener {
    private static final String ACTION_PREFIX = "com.obvero.action.PREF_";

    /** Anchor of the screens' snackbars. */
    public Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        new ReminderTools(this).applyTheme(this, ReminderTools.ThemeTarget.ACTIVITY);
        super.onCreate(savedInstanceState);
        // The window draws behind the system bars, so the insets listener below pads the toolbar
        // to stay clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.settings_activity);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's left, top and right padding take the system-bar insets while its bottom
        // padding is kept. Returning CONSUMED stops the insets from being passed on to further
        // views.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(barInsets.left, barInsets.top, barInsets.right, v.getPaddingBottom());
            return WindowInsetsCompat.CONSUMED;
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String action = getIntent().getAction();
        // For example, "com.obvero.action.PREF_BACKUP" gives "BACKUP". A null or unprefixed action
        // gives "MAIN", which hits the default case in both switches: MainSettingsFragment with
        // the title R.string.settings.
        String screen = action != null && action.startsWith(ACTION_PREFIX) ? action.substring(ACTION_PREFIX.length()) : "MAIN";
        // The title is set before the savedInstanceState check, so a recreated activity gets it as
        // well.
        getSupportActionBar().setTitle(getTitleFor(screen));
        // After recreation the fragment manager has already restored the screens, and replacing
        // them again would discard that restored state.
        if (savedInstanceState != null) {
            return;
        }
        // LABELS has no case in createFragment, because it needs two frames: the label settings on
        // top and the labels list below.
        if (screen.equals("LABELS")) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.header_frame, new LabelSettingsFragment())
                    .replace(R.id.content_frame, new SettingsLabelsFragment())
                    .commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, createFragment(screen)).commit();
        }
    }

    private Fragment createFragment(String screen) {
        // Any screen name with a suffix, such as "NOTIFICATIONS_BIRTHDAY", opens the details
        // screen. Plain "NOTIFICATIONS" lacks the underscore, so it falls through to the switch.
        if (screen.startsWith("NOTIFICATIONS_")) {
            return new NotificationDetailsFragment();
        }
        switch (screen) {
            case "NOTIFICATIONS":
                return new NotificationSettingsFragment();
            case "GENERAL":
                return new GeneralSettingsFragment();
            case "LOOK_AND_FEEL":
                return new LookAndFeelSettingsFragment();
            case "FONT_SIZES":
                return new FontSizeSettingsFragment();
            case "DATE_TIME":
                return new DateTimeSettingsFragment();
            case "BACKUP":
                return new BackupSettingsFragment();
            case "MISC":
                return new MiscFragment();
            case "PARKING":
                return new ParkingFragment();
            case "PHONE":
                return new PhoneFragment();
            case "BIRTHDAY":
                return new BirthdaySettingsFragment();
            case "WEAR":
                return new WearSettingsFragment();
            default:
                return new MainSettingsFragment();
        }
    }

    private int getTitleFor(String screen) {
        // Without the underscore this test matches both the notification list and every details
        // screen, so they all share one title.
        if (screen.startsWith("NOTIFICATIONS")) {
            return R.string.notification_settings;
        }
        switch (screen) {
            case "GENERAL":
                return R.string.general;
            case "LABELS":
                return R.string.labels;
            case "LOOK_AND_FEEL":
                return R.string.look_and_feel;
            case "FONT_SIZES":
                return R.string.font_sizes;
            case "DATE_TIME":
                return R.string.date_time;
            case "BACKUP":
                return R.string.backup;
            case "MISC":
                return R.string.misc;
            case "PARKING":
                return R.string.parking;
            case "PHONE":
                return R.string.phone;
            case "BIRTHDAY":
                return R.string.birthday;
            case "WEAR":
                return R.string.android_wear;
            default:
                return R.string.settings;
        }
    }

    /**
     * The screens ask for permissions through this activity, so the results go on to the shown
     * screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the fragment in content_frame gets the result; the LABELS header fragment in
        // header_frame does not.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The custom colour of the labels screen's colour picker.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Only the labels list takes the colour, and dialogId is not checked. On any other screen
        // the choice is ignored.
        if (fragment instanceof SettingsLabelsFragment) {
            ((SettingsLabelsFragment) fragment).selectColor(color);
        }
    }

    /**
     * A dismissed picker needs no action, since no colour is applied until onColorSelected.
     */
    @Override
    public void onDialogDismissed(int dialogId) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity instead of navigating to a parent, so the user returns to
        // whichever screen started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
