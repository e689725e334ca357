/*
 * Renders a collapsible section header for the active reminders list in a FlexibleAdapter. The
 * text alone decides equality, so two headers with the same text count as the same section. The
 * fragment supplies the expand and collapse icons, and bindViewHolder picks one from the header's
 * current expanded state.
 */
package com.obvero.reminder.items;

import android.view.View;
import android.widget.TextView;

import com.obvero.reminder.R;
import com.obvero.reminder.fragments.ActiveRemindersFragment;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractExpandableHeaderItem;
import eu.davidea.viewholders.ExpandableViewHolder;

import java.util.List;

public class ActiveReminderHeaderItem
    extends AbstractExpandableHeaderItem<ActiveReminderHeaderItem.ActiveReminderHeaderViewHolder, ActiveReminderItem>
{
  /**
   * Holds the shared icCollapse and icExpand drawables that are read on every bind.
   */
  private final ActiveRemindersFragment frag;
  private final String headerItemText;

  public ActiveReminderHeaderItem(String headerItemText, ActiveRemindersFragment fragment)
  {
    this.frag = fragment;
    this.headerItemText = headerItemText;
  }

  @Override
  public boolean equals(Object inObject)
  {
    // Equality and hashCode rest only on the text, which keeps them consistent for the adapter's
    // lookups; a null text would throw a NullPointerException here.
    return inObject instanceof ActiveReminderHeaderItem
        && headerItemText.equals(((ActiveReminderHeaderItem) inObject).headerItemText);
  }

  @Override
  public int hashCode()
  {
    return headerItemText.hashCode();
  }

  @Override
  public int getLayoutRes()
  {
    return R.layout.active_reminders_item_header;
  }

  public String getHeaderItemText()
  {
    return headerItemText;
  }

  @Override
  public ActiveReminderHeaderViewHolder createViewHolder(View view, FlexibleAdapter adapter)
  {
    return new ActiveReminderHeaderViewHolder(view, adapter);
  }

  @Override
  public void bindViewHolder(FlexibleAdapter adapter, ActiveReminderHeaderViewHolder holder, int position, List payloads)
  {
    holder.tvHeaderItem.setText(headerItemText);
    // setCompoundDrawables draws the icon at the bounds it already carries, unlike the
    // WithIntrinsicBounds variant. An expanded header shows the collapse icon and a collapsed one
    // shows the expand icon.
    holder.tvHeaderItem.setCompoundDrawables(null, null, isExpanded() ? frag.icCollapse : frag.icExpand, null);
  }

  /**
   * Provide a reference to the views for each data item
   * Complex data items may need more than one view per item,
   * and you provide access to all the views for a data item in a view holder
   */
  class ActiveReminderHeaderViewHolder extends ExpandableViewHolder
  {

    private final TextView tvHeaderItem;

    ActiveReminderHeaderViewHolder(View view, FlexibleAdapter adapter)
    {
      super(view, adapter, true);
      tvHeaderItem = (TextView) view.findViewById(R.id.tvHeaderItem);
    }
  }
}
