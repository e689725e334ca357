/*
 * Binds the rows of a reminders cursor to list item views. newView inflates a row, looks up its
 * child views once into a ReminderViewHolder and stores that holder as the row's tag. bindView
 * reads the current cursor row and updates that holder's views: the due time, a countdown or
 * overdue text, repeat info, priority stars, the type icon, the hint, and either plain text or an
 * image area. The adapter shares the holder, the default text color and a lazily created
 * ContactHelper across calls. It relies on the owning activity for settings, formatting helpers
 * and click listeners.
 */
package com.obvero.reminder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obvero.reminder.helper.COLContact;
import com.obvero.reminder.helper.ContactHelper;
import com.obvero.reminder.helper.ReminderUtils;

import java.util.Calendar;

public class COLReminder$RemindersCursorAdapter extends SimpleCursorAdapter {

	/**
	 * Overwritten by every newView and bindView call, so it only refers to the row touched last;
	 * each row's own holder lives in that row's tag.
	 */
	private ReminderViewHolder holder;
	/**
	 * Captured in newView from the newest row's tvTextLine; bindView puts it back on timeUntilText
	 * so a recycled row that was shown red as overdue returns to normal.
	 */
	private ColorStateList defaultTextColor;
	private ContactHelper contactHelper;
	private COLContact contact;
	private Uri reminderUri;
	private Uri photoUri;
	private LinearLayout leftContent;
	/**
	 * Also receives the rowLayout of the last image row bound.
	 */
	final COLReminder activity;

