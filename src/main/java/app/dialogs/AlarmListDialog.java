/*
 * Shows overdue reminders in a swipeable list inside a Material dialog and lets the user snooze,
 * edit or dismiss each one. onCreate builds the helpers, database and badge icons that the row
 * adapter's field initializers and bindView read, so it must run before onCreateDialog.
 * onCreateDialog queries the database into a cursor, and AlarmCursorAdapter turns each cursor row
 * into a view whose buttons launch other screens or dismiss the reminder. refreshAlarms re-queries
 * after a change and closes the dialog once no delayed reminders remain. The host activity
 * receives button results through OnAlarmResultListener.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.obvero.reminder.COLDialog;
import com.obvero.reminder.R;
import com.obvero.reminder.ReminderActivity;
import com.obvero.reminder.views.SwipeListView;
import com.google.android.material.imageview.ShapeableImageView;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.UUID;

import app.common.ReminderNotifier;
import app.common.ReminderPreferences;
import app.contacts.ImageUtils;
import app.contacts.ReminderTools;
import app.model.ReminderModel;
import app.model.RepeatModel;
import app.reminder.database.ReminderDatabase;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import logging.Logger;
import swipe.SwipeListViewListener;

public class AlarmListDialog extends DialogFragment {
    /**
     * Tag passed to Logger for warnings raised by this dialog.
     */
    private final String logTag = "AlarmListDialog";

    private Activity activity;
    private ReminderTools reminderHelper;
    private ReminderPreferences preferences;
    private ImageUtils contactImageLoader;
    /**
     * Small badge icons built in onCreate and drawn on the secondary circle of phone and birthday
     * rows; the adapter has fields with the same names that hold different, larger category icons.
     */
    private Drawable birthdayIcon;
    private Drawable phoneIcon;
    private SwipeListView listView;

    private int reminderCount = 0;

    /**
     * Created in onCreateDialog; refreshAlarms swaps its cursor, and onDestroyView detaches it,
     * with a null check for a view torn down before the adapter existed.
     */
    private SimpleCursorAdapter simpleAdapter;

    private ReminderDatabase reminderDatabase;

    /**
     * Calls openItem on every adapter position. A position whose row view is missing throws
     * NullPointerException, which is logged and skipped so that the remaining positions are still
     * processed.
     */
    private void openAllSwipeItems()
    {
        int items = listView.getAdapter().getCount();
        for (int i = 0; i < items; i++)
        {
            try
            {
                listView.openItem(i);
            }
            catch (NullPointerException ex)
            {
                Logger.warn(logTag, "ViewEntry on position " + i + " not found!");
            }
        }
    }

    /**
     * Both branches pass the same first two arguments. Only when the descending-sort preference is
     * set does the query name the rtime column and a true flag for ordering.
     */
    private Cursor queryActiveAlarms()
    {
        if (preferences.isAlarmListSortDescending())
        {
            return reminderDatabase.queryReminders(3, -1, "rtime", true, null);

        }
        else
        {
            return reminderDatabase.getReminderCursorByFilter(3, -1);

        }
    }

    /**
     * Takes no arguments; all state is built in onCreate from the host activity.
     */
    public static AlarmListDialog newInstance()
    {
        return new AlarmListDialog();
    }

    /**
     * Row taps reported by the swipe listener open COLDialog for the tapped reminder, the same
     * screen a tap on the front view opens.
     */
    private void setupListView(View rootView)
    {
        listView = (SwipeListView) rootView.findViewById(R.id.lvAlarmList);
        listView.setSwipeListViewListener(createSwipeListener());
    }

    private SwipeListViewListener createSwipeListener() {
        return new SwipeListViewListener() {
            @Override
            public void onItemClick(int position) {
                // Launched through the activity, so the result goes to the activity's
                // onActivityResult and not to this fragment's; the adapter's long id is narrowed
                // to int for the extra.
                Intent reminderDialog = new Intent(activity, COLDialog.class);
                reminderDialog.putExtra("id", (int) listView.getAdapter().getItemId(position));
                activity.startActivityForResult(reminderDialog, 0);
            }
        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with a null parent because the dialog builder hosts the view.
        View rootView = inflater.inflate(R.layout.alarm_list_swipe, null);
        setupListView(rootView);

        // Columns and view ids pair by index: rtext goes to tvTextLine, rhint to tvTextLine2,
        // rtime to tvTime. AlarmCursorAdapter overrides bindView without calling the superclass,
        // so the rows are filled by that method and not by this mapping.
        String[] dataSource = new String[] { "rtext", "rhint", "rtime" };
        int[] viewList = new int[] { R.id.tvTextLine, R.id.tvTextLine2, R.id.tvTime };

        // From here on the adapter holds the cursor; later cursors replace it through
        // changeCursor.
        simpleAdapter = new AlarmCursorAdapter(activity, R.layout.alarm_list_item_swipe, queryActiveAlarms(), dataSource, viewList, 0);
        listView.setAdapter(simpleAdapter);

        MaterialAlertDialogBuilder builder =  new MaterialAlertDialogBuilder(activity);
        builder.setView(rootView);
        builder.setTitle(R.string.active_alarms);
        builder.setPositiveButton(R.string.snooze, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The cast requires the host activity to implement OnAlarmResultListener,
                // otherwise it throws ClassCastException; the null check covers a fragment that is
                // no longer attached.
                AlarmListDialog.OnAlarmResultListener listener = (OnAlarmResultListener) getActivity();
                if (listener != null)
                {
                    listener.onAlarmResult(DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlarmListDialog.OnAlarmResultListener listener = (OnAlarmResultListener) getActivity();
                if (listener != null)
                {
                    listener.onAlarmResult(DialogInterface.BUTTON_NEGATIVE);
                }
                AlarmListDialog.this.dismiss();
            }
        });
        return builder.create();
    }

    public void refreshAlarms()
    {
        // With no delayed reminders left the list would be empty, so the dialog closes instead of
        // re-querying.
        if (reminderDatabase.countDelayedReminders() == 0)
        {
            dismiss();
        }
        else
        {
            Cursor cursor = queryActiveAlarms();
            ((AlarmListDialog.AlarmCursorAdapter) simpleAdapter).changeCursor(cursor);
            simpleAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arrive here only for launches made through this fragment's
        // startActivityForResult, as the snooze button does; launches made through the activity
        // never reach this method.
        refreshAlarms();
    }

    /**
     * Binds each reminder row by hand: the title and subtitle depend on the reminder type, the
     * category images are chosen by type, and an optional contact photo is shown. Each row's three
     * buttons are wired to that row's id.
     */
    private class AlarmCursorAdapter extends SimpleCursorAdapter {
        /**
         * Overwritten by every newView and bindView call; it only holds the row currently being
         * built or bound.
         */
        AlarmViewHolder holder;
        final String overdueText = AlarmListDialog.this.getString(R.string.overdue_since);

        /**
         * Built once per adapter and shared by every row of the matching category.
         */
        final Drawable miscCircle = reminderHelper.getThemedDrawable(activity, R.drawable.circle, R.color.category_misc);
        final Drawable birthdayCircle = reminderHelper.getThemedDrawable(activity, R.drawable.circle, R.color.category_birthday);
        final Drawable phoneCircle = reminderHelper.getThemedDrawable(activity, R.drawable.circle, R.color.category_phone);
        final Drawable parkingCircle = reminderHelper.getThemedDrawable(activity, R.drawable.circle, R.color.category_parking);

        /**
         * The category numbers here match the type values in bindView's switch: 0 misc, 1 parking,
         * 2 phone, 5 birthday, all at size 24.
         */
        final Drawable miscIcon = reminderHelper.createCategoryIconWithOptions(0, 24, false, false);
        final Drawable parkingIcon = reminderHelper.createCategoryIconWithOptions(1, 24, false, false);
        final Drawable phoneIcon = reminderHelper.createCategoryIconWithOptions(2, 24, false, false);
        final Drawable birthdayIcon = reminderHelper.createCategoryIconWithOptions(5, 24, false, false);

        private AlarmCursorAdapter(Context context, int layoutResId, Cursor cursor, String[] from, int[] to, int flags) {
            super(context, layoutResId, cursor, from, to, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Reads the holder cached by newView. The view may be recycled, so every field set
            // below must be set again for each row.
            holder = (AlarmViewHolder) view.getTag();
            ReminderModel alarmModel = new ReminderModel(cursor);
            final int id = alarmModel.getId();
            final int type = alarmModel.getType();
            long time = alarmModel.getReminderTime();
            String timeString;

            // Type 5 (birthday) rows show the contact name and birthday text as the title, and
            // show the reminder text as the subtitle when it is non-empty; other types use the
            // text as the title and the hint as the subtitle.
            if (type == 5) {
                holder.titleText.setText(alarmModel.getContactName()
                        + " - " + reminderHelper.getBirthdayText(alarmModel.getBirthdayDate()));
                timeString = alarmModel.getText();
                if (timeString.length() > 0) {
                    timeString = alarmModel.getText();
                    holder.subtitleText.setText(timeString);
                    holder.subtitleText.setVisibility(View.VISIBLE);
                } else {
                    holder.subtitleText.setVisibility(View.GONE);
                }
            } else {
                holder.titleText.setText(alarmModel.getText());
                if (alarmModel.getHint().length() > 0) {
                    holder.subtitleText.setText(alarmModel.getHint());
                    holder.subtitleText.setVisibility(View.VISIBLE);
                } else {
                    holder.subtitleText.setVisibility(View.GONE);
                }
            }
            // The time line is overwritten here in both branches, with the overdue label followed
            // by the formatted duration.
            timeString = overdueText + " " + ReminderTools.formatDuration(time, true);
            holder.timeText.setText(timeString);

            final Drawable timeIcon = reminderHelper.createIconWithColor(CommunityMaterial.Icon.cmd_calendar_clock, 12, true);
            holder.timeText.setCompoundDrawables(timeIcon, null, null, null);

            // The repeat text comes from a RepeatModel built from the same row, anchored at the
            // reminder time.
            RepeatModel repeatModel = new RepeatModel(alarmModel);
            String repeatText = reminderHelper.getRepeatText(repeatModel, alarmModel.getReminderTime());
            holder.repeatText.setText(repeatText);

            final Drawable repeatIcon = reminderHelper.createIconWithColor(CommunityMaterial.Icon2.cmd_repeat, 12, true);
            holder.repeatText.setCompoundDrawables(repeatIcon, null, null, null);

            // The three action icons are rebuilt on every bind, unlike the category drawables
            // cached in fields.
            Drawable drawable = reminderHelper.createIconWithColor(CommunityMaterial.Icon.cmd_alarm_snooze, 24, true);
            holder.snoozeButton.setImageDrawable(drawable);
            drawable = reminderHelper.createIconWithColor(CommunityMaterial.Icon2.cmd_pencil, 24, true);
            holder.editButton.setImageDrawable(drawable);
            drawable = reminderHelper.createIconWithColor(CommunityMaterial.Icon.cmd_checkbox_marked_outline, 24, true);
            holder.dismissButton.setImageDrawable(drawable);

            // Only types 0, 1, 2 and 5 set images here. Phone and birthday rows show the outer
            // badge icon in the small circle; misc and parking rows hide it.
            switch (type) {
                case 0:
                    holder.typeImage.setImageDrawable(miscIcon);
                    holder.typeImage.setBackgroundColor(ContextCompat.getColor(context, R.color.category_misc));
                    holder.circleImage.setImageDrawable(miscCircle);
                    holder.smallCircleImage.setVisibility(View.GONE);
                    break;
                case 1:
                    holder.typeImage.setImageDrawable(parkingIcon);
                    holder.typeImage.setBackgroundColor(ContextCompat.getColor(context, R.color.category_parking));
                    holder.circleImage.setImageDrawable(parkingCircle);
                    holder.smallCircleImage.setVisibility(View.GONE);
                    break;
                case 2:
                    holder.typeImage.setImageDrawable(phoneIcon);
                    holder.typeImage.setBackgroundColor(ContextCompat.getColor(context, R.color.category_phone));
                    holder.circleImage.setImageDrawable(phoneCircle);
                    holder.smallCircleImage.setImageDrawable(AlarmListDialog.this.phoneIcon);
                    holder.smallCircleImage.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    holder.typeImage.setImageDrawable(birthdayIcon);
                    holder.typeImage.setBackgroundColor(ContextCompat.getColor(context, R.color.category_birthday));
                    holder.circleImage.setImageDrawable(birthdayCircle);
                    holder.smallCircleImage.setImageDrawable(AlarmListDialog.this.birthdayIcon);
                    holder.smallCircleImage.setVisibility(View.VISIBLE);
                    break;
            }
            // A non-empty contact lookup key replaces the category icon with the contact's photo.
            // The circle becomes INVISIBLE rather than GONE, so it keeps its layout space.
            if (alarmModel.getContactLookupKey().length() > 0) {
                holder.typeImage.setVisibility(View.GONE);
                holder.contactImage.setVisibility(View.VISIBLE);
                final Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, alarmModel.getContactLookupKey());
                contactImageLoader.displayImage(lookupUri, holder.contactImage, activity);
                holder.circleImage.setVisibility(View.INVISIBLE);
                holder.contactImage.setClickable(true);
                holder.contactImage.setFocusable(false);
                // Tapping the photo opens the system quick-contact card for this lookup URI.
                holder.contactImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContactsContract.QuickContact.showQuickContact(activity, v, lookupUri, 1, null);
                    }
                });
            } else {
                holder.typeImage.setVisibility(View.VISIBLE);
                holder.contactImage.setVisibility(View.GONE);
                holder.circleImage.setVisibility(View.VISIBLE);
            }
            // id is captured as a final local and the listener is replaced on every bind, so a tap
            // always opens the reminder currently bound to this row.
            holder.frontView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent dialogClass;
                    dialogClass = new Intent(activity, COLDialog.class);
                    dialogClass.putExtra("id", id);
                    activity.startActivityForResult(dialogClass, 0);
                }
            });
            holder.snoozeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent dialogClass;
                    dialogClass = new Intent(activity, COLDialog.class);
                    dialogClass.putExtra("id", id);
                    dialogClass.putExtra("mode", 0);
                    // A random action makes each launch intent distinct under Intent.filterEquals,
                    // which ignores extras.
                    dialogClass.setAction(String.valueOf(UUID.randomUUID()));
                    // Started through the fragment, unlike the front view, so this fragment's
                    // onActivityResult refreshes the list when COLDialog returns.
                    AlarmListDialog.this.startActivityForResult(dialogClass, 0);
                    openAllSwipeItems();
                }
            });
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent dialogClass = new Intent(activity, ReminderActivity.class);
                    // Types 0, 1 and 2 pass their own value as the view extra; any other type,
                    // birthday included, sends no view extra.
                    switch (type) {
                        case 2:
                            dialogClass.putExtra("view", 2);
                            break;
                        case 1:
                            dialogClass.putExtra("view", 1);
                            break;
                        case 0:
                            dialogClass.putExtra("view", 0);
                            break;
                    }
                    dialogClass.putExtra("id", id);
                    AlarmListDialog.this.startActivity(dialogClass);
                    // Closes this dialog, after which onDestroyView notifies the host with
                    // BUTTON_NEGATIVE.
                    dismiss();
                }
            });
            holder.dismissButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Dismisses the reminder, then refreshAlarms either re-queries the list or, if
                    // this was the last delayed reminder, closes the dialog.
                    ReminderNotifier rn = new ReminderNotifier(activity);
                    rn.dismissReminder(id, false);
                    openAllSwipeItems();
                    refreshAlarms();
                }
            });        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflates a row and caches each child view in a new holder stored as the view's tag,
            // so bindView can skip findViewById. The row layout's root must be a FrameLayout for
            // the cast to succeed.
            holder = new AlarmViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            FrameLayout view = (FrameLayout) inflater.inflate(R.layout.alarm_list_item_swipe, parent, false);
            holder.titleText = (TextView) view.findViewById(R.id.tvTextLine);
            holder.subtitleText = (TextView) view.findViewById(R.id.tvTextLine2);
            holder.timeText = (TextView) view.findViewById(R.id.tvTime);
            holder.circleImage = (ImageView) view.findViewById(R.id.ivCircle);
            holder.smallCircleImage = (ImageView) view.findViewById(R.id.icivCircleSmall);
            holder.contactImage = (ShapeableImageView) view.findViewById(R.id.civContactImage);
            holder.typeImage = (ImageView) view.findViewById(R.id.ivReminderType);
            holder.snoozeButton = (ImageButton) view.findViewById(R.id.ibSnooze);
            holder.editButton = (ImageButton) view.findViewById(R.id.ibEdit);
            holder.dismissButton = (ImageButton) view.findViewById(R.id.ibDismiss);
            holder.frontView = (LinearLayout) view.findViewById(R.id.clFrontView);
            holder.repeatText = (TextView) view.findViewById(R.id.tvRepeat);

            view.setTag(holder);
            return view;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every field the dialog and adapter read is set here, before onCreateDialog runs.
        // AlarmCursorAdapter's field initializers call reminderHelper and activity, so the adapter
        // must not be built any earlier.
        activity = getActivity();
        reminderHelper = new ReminderTools(activity);
        preferences = new ReminderPreferences(activity);
        contactImageLoader = new ImageUtils();
        reminderDatabase = new ReminderDatabase(activity);
        // Size-16 icons with 4dp padding on a rounded, category-colored background; they serve as
        // the small badges in phone and birthday rows.
        phoneIcon = reminderHelper.createIconWithColor(CommunityMaterial.Icon.cmd_cellphone_android, 16, false).paddingDp(4)
                .backgroundColorRes(R.color.category_phone).roundedCornersRxDp(20).roundedCornersRyDp(20);
        birthdayIcon = reminderHelper.createIconWithColor(CommunityMaterial.Icon.cmd_gift, 16, false).paddingDp(4)
                .backgroundColorRes(R.color.category_birthday).roundedCornersRxDp(20).roundedCornersRyDp(20);
        super.onCreate(savedInstanceState);
    }

    /**
     * Host activities implement this to receive DialogInterface.BUTTON_POSITIVE or
     * BUTTON_NEGATIVE.
     */
    public interface OnAlarmResultListener {
        void onAlarmResult(int result);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs whenever the view is torn down, including after either button closes the dialog, so
        // BUTTON_NEGATIVE can reach the host after BUTTON_POSITIVE. The same cast rule as for the
        // buttons applies.
        AlarmListDialog.OnAlarmResultListener listener = (OnAlarmResultListener) getActivity();
        if (listener != null)
        {
            listener.onAlarmResult(DialogInterface.BUTTON_NEGATIVE);
        }
        if (simpleAdapter != null)
        {
            // Passing null closes the current cursor and empties the adapter.
            simpleAdapter.changeCursor(null);
        }
    }

    /**
     * Child views of one row, looked up once by newView and reused by bindView.
     */
    private static class AlarmViewHolder {
        TextView titleText;
        TextView subtitleText;
        TextView timeText;
        TextView repeatText;
        ImageView circleImage;
        ImageView smallCircleImage;
        ShapeableImageView contactImage;
        ImageView typeImage;
        ImageButton snoozeButton;
        ImageButton editButton;
        ImageButton dismissButton;
        LinearLayout frontView;
    }
}
