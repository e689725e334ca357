package com.obvero.reminder.items;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.COLTools;
import com.simplicityapks.reminderdatepicker.lib.TimeItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.utils.DrawableUtils;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

/**
 * List row for one smart-time entry, wrapping a date picker TimeItem.
 */
public class SmartTimesItem extends AbstractFlexibleItem<SmartTimesItem
        .SmartTimesViewHolder> {

    private TimeItem timeItem;

    public SmartTimesItem(TimeItem timeItem) {
        this.timeItem = timeItem;
    }

    @Override
    public int hashCode() {
        // Identity and hash are delegated to TimeItem, so two items over equal TimeItems are
        // treated as the same entry.
        return timeItem.hashCode();
    }

    @Override
    public boolean equals(Object inObject) {
        return inObject instanceof SmartTimesItem && timeItem.equals(((SmartTimesItem) inObject).timeItem);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.smart_times_edit_item;
    }

    @Override
    public SmartTimesViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new SmartTimesViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(final FlexibleAdapter adapter, final SmartTimesViewHolder holder, int
            position, List payloads) {
        // Background
        if (payloads.size() == 0) {
            Context context = holder.itemView.getContext();
            Drawable background = DrawableUtils.getSelectableBackgroundCompat(
                    new COLTools(context).getListViewBackgroundColor(),
                    ContextCompat.getColor(context, R.color.list_select_blue_grey),
                    DrawableUtils.getColorControlHighlight(context));
            DrawableUtils.setBackgroundCompat(holder.itemView, background);
        }
        // The time goes in tvTime from the secondary text. The label goes in tvText from the
        // primary text.
        holder.tvTime.setText(timeItem.getSecondaryText());
        holder.tvText.setText(timeItem.getPrimaryText());
    }

    class SmartTimesViewHolder extends FlexibleViewHolder {
        private TextView tvTime;
        private TextView tvText;

        SmartTimesViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            this.tvTime = (TextView) view.findViewById(R.id.tvTime);
            this.tvText = (TextView) view.findViewById(R.id.tvText);
        }

    }
}
