/*
 * Shows the top-level settings list from R.xml.preference_main and gives each of its nine category
 * entries an icon font drawable. Every icon is built the same way, 36 dp with 5 dp padding and a
 * colour COLTools chooses for the current theme, and they differ only in the glyph.
 */
package com.obvero.reminder.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.COLTools;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

public class SettingsMainFragment extends PreferenceFragment {

	/**
	 * Icons are set only here, so a theme change reaches them only when the fragment is created
	 * again, for example after the activity is recreated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference_main);

        // One COLTools instance supplies the theme-dependent icon colour for all nine entries.
        COLTools tools = new COLTools(getActivity());

		// Each key must match a preference in preference_main; findPreference returns null for a
		// missing key, and the chained setIcon would then throw a NullPointerException.
		findPreference("Notification")
                .setIcon(new IconicsDrawable(getActivity())
                        .icon(CommunityMaterial.Icon.cmd_notification_clear_all)
                        .sizeDp(36)
                        .paddingDp(5)
                        .color(tools.getIconColorDependOnTheme()));

        findPreference("General")
                .setIcon(new IconicsDrawable(getActivity())
                        .icon(CommunityMaterial.Icon.cmd_settings)
                        .sizeDp(36)
                        .paddingDp(5)
                        .color(tools.getIconColorDependOnTheme()));

        findPreference("LookAndFeel")
                .setIcon(new IconicsDrawable(getActivity())
                        .icon(CommunityMaterial.Icon.cmd_palette)
                        .sizeDp(36)
                        .paddingDp(5)
                        .color(tools.getIconColorDependOnTheme()));

        findPreference("DateTime")
                .setIcon(new IconicsDrawable(getActivity())
                        .icon(CommunityMaterial.Icon.cmd_calendar_blank)
                        .sizeDp(36)
                        .paddingDp(5)
                        .color(tools.getIconColorDependOnTheme()));

        findPreference("Backup")
                .setIcon(new IconicsDrawable(getActivity())
                        .icon(CommunityMaterial.Icon.cmd_backup_restore)
                        .sizeDp(36)
                        .paddingDp(5)
                        .color(tools.getIconColorDependOnTheme()));

        // The remaining entries follow the same pattern for the reminder categories, each with its
        // own glyph.
        findPreference("MiscReminder")
                .setIcon(new IconicsDrawable(getActivity())
                        .icon(CommunityMaterial.Icon.cmd_file_document)
                        .sizeDp(36)
                        .paddingDp(5)
                        .color(tools.getIconColorDependOnTheme()));

        findPreference("ParkingReminder")
                .setIcon(new IconicsDrawable(getActivity())
                        .icon(CommunityMaterial.Icon.cmd_car)
                        .sizeDp(36)
                        .paddingDp(5)
                        .color(tools.getIconColorDependOnTheme()));

        findPreference("TelephoneCallReminder")
                .setIcon(new IconicsDrawable(getActivity())
                        .icon(CommunityMaterial.Icon.cmd_cellphone_android)
                        .sizeDp(36)
                        .paddingDp(5)
                        .color(tools.getIconColorDependOnTheme()));

        findPreference("BirthdayReminder")
                .setIcon(new IconicsDrawable(getActivity())
                        .icon(CommunityMaterial.Icon.cmd_gift)
                        .sizeDp(36)
                        .paddingDp(5)
                        .color(tools.getIconColorDependOnTheme()));

	}
}
