/*
 * Shows each Place in the spinner by its name, or by its address when the name is null or empty.
 * This applies both to the closed spinner and to its drop-down list. ArrayAdapter inflates or
 * reuses each row from the resource given to the constructor, and bind then overwrites the row's
 * text.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.Place;

/**
 * Adapter of the editor's location spinner: the saved places by name, or by address when they
 * have no name.
 */
public class LocationSpinnerAdapter extends ArrayAdapter<Place> {

    public LocationSpinnerAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, super.getDropDownView(position, convertView, parent));
    }

    /**
     * The row from the resource must itself be a TextView or the cast throws. The text
     * ArrayAdapter set is replaced here.
     */
    private View bind(int position, View view) {
        Place place = getItem(position);
        String name = place.getName();
        ((TextView) view).setText(name == null || name.length() == 0 ? place.getAddress() : name);
        return view;
    }
}
