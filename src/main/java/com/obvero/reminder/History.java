/*
 * Sets up a screen with the history layout, an action bar titled with the history string plus an
 * Up arrow, and an options menu inflated from menu_history.
 */
package com.obvero.reminder;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.obvero.reminder.helper.ReminderUtils;

public class History extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView, so its setup of this activity is in place
		// before the base class and the layout are created.
		new ReminderUtils().setupActivity(getBaseContext(), this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		ActionBar bar = getSupportActionBar();
		bar.setTitle(R.string.history);
		bar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu_history, menu);
		return true;
	}

}
