/*
 * Renders one reminder as a swipeable, selectable row in the active reminders list, under an
 * ActiveHeaderItem section. The item keeps the reminder and the fragment whose drawables, colors,
 * typeface and helper objects it reads. The inner view holder is built once per recycled view and
 * styles its text and icons from that fragment, while bindReminderView refills the fields from the
 * reminder on each bind. The fragment's lastResumeTime is copied at construction, so the due or
 * overdue text compares against that moment, not the current clock.
 */
package app.reminderlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.backup.ui.ActiveRemindersFragment;
import app.contacts.DateHelper;
import app.contacts.ReminderTools;
import app.model.RepeatModel;
import app.model.ReminderModel;

import com.obvero.reminder.R;
import com.google.android.material.imageview.ShapeableImageView;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import com.mikepenz.iconics.IconicsDrawable;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.utils.DrawableUtils;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

import logging.Logger;

public class ActiveReminderItem
        extends AbstractSectionableItem {
    /**
     * Logging tag taken from the runtime class name.
     */
    private final String tag = getClass().getSimpleName();
    private final Context context;
    private final ActiveRemindersFragment settings;
    /**
     * Snapshot of settings.lastResumeTime taken when this item is built; later resumes do not
     * change it for items that already exist.
     */
    private final long startTime;
    private final ReminderModel reminder;

    public ActiveReminderItem(Context context, ActiveHeaderItem activeHeaderItem,
                               ReminderModel reminder, ActiveRemindersFragment settings) {
        super(activeHeaderItem);
        setSelectable(true);
        this.context = context;
        this.settings = settings;
        startTime = settings.lastResumeTime;
        this.reminder = reminder;
    }

    @Override
    public ActiveReminderViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ActiveReminderViewHolder(view, adapter);
    }

    public ReminderModel getReminder() {
        return reminder;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.active_reminders_item_holder;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ActiveReminderItem) {
            ActiveReminderItem thatItem = (ActiveReminderItem) o;
            // Two items are equal when their reminders are equal, regardless of header or
            // fragment, so the adapter matches rows by reminder alone.
            return (this.reminder.equals(thatItem.reminder));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.reminder.hashCode();
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindReminderView(adapter, (ActiveReminderViewHolder) holder, position, payloads);
    }

    public void bindReminderView(FlexibleAdapter adapter, ActiveReminderViewHolder holder, int position,
                                  List payloads) {
        // An empty payload list means a full bind, so the selectable background is built only
        // then; partial updates that carry payloads keep the existing background.
        if (payloads.size() == 0) {
            // settings.itemSpacing is the normal color, selectedItemColor the selected color, and
            // the theme's control highlight the pressed color.
            Drawable drawable = DrawableUtils.getSelectableBackgroundCompat(settings.itemSpacing,
                    settings.selectedItemColor,
                    DrawableUtils.getColorControlHighlight(context));

            DrawableUtils.setBackgroundCompat(holder.itemView, drawable);
            // The same background goes on the front view, so that layer keeps its color while it
            // is swiped over the rear views.
            DrawableUtils.setBackgroundCompat(holder.frontView, drawable);
        }
        // Any positive location alarm type shows the place instead of a time; zero or a negative
        // value falls back to the formatted reminder time.
        if (reminder.getLocationAlarmType() > 0) {
            holder.timeText.setText(reminder.getLocation());
            Logger.debug(tag, "Location: " + reminder.getLocation());
            Logger.debug(tag, "LAT: " + reminder.getLocationLat());
            Logger.debug(tag, "LONG: " + reminder.getLocationLong());
            // WithIntrinsicBounds sizes the marker to its own dimensions, while the plain
            // setCompoundDrawables call below relies on the calendar icon already having bounds.
            holder.timeText.setCompoundDrawablesWithIntrinsicBounds(holder.markerIcon, null, null, null);
        } else {
            holder.timeText.setText(
                    DateHelper.formatDateTime(context, reminder.getReminderTime(), 5));
            holder.timeText.setCompoundDrawables(holder.calendarClockIcon, null, null, null);
        }
        // When initialLoad is false, the countdown line is hidden instead.
        if (settings.initialLoad) {
            switch (reminder.getLocationAlarmType()) {
                // The default branch covers type 0 and every other value apart from 1 and 2.
                default:
                    // A reminder due after the captured resume time shows its remaining duration
                    // with the timelapse icon; one due at or before it is formatted with the true
                    // flag and the overdue icon. For example, with startTime at 10:00, a reminder
                    // at 10:30 takes the first branch, and one at exactly 10:00 counts as overdue.
                    if (reminder.getReminderTime() > startTime) {
                        holder.timeUntilText
                                .setText(ReminderTools.formatDuration(reminder.getReminderTime(), false));
                        holder.timeUntilText
                                .setCompoundDrawables(holder.timelapseIcon, null, null, null);
                    } else {
                        holder.timeUntilText
                                .setText(ReminderTools.formatDuration(reminder.getReminderTime(), true));
                        holder.timeUntilText
                                .setCompoundDrawablesWithIntrinsicBounds(holder.overdueIcon, null, null, null);
                    }
                    break;
                // Location types 1 and 2 show a fixed arrival or leaving string and the matching
                // list icon instead of a duration.
                case 1:
                    holder.timeUntilText.setCompoundDrawablesWithIntrinsicBounds(settings.arrivingListIcon, null,
                            null, null);
                    holder.timeUntilText.setText(context.getString(R.string.arrival));
                    break;
                case 2:
                    holder.timeUntilText.setCompoundDrawablesWithIntrinsicBounds(settings.leavingListIcon, null,
                            null, null);
                    holder.timeUntilText.setText(context.getString(R.string.leaving));
                    break;
            }
        } else {
            holder.timeUntilText.setVisibility(View.GONE);
        }
        // A fresh RepeatModel is built on every bind; only repeat mode 4 copies the reminder's
        // selected days into it.
        RepeatModel repeat = new RepeatModel(reminder);
        if (reminder.getRepeating() == 4) {
            repeat.setDays(reminder.getRepeatDays());
        }

        holder.repeatText.setVisibility(View.VISIBLE);
        // The repeat line is always shown; its text comes from the fragment's iconFactory, using
        // the model and the reminder time.
        holder.repeatText.setText(settings.iconFactory
                .getRepeatText(repeat, reminder.getReminderTime()));
        int prio = reminder.getPriority();
        // Priority 0 hides the badge, and 1 to 3 show the matching numbered box icon; any other
        // value leaves the badge as the previous bind left it.
        switch (prio) {
            case 0:
                holder.prioImage.setVisibility(View.GONE);
                break;
            case 1:
                holder.prioImage.setImageDrawable(holder.numeric1Icon);
                holder.prioImage.setVisibility(View.VISIBLE);
                break;
            case 2:
                holder.prioImage.setImageDrawable(holder.numeric2Icon);
                holder.prioImage.setVisibility(View.VISIBLE);
                break;
            case 3:
                holder.prioImage.setImageDrawable(holder.numeric3Icon);
                holder.prioImage.setVisibility(View.VISIBLE);
                break;
        }
        // Defaults for a reused holder are reset first: no birthday line, the title from the
        // reminder text, and a subtitle only when the hint is non-empty. Type 5 below overrides
        // these.
        holder.birthdayText.setVisibility(View.GONE);
        holder.titleText.setVisibility(View.VISIBLE);
        holder.titleText.setText(reminder.getText());
        holder.subtitleText.setVisibility(View.GONE);
        // getHint must return a non-null string here, since length() is called on it.
        if (reminder.getHint().length() > 0) {
            holder.subtitleText.setText(reminder.getHint());
            holder.subtitleText.setVisibility(View.VISIBLE);
        }
        holder.circleImage.setVisibility(View.VISIBLE);
        // Types 0, 1, 2 and 5 set the circle and type icons, and types 2 and 5 also pick a small
        // badge; any other type keeps the icons from the previous bind.
        switch (reminder.getType()) {
            case 0:
                holder.circleImage.setImageDrawable(settings.miscCircleIcon);
                holder.typeImage.setImageDrawable(settings.miscIcon);
                break;
            case 1:
                holder.circleImage.setImageDrawable(settings.parkingCircleIcon);
                holder.typeImage.setImageDrawable(settings.parkingIcon);
                break;
            case 2:
                holder.circleImage.setImageDrawable(settings.phoneCircleIcon);
                holder.typeImage.setImageDrawable(settings.phoneIcon);
                holder.smallCircleImage.setImageDrawable(settings.phoneBadge);
                break;
            case 5:
                holder.circleImage.setImageDrawable(settings.birthdayCircleIcon);
                holder.typeImage.setImageDrawable(settings.birthdayIcon);
                holder.smallCircleImage.setImageDrawable(settings.birthdayBadge);
                holder.birthdayText.setVisibility(View.VISIBLE);
                holder.birthdayText
                        .setText(settings.iconFactory.getBirthdayText(reminder.getBirthdayDate()));
                // Birthday rows show the contact's name as the title, and the reminder text moves
                // to the subtitle in place of the hint set above.
                holder.titleText.setText(reminder.getContactName());
                if (reminder.getText().length() > 0) {
                    holder.subtitleText.setText(reminder.getText());
                    holder.subtitleText.setVisibility(View.VISIBLE);
                } else {
                    holder.subtitleText.setVisibility(View.GONE);
                }
                break;
        }
        // These resets run after the switch, so the badge picked above stays hidden unless the
        // contact branch at the end turns it on.
        holder.typeImage.setVisibility(View.VISIBLE);
        holder.contactImage.setVisibility(View.GONE);
        holder.photoImage.setVisibility(View.GONE);
        holder.smallCircleImage.setVisibility(View.GONE);
        // Linked items are rendered as label text in the small label style; an empty list hides
        // the line.
        if (reminder.getLinkedItems().size() > 0) {
            holder.labelsText.setText(
                    settings.dateFormatter.formatLabels(reminder.getLinkedItems(), R.style.LabelTextAppearanceSmall));
            holder.labelsText.setVisibility(View.VISIBLE);
        } else {
            holder.labelsText.setVisibility(View.GONE);
        }
        // Uri.EMPTY marks a reminder without a picture. This branch only ever shows the photo,
        // because the reset above already hid it.
        if (!reminder.getPictureUri().equals(Uri.EMPTY)) {
            holder.photoImage.setVisibility(View.VISIBLE);
            settings.imageUtils.displayImage(reminder.getPictureUri(), holder.photoImage, context);
            holder.photoImage.setClickable(true);
            // Clickable but not focusable, so the photo takes taps without taking focus from the
            // row.
            holder.photoImage.setFocusable(false);
            // The reminder id goes into the view's tag before the fragment's shared click listener
            // is attached.
            holder.photoImage.setTag(reminder.getId());
            holder.photoImage.setOnClickListener(settings.createImageClickListener());
        }
        // A non-empty contact lookup key swaps the type icon for the contact's photo, loaded from
        // the Contacts lookup URI.
        if (reminder.getContactLookupKey().length() > 0) {
            holder.typeImage.setVisibility(View.GONE);
            holder.contactImage.setVisibility(View.VISIBLE);
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, reminder.getContactLookupKey());
            settings.imageUtils.displayImage(uri, holder.contactImage, context);
            // INVISIBLE rather than GONE keeps the circle's space in the layout while the contact
            // photo is shown.
            holder.circleImage.setVisibility(View.INVISIBLE);
            holder.contactImage.setClickable(true);
            holder.contactImage.setFocusable(false);
            // Tapping the photo opens the system quick-contact card for that contact, anchored to
            // the tapped view.
            holder.contactImage.setOnClickListener(view -> ContactsContract.QuickContact.showQuickContact(this.context, view, uri, ContactsContract.QuickContact.MODE_SMALL, null));
            holder.smallCircleImage.setVisibility(View.VISIBLE);
        }
        // Saved on the holder at the end of every bind, so it always matches the reminder last
        // bound to it.
        holder.reminderId = Long.valueOf(reminder.getId());
    }

    /**
     * An inner class, not a static one, so it reads settings and context from the item that
     * created it; each holder builds its own set of iconic drawables.
     */
    class ActiveReminderViewHolder
            extends FlexibleViewHolder {
        final ImageView rearRightImage;
        final TextView titleText;
        final TextView subtitleText;
        final TextView timeText;
        final ImageView rearLeftImage;
        final TextView timeUntilText;
        final TextView repeatText;
        final TextView labelsText;
        final ImageView typeImage;
        final ImageView circleImage;
        final ImageView photoImage;
        final ImageView prioImage;
        /**
         * Layout parameters that align to the parent's right and end edges, with the fragment's
         * five-dp top margin and fourteen-dp right margin.
         */
        final RelativeLayout.LayoutParams photoLayoutParams;
        final ImageView smallCircleImage;
        final TextView birthdayText;
        final ShapeableImageView contactImage;
        private final View rearRightView;
        private final View frontView;
        private final View rearLeftView;
        final IconicsDrawable numeric1Icon;
        final IconicsDrawable numeric2Icon;
        final IconicsDrawable numeric3Icon;
        final IconicsDrawable markerIcon;
        final IconicsDrawable calendarClockIcon;
        final IconicsDrawable overdueIcon;
        final IconicsDrawable timelapseIcon;
        /**
         * Stays 0 until the first bind stores the reminder's id.
         */
        Long reminderId = 0L;

        ActiveReminderViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            frontView = view.findViewById(R.id.front_view);
            rearLeftView = view.findViewById(R.id.rear_left_view);
            rearRightView = view.findViewById(R.id.rear_right_view);
            rearRightImage =
                    (ImageView) view.findViewById(R.id.ivDeleteRearRight);
            // The right rear layer shows the snooze icon and the left rear layer the done icon,
            // both revealed behind the front view.
            rearRightImage.setImageDrawable(settings.snoozeIcon);
            rearLeftImage =
                    (ImageView) view.findViewById(R.id.ivDismissRearLeft);
            rearLeftImage.setImageDrawable(settings.doneIcon);
            titleText =
                    (TextView) view.findViewById(R.id.tvTextLine);
            titleText.setTextColor(settings.themeColorPrimary);
            // The first holder created caches its title's default typeface in the fragment, so
            // every later holder uses that same typeface on all its text lines, combined with the
            // theme styles.
            if (settings.typeface == null) {
                settings.typeface = titleText.getTypeface();
            }
            titleText.setTypeface(settings.typeface, settings.themeStylePrimary);
            titleText.setTextSize(settings.themeSizePrimary);
            subtitleText =
                    (TextView) view.findViewById(R.id.tvTextLine2);
            subtitleText.setTextColor(settings.themeColorPrimary);
            subtitleText.setTypeface(settings.typeface, settings.themeStylePrimary);
            // The subtitle is two units smaller than the primary size; for example, 16 becomes 14.
            subtitleText.setTextSize(settings.themeSizePrimary - 2);
            timeText =
                    (TextView) view.findViewById(R.id.tvTime);
            timeText.setTextColor(
                    settings.themeColorSecondary);
            timeText.setTypeface(settings.typeface, settings.themeStyleSecondary);
            timeText.setTextSize(settings.themeSizeSecondary);
            timeUntilText = (TextView) view.findViewById(R.id.tvTimeUntil);
            timeUntilText.setTextColor(settings.themeColorSecondary);
            timeUntilText.setTypeface(settings.typeface, settings.themeStyleSecondary);
            timeUntilText.setTextSize(settings.themeSizeSecondary);
            repeatText =
                    (TextView) view.findViewById(R.id.tvRepeat);
            repeatText.setCompoundDrawables(settings.iconFactory
                    .createIconWithColor(CommunityMaterial.Icon2.cmd_repeat, 18, true),
                    null, null, null);
            repeatText.setTextColor(settings.themeColorSecondary);
            repeatText.setTypeface(settings.typeface, settings.themeStyleSecondary);
            repeatText.setTextSize(settings.themeSizeSecondary);
            labelsText =
                    (TextView) view.findViewById(R.id.tvLabels);
            typeImage = (ImageView) view.findViewById(R.id.ivReminderType);
            circleImage = (ImageView) view.findViewById(R.id.ivCircle);
            photoImage = (ImageView) view.findViewById(R.id.ivPhoto);
            prioImage = (ImageView) view.findViewById(R.id.ivPrio);
            photoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            photoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            photoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, 1);
            photoLayoutParams.setMargins(0, settings.fiveDpPx, settings.fourteenDpPx, 0);
            birthdayText =
                    (TextView) view.findViewById(R.id.tvBirthday);
            birthdayText.setCompoundDrawables(settings.iconFactory
                    .createCategoryIconWithOptions(5, 18, false, true), null, null, null);
            birthdayText.setTextColor(settings.themeColorSecondary);
            birthdayText.setTextSize(settings.themeSizeSecondary);
            contactImage = (ShapeableImageView) view.findViewById(R.id.civContactImage);
            timelapseIcon = settings.iconFactory.createIconWithColor(CommunityMaterial.Icon2.cmd_timelapse, 18, true);
            // Uses the same timelapse glyph as timelapseIcon, but the false flag and an explicit
            // R.color.overdue color tint it for overdue reminders.
            overdueIcon = settings.iconFactory.createIconWithColor(CommunityMaterial.Icon2.cmd_timelapse, 18, false)
                    .color(ContextCompat.getColor(context, R.color.overdue));
            smallCircleImage = (ImageView) view.findViewById(R.id.icivCircleSmall);
            numeric1Icon = settings.iconFactory.createIconWithColor(CommunityMaterial.Icon2.cmd_numeric_1_box_outline, 18, true);
            numeric2Icon = settings.iconFactory.createIconWithColor(CommunityMaterial.Icon2.cmd_numeric_2_box_outline, 18, true);
            numeric3Icon = settings.iconFactory.createIconWithColor(CommunityMaterial.Icon2.cmd_numeric_3_box_outline, 18, true);
            markerIcon = settings.iconFactory.createIconWithColor(CommunityMaterial.Icon2.cmd_map_marker, 18, true);
            calendarClockIcon = settings.iconFactory.createIconWithColor(CommunityMaterial.Icon.cmd_calendar_clock, 18, true);
        }

        /**
         * These three views give the adapter's swipe handling the moving front layer and the two
         * layers behind it.
         */
        @Override
        public View getRearRightView() {
            return rearRightView;
        }

        @Override
        public View getFrontView() {
            return frontView;
        }

        @Override
        public View getRearLeftView() {
            return rearLeftView;
        }
    }
}
