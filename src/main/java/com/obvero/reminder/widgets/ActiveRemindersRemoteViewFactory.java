/*
 * Supplies the rows of the active-reminders widget list to the widget host as RemoteViews. The
 * host calls onDataSetChanged first. It reads the theme and colours, then calls loadReminders,
 * which fetches reminders of the chosen types, can trim them to today, attaches labels and works
 * out a header for each row. getCount and getViewAt then read that cached list. getViewAt builds
 * one row at a time: setContactImage and setPriorityIcon each add to the shared iconOffset, which
 * becomes the text's right padding. Icons and day strings are built once in the constructor and
 * reused for every row.
 */
package com.obvero.reminder.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Binder;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import com.obvero.reminder.R;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import app.contacts.ContactHelper;
import app.contacts.DateHelper;
import app.contacts.ImageUtils;
import app.contacts.ReminderTools;

import app.model.ReminderModel;

import app.common.ReminderPreferences;

import app.reminder.database.ReminderDatabase;

import logging.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

class ActiveRemindersRemoteViewFactory implements RemoteViewsService.RemoteViewsFactory {
    private final Context context;
    private final ReminderTools reminderTools;
    private final ReminderPreferences settings;
    private final int topPadding;
    private final int photoSize;
    private final Bitmap prioIcon1, prioIcon2, prioIcon3;
    private final Bitmap overdueIcon;
    private final int prioIconWidth;
    private final String todayText, tomorrowText, daySuffix;
    /**
     * Filled by loadReminders and null until the first onDataSetChanged; getCount reports 0 while
     * it is null.
     */
    private ArrayList reminders;

    /**
     * Colours from ReminderTools for the current opacity; getViewAt uses element 0 as the row
     * header background.
     */
    private int[] widgetColors;
    private boolean lightTheme;
    /**
     * Taken when the list is loaded, not when a row is drawn, so overdue marking reflects the load
     * time.
     */
    private long nowTime;
    /**
     * Parallel to reminders: each slot holds the urgency label when it differs from the previous
     * row's label, otherwise an empty string.
     */
    private String[] headers;
    /**
     * These category bitmaps are assigned only in loadCategoryIcons, which the constructor calls
     * only when category icons are enabled at that moment.
     */
    private Bitmap miscTypeIcon, miscCategoryIcon;
    private Bitmap phoneTypeIcon, phoneCategoryIcon;
    private Bitmap birthdayTypeIcon, birthdayCategoryIcon;
    private Bitmap parkingTypeIcon, parkingCategoryIcon;
    private final String logTag = "ActiveRemindersWidgetService";
    /**
     * Pixel width taken by icons on the row being built; getViewAt resets it, and setContactImage
     * and setPriorityIcon grow it.
     */
    private int iconOffset;
    private ContactHelper contactHelper = null;
    private final ImageUtils imageUtils;

    ActiveRemindersRemoteViewFactory(final Context context, Intent intent) {
        this.context = context;
        reminderTools = new ReminderTools(context);
        settings = new ReminderPreferences(context);
        imageUtils = new ImageUtils();
        // The cache must exist before setContactImage reads and writes contact photos by reminder
        // id.
        imageUtils.initCache();

        Logger.debug(logTag, "ActiveRemindersRemoteViewFactory is called!");

        // Sizes are given in dp and converted to pixels once, because RemoteViews padding takes
        // pixels.
        topPadding = (int) ReminderTools.dpToPx(context, 4);
        photoSize = (int) ReminderTools.dpToPx(context, 44);
        prioIconWidth = (int) ReminderTools.dpToPx(context, 12);

        prioIcon1 = ImageUtils.toBitmap(reminderTools.createIconWithColor(CommunityMaterial.Icon2.cmd_numeric_1_box_outline, 18, true));
        prioIcon2 = ImageUtils.toBitmap(reminderTools.createIconWithColor(CommunityMaterial.Icon2.cmd_numeric_2_box_outline, 18, true));
        prioIcon3 = ImageUtils.toBitmap(reminderTools.createIconWithColor(CommunityMaterial.Icon2.cmd_numeric_3_box_outline, 18, true));

        overdueIcon = ImageUtils.toBitmap(reminderTools.createIconWithColor(CommunityMaterial.Icon2.cmd_timelapse, 18, false).color(ContextCompat.getColor(context, R.color.overdue)));

        if (settings.isWidgetShowCategoryIcons()) {
            loadCategoryIcons(context);
        }

        contactHelper = new ContactHelper(context, 24);

        todayText = context.getString(R.string.today);
        tomorrowText = context.getString(R.string.tomorrow);
        daySuffix = context.getString(R.string.day_s);
    }

