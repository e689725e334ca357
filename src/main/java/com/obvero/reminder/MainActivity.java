package com.obvero.reminder;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.leinardi.android.speeddial.SpeedDialView;

import app.contacts.ReminderTools;
import io.reactivex.disposables.CompositeDisposable;

/**
 * The launcher: the active reminders, the history and the drawer that switches between them.
 */
public class MainActivity extends AppCompatActivitySplit {

    /**
     * List modes that are no reminder type (the list reads values below 98 as a type).
     */
    public static final int LOADER_ACTIVE_REMINDERS = 100;
    public static final int LOADER_HISTORY = 99;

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
        new ReminderTools(this).applyTheme(this, ReminderTools.ThemeTarget.ACTIVITY);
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
    }

    private boolean onNavigationItemSelected(MenuItem item) {
        item.setChecked(true);
        toolbar.setTitle(item.getTitle());
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The history list, or null while the active reminders are shown.
     */
    public Fragment getHistoryFragment() {
        return getSupportFragmentManager().findFragmentByTag("HistoryFragment");
    }

    /**
     * Called by the list after each load, so that the drawer shows the current state.
     */
    public void refreshNavigationView() {
        navigationView.invalidate();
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
