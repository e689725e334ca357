/*
 * Shows a swipeable list of the reminders that COLDatabase counts as fired off, with snooze, edit
 * and dismiss buttons on each row. Tapping a row, or its snooze button, opens COLDialog with the
 * reminder id. A result that reaches this fragment's onActivityResult triggers refresh, which
 * requeries the list or closes the dialog once the count drops to zero. The host activity must
 * implement AlarmListDialogListener. It receives -1 from the snooze button and -2 from the cancel
 * button and from onDestroyView. The adapter owns the cursor, which is swapped on each refresh and
 * released in onDestroyView.
 */
package com.obvero.reminder.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvero.reminder.COLDialog;
import com.obvero.reminder.R;
import com.obvero.reminder.ReminderActivity;
import com.obvero.reminder.db.COLDatabase;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.models.ReminderModel;
import com.obvero.reminder.models.RepeatModel;
import com.obvero.reminder.utilities.COLLog;
import com.obvero.reminder.utilities.COLNotification;
import com.obvero.reminder.utilities.COLPreferences;
import com.obvero.reminder.views.BaseSwipeListViewListener;
import com.obvero.reminder.views.SwipeListView;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.UUID;

public class AlarmListDialog extends DialogFragment {

    private final String TAG = "AlarmListDialog";
    /**
     * This single request code is used for every COLDialog launch; onActivityResult does not check
     * it and always refreshes.
     */
    private final int RC_COLDialog = 0;

    private COLTools tools;
    private COLLog log;
    private COLDatabase db;

    private Activity activity;

    /* GUI VIEWS */
    private SwipeListView lvAlarmList;

    /* Adapter */
    private SimpleCursorAdapter adapter;

    /* Handle to Preferences */
    private COLPreferences pref;

    /**
     * Create a new instance of the dialog and return it to caller
     *
     * @return FragmentInstance
     */
    public static AlarmListDialog newInstance() {
        return new AlarmListDialog();
    }

    // Defines the listener interface with a method passing back data result.
    public interface AlarmListDialogListener {
        void onFinishAlarmListDialog(int result);
    }

    /**
     * Lifecylce Methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All helpers are created here, before onCreateDialog, because the list adapter's field
        // initializers use tools and the listeners use log, db and pref.
        activity = getActivity();
        tools = new COLTools(activity);
        tools.setLanguageAndTheme(activity.getBaseContext(), activity);
        pref = new COLPreferences(activity);
        log = new COLLog(activity);
        db = new COLDatabase(activity);

        super.onCreate(savedInstanceState);
    }

    private void setGUIElements(View view) {
        lvAlarmList = (SwipeListView) view.findViewById(R.id.lvAlarmList);
        // Row clicks are handled both by this swipe listener and by the click listener that
        // bindView puts on each front view.
        lvAlarmList.setSwipeListViewListener(swipeListViewListener());
    }

    private BaseSwipeListViewListener swipeListViewListener() {
        return new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {
                log.i(TAG, "FrontViewClick Position: " + position);
                // The item id is the cursor's _id column, which SimpleCursorAdapter requires; it
                // is narrowed to int for the "id" extra.
                log.i(TAG, "AlarmList ID: " + lvAlarmList.getAdapter().getItemId(position));
                Intent intent = new Intent(activity, COLDialog.class);
                intent.putExtra("id", (int) lvAlarmList.getAdapter().getItemId(position));
                // Started through the activity, so the result goes to the activity's
                // onActivityResult, not to this fragment's, and no refresh follows from it.
                getActivity().startActivityForResult(intent, RC_COLDialog);
            }
        };
    }

    /**
     * Each call returns a new cursor; whoever passes it to the adapter hands over ownership, and
     * the adapter closes it when it is replaced.
     */
    private Cursor fetchFiredOffReminders() {
        return db.fetchAllReminders(3, -1);
    }

