package app.common;

import android.content.Context;
import android.preference.PreferenceManager;

import com.obvero.reminder.R;

/**
 * The app's licence state. Licence type 0: unlocked with a checked PayPal code; 1: a donation bought
 * in the store. The application hands in its context on start.
 */
public class SettingsState
{
    private static SettingsState instance;
    private Context context;

    public static synchronized SettingsState getInstance()
    {
        if (instance == null)
        {
            instance = new SettingsState();
        }
        return instance;
    }

    public static void init(Context context)
    {
        getInstance().context = context.getApplicationContext();
    }

    public boolean isLicensed()
    {
        return new ReminderPreferences(context).isLicensed();
    }

    public int getLicenseType()
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.P_LICENSE_TYPE), 0);
    }

    public void setLicense(boolean licensed, int licenseType)
    {
        new ReminderPreferences(context).setLicensed(licensed);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(context.getString(R.string.P_LICENSE_TYPE), licenseType).commit();
    }
}
