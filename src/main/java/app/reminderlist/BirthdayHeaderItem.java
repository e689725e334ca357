/*
 * Plain, non-expandable section header for the birthday contact list, showing a single title.
 * Equality and hash use only the title, so headers with equal titles form one section to the
 * adapter. Each BirthdayContactItem receives its header at construction.
 */
package app.reminderlist;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvero.reminder.R;

import eu.davidea.flexibleadapter.items.AbstractHeaderItem;

import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class BirthdayHeaderItem extends AbstractHeaderItem {

    private final String title;

    public BirthdayHeaderItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.birthday_contact_item_header;
    }

    @Override
    public boolean equals(Object o) {
        // A null title makes equals and hashCode throw NullPointerException.
        return o instanceof BirthdayHeaderItem && getTitle().equals(((BirthdayHeaderItem) o).getTitle());
    }

    @Override
    public int hashCode() {
        return getTitle().hashCode();
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindHeaderView(adapter, (BirthdayHeaderViewHolder) holder, position, payloads);
    }

    public void bindHeaderView(FlexibleAdapter adapter, BirthdayHeaderViewHolder holder, int position,
                               List payloads) {
        // Payloads are ignored; every bind simply sets the title text again.
        holder.titleView.setText(getTitle());
    }

    @Override
    public BirthdayHeaderViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new BirthdayHeaderViewHolder(view, adapter);
    }

    class BirthdayHeaderViewHolder extends FlexibleViewHolder {
        private final TextView titleView;

        BirthdayHeaderViewHolder(View view, FlexibleAdapter adapter) {
            // true marks this holder as a sticky header for the adapter.
            super(view, adapter, true);
            titleView = view.findViewById(R.id.tvHeaderItem);
        }
    }
}
