/*
 * Shows one label as a draggable row whose eye icon flips the label between shown and hidden. The
 * fragment supplies the icons and the accent colour, and it stores the label through saveLabel.
 * After saving, the row asks the adapter to rebind itself, so the icon follows the saved flag.
 * Rows are matched by label id, so the adapter can find a row again after a reorder or reload.
 */
package app.reminderlist;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvero.reminder.R;
import com.obvero.reminder.settings.SettingsLabelsFragment;

import java.util.List;

import app.model.LabelItem;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * A row of the labels screen: colour, name, shown/hidden switch and drag handle. Tapping the eye
 * shows or hides the label and saves it at once.
 */
public class LabelListItem extends AbstractFlexibleItem<LabelListItem.ViewHolder> {
    private final SettingsLabelsFragment fragment;
    private final LabelItem label;

    public LabelListItem(SettingsLabelsFragment fragment, LabelItem label) {
        this.fragment = fragment;
        this.label = label;
        // Lets the adapter drag this row; the drag starts from the handle set in the view holder.
        setDraggable(true);
    }

    public LabelItem getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        // Two rows are equal when their labels have the same id, whatever their name, colour or
        // show flag.
        return o instanceof LabelListItem && ((LabelListItem) o).label.getId() == label.getId();
    }

    @Override
    public int hashCode() {
        return label.getId();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.label_list_item;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ViewHolder holder, int position, List<Object> payloads) {
        holder.name.setText(label.getName());
        GradientDrawable color = new GradientDrawable();
        color.setShape(GradientDrawable.OVAL);
        // Color.parseColor throws IllegalArgumentException for a colour string it cannot read.
        color.setColor(Color.parseColor(label.getColor()));
        holder.color.setImageDrawable(color);
        holder.visibility.setImageDrawable(label.getShow() == 1 ? fragment.showIcon : fragment.hideIcon);
        holder.visibility.setOnClickListener(v -> {
            // Any show value other than 1 becomes 1, and 1 becomes 0.
            label.setShow(label.getShow() == 1 ? 0 : 1);
            fragment.saveLabel(label);
            // The position is read at click time, because the bound position can be stale after
            // the row was dragged.
            adapter.notifyItemChanged(holder.getAdapterPosition());
        });
        holder.dragHandle.setImageDrawable(fragment.dragIcon);
        // Every bind sets the background, because recycled views keep their old colour.
        holder.itemView.setBackgroundColor(adapter.isSelected(position) ? fragment.accentColor : Color.TRANSPARENT);
    }

    static class ViewHolder extends FlexibleViewHolder {
        final ImageView color;
        final TextView name;
        final ImageView visibility;
        final ImageView dragHandle;

        ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            color = view.findViewById(R.id.ivLabelColor);
            name = view.findViewById(R.id.tvLabelName);
            visibility = view.findViewById(R.id.ivLabelVisibility);
            dragHandle = view.findViewById(R.id.ivDragHandle);
            // Drags start from the handle icon only.
            setDragHandleView(dragHandle);
        }
    }
}
