/*
 * Shows one reminder that has gone off in a dialog-style screen and lets the user dismiss, snooze,
 * edit, call, text or message its contact. The intent's "id" extra picks the reminder.
 * initReminder reads the extras, loadReminder fetches the model on an io thread, and
 * bindReminderViews fills the layout on the main thread; after that an optional "mode" extra can
 * run an action at once. Dismiss and snooze go through ReminderNotifier, either inline or inside
 * Observables whose disposables sit in one CompositeDisposable cleared in onDestroy. A local
 * broadcast receiver closes the screen when a matching notify ID arrives, and left/right arrows
 * step through the fired reminders by calling initReminder again.
 */
package com.obvero.reminder;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import app.common.ReminderNotifier;
import app.common.ReminderPreferences;
import app.reminder.database.PreAlarmDao;
import app.reminder.database.ReminderDatabase;
import app.dialogs.SnoozeDialog;
import app.dialogs.YesNoDialog;
import app.contacts.ContactHelper;
import app.contacts.ContactInfo;
import app.contacts.DateHelper;
import app.contacts.ReminderTools;
import logging.Logger;
import app.model.Reminder;
import app.model.ReminderModel;
import app.model.RepeatModel;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;
import java.util.Calendar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Implements SnoozeListener so the snooze picker answers through onSnoozeTime, and
 * YesNoActivityListener so the move-to-history confirmation answers through onDialogResult.
 */
