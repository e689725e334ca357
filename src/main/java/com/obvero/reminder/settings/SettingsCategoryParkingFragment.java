/*
 * Builds the parking settings screen from its XML preference resource and adds no listeners or
 * logic of its own.
 */
package com.obvero.reminder.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.obvero.reminder.R;

public class SettingsCategoryParkingFragment extends PreferenceFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_parking);
		
	}

}
