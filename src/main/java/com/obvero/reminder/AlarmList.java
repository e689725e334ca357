/*
 * A dialog-style activity that shows the alarm list when it is created. The dialog's result
 * decides what happens next: cancel closes the activity, and snooze loads reminders from the
 * database. Depending on a preference, it then either asks for a snooze time or snoozes everything
 * at once by a preset number of minutes. The snoozes for all reminders run as Observables merged
 * into one stream, on the io scheduler. Errors are logged on the main thread, and the activity
 * finishes without waiting for them to complete.
 */
package com.obvero.reminder;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import app.common.ReminderNotifier;
import app.common.ReminderPreferences;
import app.contacts.ReminderTools;
import app.dialogs.AlarmListDialog;
import app.dialogs.SnoozeDialog;
import app.model.ReminderModel;
import app.reminder.database.ReminderDatabase;

import io.reactivex.Observable;
import io.reactivex.Observer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;
import logging.Logger;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmList extends AppCompatActivitySplit
    implements AlarmListDialog.OnAlarmResultListener, SnoozeDialog.SnoozeListener {

  private AlarmListDialog alarmListDialog;
  /**
   * Set before the snooze starts, so a cancel result that arrives later no longer finishes the
   * activity.
   */
  private boolean snoozed = false;
  /**
   * Filled only in loadAndSnooze, so snoozeAll and onSnoozeTime need it loaded first. The snooze
   * dialog is shown only after loading, which keeps that order.
   */
  private ArrayList<ReminderModel> reminders;

  private void loadAndSnooze() {
    ReminderPreferences reminderPreferences = new ReminderPreferences(this);

    ReminderDatabase rda = new ReminderDatabase(this);
    reminders = rda.getRemindersByTypes(3, null);

    if (reminderPreferences.isSnoozeTimePicker()) {
      showSnoozeDialog();
    } else {
      int snoozeMinutes = reminderPreferences.getSnoozeTime();
      // With no picker, every reminder is snoozed by the stored number of minutes counted from
      // now.
      scheduleSnooze(snoozeMinutes);
      // Nothing is left to show once every reminder is snoozed.
      finish();
    }
  }

  private void scheduleSnooze(int snoozeMinutes) {
    Calendar calendar = Calendar.getInstance();
    // Example: 10 minutes at 14:05 gives a snooze time of 14:15.
    calendar.add(Calendar.MINUTE, snoozeMinutes);
    snoozeAll(calendar);
  }

  /**
   * Every reminder is snoozed to the same absolute time. merge subscribes to all the snooze calls
   * together; an error from any one ends the merged stream and is logged once.
   */
  private void snoozeAll(Calendar calendar) {
    ArrayList<Observable<Void>> snoozeObservables =
        new ArrayList<Observable<Void>>(reminders.size());
    ReminderNotifier reminderNotifier = new ReminderNotifier(this);
    for (ReminderModel r : reminders) {
      Observable<Void> snoozeObservable = reminderNotifier.snoozeAsync(r,
          calendar.getTimeInMillis());
      snoozeObservables.add(snoozeObservable);
    }
    Observable.merge(snoozeObservables)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(createSnoozeCallback());
  }

  /**
   * Only errors are handled; the other callbacks ignore completion and values.
   */
  private Observer createSnoozeCallback() {
    return new Observer<Void>() {
      @Override
      public void onSubscribe(Disposable disposable) {
      }

      @Override
      public void onNext(Void param) {
      }

      @Override
      public void onComplete() {
      }

      @Override
      public void onError(Throwable error) {
        Logger.error("Alarmlist", "Error on snoozing from AlarmList.");
        Logger.error("Alarmlist", Log.getStackTraceString(error));
      }
    };
  }

  private void showSnoozeDialog() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    SnoozeDialog snoozeDialog = new SnoozeDialog();
    snoozeDialog.show(fragmentManager, "snooze_dialog");
  }

  @Override
  public void onSnoozeTime(int style, long timeInMillis) {
    Calendar calendar = Calendar.getInstance();
    switch (style) {
      case 0:
        // Snooze one time
        calendar.setTimeInMillis(timeInMillis);
        snoozeAll(calendar);
        break;
      case 1:
        // Snooze daily
        ReminderNotifier reminderNotifier = new ReminderNotifier(this);
        Calendar curTime = Calendar.getInstance();
        ArrayList<Observable<Void>> snoozeObservables =
            new ArrayList<Observable<Void>>(reminders.size());
        for (ReminderModel r : reminders) {
          // Starts from the reminder's own time of day and adds one day at a time until the result
          // is later than now. Example: a time of 08:00 yesterday, checked at 14:00 today, gives
          // 08:00 today, still not later, and then 08:00 tomorrow. The calendar is reset for each
          // reminder, so reusing it is harmless.
          calendar.setTimeInMillis(r.getNowTime());
          while (calendar.compareTo(curTime) != 1) {
            calendar.add(Calendar.DATE, 1);
          }
          Observable<Void> snoozeObservable = reminderNotifier.snoozeAsync(r,
              calendar.getTimeInMillis());
          snoozeObservables.add(snoozeObservable);
        }
        Observable.merge(snoozeObservables)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(createSnoozeCallback());
    }

    // Finish the activity after snoozing.
    finish();
  }

  @Override
  public void onSnoozeDuration(int hours, int minutes, int style, int id) {
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    switch (requestCode) {
      case 0:
        // Request code 0 refreshes the dialog's alarm list when a launched activity returns; it
        // relies on onCreate having created alarmListDialog.
        alarmListDialog.refreshAlarms();
        break;

      default:
        break;
    }
  }

  @Override
  public void onAlarmResult(int result) {
    switch (result) {

      // Cancel
      case DialogInterface.BUTTON_NEGATIVE:
        if (!snoozed) {
          finish();
        }
        break;

      // Snooze
      case DialogInterface.BUTTON_POSITIVE:
        snoozed = true;
        loadAndSnooze();
        break;

      default:
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The theme is applied before super.onCreate, so it is in place before any views are created.
    ReminderTools reminderTools = new ReminderTools(this);
    reminderTools.applyTheme(this, ReminderTools.ThemeTarget.DIALOG_ALERT);
    super.onCreate(savedInstanceState);

    FragmentManager fragmentManager = getSupportFragmentManager();
    alarmListDialog = AlarmListDialog.newInstance();
    alarmListDialog.show(fragmentManager, "alarmlist_dialog");
  }
}
