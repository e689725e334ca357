/*
 * Static donation information screen. It applies the app theme to the host activity before the
 * fragment itself is created, then inflates a layout and fills one text view with a localized
 * message followed by a fixed web address on a new line.
 */
package app.backup.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.contacts.ReminderTools;

import com.obvero.reminder.R;

public class DonateFragment extends Fragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Casts the host to AppCompatActivity and applies the theme before super.onCreate, so the
        // theme is in place before the base fragment setup runs.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ReminderTools reminderTools = new ReminderTools(activity);
        reminderTools.applyTheme(activity, ReminderTools.ThemeTarget.ACTIVITY);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView  = inflater.inflate(R.layout.donate_fragment, container, false);

        TextView more  = (TextView) rootView.findViewById(R.id.more);
        // The address is appended after a newline to the localized string, so translations only
        // cover the text before it.
        String moreText = getString(R.string.donate_moreinformation) + "\nhttps://www.app-homepage.example";
        more.setText(moreText);

        return rootView;
    }
}
