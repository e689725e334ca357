package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.contacts.DateHelper;
import app.reminderlist.SmartDateItem;
import app.reminderlist.SmartTimeItem;
import app.smarttime.SmartTime;

/**
 * Adapter of the smart date and time spinners: the given items, then the footer item that opens
 * the picker. The closed spinner shows the label; the drop-down adds the date or time of the item.
 */
public class SmartSpinnerAdapter extends ArrayAdapter<SmartTime> {

    private final LayoutInflater inflater;

    public SmartSpinnerAdapter(Context context, List items, SmartTime footer) {
        super(context, android.R.layout.simple_spinner_item);
        this.inflater = LayoutInflater.from(context);
        addAll((List<SmartTime>) items);
        add(footer);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_spinner_item, parent, false));
        view.setText(getItem(position).getLabel());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        SmartTime item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getLabel());
        // The last item opens the picker and has no date or time of its own.
        ((TextView) view.findViewById(android.R.id.text2)).setText(position == getCount() - 1 ? "" : getDetail(item));
        return view;
    }

    private String getDetail(SmartTime item) {
        if (item instanceof SmartDateItem) {
            SmartDateItem dateItem = (SmartDateItem) item;
            return dateItem.getCalendar() == null || dateItem.isCustom() ? ""
                    : DateHelper.formatDate(getContext(), dateItem.getCalendar().getTimeInMillis(), 2);
        }
        SmartTimeItem timeItem = (SmartTimeItem) item;
        return timeItem.isCustom() ? "" : DateHelper.formatTimeShort(getContext(), timeItem.getTime().getTimeInMillis());
    }
}