    public void refresh() {
        // With no fired-off reminders left the dialog closes instead of showing an empty list.
        // Otherwise changeCursor swaps in the fresh query and closes the previous cursor.
        if (db.getFiredOffRemindersCount() == 0) {
            dismiss();
        } else {
            Cursor c = fetchFiredOffReminders();
            adapter.changeCursor(c);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Build our Dialog on Create
     *
     * @return DialogObject (Dialog)
     */
    @SuppressLint("InflateParams")
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Load the View we want to inflate and get GUI elements
        View view = getActivity().getLayoutInflater()
                .inflate(R.layout.alarm_list_swipe, null);
        // This must run before the adapter is created and assigned, because it looks up
        // lvAlarmList.
        setGUIElements(view);

        // Fetch all not deleted and but alarm fired off reminders from the DB
        String[] from = {"rtext", "rhint", "rtime"};

        // Initialize Adapter and assign to LV
        adapter = new AlarmListAdapter(activity, R.layout.alarm_list_item_swipe,
                fetchFiredOffReminders(), from, new int[]{R.id.tvTextLine, R.id.tvTextLine2, R.id.tvTime}, 0
        );
        lvAlarmList.setAdapter(adapter);

        return new AlertDialog.Builder(getActivity())
                .setView(view) // Set the Layout we created and inflated above
                .setTitle(R.string.active_alarms)
                .setPositiveButton(R.string.snooze, new DialogInterface.OnClickListener() { // Positive Button Listener
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // -1 and -2 are the same values as DialogInterface.BUTTON_POSITIVE
                                // and BUTTON_NEGATIVE. The positive button closes the dialog by
                                // default, which then reaches onDestroyView.
                                AlarmListDialogListener activity = (AlarmListDialogListener) getActivity();

                                if (activity != null) {
                                    activity.onFinishAlarmListDialog(-1);
                                }
                            }
                        }
                )
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {// Negative Button Listener
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlarmListDialogListener activity = (AlarmListDialogListener) getActivity();

                        if (activity != null) {
                            activity.onFinishAlarmListDialog(-2);
                        }

                        // The listener must tolerate repeated calls. Every close also passes
                        // through onDestroyView, which sends -2, so cancel delivers -2 twice and
                        // snooze delivers -1 and then -2.
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // changeCursor closes the cursor the adapter currently holds.
        if (adapter != null) {
            adapter.changeCursor(null);
        }

        // Every teardown reports -2, whatever button, if any, closed the dialog.
        AlarmListDialogListener activity = (AlarmListDialogListener) getActivity();

        if (activity != null) {
            activity.onFinishAlarmListDialog(-2);
        }
    }

    private void closeAllOpenPanels() {
        // Every adapter position is visited, including rows that currently have no view.
        // closeAnimate throws NullPointerException for those, and the exception is logged so the
        // loop still closes the rest.
        int itemCount = lvAlarmList.getAdapter().getCount();
        for (int i = 0; i < itemCount; i++) {
            try {
                lvAlarmList.closeAnimate(i);
            } catch (NullPointerException e) {
                log.e(TAG, "ViewEntry on position " + i + " not found!");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Neither the request code nor the result is inspected; any returning COLDialog causes a
        // requery.
        super.onActivityResult(requestCode, resultCode, data);

        refresh();
    }

    /**
     * The field initializers run when the adapter is constructed. They need tools from onCreate
     * and an attached fragment for getString, and the four category icons are built once here
     * rather than once per row.
     */
    private class AlarmListAdapter extends SimpleCursorAdapter {

        final String overdue = getString(R.string.overdue_since);
        final Drawable icMisc = tools.getIconCategory(0, 24, true);
        final Drawable icPhone = tools.getIconCategory(2, 24, true);
        final Drawable icParking = tools.getIconCategory(1, 24, true);
        final Drawable icBirthday = tools.getIconCategory(5, 24, true);

        /**
         * One holder field is shared by the whole adapter. It is overwritten in newView and
         * reassigned from the view tag at the start of bindView, so each bind works on its own
         * row's holder.
         */
        AlarmListViewHolder viewHolder;

        /*
            Cursor - The DB cursor connected to the list
            AlarmListAdapter - The AlarmList Adapter wraps a cursor and also takes a layout for each row
            (and an indication of which columns in the cursor match which views in the layout).
         */
        AlarmListAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void bindView(View view, Context context, final Cursor cursor) {

            // The tag was set in newView, which always runs before the first bindView for a view.
            viewHolder = (AlarmListViewHolder) view.getTag();

            // Get actual value and set Text
            final ReminderModel reminderModel = new ReminderModel(cursor);

            final int reminderId = reminderModel.get_id();
            final int reminderType = reminderModel.getType();
            long alarmTime = reminderModel.getAlarmTime();

            // Type 5 shows the contact name and the birthday text on the first line and the note
            // on the second. Every other type shows note and note2.
            if (reminderType == 5) {
                viewHolder.tvTextLine.setText(reminderModel.getContactName() + " - "
                        + tools.getBirthdayTextInDays(reminderModel.getBirthdayDate()));
                viewHolder.tvTextLine2.setText(reminderModel.getNote());
            } else {
                viewHolder.tvTextLine.setText(reminderModel.getNote());
                viewHolder.tvTextLine2.setText(reminderModel.getNote2());
            }

            // The time line reads as the overdue label followed by the difference between now and
            // the alarm time.
            viewHolder.tvTime.setText(overdue + " " + COLTools.calculateDiffTime(alarmTime, true));
            viewHolder.tvTime.setCompoundDrawables(tools.getIcon(CommunityMaterial.Icon.cmd_calendar_clock, 12, true), null, null, null);

            // Set repetition text
            RepeatModel repeat = new RepeatModel(reminderModel);
            viewHolder.tvRepeat.setText(tools.getFormattedRepeatText(repeat, reminderModel.getAlarmTime()));
            viewHolder.tvRepeat.setCompoundDrawables(tools.getIcon(CommunityMaterial.Icon.cmd_repeat, 12, true), null, null, null);

            // Set button icons
            viewHolder.ibSnooze.setImageDrawable(tools.getIcon(CommunityMaterial.Icon.cmd_alarm_snooze, 24, true));

            viewHolder.ibEdit.setImageDrawable(tools.getIcon(CommunityMaterial.Icon.cmd_pencil, 24, true));

            viewHolder.ibDismiss.setImageDrawable(tools.getIcon(CommunityMaterial.Icon.cmd_checkbox_marked_outline, 24, true));

            // Only types 0, 1, 2 and 5 set an icon, each using a drawable cached in the fields
            // above.
            switch (reminderType) {
                case 0:
                    viewHolder.ivIcon.setImageDrawable(icMisc);
                    break;
                case 1:
                    viewHolder.ivIcon.setImageDrawable(icParking);
                    break;
                case 2:
                    viewHolder.ivIcon.setImageDrawable(icPhone);
                    break;
                case 5:
                    viewHolder.ivIcon.setImageDrawable(icBirthday);
                    break;
            }

            // Listeners are set again on every bind so the captured reminderId always matches the
            // row currently bound to a recycled view.
            viewHolder.llFront.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, COLDialog.class);
                    intent.putExtra("id", reminderId);
                    getActivity().startActivityForResult(intent, RC_COLDialog);
                }
            });

            /* ClickListener for Snooze Button */

            viewHolder.ibSnooze.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The random UUID action makes each intent distinct even for the same
                    // reminder. Starting through the fragment routes the result to
                    // onActivityResult and so to refresh.
                    Intent intent = new Intent(getActivity().getApplicationContext(), COLDialog.class);
                    intent.putExtra("id", reminderId);
                    intent.putExtra("mode", 0);
                    intent.setAction(String.valueOf(UUID.randomUUID()));
                    startActivityForResult(intent, RC_COLDialog);

                    closeAllOpenPanels();
                }
            });

            /* ClickListener for Edit Button */

            viewHolder.ibEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), ReminderActivity.class);

                    // The "view" extra equals the type for types 0, 1 and 2; other types,
                    // including 5, get no "view" extra.
                    switch (reminderType) {
                        case 0:
                            intent.putExtra("view", 0);
                            break;
                        case 1:
                            intent.putExtra("view", 1);
                            break;
                        case 2:
                            intent.putExtra("view", 2);
                            break;
                    }

                    intent.putExtra("id", reminderId);
                    startActivity(intent);

                    // The list closes after the editor is launched, so nothing here refreshes
                    // after an edit.
                    dismiss();
                }
            });

            /* ClickListener for Dismiss Button */

            viewHolder.ibDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The reminder's notification is dismissed first. refresh then either
                    // requeries without that row or, if it was the last one, closes the dialog.
                    COLNotification col = new COLNotification(activity);
                    col.dismiss(reminderId, false);

                    closeAllOpenPanels();
                    refresh();
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // A new holder is made for each row view. The background color is applied once here
            // rather than on every bind, because it does not depend on the row.
            viewHolder = new AlarmListViewHolder();

            LayoutInflater inflater = LayoutInflater.from(context);
            FrameLayout v = (FrameLayout) inflater.inflate(R.layout.alarm_list_item_swipe, parent, false);

            viewHolder.tvTextLine = (TextView) v.findViewById(R.id.tvTextLine);
            viewHolder.tvTextLine2 = (TextView) v.findViewById(R.id.tvTextLine2);
            viewHolder.tvTime = (TextView) v.findViewById(R.id.tvTime);
            viewHolder.ivIcon = (ImageView) v.findViewById(R.id.ivIcon);

            viewHolder.ibSnooze = (ImageButton) v.findViewById(R.id.ibSnooze);
            viewHolder.ibEdit = (ImageButton) v.findViewById(R.id.ibEdit);
            viewHolder.ibDismiss = (ImageButton) v.findViewById(R.id.ibDismiss);
            viewHolder.llFront = (LinearLayout) v.findViewById(R.id.llFrontView);
            viewHolder.llFront.setBackgroundColor(pref.getAlertDialogBackgroundColor());

            viewHolder.tvRepeat = (TextView) v.findViewById(R.id.tvRepeat);

            v.setTag(viewHolder);

            return v;
        }

    }

    /**
     * Holds the view lookups for one row, so bindView avoids repeated findViewById calls.
     */
    private static class AlarmListViewHolder {
        TextView tvTextLine;
        TextView tvTextLine2;
        TextView tvTime;
        TextView tvRepeat;
        ImageView ivIcon;
        ImageButton ibSnooze;
        ImageButton ibEdit;
        ImageButton ibDismiss;
        LinearLayout llFront;
    }
}
