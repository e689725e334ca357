package com.danielstone.materialaboutlibrary.items;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for material-about-library's MaterialAboutTitleItem: the app's icon and name.
 */
public class MaterialAboutTitleItem extends MaterialAboutItem {
    private int textRes;
    private int iconRes;

    @Override
    public View createView(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView iconView = new ImageView(context);
        iconView.setImageResource(iconRes);
        row.addView(iconView);
        TextView textView = new TextView(context);
        textView.setText(textRes);
        textView.setTextSize(20);
        row.addView(textView);
        return row;
    }

    public static class Builder {
        private final MaterialAboutTitleItem item = new MaterialAboutTitleItem();

        public Builder text(int textRes) {
            item.textRes = textRes;
            return this;
        }

        public Builder icon(int iconRes) {
            item.iconRes = iconRes;
            return this;
        }

        /**
         * Each call returns the same item, so later setter calls change it; the library builds a
         * new item each time.
         */
        public MaterialAboutTitleItem build() {
            return item;
        }
    }
}
