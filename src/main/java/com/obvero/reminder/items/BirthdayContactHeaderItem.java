package com.obvero.reminder.items;

import android.view.View;
import android.widget.TextView;

import com.obvero.reminder.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractExpandableHeaderItem;
import eu.davidea.viewholders.ExpandableViewHolder;

import java.util.List;

/**
 * Expandable section header over birthday contacts. Its identity is its text alone.
 */
public class BirthdayContactHeaderItem extends AbstractExpandableHeaderItem<BirthdayContactHeaderItem.BirthdayContactHeaderViewHolder, BirthdayContactItem>
{

  private final String headerItemText;


  public BirthdayContactHeaderItem(String headerItemText)
  {
    this.headerItemText = headerItemText;
  }

  @Override
  public boolean equals(Object inObject)
  {
    // Equality and hashCode both rely only on the header text, so headers with equal text are one
    // section to the adapter.
    return inObject instanceof BirthdayContactHeaderItem
        && getHeaderItemText().equals(((BirthdayContactHeaderItem) inObject).getHeaderItemText());
  }

  @Override
  public int hashCode()
  {
    return getHeaderItemText().hashCode();
  }

  @Override
  public int getLayoutRes()
  {
    return R.layout.birthday_contact_item_header;
  }

  @Override
  public BirthdayContactHeaderViewHolder createViewHolder(View view, FlexibleAdapter adapter)
  {
    return new BirthdayContactHeaderViewHolder(view, adapter);
  }

  @Override
  public void bindViewHolder(FlexibleAdapter adapter, BirthdayContactHeaderViewHolder holder, int position, List payloads)
  {
    // Only the text is bound; this header shows no expand or collapse indicator.
    holder.tvHeaderItem.setText(getHeaderItemText());
  }

  /**
   * Provide a reference to the views for each data item
   * Complex data items may need more than one view per item,
   * and you provide access to all the views for a data item in a view holder
   */
  class BirthdayContactHeaderViewHolder extends ExpandableViewHolder
  {

    private final TextView tvHeaderItem;

    BirthdayContactHeaderViewHolder(View view, FlexibleAdapter adapter)
    {
      super(view, adapter, true);
      tvHeaderItem = (TextView) view.findViewById(R.id.tvHeaderItem);
    }
  }

  public String getHeaderItemText()
  {
    return headerItemText;
  }
}
