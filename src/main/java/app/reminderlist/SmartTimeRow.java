/*
 * Binds one SmartTimeItem into a row of the smart times list: its time in short format and its
 * label. A full bind also sets a selectable background built from the theme's list colour and a
 * blue-grey selected state. A bind with payloads only refreshes the two texts.
 */
package app.reminderlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obvero.reminder.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.utils.DrawableUtils;
import eu.davidea.viewholders.FlexibleViewHolder;

import app.contacts.DateHelper;
import app.contacts.ReminderTools;

import java.util.List;

/**
 * List row for one smart-time entry, wrapping a SmartTimeItem.
 */
public class SmartTimeRow extends AbstractFlexibleItem<SmartTimeRow
        .SmartTimesViewHolder> {

    private SmartTimeItem timeItem;

    public SmartTimeRow(SmartTimeItem timeItem) {
        this.timeItem = timeItem;
    }

    public SmartTimeItem getSmartTime() {
        return timeItem;
    }

    @Override
    public int hashCode() {
        // Identity and hash are delegated to SmartTimeItem, so two rows over equal items are
        // treated as the same entry.
        return timeItem.hashCode();
    }

    @Override
    public boolean equals(Object inObject) {
        return inObject instanceof SmartTimeRow && timeItem.equals(((SmartTimeRow) inObject).timeItem);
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
            // The normal colour comes from the app's list background, the selected colour from
            // list_select_blue_grey, and the highlight from the theme's control highlight.
            Drawable background = DrawableUtils.getSelectableBackgroundCompat(
                    new ReminderTools(context).getListViewBackgroundColor(),
                    ContextCompat.getColor(context, R.color.list_select_blue_grey),
                    DrawableUtils.getColorControlHighlight(context));
            DrawableUtils.setBackgroundCompat(holder.itemView, background);
        }
        // The time goes in tvTime, the label in tvText.
        holder.tvTime.setText(DateHelper.formatTimeShort(holder.itemView.getContext(), timeItem.getTime().getTimeInMillis()));
        holder.tvText.setText(timeItem.getLabel());
    }

    class SmartTimesViewHolder extends FlexibleViewHolder {
        private TextView tvTime;
        private TextView tvText;

        /**
         * Both views are looked up once here and reused on every bind.
         */
        SmartTimesViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            this.tvTime = (TextView) view.findViewById(R.id.tvTime);
            this.tvText = (TextView) view.findViewById(R.id.tvText);
        }

    }
}