public class COLDialog extends AppCompatActivitySplit implements SnoozeDialog.SnoozeListener,
        YesNoDialog.YesNoActivityListener {
    private final String TAG = "COLDialog";
    /**
     * Id of the reminder on screen, taken from the intent's "id" extra (-100 when absent) or from
     * the arrow list; every dismiss, snooze, edit and contact action uses it.
     */
    private int reminderId;
    /**
     * Stays -1 unless the intent carries "preId" and the shown reminder is the intent's "id". Any
     * value above -1 makes dismiss act on the pre-alarm instead of the reminder.
     */
    private int preId = -1;
    /**
     * Position of reminderId inside reminderIds, set in updateNavigation and wrapped around at
     * both ends by the arrow handlers.
     */
    private int currentIndex;
    private ImageButton leftButton, rightButton;
    private TextView counterView;
    private View headerView;
    /**
     * Pre-alarm record loaded by PreAlarmDao when preId is set, otherwise null; while set, dismiss
     * cancels its notification by getEffectiveId, the delete-on-dismiss row is hidden and parking
     * reminders show the remaining time.
     */
    private Reminder preReminder;
    private ReminderPreferences preferences;
    /**
     * Intent extras kept so loadReminder can read "mode" after the asynchronous load returns.
     */
    private Bundle extras;
    /**
     * Set from the "coming_from_show_popup" extra; when true, bindReminderViews hides the arrows
     * and counter.
     */
    private boolean comingFromPopup = false;
    private ReminderTools themeHelper;
    private ReminderDatabase database;
    private LocalBroadcastManager broadcastManager;
    private CompositeDisposable disposables;
    private ReminderNotifier reminderManager;
    private ReminderModel reminder;
    private RepeatModel repeatModel;
    /**
     * Raw list from getFiredOffReminderIds; the arrow handlers cast its elements to int before
     * passing them to initReminder.
     */
    private ArrayList reminderIds;
    /**
     * True when the activity was recreated from a state holding "rotation_happen", which stops the
     * "mode" action from running a second time.
     */
    private boolean rotationHappened = false;

    /**
     * Builds an Intent to call contact notification information's phone number.
     */
    private View.OnClickListener createCallClickListener() {
        // The lambda defers to callContact, so the permission check happens on each tap.
        return v -> callContact();

    }

    /**
     * Creates a listener that dismisses the reminder.
     */
    private View.OnClickListener createDismissClickListener() {
        return v -> {
            // A short tap dismisses without moving to history; the long press on the same button
            // asks first and then passes true.
            dismissReminder(false);
        };
    }

    /**
     * With preId above -1 only the pre-alarm notification is cancelled and the reminder itself is
     * left alone; otherwise the notifier dismisses reminderId. The notifier call runs inside
     * Observable.create, so anything it throws goes to onError, which only logs, and the dialog
     * stays open.
     */
    private void dismissReminder(boolean moveToHistory) {
        Observable dismisser = Observable.create(subscriber -> {
            if (preId > -1) {
                reminderManager.cancelNotification(preReminder.getEffectiveId());
            } else
                reminderManager.dismissReminder(reminderId, moveToHistory);
            // Emitting true is what closes the screen: onNext calls onSuccess, which sets
            // RESULT_OK and finishes; onComplete only logs.
            subscriber.onNext(true);
            subscriber.onComplete();
        });
        Observer dismissReminderObserver = new Observer() {
            @Override
            public void onSubscribe(Disposable d) {
                // Registering the disposable lets onDestroy's clear() cut off a dismiss that is
                // still running.
                disposables.add(d);
            }

            // Not an Observer callback; it runs only through onNext below.
            public void onSuccess(Boolean dismiss) {
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onComplete() {
                Logger.info(TAG, "Dismiss Reminder completed!");
            }

            @Override
            public void onError(Throwable e) {
                Logger.error(TAG, "Dismiss Reminder problem: " + e.getMessage());
                Logger.error(TAG, Log.getStackTraceString(e));
            }

            @Override
            public void onNext(Object value) {
                onSuccess((Boolean) value);
            }
        };
        // The notifier and database work runs on the io scheduler, and results come back on the
        // main thread so finish() and setResult run on the UI thread.
        dismisser
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(dismissReminderObserver);
    }

    /**
     * Asks the user whether to move the reminder to the history
     */
    private View.OnLongClickListener createMoveToHistoryListener() {
        // Opens the yes/no dialog under the tag "dlgMovingToHistory"; the answer comes back in
        // onDialogResult.
        return v -> {
            // returns boolean. If true LongClick will not trigger OnClick-event
            YesNoDialog.newInstance().show(this.getSupportFragmentManager(), "dlgMovingToHistory");
            // Returning true consumes the long press, so the plain dismiss click does not fire as
            // well.
            return true;
        };
    }

    /**
     * Edit a Notification by user request
     */
    private View.OnClickListener createEditClickListener() {
        return v -> {
            Intent editIntent = new Intent(this, ReminderActivity.class);
            // Types 0, 1 and 2 are copied into the "view" extra; any other type, for example 5,
            // starts the editor with no "view" extra.
            switch (reminder.getType()) {
                case 0:
                    editIntent.putExtra("view", 0);
                    break;
                case 1:
                    editIntent.putExtra("view", 1);
                    break;
                case 2:
                    editIntent.putExtra("view", 2);
                    break;
            }
            // Pass the Reminder ID to the Edit Reminder Activity
            editIntent.putExtra("id", reminderId);
            startActivity(editIntent);
            // Finishing after startActivity keeps this dialog from staying underneath the editor.
            finish();
        };
    }

    /**
     * Replys with SMS to the given number
     */
    private View.OnClickListener createSmsClickListener() {
        return v -> sendSms();
    }

    /**
     * Snooze a Notification
     */
    private View.OnClickListener createSnoozeClickListener() {
        return v -> snoozeReminder();
    }

    /**
     * Calls the Contact. Asks for permissions if needed
     */
    private void callContact() {
        // When CALL_PHONE is denied, permission is requested with request code 0 and nothing else
        // happens; onRequestPermissionsResult calls this method again once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
            String[] permissions = {Manifest.permission.CALL_PHONE
            };
            ActivityCompat.requestPermissions(this, permissions, 0);
        } else {
            // The reminder is dismissed before the call starts, so it stays dismissed even if the
            // call screen fails to open; both failure kinds show a toast and the dialog still
            // finishes.
            reminderManager.dismissReminder(reminderId, false);
            // The number is URI-encoded, so "+49 123" becomes "tel:%2B49%20123" and characters
            // such as '#' do not cut the URI short.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(reminder.getContactNumber())));
            try {
                startActivity(intent);
            } catch (SecurityException se) {
                Toast.makeText(this,
                        this.getResources().getString(R.string.error_no_permission_dial) + " [" + se.getMessage() + "]",
                        Toast.LENGTH_LONG).show();
            } catch (ActivityNotFoundException ae) {
                Toast.makeText(this, R.string.error_noactivity, Toast.LENGTH_LONG).show();
            }
            setResult(Activity.RESULT_OK);
            finish();
        }

    }

    /**
     * Creates and returns a WhatsApp listener
     */
    private View.OnClickListener createWhatsAppClickListener() {
        return v -> sendWhatsApp();
    }

    /**
     * Asks PackageManager for the messenger package; NameNotFoundException means it is not
     * installed. bindReminderViews uses the answer to hide that button for contact and birthday
     * reminders.
     */
    private boolean isWhatsAppInstalled() {
        boolean waInstalled;
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
            waInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            waInstalled = false;
        }
        return waInstalled;
    }

    /**
     * Creates a Image Click Listener. Shows the full Image
     */
    private View.OnClickListener createPictureClickListener() {
        return v -> {
            // The URI is read again from the database by reminderId instead of from the loaded
            // model.
            Uri originalUri = database.getPictureUri(reminderId);
            // This is a reference comparison, so only the Uri.EMPTY instance itself counts as
            // having no picture.
            if (originalUri == Uri.EMPTY) {
                Logger.error(TAG, "No Picture Uri found!");
                return;
            }
            try {
                this.themeHelper.openImage(originalUri);
            } catch (IllegalArgumentException e) {
                // openImage can throw IllegalArgumentException for a URI it cannot open; a
                // snackbar anchored on the header reports it and the dialog stays open.
                Snackbar.make(headerView, "Error, can't show image!", Snackbar.LENGTH_SHORT).show();
                Logger.error(TAG,
                        "Crash on show Image " +
                                originalUri.toString(), e);
                Logger.error(TAG, Log.getStackTraceString(e));
            }
        };
    }

    /**
     * Sends SMS to the phone number of this reminder
     */
    private void sendSms() {
        // The reminder is dismissed first, so it is gone even if no SMS app can take the intent;
        // the dialog then finishes whatever happens.
        reminderManager.dismissReminder(reminderId, false);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            intent.setData(Uri.parse("sms:" + reminder.getContactNumber()));
            // Contact reminders (type 2) prefill the body with the hint when it is non-empty,
            // birthday reminders (type 5) with the reminder text, and other types open with an
            // empty body.
            if (reminder.getType() == 2 && reminder.getHint().length() > 0)
                intent.putExtra("sms_body", reminder.getHint());
            if (reminder.getType() == 5)
                intent.putExtra("sms_body", reminder.getText());
            startActivity(intent);
        } catch (SecurityException se) {
            Toast.makeText(this,
                    this.getResources().getString(R.string.error_no_permission_dial) + " [" + se.getMessage() + "]",
                    Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException ae) {
            Toast.makeText(this, R.string.error_noactivity, Toast.LENGTH_LONG).show();
        }
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Sends WhatsApp message to this contact number. Shows a message if WhatsApp is not installed
     */
    private void sendWhatsApp() {
        String toNumber = reminder.getContactNumber();
        // Plus signs and spaces are stripped for the "jid" extra, so "+49 170 1234" becomes
        // "491701234".
        toNumber = toNumber.replace("+", "").replace(" ", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // setAction replaces ACTION_MAIN, so the intent is a plain-text send; an empty hint is
        // sent as a single space.
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(
                Intent.EXTRA_TEXT,
                reminder.getHint().length() != 0 ?
                        reminder.getHint() : " "
        );
        intent.putExtra("jid", toNumber + "@s.whatsapp.net");
        // Limiting the intent to one package makes startActivity throw ActivityNotFoundException
        // when that app is missing.
        intent.setPackage("com.whatsapp");
        try {
            startActivity(intent);
            // Unlike the call and SMS paths, the reminder is dismissed and the dialog finished
            // only after the send screen has opened; on failure the reminder stays active and a
            // toast appears.
            reminderManager.dismissReminder(reminderId, false);
            setResult(Activity.RESULT_OK);
            finish();
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, "WhatsApp not installed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Subscribes to the database observable on the io scheduler and handles emissions on the main
     * thread. Each emitted model goes to onSuccess, which binds the views and may run the "mode"
     * action; a completion with no matching model ends in onSuccess(null).
     */
    private void loadReminder(int id) {
        Observable getter = database.getReminderObservable(id);
        Observer getReminderObserver = new Observer() {
            @Override
            public void onSubscribe(Disposable d) {
                disposables.add(d);
            }

            public void onSuccess(ReminderModel reminderModel) {
                reminder = reminderModel;
                if (reminder != null) {
                    // The RepeatModel must exist before bindReminderViews, which builds the repeat
                    // text from it.
                    repeatModel = new RepeatModel(reminder);
                    bindReminderViews(reminder);
                    // Run the action requested by the mode extra
                    if (!rotationHappened && extras.containsKey("mode")) {
                        int mode = extras.getInt("mode");
                        // 3 snoozes for the settings time, 7 for 60 minutes and 6 for 30 minutes;
                        // 4 and 5 move to the next future occurrence of the original time; 1
                        // dismisses, 2 calls and 0 opens the picker or snoozes by settings. Any
                        // other value just shows the dialog.
                        switch (mode) {
                            case 3:
                                snoozeForMinutes(-1);
                                break;
                            case 7:
                                snoozeForMinutes(60);
                                break;
                            case 6:
                                snoozeForMinutes(30);
                                break;
                            case 4:
                                snoozeForMinutes(-2);
                                break;
                            case 5:
                                snoozeForMinutes(-2);
                                break;
                            case 1:
                                dismissReminder(false);
                                break;
                            case 2:
                                callContact();
                                break;
                            case 0:
                                snoozeReminder();
                                break;
                        }
                    }
                } else {
                    // Covers both a null emission and a completion that brought no model for this
                    // id.
                    Logger.warning(TAG, "Reminder with ID " +
                            reminderId + " not found!");
                    // Info with ID
                    Toast.makeText(COLDialog.this, "Error: Reminder not found ("
                            + reminderId + "). Already deleted?", Toast.LENGTH_LONG).show();
                    finish();
                }
            }

            @Override
            public void onComplete() {
                Logger.info(TAG, "Loading Reminder completed!");
                // A deleted reminder emits no model, only the completion.
                if (reminder == null || reminder.getId() != id) {
                    onSuccess(null);
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.error(TAG, "Loading Reminder problem: " + e.getMessage());
                Logger.error(TAG, Log.getStackTraceString(e));
            }

            @Override
            public void onNext(Object value) {
                onSuccess((ReminderModel) value);
            }
        };
        getter
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getReminderObserver);

    }

    /**
     * With 0 or 1 fired reminders the arrows and counter are hidden, since there is nothing to
     * step to.
     */
    private void setNavigationVisible(int numberFiredOff) {
        if (numberFiredOff <= 1) {
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
            counterView.setVisibility(View.GONE);
        } else {
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);
            counterView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For more than one fired reminder it reloads the id list and finds the current position: with
     * ids [4, 9, 12] and reminderId 9 the index is 1 and the counter shows 2 of 3. If the id is
     * missing, indexOf gives -1 and the counter shows 0.
     */
    private void updateNavigation(int numberFiredOff) {
        setNavigationVisible(numberFiredOff);
        if (numberFiredOff > 1) {
            // find current index position to enable next and previous buttons
            this.reminderIds = database.getFiredOffReminderIds();
            this.currentIndex = reminderIds.indexOf(reminderId);
            counterView.setText(getString(R.string.x_of_xx, this.currentIndex + 1, numberFiredOff));
        }
    }

    /**
     * Reads the intent extras and loads the reminder with the given ID
     */
    private void initReminder(int updateId) {
        // Runs at startup, on a new intent and on each arrow tap; it opens a new ReminderDatabase
        // every time.
        this.reminderId = updateId;
        database = new ReminderDatabase(this);
        Intent i = getIntent();
        extras = i.getExtras();
        // Pre-alarm state is reset on every call so that it does not carry over to a different
        // reminder.
        preId = -1;
        preReminder = null;
        if (extras != null) {
            // The pre-alarm applies only while the shown id equals the intent's "id", so arrowing
            // to another reminder shows that one as a normal reminder.
            if (extras.containsKey("preId") && updateId == i.getIntExtra("id", -100)) {
                preId = extras.getInt("preId");
                preReminder = new PreAlarmDao(this).getById(preId);
            }
            comingFromPopup = extras.getBoolean("coming_from_show_popup", false);
            // The load runs only when extras exist; with no extras the dialog closes at once.
            loadReminder(updateId);
        } else {
            Logger.warning(TAG, "No extras --> No Reminder ID sent!");
            finish();
        }
    }


    private void wakeScreen() {
        // Runs only above Android 9 (API 29 and later) and only when the user turned the
        // preference on; it shows the dialog over the lock screen, wakes the display and asks the
        // system to dismiss the keyguard.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P) {
            if (preferences.isTurnOnScreen()) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if (keyguardManager != null) keyguardManager.requestDismissKeyguard(this, null);
            }
        }
    }

    /**
     * Creates the window labels to display text for this notification
     * Inserts the text
     * Adds a long click Listener to the Dismiss Button
     * Creates the Contact Image and adds a click Listener
     */
    private void bindReminderViews(ReminderModel reminder) {
        // Called on every load, including arrow navigation, so it first resets each view's
        // visibility and listeners and then lets the type switch below turn on only what that type
        // needs.
        headerView = this.findViewById(R.id.header);

        headerView.setBackgroundColor(ReminderTools.getCategoryColor(this, reminder.getType()));

        leftButton = this.findViewById(R.id.ivLeft);
        leftButton.setImageDrawable(
                themeHelper.createIconWithSize(
                        CommunityMaterial.Icon.cmd_chevron_left,
                        16,
                        Color.WHITE
                )
        );

        rightButton = this.findViewById(R.id.ivRight);
        rightButton.setImageDrawable(
                themeHelper.createIconWithSize(
                        CommunityMaterial.Icon.cmd_chevron_right,
                        16,
                        Color.WHITE
                )
        );
        counterView = this.findViewById(R.id.tvXofXX);
        // The count decides whether the arrows are shown; the popup flag below can still hide
        // them.
        updateNavigation(database.countDelayedReminders());
// Hide all Navigation Elements when coming from the popup
        if (comingFromPopup) {
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
            counterView.setVisibility(View.GONE);
        }

        ImageView circleIcon = findViewById(R.id.ivCircle);
        circleIcon.setImageDrawable(
                themeHelper.getThemedDrawable(this, R.drawable.circle, R.color.white));
        ImageView categoryIcon = findViewById(R.id.ivCategoryIcon);
        categoryIcon.setImageDrawable(
                themeHelper.createCategoryIconWithOptions(reminder.getType(), 24, true, true));

        TextView textView = findViewById(R.id.tvMessage);
        textView.setText(reminder.getText());
        textView.setTextSize(preferences.getFontSize(6));

        ImageView photoView = findViewById(R.id.ivPhoto);
        // The photo and contact views start hidden so that nothing from the previously shown
        // reminder stays visible.
        photoView.setVisibility(View.GONE);

        ShapeableImageView contactImage = findViewById(R.id.civContactImage);
        contactImage.setVisibility(View.GONE);
        TextView contactName = findViewById(R.id.tvContactName);
        contactName.setVisibility(View.GONE);
        TextView contactNumber = findViewById(R.id.tvContactNumber);
        contactNumber.setVisibility(View.GONE);
        View contactRow = findViewById(R.id.vContactInfo);
        contactRow.setVisibility(View.GONE);
        TextView repeatText = findViewById(R.id.tvRepeat);
        repeatText.setCompoundDrawables(
                themeHelper.createIconWithColor(CommunityMaterial.Icon2.cmd_repeat, 16, false)
                , null, null, null);
        repeatText.setTextSize(preferences.getFontSize(4));
        // Reads the theme's colorPrimary to tint the call, SMS and messenger icons; opaque white
        // is the fallback when the attribute is missing, and recycle() returns the TypedArray.
        TypedArray acccentColorArray =
                this.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        int iconColor = acccentColorArray.getInt(0, 0xFFFFFFFF);
        acccentColorArray.recycle();
        Button callButton = findViewById(R.id.btnCall);
        callButton.setVisibility(View.GONE);
        callButton.setCompoundDrawables(null,
                themeHelper.createIconWithSize(CommunityMaterial.Icon2.cmd_phone, 18, iconColor),
                null, null);
        callButton.setOnClickListener(createCallClickListener());
        Button smsButton = findViewById(R.id.btnSMS);
        smsButton.setVisibility(View.GONE);
        smsButton.setCompoundDrawables(null,
                themeHelper.createIconWithSize(CommunityMaterial.Icon2.cmd_message_text, 18, iconColor),
                null, null);
        smsButton.setOnClickListener(createSmsClickListener());
        MaterialButton whatsAppButton = findViewById(R.id.btnWhatsApp);
        whatsAppButton.setVisibility(View.GONE);
        whatsAppButton.setCompoundDrawables(null,
                themeHelper.createIconWithSize(CommunityMaterial.Icon2.cmd_whatsapp, 18, iconColor),
                null, null);
        whatsAppButton.setOnClickListener(createWhatsAppClickListener());

        final TextView time = findViewById(R.id.tvTime);
        time.setText(DateHelper.formatDateTime(getApplicationContext(), reminder.getReminderTime(),
                5));
        time.setTextSize(preferences.getFontSize(4));
        time.setCompoundDrawables(
                themeHelper.createIconWithColor(CommunityMaterial.Icon.cmd_calendar_clock, 16, false)
                , null, null, null);
        repeatText.setText(themeHelper.getRepeatText(repeatModel, reminder.getReminderTime()));
        repeatText.setTextSize(preferences.getFontSize(5));
        TextView messageA2 = findViewById(R.id.tvMessage2);
        // The hint goes in a second line two sizes below the main text: if getFontSize(6) returns
        // 18, the hint is shown at 16.
        if (reminder.getHint().length() > 0) {
            messageA2.setText(reminder.getHint());
            messageA2.setTextSize(preferences.getFontSize(6) - 2);
            messageA2.setVisibility(View.VISIBLE);
        } else messageA2.setVisibility(View.GONE);

        Button dismissButton = findViewById(R.id.btnDismiss);
        dismissButton.setOnClickListener(createDismissClickListener());
        // The long press asks about moving the reminder to history instead of dismissing it
        // straight away.
        dismissButton.setOnLongClickListener(createMoveToHistoryListener());

        Button editButton = findViewById(R.id.btnEdit);
        editButton.setOnClickListener(createEditClickListener());
        Button snoozeButton = findViewById(R.id.btnSnooze);
        snoozeButton.setOnClickListener(createSnoozeClickListener());

        TextView tvDeleteOnDismiss = (TextView) findViewById(R.id.tvDeleteOnDismiss);
        LinearLayout llDeleteAfterDismiss = (LinearLayout) findViewById(R.id.llDeleteOnDismiss);
        // The delete-on-dismiss note is shown only for repeating reminders (getRepeating not 0)
        // that are not type 4 and are not a pre-alarm.
        if (reminder.getRepeating() == 0 || reminder.getType() == 4 || preReminder != null) {
            llDeleteAfterDismiss.setVisibility(View.GONE);
            tvDeleteOnDismiss.setVisibility(View.GONE);
        } else {
            llDeleteAfterDismiss.setVisibility(View.VISIBLE);
            tvDeleteOnDismiss.setVisibility(View.VISIBLE);
        }
        // Types 1, 2, 5 and 0 change the layout; any other type keeps the defaults set above.
        switch (reminder.getType()) {
            // parking
            case 1:
                editButton.setVisibility(View.GONE);
                snoozeButton.setVisibility(View.GONE);
                // Without a pre-alarm the parking time is over; with one, the text shows the time
                // left until the reminder time.
                textView.setText((preReminder == null) ?
                        getString(R.string.parking_time_expired)
                        : getString(R.string.pre_alarm_only_left,
                        ReminderTools.formatDuration(reminder.getReminderTime(), false)));
                break;
            // contact / SMS
            case 2:
                contactRow.setVisibility(View.VISIBLE);
                contactImage.setVisibility(View.VISIBLE);
                contactNumber.setVisibility(View.VISIBLE);
                contactNumber.setText(reminder.getContactNumber());
                callButton.setVisibility(View.VISIBLE);
                smsButton.setVisibility(View.VISIBLE);
                whatsAppButton.setVisibility(View.VISIBLE);
                // This second call decides the final visibility from isWhatsAppInstalled.
                whatsAppButton.setVisibility(isWhatsAppInstalled() ? View.VISIBLE : View.GONE);
                ContactHelper contactHelper = new ContactHelper(this);
                // A non-empty lookup key loads the linked contact for photo, name and a
                // quick-contact card on tap; otherwise a generic account icon is shown and the
                // name stays hidden.
                if (reminder.getContactLookupKey().length() > 0) {
                    ContactInfo contactInfo = contactHelper.getContactFromUri(reminder.getContactLookupUri(this));
                    Uri lookupUri = contactInfo.getLookupUri();
                    contactImage.setImageBitmap(contactInfo.getDisplayPhoto());
                    contactImage.setOnClickListener(v -> ContactsContract.QuickContact.showQuickContact(
                            getApplicationContext(),
                            v, lookupUri,
                            ContactsContract.QuickContact.MODE_SMALL, null));
                    contactName.setText(contactInfo.getName());
                    contactName.setVisibility(View.VISIBLE);
                } else {
                    contactName.setVisibility(View.GONE);
                    contactImage.setImageDrawable(
                            themeHelper.createIconWithColor(
                                    CommunityMaterial.Icon.cmd_account_box, 95, true));
                }
                // For contact reminders the hint becomes the main message, so the second line is
                // hidden to avoid showing it twice.
                textView.setText(reminder.getHint());
                messageA2.setVisibility(View.GONE);
                break;
            // birthday
            case 5:
                contactRow.setVisibility(View.VISIBLE);
                contactImage.setVisibility(View.VISIBLE);
                contactName.setVisibility(View.VISIBLE);
                contactNumber.setVisibility(View.VISIBLE);
                ContactHelper helper = new ContactHelper(this);
                ContactInfo contactInfo = null;
                // Call, SMS and messenger buttons appear only when the birthday is linked to a
                // contact.
                if (reminder.getContactLookupKey().length() > 0) {
                    callButton.setVisibility(View.VISIBLE);
                    smsButton.setVisibility(View.VISIBLE);
                    whatsAppButton.setVisibility(View.VISIBLE);
                    whatsAppButton.setVisibility(isWhatsAppInstalled() ? View.VISIBLE : View.GONE);
                    contactInfo = helper.getContactFromUri(reminder.getContactLookupUri(this));
                    Uri lookupUri = contactInfo.getLookupUri();
                    contactImage.setImageBitmap(contactInfo.getDisplayPhoto());
                    contactImage.setOnClickListener(v -> ContactsContract.QuickContact.showQuickContact(
                            getApplicationContext(),
                            v, lookupUri,
                            ContactsContract.QuickContact.MODE_SMALL, null));
                } else {
                    contactImage.setImageBitmap(helper.getDefaultPhoto());
                }
                // Falls back to the name stored in the reminder when no contact is linked.
                contactName.setText((contactInfo == null) ?
                        reminder.getContactName() : contactInfo.getName());
                // When more than 150 days remain, only a generic birthday label is shown; at 200
                // days the label appears instead of getBirthdayText.
                contactNumber.setText(themeHelper.getDaysUntil(reminder.getBirthdayDate()) > 150 ?
                        getString(R.string.birthday)
                        : themeHelper.getBirthdayText(reminder.getBirthdayDate()));
                // An empty main text is replaced by the birthday-today string; otherwise the
                // string goes in the second line, whose visibility still follows the hint check
                // above.
                if (textView.getText().toString().length() == 0)
                    textView.setText(R.string.birthday_today);
                else
                    messageA2.setText(R.string.birthday_today);
                break;
            // picture
            case 0:
                // The thumbnail and its full-size click handler are set only when the picture URI
                // is not Uri.EMPTY.
                if (!reminder.getPictureUri().equals(Uri.EMPTY)) {
                    photoView.setImageURI(
                            themeHelper.toThumbnailUri(reminder.getPictureUri()));
                    photoView.setOnClickListener(createPictureClickListener());
                    photoView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    private void showSnoozeDialog() {
        // Showing a fragment after the state is saved throws IllegalStateException, so the picker
        // is skipped when the activity is finishing or its state is already saved.
        if (!isFinishing() && !this.getSupportFragmentManager().isStateSaved()) {
            FragmentManager fm = getSupportFragmentManager();
            SnoozeDialog snoozeDialog = new SnoozeDialog();
            Bundle args = new Bundle();
            args.putString("k_note", reminder.getText());
            args.putLong("k_alarm_time", reminder.getReminderTime());
            // The original alarm time comes from getNowTime, the same value the next-day snooze
            // starts from.
            args.putLong("k_original_alarm_time", reminder.getNowTime());
            snoozeDialog.setArguments(args);
            snoozeDialog.show(fm, "snooze_dialog");
        }
    }

    /**
     * Shows the snooze dialog or snoozes the Reminder with the time defined in the settings in minutes
     */
    private void snoozeReminder() {
        // The preference decides between the picker dialog and an immediate snooze for the
        // settings time.
        if (preferences.isSnoozeTimePicker())
            showSnoozeDialog();
        else {
            this.snoozeReminderAsync(-1);
        }
    }

    /**
     * Snoozes the Reminder. -1 uses the snooze time from the settings,
     * -2 moves the original alarm time to the next day in the future
     */
    private void snoozeForMinutes(int minutes) {
        // Works out the snooze target and snoozes on the calling thread. For -2 it starts from
        // getNowTime and adds whole days until the time is no longer in the past: original
        // yesterday 08:00 at now 10:00 becomes today 08:00, still past, then tomorrow 08:00. -1
        // adds the settings minutes to now; any other value adds that many minutes, so 30 gives
        // now plus 30 minutes.
        Calendar c = Calendar.getInstance();
        switch (minutes) {
            case -2:
                c.setTimeInMillis(reminder.getNowTime());
                Calendar today = Calendar.getInstance();
                while (c.compareTo(today) < 0) {
                    c.add(Calendar.DATE, 1);
                }
                break;
            case -1:
                c.add(Calendar.MINUTE, preferences.getSnoozeTime());
                break;
            default:
                c.add(Calendar.MINUTE, minutes);
        }
        reminderManager.snoozeReminder(reminderId, c.getTimeInMillis());
        setResult(Activity.RESULT_OK);
        finish();
    }


    /**
     * Computes the same target as snoozeForMinutes, but on the io scheduler, with the notifier's
     * snooze toast turned off first. The dialog closes in onComplete, after the snooze call has
     * returned; errors are only logged and leave the dialog open.
     */
    private void snoozeReminderAsync(final int minutes) {
        Observable snoozer = Observable.create(subscriber -> {
            Calendar c = Calendar.getInstance();
            switch (minutes) {
                case -2:
                    c.setTimeInMillis(reminder.getNowTime());
                    Calendar today = Calendar.getInstance();
                    while (c.compareTo(today) < 0) {
                        c.add(Calendar.DATE, 1);
                    }
                    break;
                case -1:
                    c.add(Calendar.MINUTE, preferences.getSnoozeTime());
                    break;
                default:
                    c.add(Calendar.MINUTE, minutes);
            }
// Disable the snooze Toast
            reminderManager.setSnoozeToastEnabled(false);
            reminderManager.snoozeReminder(reminderId, c.getTimeInMillis());
            subscriber.onNext(true);
            subscriber.onComplete();
        });
        Observer snoozeReminderObserver = new Observer() {
            @Override
            public void onSubscribe(Disposable d) {
                // Lets onDestroy dispose a snooze that has not finished yet.
                disposables.add(d);
            }

            public void onSuccess(Boolean snoozed) {
                Logger.info(TAG, "Reminder snoozed!");
            }

            @Override
            public void onComplete() {
                // Finishing here, not in onNext, ties closing the screen to the end of the stream.
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onError(Throwable e) {
                Logger.error(TAG, "Error on snooze of reminder: " + e.getMessage());
                Logger.error(TAG, Log.getStackTraceString(e));
            }

            @Override
            public void onNext(Object value) {
                onSuccess((Boolean) value);
            }
        };
        snoozer
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(snoozeReminderObserver);
    }

    /**
     * Snoozes the Reminder to the original time on the next day in the future
     */
    private void snoozeUntilFuture() {
        // Same next-future rule as the -2 case: original time plus whole days until it is not
        // before now.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(reminder.getNowTime());
        Calendar today = Calendar.getInstance();
        while (c.compareTo(today) < 0) {
            c.add(Calendar.DATE, 1);
        }
        reminderManager.snoozeReminder(reminderId, c.getTimeInMillis());
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onDialogResult(String tag, int button) {
        // Only the history confirmation is handled: OK dismisses and moves the reminder to
        // history, cancel leaves the dialog as it is, and any other tag is logged as an error.
        if (tag.equals("dlgMovingToHistory")) {
            switch (button) {
                case Activity.RESULT_OK:
                    dismissReminder(true);
                    break;
                case Activity.RESULT_CANCELED:
                    // nothing
                    break;
            }
        } else Logger.error(TAG, "Not implemented Dialog was sent back. Dialog Tag was " + tag);
    }

    @Override
    public void finish() {
        // The exit animation is set after super.finish(). The receiver is unregistered here as well
        // as in onDestroy, so it stops as soon as finishing begins.
        super.finish();
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);

        // broadcastManager is null until onCreate registers the receiver. LocalBroadcastManager
        // ignores a receiver that is no longer registered, so the second unregister in onDestroy
        // does nothing.
        if (broadcastManager != null) {
            if (reminder != null)
                Logger.info(TAG, "Unregister receiver from notify ID " + reminder.getUid());
            broadcastManager.unregisterReceiver(receiver);
        }
    }

    /**
     * Shows the previous reminder
     */
    public void ivLeftClick(View v) {
        // Steps back and wraps: with 3 ids, index 0 goes to 2. An empty list gives index -1, and
        // the resulting IndexOutOfBoundsException is logged.
        this.currentIndex = (this.currentIndex == 0) ? this.reminderIds.size() - 1 : this.currentIndex - 1;
        try {
            this.initReminder((int) reminderIds.get(this.currentIndex));
        } catch (IndexOutOfBoundsException e) {
            Logger.error(TAG, "Can't set data. Index not available!", e);
        }
    }

    /**
     * Shows the next reminder
     */
    public void ivRightClick(View v) {
        // Steps forward and wraps: with 3 ids, index 2 goes to 0, then initReminder reloads that
        // reminder.
        this.currentIndex = (this.currentIndex == this.reminderIds.size() - 1) ? 0 : this.currentIndex + 1;
        try {
            initReminder((int) this.reminderIds.get(this.currentIndex));
        } catch (IndexOutOfBoundsException e) {
            Logger.error(TAG, "Can't set data. Index not available!", e);
        }
    }

    @Override
    public void onSnoozeDuration(int hour, int minute, int day, int month) {
    }

    @Override
    public void onSnoozeTime(int action, long timeMillis) {
        Calendar c = Calendar.getInstance();
        // 1 snoozes to the next future original time, 0 snoozes to the chosen timeMillis, and 2
        // returns early so the picker stays open; any other action closes the dialog without
        // snoozing.
        switch (action) {
            case 1:
                this.snoozeUntilFuture();
                break;
            case 0:
                c.setTimeInMillis(timeMillis);
                reminderManager.snoozeReminder(reminderId, c.getTimeInMillis());
                setResult(Activity.RESULT_OK);
                break;
            case 2:
                // keep the dialog open
                return;
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences must exist before wakeScreen reads them, and the theme is applied before
        // super.onCreate and setContentView so that the layout picks it up.
        Logger.info(TAG, "Showing the Dialog!");
        preferences = new ReminderPreferences(this);
        wakeScreen();
        overridePendingTransition(R.anim.slide_in_up, 0);
        themeHelper = new ReminderTools(this);
        themeHelper.applyTheme(this,
                ReminderTools.ThemeTarget.DIALOG
        );
        reminderManager = new ReminderNotifier(this);
        // The notifier and disposables are created before initReminder, whose load subscribes
        // straight away.
        disposables = new CompositeDisposable();
        super.onCreate(savedInstanceState);
        // Only a recreate carries "rotation_happen", which keeps the "mode" action from running
        // twice.
        if (savedInstanceState != null && savedInstanceState.containsKey("rotation_happen")) {
            rotationHappened = savedInstanceState.getBoolean("rotation_happen");
        }

        this.setContentView(R.layout.dialog_notification_material);
        Intent i;
        i = this.getIntent();
        // A missing "id" extra leaves -100, which then fails to load and closes the dialog.
        initReminder(reminderId = i.getIntExtra("id", -100));

        // Other parts of the app broadcast this action with a "notifyId" extra to close the dialog
        // for a reminder that was handled elsewhere.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obvero.reminder.intent.action.DIALOG");
        broadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_dialog, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes pending loads, dismisses and snoozes so their callbacks do not touch a
        // destroyed activity.
        disposables.clear();
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(receiver);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info(TAG, "onNewIntent is called");
        // Extract data included in the Intent
        this.setIntent(intent);
        initReminder(reminderId = intent.getIntExtra("id", -100));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu item selection
        if (item.getItemId() == R.id.menu_cancel) {
            // Cancel only closes the dialog; the reminder is neither dismissed nor snoozed, and
            // true is returned for every item.
            finish();
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Colors the close icon with the light theme text color each time the menu is prepared.
        menu.findItem(R.id.menu_cancel).setIcon(
                themeHelper.createIconWithColor(
                        CommunityMaterial.Icon.cmd_close,
                        24,
                        false
                ).color(
                        themeHelper.getLightThemeTextColor()
                )
        );
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 is the one callContact uses; on a grant the call is retried, and on a
        // denial a snackbar is shown on the header.
        switch (requestCode) {
            case 0: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callContact();
                } else {
                    // permission denied
                    Snackbar.make(
                            headerView,
                            R.string.no_permission_given_phone_part,
                            Snackbar.LENGTH_LONG
                    ).show();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Logger.info(TAG, "onSaveInstanceState is called");
        // Marks the saved state so the recreated activity sets rotationHappened.
        savedInstanceState.putBoolean("rotation_happen", true);
        if (savedInstanceState.isEmpty())
            savedInstanceState.putBoolean("bug:fix", true);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Closes the dialog only when the broadcast's "notifyId" long equals the shown reminder's uid;
     * broadcasts with no extras, or arriving before a reminder has loaded, are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(TAG, "Broadcast received!");
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("notifyId")) {
                    if (reminder != null) {
                        if (bundle.getLong("notifyId") == reminder.getUid()) {
                            Logger.info(TAG,
                                    "Finishing Dialog because of BroadCast with Notify ID " +
                                            reminderId + " and Reminder ID " + reminderId);
                            finish();
                        }
                    }
                }
            }
        }
    };
}
