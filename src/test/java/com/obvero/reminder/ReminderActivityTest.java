/*
 * Exercises ReminderActivity end to end. Each test starts it from an intent: a "view" type, a
 * stored "id", or a system action such as set-alarm, share or create-shortcut. It then fills the
 * views and saves with the floating button or by confirming on back. Results are read back from
 * ReminderDatabase, PreAlarmDao, the shadow AlarmManager or the activity's result. setUp runs
 * RxJava I/O work and AsyncTask bodies on the calling thread, so each save completes within the
 * following idle(); tearDown removes those hooks. Because every test starts on an empty database,
 * the first saved reminder has id 1.
 */
package com.obvero.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.fragment.app.DialogFragment;

import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.common.ReminderPreferences;
import app.model.LabelItem;
import app.model.Reminder;
import app.model.ReminderModel;
import app.reminder.database.LabelDao;
import app.reminder.database.PreAlarmDao;
import app.reminder.database.ReminderDatabase;
import app.reminder.database.ReminderDatabase2;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * The reminder editor's jobs, driven from the intents that start it and its own views.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderActivityTest {

    /**
     * Application context shared by the helpers for building intents and opening the stores.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The store is a process-wide singleton: each test starts on its own, empty database.
        Field store = ReminderDatabase2.class.getDeclaredField("instance");
        store.setAccessible(true);
        // The field is static, so the null target is ignored and the cached instance is cleared;
        // the next access builds a fresh database.
        store.set(null, null);
        // Spinners tell their listener on a new selection only, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Trampoline runs each unit of I/O-scheduled work at once on the calling thread, so
        // database writes are done when the test reads them back.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With exact alarms allowed, saving a reminder can schedule an exact alarm, which the
        // shadow then records for the first test's checks.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After
    public void tearDown() {
        // Both overrides are global, so they are undone here; otherwise they would carry into
        // other test classes.
        RxJavaPlugins.reset();
        ShadowPausedAsyncTask.reset();
    }

    private ReminderActivity start(Intent intent) {
        ActivityController<ReminderActivity> controller = Robolectric.buildActivity(ReminderActivity.class, intent);
        // setup() takes the activity to resumed and visible; the following idle() runs work it
        // posted, such as loading a stored reminder into the views.
        ReminderActivity activity = controller.setup().get();
        idle();
        return activity;
    }

    /**
     * The tests use 0 for a plain note, 1 for parking, 2 for phone and 5 for birthday, and each
     * checks that getType() returns the same number after saving.
     */
    private ReminderActivity startType(int type) {
        return start(new Intent(context, ReminderActivity.class).putExtra("view", type));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        // Clearing first and then appending leaves exactly the given text in the field; the idle()
        // then runs work the views posted in reaction, such as the hashtag suggestion popup.
        EditText input = activity.findViewById(id);
        input.setText("");
        input.append(text);
        idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Reads through a new ReminderDatabase each time; the tests rely on a null result when no row
     * has that id.
     */
    private ReminderModel stored(int id) {
        return new ReminderDatabase(context).getReminder(id);
    }

    @Test
    public void newMiscReminderIsStoredWithItsTextAndTimeAndItsAlarmIsSet() {
        // Type 0 is the plain note; date entry 1 and time entry 0 give the time the assertions
        // below expect: tomorrow at 9:00.
        ReminderActivity activity = startType(0);
        type(activity, R.id.etNote, "Buy milk");
        ((Spinner) activity.findViewById(R.id.spnSmartDate)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.spnSmartTime)).setSelection(0);
        idle();
        // the note takes its row's width (at 0 px it wraps a character a line and hides the rows below)
        assertEquals(activity.findViewById(R.id.trNote).getWidth(), activity.findViewById(R.id.etNote).getWidth());

        // The floating button saves, schedules the alarm and finishes the editor, all within this
        // idle.
        click(activity, R.id.fab);

        assertTrue(activity.isFinishing());
        ReminderModel reminder = stored(1);
        assertEquals(0, reminder.getType());
        assertEquals("Buy milk", reminder.getText().trim());
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(reminder.getReminderTime());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), time.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, time.get(Calendar.HOUR_OF_DAY));
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertNotNull(alarm);
        // Both sides are divided by 60000 so only whole minutes are compared; for example
        // 540_000_123 / 60000 and 540_059_000 / 60000 both give 9000.
        assertEquals(reminder.getReminderTime() / 60000, alarm.getTriggerAtMs() / 60000);
    }

    @Test
    public void leavingWithAnEmptyTextSavesNothingWhileATextIsSavedWhenConfirmed() {
        ReminderActivity empty = startType(0);
        // With an empty note, back finishes the editor straight away and no row is written.
        empty.onBackPressed();
        idle();
        assertTrue(empty.isFinishing());
        assertNull(stored(1));

        ReminderActivity written = startType(0);
        type(written, R.id.etNote, "Water the plants");
        // With text present, back keeps the editor open and shows the "dlgSave" dialog; nothing is
        // stored until its positive button is pressed.
        written.onBackPressed();
        idle();
        assertFalse(written.isFinishing());
        assertNull(stored(1));
        DialogFragment ask = (DialogFragment) written.getSupportFragmentManager().findFragmentByTag("dlgSave");
        ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(written.isFinishing());
        assertEquals("Water the plants", stored(1).getText());
        // The save-on-back path asks for no runtime permission.
        assertNull(shadowOf(written).getLastRequestedPermission());
    }

    @Test
    public void parkingReminderKeepsItsNoteAsHint() {
        ReminderActivity activity = startType(1);
        type(activity, R.id.etNote, "Level 3, row B");
        // For parking, the stored text is the parking_time string and the typed note moves to the
        // hint.
        click(activity, R.id.fab);

        ReminderModel reminder = stored(1);
        assertEquals(1, reminder.getType());
        assertEquals(activity.getString(R.string.parking_time), reminder.getText());
        assertEquals("Level 3, row B", reminder.getHint().trim());
    }

    @Test
    public void phoneReminderKeepsTheTypedNumberAndRefusesNone() {
        // Contacts are granted up front, so the phone editor does not stop to request the
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ReminderActivity activity = startType(2);
        // With no contact, saving sets an error on the contact field, keeps the editor open and
        // stores nothing.
        click(activity, R.id.fab);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.no_contact_selected),
                ((AutoCompleteTextView) activity.findViewById(R.id.actvContacts)).getError().toString());
        assertNull(stored(1));

        // A number typed without picking a contact is stored as both the contact number and the
        // text; the note becomes the hint.
        type(activity, R.id.actvContacts, "+49 151 2345678");
        type(activity, R.id.etNote, "About the invoice");
        click(activity, R.id.fab);

        ReminderModel reminder = stored(1);
        assertEquals(2, reminder.getType());
        assertEquals("+49 151 2345678", reminder.getContactNumber());
        assertEquals("+49 151 2345678", reminder.getText());
        assertEquals("About the invoice", reminder.getHint().trim());
    }

    @Test
    public void manualBirthdayIsStoredAsAYearlyReminder() {
        ReminderActivity activity = startType(5);
        click(activity, R.id.btnAddManualBirthday);
        // The manual-birthday dialog is the only fragment at this point, so index 0 reaches it;
        // its positive button takes the typed name.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().getFragments().get(0))
                .getDialog();
        ((EditText) dialog.findViewById(R.id.etContactName)).setText("Ada");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        click(activity, R.id.fab);

        ReminderModel reminder = stored(1);
        assertEquals(5, reminder.getType());
        assertEquals("Ada", reminder.getContactName());
        assertTrue(reminder.getBirthdayDate() != 0);
        // A birthday is stored with repeating code 6, the code for yearly in this test's
        // expectation.
        assertEquals(6, reminder.getRepeating());
    }

    @Test
    public void savedReminderOpensWithItsValuesAndKeepsTheChanges() {
        ReminderModel saved = new ReminderModel();
        saved.setText("Old text");
        saved.setReminderTime(Calendar.getInstance().getTimeInMillis() + 86_400_000L);
        // insertReminder returns the new row id as a long; it is narrowed to int for the "id"
        // extra.
        int id = (int) new ReminderDatabase(context).insertReminder(saved);

        // The "id" extra opens that stored reminder, so the note field shows its text after
        // loading.
        ReminderActivity activity = start(new Intent(context, ReminderActivity.class).putExtra("id", id));
        EditText note = activity.findViewById(R.id.etNote);
        assertEquals("Old text", note.getText().toString());

        type(activity, R.id.etNote, "New text");
        click(activity, R.id.fab);

        assertEquals("New text", stored(id).getText().trim());
        // No row at id + 1 shows that saving updated the stored row instead of adding a new one.
        assertNull(stored(id + 1));
    }

    @Test
    public void repeatPreAlarmLabelAndPriorityAreStoredWithTheReminder() {
        // The licensed flag is set so the priority button is accepted; without it the editor opens
        // Donate, as priorityNeedsTheUnlockedApp checks.
        new ReminderPreferences(context).setLicensed(true);
        new LabelDao(context).insertLabel(new LabelItem("work"));
        ReminderActivity activity = startType(0);
        // Typing "#wo" with a stored "work" label opens a suggestion popup. Picking its first row
        // links the label and strips the hashtag, leaving the text "Report".
        type(activity, R.id.etNote, "Report #wo");

        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView suggestions = (ListView) popup.getContentView();
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        idle();

        click(activity, R.id.rlRepeat);
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SUBLIME_PICKER");
        // The picker's options are found by their enum tag; WEEKLY followed by OK is stored as
        // repeating code 4.
        picker.getView().findViewWithTag(SublimeRecurrencePicker.RecurrenceOption.WEEKLY).performClick();
        picker.getView().findViewById(R.id.sublime_ok).performClick();
        idle();

        click(activity, R.id.btnAddPreAlarm);
        // Each pre-alarm row holds the amount field at child 0, the unit spinner at child 1 and,
        // as used further down, the remove button at child 2.
        LinearLayout row = (LinearLayout) ((LinearLayout) activity.findViewById(R.id.llPreAlarmsHolder)).getChildAt(0);
        ((EditText) row.getChildAt(0)).setText("15");
        ((Spinner) row.getChildAt(1)).setSelection(1);
        click(activity, R.id.ibPrio2);

        click(activity, R.id.fab);

        ReminderModel reminder = stored(1);
        assertEquals("Report", reminder.getText().trim());
        assertEquals(4, reminder.getRepeating());
        assertEquals(2, reminder.getPriority());
        ArrayList<LabelItem> labels = reminder.getLinkedItems();
        assertEquals(1, labels.size());
        assertEquals("work", labels.get(0).getName());
        ArrayList<Reminder> preAlarms = new PreAlarmDao(context).getAllByReminderId(1);
        assertEquals(1, preAlarms.size());
        assertEquals(15, preAlarms.get(0).getInterval());
        // For a reminder at T the pre-alarm fires at T − 900000 ms.
        assertEquals(reminder.getReminderTime() - 15 * 60_000L, preAlarms.get(0).getTimestamp());
    }

    @Test
    public void preAlarmChangesOfASavedReminderWaitForTheUserToSaveThem() {
        ReminderModel saved = new ReminderModel();
        saved.setText("Meeting");
        saved.setReminderTime(Calendar.getInstance().getTimeInMillis() + 86_400_000L);
        int id = (int) new ReminderDatabase(context).insertReminder(saved);
        PreAlarmDao preAlarmDao = new PreAlarmDao(context);
        // Two pre-alarms, of 10 and 30, are attached directly through their group id, so the
        // editor loads two rows.
        for (int minutes : new int[]{10, 30}) {
            Reminder preAlarm = new Reminder();
            preAlarm.setGroupId(id);
            preAlarm.setInterval(minutes);
            preAlarm.setRepeatCount(1);
            preAlarmDao.insertPreAlarm(preAlarm);
        }

        // A removed row that the user doesn't save stays stored.
        ReminderActivity discarded = start(new Intent(context, ReminderActivity.class).putExtra("id", id));
        LinearLayout rows = discarded.findViewById(R.id.llPreAlarmsHolder);
        ((LinearLayout) rows.getChildAt(1)).getChildAt(2).performClick();
        discarded.onBackPressed();
        idle();
        DialogFragment ask = (DialogFragment) discarded.getSupportFragmentManager().findFragmentByTag("dlgSave");
        ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(discarded.isFinishing());
        assertEquals(2, preAlarmDao.getAllByReminderId(id).size());

        // Saved, the row goes, and an emptied value is stored as 0.
        ReminderActivity kept = start(new Intent(context, ReminderActivity.class).putExtra("id", id));
        rows = kept.findViewById(R.id.llPreAlarmsHolder);
        ((EditText) ((LinearLayout) rows.getChildAt(0)).getChildAt(0)).setText("");
        ((LinearLayout) rows.getChildAt(1)).getChildAt(2).performClick();
        kept.onBackPressed();
        idle();
        ask = (DialogFragment) kept.getSupportFragmentManager().findFragmentByTag("dlgSave");
        ((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ArrayList<Reminder> preAlarms = preAlarmDao.getAllByReminderId(id);
        assertEquals(1, preAlarms.size());
        assertEquals(0, preAlarms.get(0).getInterval());
    }

    @Test
    public void priorityNeedsTheUnlockedApp() {
        ReminderActivity activity = startType(0);
        // Without the licence, the priority button starts Donate and the reminder is later stored
        // with priority 0.
        click(activity, R.id.ibPrio2);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Donate.class.getName(), next.getComponent().getClassName());
        type(activity, R.id.etNote, "Free");
        click(activity, R.id.fab);
        assertEquals(0, stored(1).getPriority());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoFromThePickerIsStoredWithTheReminder() throws Exception {
        File picture = new File(context.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 300 × 200 PNG in the cache directory stands in for the user's pick.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ReminderActivity activity = startType(0);
        type(activity, R.id.etNote, "Fix this");

        shadowOf(activity).clickMenuItem(R.id.menu_gallery);
        // The gallery menu item starts an ACTION_PICK_IMAGES request for a result; receiveResult
        // answers it with the file's URI.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        // The image area becomes visible once the picked picture has loaded.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.areaImage).getVisibility());

        click(activity, R.id.fab);

        Uri stored = stored(1).getPictureUri();
        // The stored URI names a file that exists after saving.
        assertTrue(new File(stored.getPath()).exists());

        // A photo in a second whose name is already taken gets its own file: the names of the
        // next seconds are taken here, as other photos would take them.
        SimpleDateFormat seconds = new SimpleDateFormat("yyyyMMdd_HHmmss");
        ArrayList<File> taken = new ArrayList<>();
        for (long time = System.currentTimeMillis(), end = time + 10_000L; time < end; time += 1000L) {
            File name = new File(new File(stored.getPath()).getParentFile(), "IMG__" + seconds.format(new Date(time)) + ".jpg");
            // createNewFile returns false when the name already exists, so only files made here
            // are listed and checked afterwards.
            if (name.createNewFile()) {
                taken.add(name);
            }
        }
        ReminderActivity second = startType(0);
        type(second, R.id.etNote, "And this");
        shadowOf(second).clickMenuItem(R.id.menu_gallery);
        pick = shadowOf(second).getNextStartedActivityForResult().intent;
        shadowOf(second).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        click(second, R.id.fab);
        // The second reminder's picture gets a different URI from the first.
        assertNotEquals(stored, stored(2).getPictureUri());
        for (File name : taken) {
            // Every reserved name still holds zero bytes, so the second photo was written to none
            // of them.
            assertEquals(0, name.length());
        }
    }

    @Test
    public void setAlarmIntentSavesAtOnce() {
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_HOUR, 7)
                .putExtra(AlarmClock.EXTRA_MINUTES, 45)
                .putExtra(AlarmClock.EXTRA_MESSAGE, "Gym");
        // The manifest routes ACTION_SET_ALARM to ReminderActivity.
        assertEquals(ReminderActivity.class.getName(),
                context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        ReminderActivity activity = start(intent);

        // A set-alarm intent is saved with no user step: the editor is already finishing after
        // start, with the text "Gym" and time 7:45.
        assertTrue(activity.isFinishing());
        ReminderModel reminder = stored(1);
        assertEquals("Gym", reminder.getText());
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(reminder.getReminderTime());
        assertEquals(7, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, time.get(Calendar.MINUTE));
    }

    @Test
    public void sharedTextOpensTheEditorWithIt() {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Article").putExtra(Intent.EXTRA_TEXT, "https://example.org/a");
        assertEquals(ReminderActivity.class.getName(),
                context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        ReminderActivity activity = start(intent);

        // The subject and the text are joined by a blank line.
        assertEquals("Article\n\nhttps://example.org/a",
                ((EditText) activity.findViewById(R.id.etNote)).getText().toString());
    }

    @Test
    public void shortcutRequestReturnsTheShortcutOfTheChosenType() {
        // For ACTION_CREATE_SHORTCUT the editor starts CreateShortcut for a result.
        ReminderActivity activity = start(new Intent(Intent.ACTION_CREATE_SHORTCUT));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CreateShortcut.class.getName(), request.getComponent().getClassName());

        CreateShortcut creator = Robolectric.buildActivity(CreateShortcut.class, request).setup().get();
        click(creator, R.id.rbParkingReminder);
        click(creator, R.id.btnOK);
        Intent shortcut = shadowOf(creator).getResultIntent();
        // CreateShortcut runs as its own activity, and its result code and intent are handed back
        // to the waiting editor.
        shadowOf(activity).receiveResult(request, shadowOf(creator).getResultCode(), shortcut);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent opens = shadowOf(activity).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ReminderActivity.class.getName(), opens.getComponent().getClassName());
        // Choosing parking yields a shortcut that opens ReminderActivity with "view" 1, named with
        // the parking_reminder string.
        assertEquals(1, opens.getIntExtra("view", -1));
        assertEquals(activity.getString(R.string.parking_reminder),
                shadowOf(activity).getResultIntent().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }

    @Test
    public void dateFromTheFullScreenCalendarIsTaken() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.P_SHOW_OLD_CALENDAR_PICKER), true).commit();
        ReminderActivity activity = startType(0);
        Calendar picked = Calendar.getInstance();
        picked.add(Calendar.DAY_OF_MONTH, 40);
        ((Spinner) activity.findViewById(R.id.spnSmartDate)).setSelection(
                ((Spinner) activity.findViewById(R.id.spnSmartDate)).getCount() - 1);
        idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CrunchyCalendar.class.getName(), request.getComponent().getClassName());

        // The calendar hands back its date as milliseconds in "selectedDate"; the saved reminder
        // takes that day, 40 days ahead.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("selectedDate", picked.getTimeInMillis()));
        type(activity, R.id.etNote, "Dentist");
        click(activity, R.id.fab);

        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(stored(1).getReminderTime());
        assertEquals(picked.get(Calendar.DAY_OF_YEAR), time.get(Calendar.DAY_OF_YEAR));
    }
}