    private void loadReminders() {
        Logger.debug(logTag, "getData is called.");
        ReminderDatabase db = new ReminderDatabase(context);

        ArrayList<Integer> selectedCalendars = new ArrayList<>();
        Set<String> selectedCalendarsSettings = settings.getWidgetCategoriesToShow();

        //Convert the selected types to an integer array list
        for (String id : selectedCalendarsSettings) {
            // A stored id that is not a decimal integer makes parseInt throw a
            // NumberFormatException, so the load fails.
            selectedCalendars.add(Integer.parseInt(id));
        }

        //If nothing was selected, fall back to the default types
        if (selectedCalendars.isEmpty()) {
            // Types 0, 1, 2 and 5 are the same four that setTypeIcons has icons for.
            selectedCalendars.add(0);
            selectedCalendars.add(1);
            selectedCalendars.add(2);
            selectedCalendars.add(5);
        }

        // Passes the selected types and 30 as the limit argument; the meaning of the leading 0
        // lies in ReminderDatabase.
        ArrayList<ReminderModel> remindersFromDB = db.getRemindersWithLimit(0, selectedCalendars, 30);

        if (settings.isWidgetShowOnlyToday()) {
            Calendar calendar = Calendar.getInstance();
            // Walks backwards so that removing index i does not shift the items still to be
            // checked.
            for (int i = remindersFromDB.size() - 1; i >= 0; i--) {
                long days = DateHelper.daysBetween(remindersFromDB.get(i).getReminderTime(), calendar.getTimeInMillis());
                // Keeps only reminders whose day difference is zero or negative; getViewAt reads 0
                // as today and 1 as tomorrow, so positive values are later days.
                if (days > 0) {
                    remindersFromDB.remove(i);
                }
            }
        }

        reminders = new ArrayList<>(remindersFromDB.size());
        for (ReminderModel reminder : remindersFromDB) {
            // Labels are fetched once per reminder here, so drawing a row needs no database
            // access.
            reminder.setLinkedItems(db.getLabelsForReminder(reminder.getId()));
            reminders.add(reminder);
        }

        Calendar now = Calendar.getInstance();
        nowTime = now.getTimeInMillis();

        Logger.debug(logTag, "Widget Reminder Count: " + remindersFromDB.size());

        ReminderModel[] array = remindersFromDB.toArray(new ReminderModel[remindersFromDB.size()]);

        // Example: urgency labels X, X, Y give the headers X, "", Y, so only the first row of each
        // run shows a header.
        headers = new String[array.length];
        String oldHeader = "";
        for (int i = 0; i < array.length; i++) {
            //get header for this item
            String curHeader = reminderTools.getUrgencyLabel(context, array[i]);

            if (!curHeader.equals(oldHeader)) {
                headers[i] = curHeader;
                oldHeader = curHeader;
            } else {
                headers[i] = "";
            }
        }
    }

