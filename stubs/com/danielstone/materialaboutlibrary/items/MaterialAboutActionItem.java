package com.danielstone.materialaboutlibrary.items;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for material-about-library's MaterialAboutActionItem: icon, text and subtext; a tap runs
 * its action.
 */
public class MaterialAboutActionItem extends MaterialAboutItem {
    private CharSequence text;
    private CharSequence subText;
    private Drawable icon;
    private MaterialAboutItemOnClickAction onClickAction;

    public void setSubText(CharSequence subText) {
        this.subText = subText;
    }

    @Override
    public View createView(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(icon);
        row.addView(iconView);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(padding, 0, 0, 0);
        TextView textView = new TextView(context);
        textView.setText(text);
        texts.addView(textView);
        if (subText != null) {
            TextView subTextView = new TextView(context);
            subTextView.setText(subText);
            texts.addView(subTextView);
        }
        row.addView(texts);
        if (onClickAction != null) {
            row.setOnClickListener(v -> onClickAction.onClick());
        }
        return row;
    }

    public static class Builder {
        private final MaterialAboutActionItem item = new MaterialAboutActionItem();

        public Builder text(CharSequence text) {
            item.text = text;
            return this;
        }

        public Builder subText(CharSequence subText) {
            item.subText = subText;
            return this;
        }

        public Builder icon(Drawable icon) {
            item.icon = icon;
            return this;
        }

        public Builder setOnClickAction(MaterialAboutItemOnClickAction action) {
            item.onClickAction = action;
            return this;
        }

        /**
         * Each call returns the builder's one item, so setters called after build still change it;
         * the library makes a new item on each build.
         */
        public MaterialAboutActionItem build() {
            return item;
        }
    }
}
