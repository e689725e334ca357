/*
 * Reports whether the device declares the camera system feature, by asking the package manager of
 * the context supplied at construction.
 */
package com.obvero.reminder.firmware;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;

public class HasCameraWrapper {

    private Context context;

    public HasCameraWrapper(Context context) {
        this.context = context;
    }

    @SuppressLint("NewApi")
    public boolean check() {
        return context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

}
