/*
 * Builds the top-level settings screen from XML and gives each category entry a 36dp icon with 5dp
 * padding. All icons share one tint from getHalfBlackIfLight, so they match the current theme.
 */
package app.settings;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.obvero.reminder.R;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import app.contacts.ReminderTools;

public class MainSettingsFragment extends PreferenceFragmentCompat {



    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference_main, rootKey);

        // Used only for the icon tint colour shared by every entry below.
        ReminderTools storagePaths = new ReminderTools(getActivity());

        // Each key must exist in preference_main, because findPreference returns null for an
        // unknown key and the result is used without a check. The same size, padding and tint
        // repeat for every category, and only the icon glyph differs.
        findPreference("Notification").setIcon(new IconicsDrawable
                (getActivity())
                .icon(CommunityMaterial.Icon2.cmd_notification_clear_all)
                .sizeDp(36)
                .paddingDp(5)
                .color(storagePaths.getHalfBlackIfLight()));

        findPreference("General").setIcon(new IconicsDrawable
                (getActivity()).
                icon(CommunityMaterial.Icon2.cmd_settings)
                .sizeDp(36)
                .paddingDp(5)
                .color(storagePaths.getHalfBlackIfLight()));

        findPreference("Labels").setIcon(new IconicsDrawable
                (getActivity()).
                icon(CommunityMaterial.Icon2.cmd_label)
                .sizeDp(36)
                .paddingDp(5)
                .color(storagePaths.getHalfBlackIfLight()));

        findPreference("LookAndFeel").setIcon(new IconicsDrawable
                (getActivity())
                .icon(CommunityMaterial.Icon2.cmd_palette)
                .sizeDp(36)
                .paddingDp(5)
                .color(storagePaths.getHalfBlackIfLight()));

        findPreference("DateTime").setIcon(new IconicsDrawable
                (getActivity())
                .icon(CommunityMaterial.Icon.cmd_calendar_blank)
                .sizeDp(36)
                .paddingDp(5)
                .color(storagePaths.getHalfBlackIfLight()));

        findPreference("Backup").setIcon(new IconicsDrawable
                (getActivity())
                .icon(CommunityMaterial.Icon.cmd_backup_restore)
                .sizeDp(36)
                .paddingDp(5)
                .color(storagePaths.getHalfBlackIfLight()));

        findPreference("MiscReminder").setIcon(new IconicsDrawable
                (getActivity())
                .icon(CommunityMaterial.Icon.cmd_file_document)
                .sizeDp(36)
                .paddingDp(5)
                .color(storagePaths.getHalfBlackIfLight()));

        findPreference("ParkingReminder").setIcon(new IconicsDrawable
                (getActivity())
                .icon(CommunityMaterial.Icon.cmd_car)
                .sizeDp(36)
                .paddingDp(5)
                .color(storagePaths.getHalfBlackIfLight()));

        findPreference("TelephoneCallReminder").setIcon(new IconicsDrawable
                (getActivity())
                .icon(CommunityMaterial.Icon.cmd_cellphone_android)
                .sizeDp(36)
                .paddingDp(5)
                .color(storagePaths.getHalfBlackIfLight()));

        // The birthday entry is the last one. Adding a category means adding its key to the XML
        // and another block like this one.
        findPreference("BirthdayReminder").setIcon(new IconicsDrawable
                (getActivity())
                .icon(CommunityMaterial.Icon.cmd_gift)
                .sizeDp(36)
                .paddingDp(5)
                .color(storagePaths.getHalfBlackIfLight()));


    }


}
