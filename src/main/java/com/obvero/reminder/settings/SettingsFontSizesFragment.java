/*
 * Builds the font size settings screen from its XML preference resource; the fragment adds no
 * listeners or logic of its own.
 */
package com.obvero.reminder.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;

import com.obvero.reminder.R;

public class SettingsFontSizesFragment extends PreferenceFragment {
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_fontsizes);
		
	}

}
