/*
 * Drives ReminderActivity and BirthdayContact under Robolectric against FakeContacts. Anna Berg
 * has two numbers and a full birthday; Bob Stone has one number and a birthday without a year.
 * Before each test the database is reset, RxJava IO work and AsyncTasks run inline, READ_CONTACTS
 * is granted and the contacts are installed. After each test all of this is undone. Each test acts
 * through the editor's views, saves, then reads reminders by id from a new ReminderDatabase. Ids 1
 * and 2 can be assumed only because the database starts empty.
 */
package com.obvero.reminder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

import app.model.ReminderModel;
import app.reminder.database.FreshDatabase;
import app.reminder.database.ReminderDatabase;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * The editor's contact jobs with the phone's contacts: importing birthdays (BirthdayContact) and
 * picking a phone contact and one of its numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void contacts() throws ReflectiveOperationException {
        // Reset before as well as after, so the first test of this class also starts with an empty
        // database.
        FreshDatabase.reset();
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Work subscribed on Schedulers.io then runs on the calling thread and has finished before
        // the assertions.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // AsyncTasks run at once on the calling thread instead of on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Contact ids 7 and 8, raw ids 70 and 80; the numbers start at index 4 of each row.
        FakeContacts.install(new Object[]{7L, 70L, "Anna Berg", "1980-05-17", "+49 170 1234567", "+49 30 555"},
                new Object[]{8L, 80L, "Bob Stone", "--12-24", "+49 171 7654321"});
    }

    @After
    public void closeDatabase() throws ReflectiveOperationException {
        // Restores the real schedulers and executor so later test classes are not affected.
        RxJavaPlugins.reset();
        ShadowPausedAsyncTask.reset();
        FreshDatabase.reset();
    }

    /**
     * Moves the main looper one second ahead in fake time, running posted and delayed work such as
     * loaders and dialog setup.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private ReminderActivity editor(Intent intent) {
        // setup() takes the activity through create, start and resume before the looper is
        // settled.
        ReminderActivity editor = Robolectric.buildActivity(ReminderActivity.class, intent).setup().get();
        settle();
        return editor;
    }

    /**
     * A new ReminderDatabase per read, so the rows are read from storage and not from the editor's
     * objects.
     */
    private ReminderModel stored(int id) {
        return new ReminderDatabase(context).getReminder(id);
    }

    @Test
    public void chosenBirthdayContactsBecomeYearlyBirthdayReminders() {
        ReminderActivity editor = editor(new Intent(context, ReminderActivity.class).putExtra("view", 5));
        editor.findViewById(R.id.btnAddBirthdayContact).performClick();
        // The click only records a started-for-result intent; Robolectric does not open the
        // picker, so the test builds it from that intent.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(BirthdayContact.class.getName(), pick.getComponent().getClassName());

        BirthdayContact picker = Robolectric.buildActivity(BirthdayContact.class, pick).setup().get();
        settle();
        RecyclerView list = (RecyclerView) ((android.view.ViewGroup) picker.findViewById(R.id.content_frame)).getChildAt(0);
        // Four adapter rows. Clicking rows 1 and 3 selects both people, as the imported set of
        // Anna Berg 70 and Bob Stone 80 shows below.
        assertEquals(4, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        picker.findViewById(R.id.btnImportBirthdays).performClick();
        // Passes the picker's result back to the editor, as the system would on finishing.
        shadowOf(editor).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();

        Set<String> imported = new TreeSet<>();
        // The two imports get ids 1 and 2, but in no fixed order, hence the TreeSet of "name
        // rawId".
        for (int id = 1; id <= 2; id++) {
            ReminderModel birthday = stored(id);
            assertEquals(5, birthday.getType());
            assertEquals(6, birthday.getRepeating());
            // The raw id (70 or 80) comes from the birthday rows FakeContacts serves, not the
            // contact id.
            imported.add(birthday.getContactName() + " " + birthday.getBirthdayRawContactId());
        }
        assertEquals("[Anna Berg 70, Bob Stone 80]", imported.toString());
    }

    @Test
    public void pickedPhoneContactIsStoredWithNameNumberAndContactUri() {
        ReminderActivity editor = editor(new Intent(context, ReminderActivity.class).putExtra("view", 2));
        AutoCompleteTextView input = editor.findViewById(R.id.actvContacts);
        CursorAdapter suggestions = (CursorAdapter) input.getAdapter();
        // Runs the filter query directly and installs its cursor, instead of waiting for filtering
        // triggered by typed text.
        suggestions.changeCursor(suggestions.runQueryOnBackgroundThread("Ann"));
        input.showDropDown();
        // AutoCompleteTextView does not expose its popup, so the mPopup field is read by
        // reflection to reach the list.
        ListView dropDown = ((ListPopupWindow) ReflectionHelpers.getField(input, "mPopup")).getListView();
        // For "Ann", FakeContacts returns Anna's numbers in order, so row 0 is +49 170 1234567 and
        // row 1 is +49 30 555, the number checked below.
        dropDown.performItemClick(dropDown.getAdapter().getView(1, null, dropDown), 1, 1);
        settle();
        // The fab saves the reminder; settling lets the database write finish.
        editor.findViewById(R.id.fab).performClick();
        settle();

        ReminderModel reminder = stored(1);
        assertEquals("Anna Berg", reminder.getContactName());
        assertEquals("+49 30 555", reminder.getContactNumber());
        // The contact URI is built from Anna's contact id 7.
        assertEquals("content://com.android.contacts/contacts/7", reminder.getUri());
    }

    @Test
    public void editorFromTheCallOfferAsksWhichNumberOfTheContact() {
        // With a contact name and number passed in, the editor opens a dialog fragment that lists
        // the contact's numbers.
        ReminderActivity editor = editor(new Intent(context, ReminderActivity.class).putExtra("view", 2)
                .putExtra("contactname", "Anna Berg").putExtra("contactnumber", "+49 30 555"));
        // That dialog is taken to be the only fragment, hence index 0.
        AlertDialog numbers = (AlertDialog) ((DialogFragment) editor.getSupportFragmentManager().getFragments().get(0)).getDialog();
        ListView list = numbers.getListView();
        assertEquals("+49 170 1234567", list.getAdapter().getItem(0));
        // Choosing the first number replaces the one passed in the intent, as the stored value
        // shows.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle();
        editor.findViewById(R.id.fab).performClick();
        settle();

        assertEquals("+49 170 1234567", stored(1).getContactNumber());
    }
}
