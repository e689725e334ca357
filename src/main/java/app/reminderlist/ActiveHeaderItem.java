/*
 * Expandable section header for the active reminders list. Equality and hash use only the title,
 * so two headers with the same title count as one item to the adapter. Binding draws the title
 * with an up or down chevron from the fragment, chosen by the current expansion state, and colors
 * the header row with the fragment's itemSpacing value.
 */
package app.reminderlist;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.backup.ui.ActiveRemindersFragment;

import com.obvero.reminder.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractExpandableHeaderItem;
import eu.davidea.viewholders.ExpandableViewHolder;

import java.util.List;

public class ActiveHeaderItem extends AbstractExpandableHeaderItem {

    private final String title;
    private final ActiveRemindersFragment settings;

    public ActiveHeaderItem(String title, ActiveRemindersFragment settings) {
        this.settings = settings;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.active_reminders_item_header;
    }

    @Override
    public boolean equals(Object o) {
        // The title must not be null, or equals and hashCode throw NullPointerException.
        return o instanceof ActiveHeaderItem && title.equals(((ActiveHeaderItem) o).title);
    }

    @Override
    public int hashCode() {
        return title.hashCode();
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        // The cast assumes the adapter created this holder through createViewHolder below.
        bindHeaderView(adapter, (ActiveHeaderViewHolder) holder, position, payloads);
    }

    public void bindHeaderView(FlexibleAdapter adapter, ActiveHeaderViewHolder holder, int position,
                               List payloads) {
        holder.titleView.setText(title);
        // setCompoundDrawables keeps each drawable's existing bounds, so the chevron icons need
        // bounds set before binding. The icon is chosen again on every bind, so it follows expand
        // and collapse.
        holder.titleView.setCompoundDrawables(null, null, isExpanded() ? settings.chevronUpIcon :
                                                                         settings.chevronDownIcon, null);
        holder.llHeader.setBackgroundColor(settings.itemSpacing);
    }

    @Override
    public ActiveHeaderViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ActiveHeaderViewHolder(view, adapter);
    }

    static class ActiveHeaderViewHolder extends ExpandableViewHolder {
        private final TextView titleView;
        private final LinearLayout llHeader;

        ActiveHeaderViewHolder(View view, FlexibleAdapter adapter) {
            // The third argument marks this holder as a sticky header for the adapter.
            super(view, adapter, true);
            llHeader =
                    (LinearLayout) view.findViewById(R.id.llActiveRemindersHeader);
            titleView = (TextView) view.findViewById(R.id.tvHeaderItem);
        }
    }
}
