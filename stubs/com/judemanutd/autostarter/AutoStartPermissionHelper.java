package com.judemanutd.autostarter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Stand-in for AutoStarter (com.github.judemanutd:autostarter, not served). The device makers'
 * own auto-start screens are not known here: it opens the system's settings page of this app,
 * where background and battery limits are set, when the device has a settings app that shows it.
 */
public class AutoStartPermissionHelper {

    public static final Companion Companion = new Companion();

    public static class Companion {
        private static final AutoStartPermissionHelper INSTANCE = new AutoStartPermissionHelper();

        public AutoStartPermissionHelper getInstance() {
            return INSTANCE;
        }
    }

    /**
     * True when a settings page for this app exists (and, with open, was started).
     */
    public boolean getAutoStartPermission(Context context, boolean open, boolean newTask) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        if (open) {
            context.startActivity(intent);
        }
        return true;
    }
}
