/*
 * Shows the platform time picker preset to the hour and minute of the key_date argument, in 12- or
 * 24-hour mode from preferences. It returns that same date with the chosen time and zero seconds
 * and milliseconds. The result and the fragment tag go to the listener set through setListener, or
 * else to the host activity cast to TimeSetHost.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import app.common.ReminderPreferences;

public class TimePickerFragment extends DialogFragment implements
		TimePickerDialog.OnTimeSetListener
{
	private Calendar calendar;
	private long dateMillis;
	private TimeSetListener listener;
	private Activity activity;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Kept in a field because onTimeSet edits this same calendar, which keeps the date part of
		// key_date.
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateMillis);
		int hour = 0;
		int minute = 0;
		ReminderPreferences pr = new ReminderPreferences(activity);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);

		Dialog timepicker;
		timepicker = new TimePickerDialog(activity, this, hour, minute, pr.isTimeFormat24h());
		timepicker.setTitle("");

		return timepicker;
	}

	public void setListener(TimeSetListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		dateMillis = getArguments().getLong("key_date");
		activity = getActivity();
	}

	@Override
	public void onTimeSet(TimePicker timePicker, int hour, int minute)
	{
		// For example, key_date at 14:37:12 and a pick of 9:05 give 09:05:00.000 on the same day.
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		if (listener != null)
		{
			this.listener.onDateTimeSet(getTag(), calendar.getTimeInMillis());
		}
		else
		{
			((TimeSetHost) activity).onDateTimeSet(getTag(), calendar.getTimeInMillis());
		}
	}

	public interface TimeSetHost
	{
		public void onDateTimeSet(String tag, long dateTimeInMillis);
	}
	public interface TimeSetListener
	{
		public void onDateTimeSet(String tag, long dateTimeInMillis);
	}
}
