/*
 * Intro page with one button that tries to open the device's auto-start permission screen. The
 * click handler first asks AutoStartPermissionHelper to open that screen. If the helper reports
 * failure and the device brand matches a fixed string, it launches a named battery-settings
 * activity instead. Every other outcome, including a detached fragment or an exception from either
 * attempt, ends in the catch block. That block logs the message and stack trace and shows a long
 * Snackbar on the button.
 */
package app.backup.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.obvero.reminder.R;
import com.google.android.material.snackbar.Snackbar;
import com.judemanutd.autostarter.AutoStartPermissionHelper;

import java.util.Locale;

import logging.Logger;

public class AppIntroAutoStartOemFragment extends Fragment
{

    /**
     * Kept as a field so the error Snackbar in the click handler has a view to attach to.
     */
    private Button autoStartButton;

    public static AppIntroAutoStartOemFragment newInstance()
    {
        return new AppIntroAutoStartOemFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.appintro_autostart_oem, container, false);

        autoStartButton = v.findViewById(R.id.btnOpenAutoStartOem);
        autoStartButton.setOnClickListener(this.createOnClickListener());

        return v;
    }

    public View.OnClickListener createOnClickListener()
    {
        AppIntroAutoStartOemFragment self = this;
        return (View v) -> {
            try
            {
                // The null check covers clicks that arrive after the fragment has lost its
                // activity. A true result from the helper means a settings screen was opened, so
                // the handler stops there. The two boolean flags are passed to the library
                // unchanged.
                if (self.getActivity() != null && AutoStartPermissionHelper.Companion.getInstance().getAutoStartPermission(self.getActivity(), true, false))
                {
                    return;
                }
                // Fall back to the Samsung battery settings screen
                else if (self.getActivity() != null && Build.BRAND.toLowerCase(Locale.getDefault()).equals("samsung"))
                {
                    // Targets one package and activity by explicit component name. If that
                    // activity is not installed, startActivity throws ActivityNotFoundException
                    // and the catch below reports it.
                    ComponentName componentName = new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity");
                    Intent intent = new Intent();
                    intent.setComponent(componentName);
                    self.startActivity(intent);
                    return;
                }
                // Thrown on purpose so that the unsupported-device and null-activity cases share
                // the same logging and Snackbar as real failures.
                throw new Exception("Activity is null or not supported brand.");
            } catch (Exception exception)
            {
                Logger.error("AppIntroAutoStartOemFragment", "Can't open AutoStart Setting on this device " + exception.getMessage());
                Logger.error("AppIntroAutoStartOemFragment", Log.getStackTraceString(exception));
                Snackbar.make(self.autoStartButton, R.string.cant_open_system_settings, Snackbar.LENGTH_LONG).show();
            }
        };
    }
}
