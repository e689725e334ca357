package com.danielstone.materialaboutlibrary.model;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.danielstone.materialaboutlibrary.items.MaterialAboutItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for material-about-library's MaterialAboutCard: an optional title and its items.
 */
public class MaterialAboutCard {
    private int titleRes;
    private final List<MaterialAboutItem> items = new ArrayList<>();

    void addViews(Context context, LinearLayout parent) {
        if (titleRes != 0) {
            TextView title = new TextView(context);
            title.setText(titleRes);
            parent.addView(title);
        }
        for (MaterialAboutItem item : items) {
            parent.addView(item.createView(context));
        }
    }

    public static class Builder {
        private final MaterialAboutCard card = new MaterialAboutCard();

        public Builder title(int titleRes) {
            card.titleRes = titleRes;
            return this;
        }

        public Builder addItem(MaterialAboutItem item) {
            card.items.add(item);
            return this;
        }

        /**
         * Each call returns the same card, and later addItem calls still change it, unlike the
         * library's builder.
         */
        public MaterialAboutCard build() {
            return card;
        }
    }
}
