/*
 * Runs the main screen as the launcher starts it. The database is reset, and RxJava's io and
 * main-thread schedulers are swapped for trampoline so their work runs on the calling thread. Each
 * test stores reminders straight through ReminderDatabase, launches through StartApp, and waits
 * until the RecyclerView shows the expected rows. It then acts as a user would, through swipes on
 * the FlexibleAdapter, taps that open the action mode, menu items and dialogs. Finally it reads
 * back the database or the next started activity. The helpers do most of the work: rows lays out
 * the list and reads it, select and action drive the action mode, press and snoozeOneHour answer
 * dialogs, and waitFor idles the main looper until a condition holds.
 */
package com.obvero.reminder.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.obvero.reminder.FirstStartTutorial;
import com.obvero.reminder.MainActivity;
import com.obvero.reminder.R;
import com.obvero.reminder.ReminderActivity;
import com.obvero.reminder.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.backup.ui.ActiveRemindersFragment;
import app.backup.ui.HistoryFragment;
import app.common.ReminderPreferences;
import app.model.LabelItem;
import app.model.ReminderModel;
import app.reminder.database.FreshDatabase;
import app.reminder.database.LabelDao;
import app.reminder.database.ReminderDatabase;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * The main screen's jobs, from the launcher as a user meets them: the list, search, swipes, the
 * action mode, the add buttons, the drawer with labels and history, and the first-run intro.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * One hour in milliseconds. Reminder times are set relative to the current time.
     */
    private static final long HOUR = 3600_000L;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by launchAndRead and by the first-run test. The row and action helpers read it, so a
     * test must launch before using them.
     */
    private MainActivity main;

    @Before
    public void setUp() throws ReflectiveOperationException {
        FreshDatabase.reset();
        // Switched off so that StartApp opens the main screen and not the intro. The first-run
        // test switches it back on.
        new ReminderPreferences(context).setFirstRun(false);
        // With trampoline, io and main-thread work runs at once on the calling thread, which keeps
        // list loading in step with idling the looper.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        // Restored after every test, so the swapped schedulers do not carry over into other test
        // classes.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        FreshDatabase.reset();
    }

    @Test
    public void listShowsActiveRemindersUnderTheirHeadersWithTextTimeAndType() throws Exception {
        ReminderModel milk = add("Buy milk", System.currentTimeMillis() + HOUR, 0, 0);
        add("Call Anna", System.currentTimeMillis() - HOUR, 2, 0);
        // The reminder an hour ahead falls under Today, the one an hour past under Overdue, and
        // the done one goes to the history. The list therefore shows two headers and two
        // reminders, with the Overdue group first.
        add("Old one", System.currentTimeMillis() - 2 * HOUR, 0, 0, true);

        List<String> rows = launchAndRead("Buy milk");

        assertEquals(List.of("Overdue", "Call Anna", "Today", "Buy milk"), rows);
        View row = row("Buy milk");
        assertEquals(app.contacts.DateHelper.formatDateTime(context, milk.getReminderTime(), 5),
                ((TextView) row.findViewById(R.id.tvTime)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tvTimeUntil)).getText().length() > 0);
        assertEquals(View.GONE, row.findViewById(R.id.ivPhoto).getVisibility());
        ActiveRemindersFragment list = list();
        // The type 2 reminder shows the fragment's phone circle and the type 0 reminder the misc
        // circle. The drawables are compared as the same objects.
        assertEquals(list.phoneCircleIcon, ((android.widget.ImageView) row("Call Anna").findViewById(R.id.ivCircle)).getDrawable());
        assertEquals(list.miscCircleIcon, ((android.widget.ImageView) row.findViewById(R.id.ivCircle)).getDrawable());
    }

    @Test
    public void searchFiltersTheList() throws Exception {
        add("Buy milk", System.currentTimeMillis() + HOUR, 0, 0);
        add("Call Anna", System.currentTimeMillis() + 2 * HOUR, 2, 0);
        launchAndRead("Call Anna");

        SearchView search = (SearchView) main.toolbar.getMenu().findItem(R.id.search).getActionView();
        // An upper-case query against "Buy milk", so the filter has to ignore case. Filtering is
        // asynchronous, hence the wait.
        search.setQuery("MILK", false);

        waitFor(() -> !rows().contains("Call Anna"));
        assertEquals(List.of("Today", "Buy milk"), rows());
    }

    @Test
    public void swipeRightCompletesWithUndoAndSwipeLeftSnoozes() throws Exception {
        ReminderModel milk = add("Buy milk", System.currentTimeMillis() + HOUR, 0, 0);
        ReminderModel anna = add("Call Anna", System.currentTimeMillis() + 2 * HOUR, 2, 0);
        launchAndRead("Call Anna");

        // Right, then undo: the row comes back and nothing is stored.
        adapter().onItemSwiped(position("Buy milk"), ItemTouchHelper.RIGHT);
        idle();
        assertFalse(rows().contains("Buy milk"));
        // The undo button of the snackbar that the swipe brought up.
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertTrue(rows().contains("Buy milk"));
        assertFalse(inHistory(milk));

        // Right, and the snackbar runs out: the reminder goes to the history.
        adapter().onItemSwiped(position("Buy milk"), ItemTouchHelper.RIGHT);
        // Six seconds on the looper clock let the snackbar run out, after which the completion is
        // stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(inHistory(milk));

        // Left: the snooze dialog; its default snooze moves the reminder later.
        adapter().onItemSwiped(position("Call Anna"), ItemTouchHelper.LEFT);
        idle();
        DialogFragment snooze = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("snooze_dialog");
        // Days 0, hours 1 and minutes 0 make the snooze exactly one hour, so the new time is the
        // old one plus HOUR.
        snoozeOneHour(snooze);
        assertEquals(anna.getReminderTime() + HOUR, reload(anna).getReminderTime());
    }

    @Test
    public void actionModeEditsSharesSkipsAndDismisses() throws Exception {
        ReminderModel milk = add("Buy milk", System.currentTimeMillis() + HOUR, 0, 0);
        ReminderModel daily = add("Water plants", System.currentTimeMillis() + 2 * HOUR, 0, 3);
        launchAndRead("Water plants");

        select("Buy milk");
        action(R.id.menu_edit);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(ReminderActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(milk.getId(), edit.getIntExtra("id", -1));

        select("Buy milk");
        action(R.id.menu_share);
        // Sharing starts a chooser, and the share intent itself sits in the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Buy milk, "));

        // Dismissing a repeating reminder asks; "next occurrence" skips it one day on.
        select("Water plants");
        action(R.id.menu_dismiss);
        // The question is a DialogFragment tagged dlg_question_history_skip, and its positive
        // button runs the skip.
        press((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dlg_question_history_skip"),
                DialogInterface.BUTTON_POSITIVE);
        ReminderModel skipped = reload(daily);
        assertEquals(daily.getReminderTime() + 24 * HOUR, skipped.getReminderTime());
        assertFalse(inHistory(daily));

        select("Buy milk");
        action(R.id.menu_dismiss);
        // A plain dismiss also waits out the six-second snackbar before the reminder reaches the
        // history.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(inHistory(milk));
    }

    @Test
    public void addButtonsOpenTheEditorForEachType() throws Exception {
        launchAndRead(null);
        // The two arrays are paired by index. For example, R.id.ibPhone at position 2 must start
        // the editor with view 2.
        int[] buttons = {R.id.ibMisc, R.id.ibParking, R.id.ibPhone, R.id.ibBirthday};
        int[] types = {0, 1, 2, 5};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(ReminderActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(types[i], intent.getIntExtra("view", -1));
        }

        // With the plus sign chosen, the speed dial offers the same four.
        new ReminderPreferences(context).setQuickAddBar(false);
        // A fresh launch picks up the changed preference, so the speed dial shows instead of the
        // quick-add bar.
        launchAndRead(null);
        assertEquals(View.VISIBLE, main.speedDial.getVisibility());
        main.speedDial.open(false);
        List<Integer> opened = new ArrayList<>();
        // Only direct children of the speed dial are taken. Each fab must start the editor, and
        // the four types may come in any order.
        for (FabWithLabelView fab : children(main.speedDial, FabWithLabelView.class)) {
            fab.getFab().performClick();
            opened.add(shadowOf(main).getNextStartedActivity().getIntExtra("view", -1));
        }
        assertEquals(4, opened.size());
        assertTrue(opened.containsAll(List.of(0, 1, 2, 5)));
    }

    @Test
    public void drawerFiltersByLabelAndHistoryRestoresAReminder() throws Exception {
        ReminderModel work = add("Write report", System.currentTimeMillis() + HOUR, 0, 0);
        add("Buy milk", System.currentTimeMillis() + 2 * HOUR, 0, 0);
        ReminderModel done = add("Old one", System.currentTimeMillis() - 2 * HOUR, 0, 0, true);
        add("Call Anna", System.currentTimeMillis() - 3 * HOUR, 2, 3, true);
        LabelItem label = new LabelItem("Work", "#FF0000");
        label.setId(new LabelDao(context).insertLabel(label));
        // The label is attached to Write report only, so its drawer entry shows a count of 1.
        new ReminderDatabase(context).insertLabel(work.getId(), label);
        launchAndRead("Buy milk");

        // The test expects a label's drawer item id to be the label id plus one.
        android.view.MenuItem labelItem = main.navigationView.getMenu().findItem(label.getId() + 1);
        assertEquals("Work  1", labelItem.getTitle().toString());
        main.navigationView.getMenu().performIdentifierAction(label.getId() + 1, 0);
        waitFor(() -> !rows().contains("Buy milk") && rows().contains("Write report"));

        main.navigationView.getMenu().performIdentifierAction(R.id.navHistory, 0);
        waitFor(() -> rows().contains("Old one"));
        assertTrue(list() instanceof HistoryFragment);
        // Newer first: Old one was due two hours ago and the phone reminder three hours ago.
        assertEquals(List.of("Old one", "Call Anna"), rows());

        // The history offers no call-and-complete, also for a repeating phone reminder.
        select("Call Anna");
        assertFalse(actionMode().getMenu().findItem(R.id.menu_call_and_complete).isVisible());
        // Tapping the selected row again deselects it, so the next select starts from a single
        // choice.
        select("Call Anna");

        // Snoozing a done reminder brings it back to the active ones.
        select("Old one");
        action(R.id.menu_snooze);
        snoozeOneHour((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("snooze_dialog"));
        assertFalse(inHistory(done));
        assertTrue(reload(done).getReminderTime() > System.currentTimeMillis());
    }

    @Test
    public void historySortAndCleanUpKeepTheHistoryList() throws Exception {
        add("Apples", System.currentTimeMillis() - 2 * HOUR, 0, 0, true);
        add("Bread", System.currentTimeMillis() - HOUR, 0, 0, true);
        add("Active", System.currentTimeMillis() + HOUR, 0, 0);
        launchAndRead("Active");
        main.navigationView.getMenu().performIdentifierAction(R.id.navHistory, 0);
        waitFor(() -> rows().contains("Apples"));
        // Without a sort choice, the history shows the most recently due reminder first.
        assertEquals(List.of("Bread", "Apples"), rows());

        shadowOf(main).clickMenuItem(R.id.menu_sort);
        idle();
        androidx.appcompat.app.AlertDialog sort = (androidx.appcompat.app.AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("sortDialog")).getDialog();
        // Item 3 of the sort dialog is the choice that the test expects to put Apples before
        // Bread.
        shadowOf(sort.getListView()).performItemClick(3);
        waitFor(() -> rows().equals(List.of("Apples", "Bread")));

        // The clean-up keeps 0 days here, so both go; the view stays the history.
        new ReminderPreferences(context).setCleanUpDays(0);
        shadowOf(main).clickMenuItem(R.id.menu_history_clean_up);
        idle();
        press((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("cleanUpDialog"), DialogInterface.BUTTON_POSITIVE);
        // Both history rows are removed, and Active never appears, so the list on screen is still
        // the history.
        waitFor(() -> rows().isEmpty());
        assertFalse(rows().contains("Active"));
    }

    @Test
    public void firstRunShowsTheIntroAndThenTheMainScreen() throws Exception {
        new ReminderPreferences(context).setFirstRun(true);
        // With first run switched on, launching starts FirstStartTutorial rather than showing the
        // main screen.
        Activity launched = StartApp.launch();
        Intent intro = shadowOf(launched).getNextStartedActivity();
        assertEquals(FirstStartTutorial.class.getName(), intro.getComponent().getClassName());

        FirstStartTutorial tutorial = Robolectric.buildActivity(FirstStartTutorial.class, intro).setup().get();
        View next = tutorial.findViewById(R.id.btnIntroNext);
        // Pages in order: next, then choose the plus sign and next, then a page with the autostart
        // button, and a last next that ends the intro.
        next.performClick();
        idle();
        tutorial.findViewById(R.id.btnPlusSign).performClick();
        next.performClick();
        idle();
        assertNotNull(tutorial.findViewById(R.id.btnOpenAutoStartOem));
        next.performClick();

        assertFalse(new ReminderPreferences(context).isFirstRun());
        assertTrue(tutorial.isFinishing());
        Intent mainScreen = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainScreen.getComponent().getClassName());
        // Choosing the plus sign in the intro shows up as the speed dial on the main screen. The
        // main screen then starts no further activity.
        main = Robolectric.buildActivity(MainActivity.class, mainScreen).setup().get();
        assertEquals(View.VISIBLE, main.speedDial.getVisibility());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    // --- steps ---

    private ReminderModel add(String text, long time, int type, int repeatFrequency) {
        // An active reminder: the five-argument form with done false.
        return add(text, time, type, repeatFrequency, false);
    }

    /**
     * Stores a reminder as the editor does; done ones are marked deleted (the history).
     */
    private ReminderModel add(String text, long time, int type, int repeatFrequency, boolean done) {
        ReminderDatabase database = new ReminderDatabase(context);
        ReminderModel reminder = new ReminderModel();
        reminder.setType(type);
        reminder.setText(text);
        reminder.setReminderTime(time);
        reminder.setRepeating(repeatFrequency);
        reminder.setRepeatCount(1);
        // Every reminder gets repeatCount 1 and an id table entry before it is read back. The
        // returned model therefore holds the stored id and the values as the database keeps them.
        int id = (int) database.insertReminder(reminder);
        database.insertIdTableEntry(id, 0);
        if (done) {
            database.markDeleted(id);
        }
        return database.getReminder(id);
    }

    private ReminderModel reload(ReminderModel reminder) {
        return new ReminderDatabase(context).getReminder(reminder.getId());
    }

    /**
     * True when the reminder stands in the history (marked deleted).
     */
    private boolean inHistory(ReminderModel reminder) {
        // getRemindersByType(1, -1) is the query this test treats as the history.
        for (ReminderModel deleted : new ReminderDatabase(context).getRemindersByType(1, -1)) {
            if (deleted.getId() == reminder.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the launcher and waits until the list shows the given text (or has loaded at all).
     */
    private List<String> launchAndRead(String text) throws Exception {
        main = (MainActivity) StartApp.launch();
        // With no text given, loading counts as done once the list fragment has a view. With a
        // text, it is done once a row shows that text.
        waitFor(() -> text == null ? list() != null && list().getView() != null : rows().contains(text));
        return rows();
    }

    private ActiveRemindersFragment list() {
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // HistoryFragment also passes through this cast, so it has to extend
        // ActiveRemindersFragment. The result is null while no fragment sits in the container.
        return (ActiveRemindersFragment) fragment;
    }

    private RecyclerView recyclerView() {
        RecyclerView view = list().getView().findViewById(R.id.recyclerView);
        // An explicit 480 by 4000 pixel measure and layout makes the RecyclerView bind its rows as
        // children. The 4000 pixel height leaves room for every row these tests create.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
        return view;
    }

    private FlexibleAdapter adapter() {
        return (FlexibleAdapter) recyclerView().getAdapter();
    }

    /**
     * The headers and reminder texts that the list shows, top to bottom.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Returns an empty list while the fragment, its view or the adapter is missing, so waitFor
        // can poll before loading ends.
        if (list() == null || list().getView() == null || recyclerView().getAdapter() == null) {
            return rows;
        }
        RecyclerView view = recyclerView();
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView header = view.getChildAt(i).findViewById(R.id.tvHeaderItem);
            TextView text = view.getChildAt(i).findViewById(R.id.tvTextLine);
            // Header rows hold tvHeaderItem and reminder rows hold tvTextLine. A child with
            // neither is skipped.
            if (header != null) {
                rows.add(header.getText().toString());
            } else if (text != null) {
                rows.add(text.getText().toString());
            }
        }
        return rows;
    }

    private View row(String text) {
        RecyclerView view = recyclerView();
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView line = view.getChildAt(i).findViewById(R.id.tvTextLine);
            if (line != null && line.getText().toString().equals(text)) {
                return view.getChildAt(i);
            }
        }
        // Fails with the rows the list does show, so the message tells what was there.
        throw new AssertionError("no row " + text + " in " + rows());
    }

    private int position(String text) {
        // The adapter position of the row's view, which is what onItemSwiped takes.
        return recyclerView().getChildAdapterPosition(row(text));
    }

    /**
     * A tap on a row selects it and opens the action mode.
     */
    private void select(String text) {
        row(text).performClick();
        idle();
    }

    private ActionMode actionMode() throws ReflectiveOperationException {
        // Read by reflection from the private field declared on ActiveRemindersFragment. Because
        // it is declared there, this also works when the list is a HistoryFragment.
        Field field = ActiveRemindersFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(list());
        assertNotNull("no action mode", mode);
        return mode;
    }

    /**
     * Runs the item through the action mode's menu as a tap would, then idles so the results are
     * handled.
     */
    private void action(int itemId) throws ReflectiveOperationException {
        ((androidx.appcompat.view.menu.MenuBuilder) actionMode().getMenu()).performIdentifierAction(itemId, 0);
        idle();
    }

    private void press(DialogFragment dialog, int button) {
        assertNotNull(dialog);
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    private void snoozeOneHour(DialogFragment snooze) {
        assertNotNull(snooze);
        ((android.widget.NumberPicker) snooze.getDialog().findViewById(R.id.numberPickerDays)).setValue(0);
        ((android.widget.NumberPicker) snooze.getDialog().findViewById(R.id.numberPickerHours)).setValue(1);
        ((android.widget.NumberPicker) snooze.getDialog().findViewById(R.id.numberPickerMinutes)).setValue(0);
        press(snooze, DialogInterface.BUTTON_POSITIVE);
    }

    private static <T extends View> List<T> children(ViewGroup group, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                found.add(type.cast(group.getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * Runs everything queued on the main looper up to the current clock time.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds (the list loads on a background thread).
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of idling and sleeping 20 ms, about five seconds, which gives
        // background loading time to post its results.
        for (int i = 0; i < 250; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // The message lists the rows on screen, or nothing when no activity has been launched.
        throw new AssertionError("timed out; the list shows " + (main == null ? "nothing" : rows()));
    }
}
