/*
 * A plain preference that shows its title in red by recoloring the standard title TextView each
 * time the row is bound; the bound view must contain android.R.id.title.
 */
package com.obvero.reminder.preferences;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

public class PreferenceWarning extends Preference {
    public PreferenceWarning(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView titleView = (TextView)holder.findViewById(android.R.id.title);
        titleView.setTextColor(Color.RED);
    }
}