    private void loadCategoryIcons(Context context) {
        miscTypeIcon = ImageUtils.toBitmap(reminderTools.getThemedDrawable(context, R.drawable.circle, R.color.category_misc));
        miscCategoryIcon = ImageUtils.toBitmap(reminderTools.createCategoryIconWithOptions(0, 24, false, false));

        phoneTypeIcon = ImageUtils.toBitmap(reminderTools.getThemedDrawable(context, R.drawable.circle, R.color.category_phone));
        phoneCategoryIcon = ImageUtils.toBitmap(reminderTools.createCategoryIconWithOptions(2, 24, false, false));

        birthdayTypeIcon = ImageUtils.toBitmap(reminderTools.getThemedDrawable(context, R.drawable.circle, R.color.category_birthday));
        birthdayCategoryIcon = ImageUtils.toBitmap(reminderTools.createCategoryIconWithOptions(5, 24, false, false));

        parkingTypeIcon = ImageUtils.toBitmap(reminderTools.getThemedDrawable(context, R.drawable.circle, R.color.category_parking));
        parkingCategoryIcon = ImageUtils.toBitmap(reminderTools.createCategoryIconWithOptions(1, 24, false, false));
    }

    /**
     * A type other than 0, 1, 2 or 5 leaves both image views as the layout defines them.
     */
    private void setTypeIcons(RemoteViews row, ReminderModel reminder) {
        switch (reminder.getType()) {
            case 0:
                row.setImageViewBitmap(R.id.ivType, miscTypeIcon);
                row.setImageViewBitmap(R.id.ivCategoryIcon, miscCategoryIcon);
                break;
            case 2:
                row.setImageViewBitmap(R.id.ivType, phoneTypeIcon);
                row.setImageViewBitmap(R.id.ivCategoryIcon, phoneCategoryIcon);
                break;
            case 5:
                row.setImageViewBitmap(R.id.ivType, birthdayTypeIcon);
                row.setImageViewBitmap(R.id.ivCategoryIcon, birthdayCategoryIcon);
                break;
            case 1:
                row.setImageViewBitmap(R.id.ivType, parkingTypeIcon);
                row.setImageViewBitmap(R.id.ivCategoryIcon, parkingCategoryIcon);
                break;
        }
    }

    private void setContactImage(RemoteViews row, ReminderModel reminder) {
        // A photo is shown only when the reminder has a lookup key and the contact has a photo.
        // The circle-cropped bitmap is cached under the reminder id, so later redraws skip loading
        // it.
        if (!reminder.getContactLookupKey().isEmpty() && contactHelper.hasContactPhoto(reminder.getContactLookupUri(context))) {
            Bitmap bitmap = imageUtils.getCachedBitmap(String.valueOf(reminder.getId()));
            if (bitmap == null) {
                bitmap = ImageUtils.toCircle(contactHelper.loadContactPhoto(reminder.getContactLookupUri(context), false));
                imageUtils.cacheBitmap(String.valueOf(reminder.getId()), bitmap);
            }

            row.setImageViewBitmap(R.id.ivContactImage, bitmap);
            row.setViewVisibility(R.id.ivContactImage, View.VISIBLE);
            // A visible photo widens the space the text must leave free on the right.
            iconOffset += photoSize;
        } else {
            row.setViewVisibility(R.id.ivContactImage, View.GONE);
        }
    }

    private void setPriorityIcon(RemoteViews row, ReminderModel reminder) {
        if (!settings.isWidgetShowPrio()) {
            row.setViewVisibility(R.id.ivPrio, View.GONE);
            return;
        }

        //Set offset for prio icons. Adjust if previous icons is/was shown.
        if (iconOffset > 0) {
            row.setViewPadding(R.id.ivPrio, 0, 0, photoSize, 0);
        } else {
            row.setViewPadding(R.id.ivPrio, 0, 0, 0, 0);
        }

        // A priority outside 0 to 3 leaves ivPrio visibility as the layout sets it and adds no
        // offset.
        int prio = reminder.getPriority();
        switch (prio) {
            case 0:
                //no priority - hide the icon.
                row.setViewVisibility(R.id.ivPrio, View.GONE);
                break;
            case 1:
                row.setImageViewBitmap(R.id.ivPrio, prioIcon1);
                row.setViewVisibility(R.id.ivPrio, View.VISIBLE);
                iconOffset += prioIconWidth;
                break;
            case 2:
                row.setImageViewBitmap(R.id.ivPrio, prioIcon2);
                row.setViewVisibility(R.id.ivPrio, View.VISIBLE);
                iconOffset += prioIconWidth;
                break;
            case 3:
                row.setImageViewBitmap(R.id.ivPrio, prioIcon3);
                row.setViewVisibility(R.id.ivPrio, View.VISIBLE);
                iconOffset += prioIconWidth;
                break;
        }
    }

