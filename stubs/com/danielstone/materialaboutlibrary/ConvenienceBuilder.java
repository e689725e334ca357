package com.danielstone.materialaboutlibrary;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.danielstone.materialaboutlibrary.items.MaterialAboutActionItem;
import com.danielstone.materialaboutlibrary.items.MaterialAboutItemOnClickAction;

/**
 * Stand-in for material-about-library's ConvenienceBuilder: ready-made items and actions.
 */
public class ConvenienceBuilder {

    /** The app's version name, and its version code in brackets when asked. */
    public static MaterialAboutActionItem createVersionActionItem(Context context, Drawable icon, CharSequence text, boolean includeVersionCode) {
        String version;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName + (includeVersionCode ? " (" + info.versionCode + ")" : "");
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        return new MaterialAboutActionItem.Builder().text(text).subText(version).icon(icon).build();
    }

    public static MaterialAboutItemOnClickAction createWebsiteOnClickAction(Context context, Uri uri) {
        return () -> {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
                // no browser to show it
            }
        };
    }

    /** Opens the app's page in the store. */
    public static MaterialAboutActionItem createRateActionItem(Context context, Drawable icon, CharSequence text, CharSequence subText) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        // The library falls back to the store's web page when no app opens the market link; this
        // stub only uses createWebsiteOnClickAction, so such a tap does nothing.
        return new MaterialAboutActionItem.Builder().text(text).subText(subText).icon(icon)
                .setOnClickAction(createWebsiteOnClickAction(context, uri)).build();
    }
}
