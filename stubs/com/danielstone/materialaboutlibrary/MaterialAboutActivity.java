package com.danielstone.materialaboutlibrary;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.danielstone.materialaboutlibrary.model.MaterialAboutList;
import com.obvero.reminder.R;

/**
 * Stand-in for material-about-library's MaterialAboutActivity (not served): a screen with a
 * toolbar and the cards of getMaterialAboutList, one row per item.
 */
public abstract class MaterialAboutActivity extends AppCompatActivity {
    private LinearLayout listView;
    private MaterialAboutList list;

    protected abstract MaterialAboutList getMaterialAboutList(Context context);

    protected abstract CharSequence getActivityTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mal_material_about_activity);
        Toolbar toolbar = findViewById(R.id.mal_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getActivityTitle());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = findViewById(R.id.mal_list);
        // The list is built once, on the main thread; the library builds it in a background task.
        list = getMaterialAboutList(this);
        refreshMaterialAboutList();
    }

    /** Shows the list again, e.g. after an item's text changed. */
    protected void refreshMaterialAboutList() {
        listView.removeAllViews();
        list.addViews(this, listView);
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