    @Override
    public int getCount() {
        // Reporting no items when unlicensed makes the widget show its empty view, whose text the
        // provider sets to the extend message.
        if (!reminderTools.checkLicense()) {
            return 0;
        }

        if (reminders == null) {
            return 0;
        }

        return reminders.size();
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the item id.
        return i;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public RemoteViews getViewAt(final int position) {
        // One factory builds many rows, so the offset from the previous row must be cleared first.
        iconOffset = 0;
        final RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_active_reminders_row);
        ReminderModel item;

        // A position past the end of the list logs the error and returns the bare row layout
        // instead of failing.
        try {
            item = (ReminderModel) reminders.get(position);
            Logger.info(logTag, "getViewAt " + position + ": " + item.getText());
        } catch (IndexOutOfBoundsException ex) {
            Logger.error(logTag, "Index out of bounds exception on widget list!", ex);
            return row;
        }

        String reminderTime;

        // Example: for a reminder 3 days ahead, daysUntilReminder is 3, so the else branch gives
        // the formatted date followed by " - 3 " and the day suffix; 0 or 1 gives the today or
        // tomorrow word plus the time.
        long daysUntilReminder = DateHelper.daysBetween(item.getReminderTime(), System.currentTimeMillis());
        if (daysUntilReminder == 0 || daysUntilReminder == 1) {
            reminderTime = daysUntilReminder == 0 ? todayText : tomorrowText;
            reminderTime = reminderTime + " " + DateHelper.formatTime(context, item.getReminderTime(), false);
        } else {
            reminderTime = DateHelper.formatDateTime(context, item.getReminderTime(), 1);
            // Type 5 rows show only the date, without the day count.
            if (item.getType() != 5) {
                reminderTime = reminderTime + " - " + daysUntilReminder + " " + daySuffix;
            }
        }

        String itemText = "";
        // Type 5 shows the contact name above the birthday text, and type 2 adds its hint on a
        // second line when the hint is not empty.
        if (item.getType() == 5) {
            itemText = item.getContactName() + "\n" + reminderTools.getBirthdayText(item.getBirthdayDate());
        } else if (item.getType() == 2 && (item.getHint() != null && !item.getHint().isEmpty())) {
            itemText = item.getText() + "\n" + item.getHint();
        } else {
            itemText = item.getText();
        }

        if (settings.isWidgetShowCategoryIcons()) {
            row.setViewVisibility(R.id.ivType, View.VISIBLE);
            row.setViewVisibility(R.id.ivCategoryIcon, View.VISIBLE);
            // Set visible first; setContactImage hides it again when there is no photo.
            row.setViewVisibility(R.id.ivContactImage, View.VISIBLE);
            setContactImage(row, item);
            setTypeIcons(row, item);
        } else {
            row.setViewVisibility(R.id.ivType, View.GONE);
            row.setViewVisibility(R.id.ivCategoryIcon, View.GONE);
            row.setViewVisibility(R.id.ivContactImage, View.GONE);
        }

        setPriorityIcon(row, item);

        //Set text with proper padding. Take care of icons that could be shown before.
        row.setViewPadding(R.id.tvReminderText, 0, topPadding, iconOffset, 0);
        row.setTextViewText(R.id.tvReminderText, itemText);
        if (lightTheme) {
            row.setTextColor(R.id.tvReminderText, ContextCompat.getColor(context, R.color.black));
        } else {
            row.setTextColor(R.id.tvReminderText, Color.WHITE);
        }
        // Location alarms show their location instead of a time, and the overdue check is skipped.
        if (item.getLocationAlarmType() != 0) {
            row.setTextViewText(R.id.tvReminderTime, item.getLocation());
        } else {
            // Compared with nowTime from the last load, so a reminder that falls due after the
            // load stays unmarked until the next refresh.
            if (item.getReminderTime() < nowTime) {
                row.setTextColor(R.id.tvReminderTime, Color.RED);

                row.setImageViewBitmap(R.id.ivOverdue, overdueIcon);
                row.setViewVisibility(R.id.ivOverdue, View.VISIBLE);

                row.setTextViewText(R.id.tvReminderTime, reminderTime);
            } else {
                row.setTextViewText(R.id.tvReminderTime, reminderTime);
                if (lightTheme) {
                    row.setTextColor(R.id.tvReminderTime, ContextCompat.getColor(context, R.color.half_black));
                } else {
                    row.setTextColor(R.id.tvReminderTime, ContextCompat.getColor(context, R.color.whiteAlpha70));
                }
                row.setViewVisibility(R.id.ivOverdue, View.GONE);
            }
        }

        //Row text sizes with help of user preferences
        row.setFloat(R.id.tvReminderText, "setTextSize", settings.getFontSize(1));
        row.setFloat(R.id.tvReminderTime, "setTextSize", settings.getFontSize(2));

        //Headline text size with help of user preferences
        row.setFloat(R.id.tvWidgetHeader, "setTextSize", settings.getFontSize(1));

        // The header is shown only when the array covers this position, the slot is not empty and
        // smart headers are enabled.
        if (headers != null && headers.length != 0 && headers.length - 1 >= position && !headers[position].isEmpty()
                && settings.isWidgetShowSmartHeader()) {
            row.setViewVisibility(R.id.llRowHeader, View.VISIBLE);
            row.setInt(R.id.llRowHeader, "setBackgroundColor", widgetColors[0]);
            row.setTextViewText(R.id.tvWidgetHeader, headers[position]);
        } else {
            row.setViewVisibility(R.id.llRowHeader, View.GONE);
        }

        // The host merges these extras into the template PendingIntent set by
        // ActiveRemindersWidgetProvider, so tapping a row opens ReminderActivity with view 0 and
        // the reminder id.
        final Intent fillInIntent = new Intent();
        final Bundle extras = new Bundle();

        extras.putInt("view", 0);
        extras.putInt("id", item.getId());

        fillInIntent.putExtras(extras);
        row.setOnClickFillInIntent(R.id.widget_row, fillInIntent);

        return row;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
        Logger.debug(logTag, "onCreate is called");
    }

    @Override
    public void onDataSetChanged() {
        Logger.debug(logTag, "onDataSetChanged is called.");
        // Clears the caller's identity so the database and preference reads run as this app, not
        // as the widget host that made the call.
        final long identityToken = Binder.clearCallingIdentity();

        // Turns transparency into opacity: a transparency of 25 asks for colours at 75.
        widgetColors = reminderTools.getWidgetColors(100 - settings.getWidgetTransparency());

        final int themeID = settings.getWidgetTheme();
        switch (themeID) {
            // Default is listed with the light themes, so an unknown theme id counts as light.
            default:
            case R.style.Theme_COLReminder_Material_Light:
            case R.style.Theme_COLReminder_Material_Light_Green:
                lightTheme = true;
                break;
            case R.style.Theme_COLReminder_Material_Black:
            case R.style.Theme_COLReminder_Material_Dark:
            case R.style.Theme_COLReminder_Material_Dark_Green:
                lightTheme = false;
                break;
        }

        // Runs after widgetColors and lightTheme are set, since getViewAt reads all three.
        loadReminders();
        // Puts back the caller's identity so later binder work is attributed to the caller again.
        Binder.restoreCallingIdentity(identityToken);
    }

    @Override
    public void onDestroy() {
    }

}
