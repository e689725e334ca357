package com.obvero.reminder;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.google.android.material.navigation.NavigationView;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.obvero.reminder.dialogs.AboutActivity;
import com.obvero.reminder.settings.SettingsActivity;

import java.util.ArrayList;

import app.backup.ui.ActiveRemindersFragment;
import app.backup.ui.HistoryFragment;
import app.common.ReminderPreferences;
import app.contacts.ReminderTools;
import app.model.LabelItem;
import app.reminder.database.LabelDao;
import app.reminder.database.ReminderDatabase;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The launcher: the active reminders, the history and the drawer that switches between them.
 */
public class MainActivity extends AppCompatActivitySplit {

    /**
     * List modes that are no reminder type (the list reads values below 98 as a type).
     */
    public static final int LOADER_ACTIVE_REMINDERS = 100;
    public static final int LOADER_HISTORY = 99;

    /**
     * The drawer's categories and the list type each shows (the history is loader type 50).
     */
    private static final int[] NAV_ITEMS = {R.id.navActiveReminders, R.id.navMisc, R.id.navParking,
            R.id.navPhone, R.id.navBirthday, R.id.navLocation, R.id.navHistory};
    private static final int[] NAV_TYPES = {LOADER_ACTIVE_REMINDERS, 0, 1, 2, 5, 6, 50};

    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public SpeedDialView speedDial;
    public View quickAddBarContainer;
    /**
     * Loads that the list fragments start for the drawer; disposed with the activity.
     */
    public CompositeDisposable navigationDisposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ReminderTools tools = new ReminderTools(this);
        tools.applyTheme(this, ReminderTools.ThemeTarget.ACTIVITY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawerLayout);
        navigationView = findViewById(R.id.navigationView);
        speedDial = findViewById(R.id.speedDial);
        quickAddBarContainer = findViewById(R.id.quickAddBarContainer);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this::onNavigationItemSelected);

        // The add buttons: the speed dial, or the quick add bar of the list (ibQuickAddOnClick).
        speedDial.setMainFabClosedDrawable(tools.createIconWithColor(CommunityMaterial.Icon2.cmd_plus, 24, false));
        int[] addIds = {R.id.ibMisc, R.id.ibPhone, R.id.ibParking, R.id.ibBirthday};
        int[] addLabels = {R.string.misc, R.string.phone, R.string.parking, R.string.birthday};
        for (int i = 0; i < addIds.length; i++) {
            speedDial.addActionItem(new SpeedDialActionItem.Builder(addIds[i],
                    tools.createCategoryIconWithOptions(addTypeOf(addIds[i]), 24, false, false))
                    .setLabel(addLabels[i]).create());
        }
        speedDial.setOnActionSelectedListener(item -> {
            openEditor(addTypeOf(item.getId()));
            speedDial.close(false);
            return true;
        });
        ReminderPreferences preferences = new ReminderPreferences(this);
        speedDial.setVisibility(preferences.isQuickAddBar() ? View.GONE : View.VISIBLE);

        if (savedInstanceState == null) {
            showList(LOADER_ACTIVE_REMINDERS, -1);
        }
        if (preferences.isFirstRun()) {
            // The intro opens over the list; it starts this screen anew when it is done.
            startActivity(new Intent(this, FirstStartTutorial.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshNavigationView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private boolean onNavigationItemSelected(MenuItem item) {
        // The screens that the old main screen's menu opened.
        Class<?> screen = item.getItemId() == R.id.navSettings ? SettingsActivity.class
                : item.getItemId() == R.id.navBackup ? BackupMenu.class
                : item.getItemId() == R.id.navWebFeature ? EnableWebFeature.class
                : item.getItemId() == R.id.navAbout ? AboutActivity.class : null;
        if (screen != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
            startActivity(new Intent(this, screen));
            return false;
        }
        item.setChecked(true);
        toolbar.setTitle(item.getTitleCondensed());
        if (item.getGroupId() == R.id.navGroupLabels) {
            showList(LOADER_ACTIVE_REMINDERS, item.getItemId() - 1);
        } else {
            for (int i = 0; i < NAV_ITEMS.length; i++) {
                if (NAV_ITEMS[i] == item.getItemId()) {
                    showList(NAV_TYPES[i], -1);
                }
            }
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Shows the list of a loader type (50 = history), filtered by a label when labelId >= 0.
     */
    private void showList(int loaderType, int labelId) {
        Fragment fragment = loaderType == 50 ? new HistoryFragment() : new ActiveRemindersFragment();
        Bundle args = new Bundle(2);
        args.putInt("loaderType", loaderType);
        args.putInt("LabelId", labelId);
        fragment.setArguments(args);
        // The lists load through this activity's loaders, one per type: the new list starts its own
        // with its arguments, and the old one stops watching the reminders.
        for (int type : NAV_TYPES) {
            LoaderManager.getInstance(this).destroyLoader(type);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, loaderType == 50 ? "HistoryFragment" : "ActiveRemindersFragment")
                .commit();
    }

    /**
     * The history list, or null while the active reminders are shown.
     */
    public Fragment getHistoryFragment() {
        return getSupportFragmentManager().findFragmentByTag("HistoryFragment");
    }

    /**
     * Called on resume and by the list after a complete, delete or skip, so that the drawer shows the
     * current counts and labels.
     */
    public void refreshNavigationView() {
        ReminderDatabase reminderStore = new ReminderDatabase(this);
        navigationDisposables.add(Observable.fromCallable(() -> {
            int[] counts = new int[NAV_TYPES.length];
            for (int i = 0; i < NAV_TYPES.length; i++) {
                counts[i] = NAV_TYPES[i] == 50 ? reminderStore.countDeletedReminders()
                        : reminderStore.countActiveReminders(NAV_TYPES[i] == LOADER_ACTIVE_REMINDERS ? -1 : NAV_TYPES[i]);
            }
            ArrayList<LabelItem> labels = new LabelDao(this).queryLabels(true);
            for (LabelItem label : labels) {
                label.setCount(reminderStore.countRemindersForLabel(label.getId()));
            }
            return new Object[]{counts, labels};
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
            Menu menu = navigationView.getMenu();
            int[] counts = (int[]) result[0];
            for (int i = 0; i < NAV_ITEMS.length; i++) {
                setCountTitle(menu.findItem(NAV_ITEMS[i]), menu.findItem(NAV_ITEMS[i]).getTitleCondensed(), counts[i]);
            }
            menu.removeGroup(R.id.navGroupLabels);
            SubMenu labelMenu = menu.addSubMenu(R.id.navGroupLabels, Menu.NONE, Menu.NONE, R.string.labels);
            for (LabelItem label : (ArrayList<LabelItem>) result[1]) {
                setCountTitle(labelMenu.add(R.id.navGroupLabels, label.getId() + 1, Menu.NONE, label.getName()),
                        label.getName(), label.getCount());
            }
        }, error -> { }));
    }

    private static void setCountTitle(MenuItem item, CharSequence name, int count) {
        item.setTitleCondensed(name);
        item.setTitle(name + "  " + count);
    }

    /**
     * The XML onClick of the quick add bar's buttons.
     */
    public void ibQuickAddOnClick(View view) {
        openEditor(addTypeOf(view.getId()));
    }

    /**
     * The XML onClick of the translation button in the what's-new sheet.
     */
    public void btnTranslate(View view) {
        Fragment list = getSupportFragmentManager().findFragmentById(R.id.container);
        if (list instanceof ActiveRemindersFragment) {
            ((ActiveRemindersFragment) list).btnTranslate(view);
        }
    }

    private static int addTypeOf(int buttonId) {
        if (buttonId == R.id.ibParking) {
            return 1;
        } else if (buttonId == R.id.ibPhone) {
            return 2;
        } else if (buttonId == R.id.ibBirthday) {
            return 5;
        }
        return 0;
    }

    /**
     * Opens the editor for a new reminder of a type (0 misc, 1 parking, 2 phone, 5 birthday).
     */
    private void openEditor(int type) {
        Intent intent = new Intent(this, ReminderActivity.class);
        intent.putExtra("view", type);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        navigationDisposables.dispose();
        super.onDestroy();
    }
}
