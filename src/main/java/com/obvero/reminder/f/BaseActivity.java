/*
 * Connects the framework PreferenceActivity to AppCompat by sending onCreate, onPostCreate,
 * setContentView, setSupportActionBar and onDestroy through one shared delegate. Subclasses call
 * setContentView and setSupportActionBar on this class, so the delegate owns both the content and
 * the toolbar.
 */
package com.obvero.reminder.f;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

/**
 * A PreferenceActivity with an AppCompat action bar: the AppCompatDelegate gets the activity's
 * content views and lifecycle, so a layout's Toolbar can be the action bar.
 */
public abstract class BaseActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory has to be installed before super.onCreate inflates anything, so that
        // AppCompat widgets replace the framework ones.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    public AppCompatDelegate getDelegate() {
        // The delegate is created on the first call and then kept, so every method here uses the
        // same instance, even one called before onCreate.
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
