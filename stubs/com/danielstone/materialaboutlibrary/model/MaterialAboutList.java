/*
 * Keeps the varargs card array as passed, and addViews adds each card's views to the parent in
 * array order.
 */
package com.danielstone.materialaboutlibrary.model;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for material-about-library's MaterialAboutList: the cards of the about screen.
 */
public class MaterialAboutList {
    private final MaterialAboutCard[] cards;

    public MaterialAboutList(MaterialAboutCard... cards) {
        this.cards = cards;
    }

    public void addViews(Context context, LinearLayout parent) {
        for (MaterialAboutCard card : cards) {
            card.addViews(context, parent);
        }
    }
}
