/*
 * Holds one menu row's data: an int title, an icon as int or Drawable, a header flag and a
 * counter.
 */
package com.obvero.reminder.models;

import android.graphics.drawable.Drawable;

public class COLMenuItemModel {
    public int title;
    public int iconRes;
    public Drawable iconDrawable;
    public boolean isHeader;

    public int counter;

    /**
     * Each constructor fills only one icon field; the int forms leave iconDrawable null, and the
     * Drawable form leaves iconRes at 0.
     */
    public COLMenuItemModel(int title, int icon, boolean isHeader, int counter) {
        this.title = title;
        this.iconRes = icon;
        this.isHeader = isHeader;
        this.counter = counter;
    }

    public COLMenuItemModel(int title, Drawable icon, boolean isHeader, int counter) {
        this.title = title;
        this.iconDrawable = icon;
        this.isHeader = isHeader;
        this.counter = counter;
    }

    public COLMenuItemModel(int title, int icon, boolean isHeader){
        this(title, icon, isHeader, 0);
    }

    public COLMenuItemModel(int title, int icon){
        this(title, icon, false);
    }


}
