/*
 * Confirms cancelling one countdown reminder, whose id comes from the "id" intent extra. On
 * confirmation it cancels the countdown's notification and alarm and those of the reminder. It
 * then marks the reminder deleted, removes its pre-alarms and cancels their notifications and
 * alarms. Every dialog result finishes the activity.
 */
package com.obvero.reminder;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import app.common.ReminderNotifier;
import app.contacts.ReminderTools;
import app.dialogs.YesNoDialog;
import app.model.Reminder;
import app.model.ReminderModel;
import app.reminder.database.PreAlarmDao;
import app.reminder.database.ReminderDatabase;

import java.util.ArrayList;

public class COLCountDownDialog  extends AppCompatActivitySplit implements YesNoDialog.YesNoActivityListener {

	/**
	 * -1 until an "id" extra is read; with no extras the activity stays open without a dialog.
	 */
	int alarmId = -1;
	private final String tag = "COLCountDownDialog";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		ReminderTools reminderTools = new ReminderTools(this);
		reminderTools.applyTheme(this, ReminderTools.ThemeTarget.DIALOG);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_countdown);

		Bundle extras = getIntent().getExtras();
		if (extras==null) {
			Log.e(tag,"No extras are given in COLCountDownDialog.class");
			return;
		}
		if (extras.containsKey("id")) {
			alarmId = extras.getInt("id");


			// Shown only on first creation, because after recreation the FragmentManager restores
			// the dialog that is already showing.
			if (savedInstanceState == null) {
				YesNoDialog yesNoDialog = new YesNoDialog();
				yesNoDialog.show(getSupportFragmentManager(), "dialogCountDownCancel");
			}

		}
	}

  @Override
  public void onDialogResult(String key, int result) {
    switch (result) {

      // Confirm cancel
      case DialogInterface.BUTTON_POSITIVE:
        ReminderDatabase rda =
            new ReminderDatabase(getApplicationContext());
        ReminderModel manualCountdown = rda.getReminder(alarmId);

        // The countdown notification and the reminder itself each have their own id, so both sets
        // of notification and alarm are cancelled.
        int nid = rda.getCountDownNotificationId(alarmId);
        ReminderNotifier reminderNotifier =
            new ReminderNotifier(getApplicationContext());
        reminderNotifier.cancelNotification(nid);
        reminderNotifier.cancelAlarm(nid);

        reminderNotifier.cancelNotification(manualCountdown.getUid());
        reminderNotifier.cancelAlarm(manualCountdown.getUid());

        rda.markDeleted(manualCountdown.getId());

        PreAlarmDao preAlarmDao = new PreAlarmDao(this);
        ArrayList<Reminder> preAlarms = preAlarmDao.getAllByReminderId(manualCountdown.getId());
        if (preAlarms!=null) {
          // The pre-alarm rows are deleted before the loop, which still works because the list is
          // already in memory.
          preAlarmDao.deleteByReminderId(manualCountdown.getId());
          for (Reminder reminder : preAlarms){
            reminderNotifier.cancelNotification(reminder.getEffectiveId());
            reminderNotifier.cancelAlarm(reminder.getEffectiveId());
          }
        }

        finish();
        break;

      // Cancel
      case DialogInterface.BUTTON_NEGATIVE:
        finish();
        break;

      default:
        finish();
        break;
    }
  }
}
