/*
 * Intro page where the user picks how new reminders are added. Each of the two buttons writes its
 * choice to ReminderPreferences at once and swaps the preview image to match, so the last button
 * tapped sets the stored value. Nothing is passed back to the host.
 */
package app.backup.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.common.ReminderPreferences;

import com.obvero.reminder.R;

public class AppIntroAddMethodFragment extends Fragment
{
    private ImageView previewImage;

    public static AppIntroAddMethodFragment newInstance()
    {
        return new AppIntroAddMethodFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.appintro_add_method_selection_fragment, container, false);
        // Kept in a field so both click handlers can change the image after the view is built.
        previewImage = v.findViewById(R.id.image);

        AppIntroAddMethodFragment self = this;

        Button quickAddBarButton = v.findViewById(R.id.btnQuickAddBar);
        // Stores true for the quick-add-bar flag, and the plus-sign handler below stores false, so
        // the two buttons write opposite values to one preference.
        quickAddBarButton.setOnClickListener((View viewClicked) -> {
                    // A new ReminderPreferences is built on each click from the current activity
                    // instead of being cached when the view is created.
                    ReminderPreferences reminderPreferences = new ReminderPreferences(self.getActivity());
                    reminderPreferences.setQuickAddBar(true);

                    self.previewImage.setImageResource(R.drawable.appintro_quickaddbar_preview);
                }
        );

        Button plusSignButton = v.findViewById(R.id.btnPlusSign);
        plusSignButton.setOnClickListener((View viewClicked) -> {
                    ReminderPreferences reminderPreferences = new ReminderPreferences(self.getActivity());
                    reminderPreferences.setQuickAddBar(false);

                    self.previewImage.setImageResource(R.drawable.appintro_plus_preview);
                }
        );

        return v;
    }
}
