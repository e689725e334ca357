package app.reminderlist;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obvero.reminder.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

/**
 * The row at the end of the active reminder list that shows, with a spinning progress bar, that
 * the next page is loading.
 */
public class ActiveHeaderDecoration extends AbstractFlexibleItem<RecyclerView.ViewHolder> {

    @Override
    public boolean equals(Object o) {
        return o instanceof ActiveHeaderDecoration;
    }

    @Override
    public int hashCode() {
        return ActiveHeaderDecoration.class.hashCode();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.active_reminders_progress_item;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
    }
}
