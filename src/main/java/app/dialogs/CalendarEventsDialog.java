/*
 * Shows a dialog listing the reminders stored for one day. newInstance stores the day's timestamp
 * in the fragment arguments. onCreateDialog reads it back, loads that day's reminders from
 * ReminderDatabase into an array and hands them to EventsAdapter. The adapter draws each row as a
 * coloured dot for the reminder type, the formatted time, and either the note text or the contact
 * name. Tapping a row does nothing; the OK button dismisses the dialog.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.contacts.DateHelper;
import app.contacts.ReminderTools;
import app.model.ReminderModel;
import app.reminder.database.ReminderDatabase;
import logging.Logger;

import com.obvero.reminder.R;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

public class CalendarEventsDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Row adapter over a fixed array of reminders; one ReminderTools instance is built per adapter
     * and reused for every row's icon.
     */
    class EventsAdapter extends ArrayAdapter {

        private final Context context;
        private final ReminderTools helper;

        EventsAdapter(Context ctx, int id, ReminderModel[] reminders) {
            super(ctx, id, reminders);
            context = ctx;
            helper = new ReminderTools(context);
        }

        @Override
        public @NonNull
        android.view.View getView(int position, android.view.View convertView, @NonNull android.view.ViewGroup parent) {
            // Reuses the recycled row when the list offers one and inflates the item layout only
            // otherwise.
            android.view.View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(context).inflate(R.layout.crunchy_calendar_events_item, parent, false);
            }
            ImageView ivType;
            TextView tvTime, tvNote;
            ivType = v.findViewById(R.id.ivType);
            tvTime = v.findViewById(R.id.tvTime);
            tvNote = v.findViewById(R.id.tvNote);
            ReminderModel reminder = (ReminderModel) getItem(position);
            // A null entry is logged and the row is returned without its views being filled, so
            // the list does not fail on it.
            if (reminder == null) {
                Logger.error("EventsAdapter", "ReminderModel was null on position " + position);
                return v;
            }
            // The icon is a circle drawn at size 25, tinted with the colour returned for the
            // reminder's type.
            Drawable icon = helper.createIconWithSize(CommunityMaterial.Icon.cmd_checkbox_blank_circle, 25, ReminderTools.getCategoryColor(context, reminder.getType()));
            ivType.setImageDrawable(icon);
            tvTime.setText(DateHelper.formatTime(context, reminder.getReminderTime(), false));
            // Type 5 reminders show the contact name in the note field; every other type shows its
            // own text.
            if (reminder.getType() == 5) {
                tvNote.setText(reminder.getContactName());
                return v;
            }
            tvNote.setText(reminder.getText());
            return v;
        }

    }

    /**
     * The day goes into arguments under "currentDate" so the dialog can rebuild its list when the
     * fragment is re-created.
     */
    public static CalendarEventsDialog newInstance(long currentDate) {
        CalendarEventsDialog fragment = new CalendarEventsDialog();
        Bundle args = new Bundle();
        args.putLong("currentDate", currentDate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        android.os.Bundle args = getArguments();
        // Without arguments an empty dialog is returned, so the fragment still has a dialog to
        // show.
        if(args == null){
            Logger.error("CrunchyCalendarEventsDialog","No Arguments can't show dialog!");
            return new MaterialAlertDialogBuilder(activity).create();
        }
        ReminderModel[] reminders;
        ReminderDatabase database;
        database = new ReminderDatabase(activity);
        reminders = database.getRemindersForDayList(args.getLong("currentDate")).toArray(new ReminderModel[]{});
        // Rows come from the overridden getView, which inflates its own item layout for each new
        // row.
        EventsAdapter adapter = new EventsAdapter(activity, R.id.tvTime, reminders);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(R.string.reminders);
        // Passing this as the item listener routes row taps to onClick below, which ignores them.
        builder.setAdapter(adapter, this);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();
            }
        });
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing to do here
    }
}
