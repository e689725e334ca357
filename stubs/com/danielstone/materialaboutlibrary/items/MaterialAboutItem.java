package com.danielstone.materialaboutlibrary.items;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for material-about-library's MaterialAboutItem: a row of a card.
 */
public abstract class MaterialAboutItem {
    public abstract View createView(Context context);
}
