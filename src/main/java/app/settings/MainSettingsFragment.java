package app.settings;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.obvero.reminder.R;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import app.contacts.ReminderTools;

/**
 * Root settings page that gives each top-level entry its icon. The keys must exist in
 * preference_main, or findPreference returns null and setIcon throws.
 */
public class MainSettingsFragment extends PreferenceFragmentCompat {



    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference_main, rootKey);

        // One instance supplies the shared icon color for all entries.
        ReminderTools storagePaths = new ReminderTools(getActivity());

        // Every icon uses the same builder chain and arguments, and only the glyph differs. Change
        // them together to keep the icons consistent.
        findPreference("Notification").setIcon(new fd.c_2
                (getActivity())
                .q(CommunityMaterial.a_2.cmd_notification_clear_all)
                .E(36)
                .w(5)
                .h(storagePaths.getHalfBlackIfLight()));

        findPreference("General").setIcon(new fd.c_2
                (getActivity()).
                q(CommunityMaterial.a_2.cmd_settings)
                .E(36)
                .w(5)
                .h(storagePaths.getHalfBlackIfLight()));

        findPreference("Labels").setIcon(new fd.c_2
                (getActivity()).
                q(CommunityMaterial.a_2.cmd_label)
                .E(36)
                .w(5)
                .h(storagePaths.getHalfBlackIfLight()));

        findPreference("LookAndFeel").setIcon(new fd.c_2
                (getActivity())
                .q(CommunityMaterial.a_2.cmd_palette)
                .E(36)
                .w(5)
                .h(storagePaths.getHalfBlackIfLight()));

        findPreference("DateTime").setIcon(new fd.c_2
                (getActivity())
                .q(CommunityMaterial.b_2.cmd_calendar_blank)
                .E(36)
                .w(5)
                .h(storagePaths.getHalfBlackIfLight()));

        findPreference("Backup").setIcon(new fd.c_2
                (getActivity())
                .q(CommunityMaterial.b_2.cmd_backup_restore)
                .E(36)
                .w(5)
                .h(storagePaths.getHalfBlackIfLight()));

        findPreference("MiscReminder").setIcon(new fd.c_2
                (getActivity())
                .q(CommunityMaterial.b_2.cmd_file_document)
                .E(36)
                .w(5)
                .h(storagePaths.getHalfBlackIfLight()));

        findPreference("ParkingReminder").setIcon(new fd.c_2
                (getActivity())
                .q(CommunityMaterial.b_2.cmd_car)
                .E(36)
                .w(5)
                .h(storagePaths.getHalfBlackIfLight()));

        findPreference("TelephoneCallReminder").setIcon(new fd.c_2
                (getActivity())
                .q(CommunityMaterial.b_2.cmd_cellphone_android)
                .E(36)
                .w(5)
                .h(storagePaths.getHalfBlackIfLight()));

        findPreference("BirthdayReminder").setIcon(new fd.c_2
                (getActivity())
                .q(CommunityMaterial.b_2.cmd_gift)
                .E(36)
                .w(5)
                .h(storagePaths.getHalfBlackIfLight()));


    }


}