	public COLReminder$RemindersCursorAdapter(COLReminder activity, Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.activity = activity;
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {

		// Get values from Cursor at specified column-index
		long rTime = cursor.getLong(cursor.getColumnIndex("rtime"));
		String rText = cursor.getString(cursor.getColumnIndex("rtext"));
		String rHint = cursor.getString(cursor.getColumnIndex("rhint"));
		int rType = cursor.getInt(cursor.getColumnIndex("type"));
		int rRepeating = cursor.getInt(cursor.getColumnIndex("repeating"));
		int rRepeat_Count = cursor.getInt(cursor.getColumnIndex("repeatcount"));
		String rRepeat_Days = cursor.getString(cursor.getColumnIndex("repeatdays"));
		int rPrio = cursor.getInt(cursor.getColumnIndex("prio"));
		long rId = cursor.getLong(cursor.getColumnIndex("_id"));
		// A null ruri column makes Uri.parse throw NullPointerException; mapping it to Uri.EMPTY
		// lets the image branch below treat the row as having no contact.
		try {
			reminderUri = Uri.parse(cursor.getString(cursor.getColumnIndex("ruri")));
		} catch (NullPointerException ex) {
			Log.e("COLReminder", "Picture Uri is null!", ex);
			reminderUri = Uri.EMPTY;
		}
		try {
			photoUri = Uri.parse(cursor.getString(cursor.getColumnIndex("picture")));
		} catch (NullPointerException ex) {
			Log.e("COLReminder", "Picture Uri is null!", ex);
			photoUri = Uri.EMPTY;
		}
		// Bind values to view
		holder = (ReminderViewHolder) row.getTag();
		holder.timeText.setText(ReminderUtils.formatDateTime(
				activity.getApplicationContext(), rTime, true));
		// Compared against the current clock at bind time, so a reminder due exactly now already
		// counts as overdue.
		if (rTime > Calendar.getInstance().getTimeInMillis()) {
			// reminder time has not passed yet
			holder.timeUntilText.setText(ReminderUtils
					.formatTimeUntil(activity.getApplicationContext(), rTime, false));
			holder.timeUntilText.setTextColor(defaultTextColor);
		} else {
			// reminder's time has passed --> overdue
			holder.timeUntilText.setText(activity.getString(R.string.overdue_since)
					+ " "
					+ ReminderUtils.formatTimeUntil(activity.getApplicationContext(),
							rTime, true));
			holder.timeUntilText.setTextColor(Color.RED);
		}
		// A repeating value of 0 means no repeat; the else branch hides and clears the views so a
		// recycled row drops any earlier repeat text.
		if (rRepeating != 0) {
			holder.repeatIcon.setVisibility(View.VISIBLE);
			holder.repeatText.setVisibility(View.VISIBLE);
			holder.repeatText.setText(activity.licenseManager.formatRepeat(context,
					rRepeating, rRepeat_Count, rRepeat_Days));
		} else {
			// Hide repeat view, no repeating reminder
			holder.repeatIcon.setVisibility(View.GONE);
			holder.repeatText.setVisibility(View.GONE);
			holder.repeatText.setText("");
		}
		holder.ratingBar.setRating(rPrio);
		// A priority of 0 hides the bar entirely instead of showing zero stars.
		if (rPrio == 0) {
			holder.ratingBar.setVisibility(View.GONE);
		} else {
			holder.ratingBar.setVisibility(View.VISIBLE);
		}

		// Set desired image for the different reminder-types
		switch (rType) {

		// misc
		case 0:
			holder.typeIcon.setImageResource(R.drawable.ic_misc);
			break;

		// parking
		case 1:
			holder.typeIcon.setImageResource(R.drawable.ic_parking);
			break;

		// phone
		case 2:
			holder.typeIcon.setImageResource(R.drawable.ic_phone);
			break;

		}

		// Hidden first, so an empty hint leaves the second line hidden even on a recycled row.
		holder.textLine2.setVisibility(View.GONE);
		if (!rHint.equals("")) {
			holder.textLine2.setText(rHint);
			holder.textLine2.setVisibility(View.VISIBLE);
		}

		// change text color for light theme
		if (activity.settings.getThemeId() == R.style.Theme_COLDefault_Light ||
				activity.settings.getThemeId() == R.style.Theme_COLDefault_Holo_Light) {
			holder.textLine.setTextColor(Color.BLACK);
			holder.textLine2.setTextColor(Color.BLACK);
			holder.textLineImage.setTextColor(Color.BLACK);
		}

		// Both URIs must be empty for a plain-text row. Clearing the listener, clickability and
		// background undoes the setup a recycled image row may carry.
		if (photoUri.equals(Uri.EMPTY) && reminderUri.equals(Uri.EMPTY)) {
			// no image
			holder.textLine.setVisibility(View.VISIBLE);
			holder.textLine.setText(rText);
			holder.imageLayout.setVisibility(View.GONE);
			holder.textLineImage.setVisibility(View.GONE);
			LinearLayout plainRow = (LinearLayout) row.findViewById(R.id.llRow);
			plainRow.setOnClickListener(null);
			plainRow.setClickable(false);
			plainRow.setFocusable(false);
			plainRow.setBackgroundResource(0);
		} else {
			// has image
			holder.imageLayout.setVisibility(View.VISIBLE);
			holder.textLineImage.setVisibility(View.VISIBLE);
			holder.textLine.setVisibility(View.GONE);
			holder.textLineImage.setText(rText);
			// A custom photo takes precedence when both a photo and a contact URI are set.
			if (!photoUri.equals(Uri.EMPTY)) {
				// custom reminder Photo
				holder.contactBadge.setVisibility(View.GONE);
				holder.photoView.setVisibility(View.VISIBLE);
				holder.photoView.setImageURI(activity.licenseManager
						.getPhotoUri(photoUri));
				holder.photoView.setClickable(true);
				holder.photoView.setFocusable(true);
				// The reminder id is attached to the photo view as a Long tag.
				holder.photoView.setTag(Long.valueOf(rId));
				holder.photoView.setOnClickListener(activity.createPhotoClickListener());
			} else if (!reminderUri.equals(Uri.EMPTY)) {
				// contact image
				if (contactHelper == null) {
					contactHelper = new ContactHelper(context);
				}
				contact = contactHelper.getContact(reminderUri);
				holder.photoView.setVisibility(View.GONE);
				holder.contactBadge.setVisibility(View.VISIBLE);
				holder.contactBadge.assignContactUri(reminderUri);
				holder.contactBadge.setImageBitmap(contact.getPhoto());
				holder.contactBadge.setClickable(true);
				holder.contactBadge.setFocusable(true);
			}
			// The activity's shared rowLayout field is reassigned on each image row. Below SDK 11
			// the platform list selector is used; otherwise the bundled holo selector is used.
			activity.rowLayout = (LinearLayout) row.findViewById(R.id.llRow);
			activity.rowLayout.setClickable(true);
			activity.rowLayout.setFocusable(true);
			if (ReminderUtils.getSdkVersion() < 11) {
				activity.rowLayout.setBackgroundResource(android.R.drawable.list_selector_background);
			} else {
				activity.rowLayout.setBackgroundResource(R.drawable.list_selector_holo_light);
			}
			activity.rowLayout.setOnClickListener(activity.createRowClickListener());
		}

		// Written last, so the row's tag always carries the id of the reminder it currently shows.
		holder.reminderId = rId;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// Each inflated row gets its own holder, attached with setTag below so bindView can get it
		// back with getTag.
		holder = new ReminderViewHolder();

		View row = LayoutInflater.from(context).inflate(
				R.layout.main_reminders_item, parent, false);

		leftContent = (LinearLayout) row.findViewById(R.id.llLeftContent);

		// In the dark themes, the left column gets a dark gray background.
		if (activity.settings.getThemeId() == R.style.Theme_COLDefault_Holo_Dark ||
				activity.settings.getThemeId() == R.style.Theme_COLDefault) {
			leftContent.setBackgroundColor(Color.parseColor("#1C1C1C"));
		}

		holder.imageLayout = (LinearLayout) row.findViewById(R.id.llImage);
		holder.textLine = (TextView) row.findViewById(R.id.tvTextLine);
		defaultTextColor = holder.textLine.getTextColors();
		holder.textLineImage = (TextView) row.findViewById(R.id.tvTextLineImage);
		holder.textLine2 = (TextView) row.findViewById(R.id.tvTextLine2);
		holder.timeText = (TextView) row.findViewById(R.id.tvTime);
		holder.timeUntilText = (TextView) row.findViewById(R.id.tvTimeUntil);

		holder.repeatText = (TextView) row.findViewById(R.id.tvRepeat);
		holder.repeatIcon = (ImageView) row.findViewById(R.id.ivRepeat);
		holder.typeIcon = (ImageView) row.findViewById(R.id.ivReminderType);

		holder.photoView = (ImageView) row.findViewById(R.id.ivPhoto);
		holder.contactBadge = (QuickContactBadge) row.findViewById(R.id.qcbImage);

		holder.ratingBar = (RatingBar) row.findViewById(R.id.rbPrio);

		// Stays 0 until bindView stores the real id.
		holder.reminderId = 0L;

		row.setTag(holder);

		return row;
	}

	// Only unregister non-null observers
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Null observers are ignored rather than passed on to the base class.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
}
