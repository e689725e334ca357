/*
 * Shows a paged, searchable list of reminders in a RecyclerView driven by a FlexibleAdapter. The
 * nested DataTaskLoader fills that list by querying the reminder content provider on a background
 * thread. It groups the rows under urgency headers, except for loader type 50, which gives a flat
 * list of rows with rdeleted=1. Taps build a multi-selection with a contextual action bar, and
 * swipes act on a single row; both go through collectSelection, which fills the shared
 * selectedIds, selectedModels and selectedPositions lists that the later dialogs and callbacks
 * read. Completing, deleting and skipping reminders run as RxJava observables on the io scheduler,
 * with results observed on the main thread. Paging adds pageSize to offSet and restarts the
 * loader, which appends the new rows to a copy of the items already shown.
 */
package app.backup.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.ReminderNotifier;
import app.common.ReminderPreferences;
import app.common.ReminderTextFormatter;
import app.contacts.DateHelper;
import app.contacts.ImageUtils;
import app.contacts.ReminderTools;
import app.dialogs.PermissionInfoDialog;
import app.dialogs.SnoozeDialog;
import logging.Logger;
import app.model.Reminder;
import app.model.ReminderModel;
import app.reminder.database.PreAlarmDao;
import app.reminder.database.ReminderDatabase;
import app.reminderlist.ActiveHeaderDecoration;
import app.reminderlist.ActiveHeaderItem;
import app.reminderlist.ActiveReminderItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;
import eu.davidea.flexibleadapter.helpers.UndoHelper;
import eu.davidea.flexibleadapter.items.IFlexible;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.obvero.reminder.MainActivity;
import com.obvero.reminder.R;
import com.obvero.reminder.ReminderActivity;
import com.obvero.reminder.location.COLGeoFences;
import com.obvero.reminder.provider.COLReminderContentProvider;
import com.obvero.reminder.settings.SettingsActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.leinardi.android.speeddial.SpeedDialView;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ActiveRemindersFragment extends Fragment implements LoaderManager.LoaderCallbacks, SearchView.OnQueryTextListener, FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemSwipeListener, SnoozeDialog.SnoozeListener, PermissionInfoDialog.PermissionDialogListener, UndoHelper.OnActionListener, EmptyViewHelper.OnEmptyViewListener {

    private final String logTag = "ActiveRemindersFragment";
    /**
     * These six values are filled by loadThemeValues from the font preferences, using key 7 for
     * the primary values and key 8 for the secondary ones.
     */
    public int themeSizePrimary;
    public int themeSizeSecondary;
    public int themeColorPrimary;
    public int themeColorSecondary;
    public int themeStylePrimary;
    public int themeStyleSecondary;
    /**
     * Despite its name, bindViews sets this to the list view background colour that the icon
     * factory returns.
     */
    public int itemSpacing;
    public Typeface typeface;
    public BottomSheetBehavior bottomSheetBehavior;
    /**
     * Both values are converted from dp using the system display density and truncated to int; at
     * density 2.0 they come out as 10 and 28 px.
     */
    public int fiveDpPx;
    public int fourteenDpPx;
    public Drawable chevronDownIcon;
    public Drawable chevronUpIcon;
    public int selectedItemColor;
    public ImageUtils imageUtils;
    public ReminderTextFormatter dateFormatter;
    public Drawable miscCircleIcon;
    public Drawable phoneCircleIcon;
    public Drawable parkingCircleIcon;
    public Drawable birthdayCircleIcon;
    public Drawable leavingListIcon;
    public Drawable arrivingListIcon;
    public Drawable miscIcon;
    public Drawable parkingIcon;
    public Drawable phoneIcon;
    public Drawable birthdayIcon;
    public Drawable phoneBadge;
    public Drawable birthdayBadge;
    public Drawable snoozeIcon;
    public Drawable doneIcon;
    public Bitmap imageBitmap;
    public Bitmap accountBitmap;
    public ReminderTools iconFactory;
    public ReminderPreferences preferences;
    public boolean initialLoad = true;
    /**
     * Written both in onResume and by the loader's background thread in loadInBackground, so it
     * records whichever of the two ran last.
     */
    public long lastResumeTime;
    /**
     * When non-empty, buildSelection appends this text verbatim as one more AND term of the SQL
     * selection. The empty default adds nothing.
     */
    public String extraFilter = "";
    protected MainActivity activity;
    protected String searchQuery;
    /**
     * Also used as the loader id. The default is 100; 50 selects the history query; any value
     * below 100 adds a type filter in buildSelection.
     */
    protected int loaderType;
    protected ReminderModel currentReminder;
    protected SearchView searchView;
    private ReminderDatabase reminderStore;
    private FlexibleAdapter<IFlexible> adapter;
    /**
     * A value of -1 means no label filter. Any value of 0 or more makes the loader query the
     * label-filtered URI and add a labelId term.
     */
    private int labelId = -1;
    /**
     * Stays -1 while no action mode is open. The first tapped reminder sets it, and onItemClick
     * forces it to modeSkip when the selection mixes action kinds.
     */
    private int selectionType = -1;
    /**
     * The values 0, 1 and 2 are repeated as literal case labels in createCompleteObservable and
     * createCompleteObserver, so these constants and those labels must stay equal.
     */
    private final int modeComplete = 0;
    private final int modeDelete = 1;
    private final int modeSkip = 2;
    private final int modeMove = 3;
    private final int modeSnooze = 4;
    private RecyclerView recyclerView;
    private ActionMode actionMode;
    private ConstraintLayout emptyView;
    private ConstraintLayout quickSelectionBar;
    private String translationPercent;
    private String languageCode;
    /**
     * Set back to true when a new selection starts. It becomes false as soon as any tapped
     * reminder has repeating 0, which stops the dismiss action from offering the skip-or-history
     * dialog.
     */
    private boolean canComplete = true;
    /**
     * Set in onPause so that the next onResume reloads the list from offset 0.
     */
    private boolean wasPaused = false;
    /**
     * Runs the contextual action bar. Its menu depends on selectionType, on the selected rows and
     * on whether the history fragment is visible.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        int savedStatusBarColor;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Logger.debug(logTag, "onCreateActionMode is called.");

            // The current status bar colour is saved before the action-bar colour is applied, so
            // onDestroyActionMode can put it back.
            savedStatusBarColor = activity.getWindow().getStatusBarColor();
            activity.getWindow().setStatusBarColor(iconFactory.getThemeColor(R.color.cab_color_dark));
            Logger.debug(logTag, "onCreateActionMode - set status bar color.");
            mode.getMenuInflater().inflate(R.menu.menu_options, menu);
            Logger.debug(logTag, "onCreateActionMode - Inflate menu_options and returning true.");

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            Logger.debug(logTag, "onPrepareActionMode is called.");

            // Snooze is hidden as soon as one selected reminder has type 1. Selected header rows
            // are skipped by the instanceof check.
            MenuItem menuItemSnooze = menu.findItem(R.id.menu_snooze);
            if (menuItemSnooze != null) {
                for (int position : adapter.getSelectedPositions()) {
                    if (adapter.getItem(position) instanceof ActiveReminderItem) {
                        ActiveReminderItem activeReminderItem = (ActiveReminderItem) adapter.getItem(position);
                        ReminderModel reminderModel = null;
                        if (activeReminderItem != null) {
                            reminderModel = activeReminderItem.getReminder();
                        }

                        if (reminderModel != null && reminderModel.getType() == 1) {
                            menuItemSnooze.setVisible(false);
                            break;
                        }
                    }
                }

                // The snooze icon is only built when the item is still visible after the loop.
                if (menuItemSnooze.isVisible()) {
                    menuItemSnooze.setIcon(iconFactory.createIconForRepeat(CommunityMaterial.Icon.cmd_alarm_snooze, true));
                }
            }

            MenuItem menuItemCall = menu.findItem(R.id.menu_call);
            if (menuItemCall != null) {
                menuItemCall.setIcon(iconFactory.createIconForRepeat(CommunityMaterial.Icon2.cmd_phone, true));
            }

            MenuItem menuItemCallandComplete = menu.findItem(R.id.menu_call_and_complete);
            MenuItem menuItemDismiss = menu.findItem(R.id.menu_dismiss);
            menuItemDismiss.setIcon(iconFactory.createIconForRepeat(CommunityMaterial.Icon.cmd_checkbox_marked_outline, true));

            MenuItem menuItemEdit = menu.findItem(R.id.menu_edit);
            if (menuItemEdit != null) {
                menuItemEdit.setIcon(iconFactory.createIconForRepeat(CommunityMaterial.Icon2.cmd_pencil, true));
                // Edit and share act only on the first entry of selectedModels, so they are
                // offered only while at most one row is selected.
                menuItemEdit.setVisible(getSelectedCount() <= 1);
            }

            MenuItem menuItemSearch = menu.findItem(R.id.menu_search);
            if (menuItemSearch != null) {
                menuItemSearch.setIcon(iconFactory.createIconForRepeat(CommunityMaterial.Icon2.cmd_magnify, true));
            }

            MenuItem menuItemShare = menu.findItem(R.id.menu_share);
            if (menuItemShare != null) {
                menuItemShare.setIcon(iconFactory.createIconForRepeat(CommunityMaterial.Icon2.cmd_share_variant, true));
                menuItemShare.setVisible(getSelectedCount() <= 1);
            }

            // Only the move, skip, complete and snooze cases are handled here. For modeDelete or
            // -1 the two call items keep the visibility they already have.
            switch (selectionType) {
                case modeMove:
                case modeSkip:
                case modeComplete:
                    if (menuItemCall != null) {
                        menuItemCall.setVisible(false);
                    }
                    menuItemCallandComplete.setVisible(false);
                    break;

                case modeSnooze:
                    if (menuItemCall != null) {
                        menuItemCall.setVisible(true);
                    }
                    menuItemCallandComplete.setVisible(true);
                    break;
            }

            // In the history list, dismiss becomes delete and call-and-complete is hidden, also
            // for a selection that the switch above shows it for.
            if (isActionMenuVisible()) {
                menuItemCallandComplete.setVisible(false);

                menuItemDismiss.setTitle(R.string.delete);
                menuItemDismiss.setIcon(iconFactory.createIconForRepeat(CommunityMaterial.Icon.cmd_delete, true));
            }

            Logger.debug(logTag,"onPrepareActionMode - returning true.");
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Selected Adapter items based on checkbox state
            if (adapter.getSelectedItemCount() == 0){
                return false;
            }

            // Only call this on an action performed
            collectSelection();

            // In the active list, a repeating first selection opens the skip-or-history dialog,
            // and the choice comes back to onDialogButton, which reads the selectedIds collected
            // above. In the history list, the rows are removed from the adapter first;
            // onDialogButton restores them if the user declines to delete.
            if (item.getItemId() == R.id.menu_dismiss) {

                int actionType = modeComplete;
                if (!isActionMenuVisible()) {
                    // Only the first selected model's repeating value is checked. For example,
                    // selecting a repeating reminder and then a one-off reminder clears
                    // canComplete, so everything is completed without the dialog.
                    if (selectedModels.size() > 0 && selectedModels.get(0).getRepeating() != 0 && canComplete) {
                        showModeDialog();
                        mode.finish();
                        return true;
                    }
                } else {
                    actionType = modeDelete;
                    adapter.removeAllSelectedItems();
                }

                startRemovalMode(actionType, selectedIds);
            } else {
                if (selectedModels.size() == 0) {
                    Logger.warn(logTag, "Selected Reminder Models are 0!?");
                    mode.finish();
                    return false;
                }
                // Every action other than dismiss uses only the first collected model.
                ReminderModel model = selectedModels.get(0);

                if (model == null) {
                    Logger.warn(logTag, "Selected Reminder Model was null!");
                    mode.finish();
                    return false;
                }

                int id = item.getItemId();
                if (id == R.id.menu_edit) {
                    openEditor(model.getId());
                } else if (id == R.id.menu_call) {
                    dialPhone(model);
                } else if (id == R.id.menu_call_and_complete) {
                    completeReminder(model);
                } else if (id == R.id.menu_share) {
                    shareReminder(model);
                } else if (id == R.id.menu_snooze) {
                    // The dialog gets the reminder time and the now time of the first model. The
                    // chosen duration returns through onSnoozeDuration, which snoozes every entry
                    // of selectedModels.
                    FragmentManager fm = getParentFragmentManager();
                    SnoozeDialog dialog = new SnoozeDialog();

                    Bundle bundle = new Bundle();
                    bundle.putLong("k_alarm_time", model.getReminderTime());
                    bundle.putLong("k_original_alarm_time", model.getNowTime());
                    dialog.setArguments(bundle);

                    dialog.setListener(ActiveRemindersFragment.this);
                    dialog.show(fm, "snooze_dialog");
                } else {
                    return false;
                }
            }

            // Finishing the mode runs onDestroyActionMode, which clears the adapter selection.
            // selectedModels and selectedIds were already copied by collectSelection, so the
            // dialogs opened above still have them.
            mode.finish();

            return true;
        }

        // When the action mode is destroyed
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Restores the saved colour and resets the selection state, so the next tap starts a
            // fresh selectionType.
            activity.getWindow().setStatusBarColor(savedStatusBarColor);
            actionMode = null;
            selectionType = -1;
            adapter.clearSelection();
        }
    };
    private boolean barHidden = false;

    /**
     * Builds a plain-text share intent and opens the system chooser.
     */
    private void shareReminder(ReminderModel rm) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("text/plain");
        String subject;
        if (rm == null) {
            showSnackbarMessage(R.string.cant_share_no_reminder_selected);
            return;
        }

        // When a hint is present, the hint leads the shared text and the reminder text goes into
        // EXTRA_SUBJECT. Otherwise the text itself leads. Example: hint "Call", text "Dentist"
        // shares "Call, <date>" with subject "Dentist".
        if (rm.getHint().length() > 0) {
            share.putExtra(Intent.EXTRA_SUBJECT, rm.getText());
            subject = rm.getHint();
        } else {
            subject = rm.getText();
        }

        // The date uses DateHelper format style 5. The encoded reminder from
        // encodeReminderForShare follows after a blank line.
        String shareString = subject + ", " + DateHelper.formatDateTime(activity, rm.getReminderTime(), 5);

        shareString += "\n\n" + iconFactory.encodeReminderForShare(rm);
        share.putExtra(Intent.EXTRA_TEXT, shareString);
        startActivity(Intent.createChooser(share, getString(R.string.share)));
    }

    /**
     * The selection is toggled before anything else, so getSelectedCount below already counts this
     * tap. A tap on a header only refreshes that header's view.
     */
    @Override
    public boolean onItemClick(View view, int position) {
        Logger.debug(logTag, "onItemClick - Position " + position);

        if (position == RecyclerView.NO_POSITION) {
            Logger.error(logTag, "onItemClick - Position was NO_POSITION. Returning false.");
            return false;
        }

        adapter.toggleSelection(position);

        // Header items are only passed to the adapter, nothing else to do
        if (adapter.getItem(position) instanceof ActiveHeaderItem) {
            ActiveHeaderItem headerItem = (ActiveHeaderItem) adapter.getItem(position);
            if (headerItem != null) {
                adapter.updateItem(headerItem);
            }
            return true;
        }

        hideSpeedDial();

        int type = -1;
        int reminderType = -1;
        IFlexible iListitem = adapter.getItem(position);
        if (iListitem == null) {
            Logger.error(logTag, "onItemClick - ActiveReminderItem on selection is null! Position: " + position);
            return false;
        }
        if (iListitem instanceof ActiveReminderItem) {
            ReminderModel rm = ((ActiveReminderItem) iListitem).getReminder();
            if (rm == null) {
                Logger.error(logTag, "onItemClick - ReminderModel on selection is null! Position: " + position);
                return false;
            }
            reminderType = rm.getType();
            type = rm.getRepeating();
        } else {
            Logger.warn(logTag, "onItemClick - Selected position is not of type ActiveReminderItem, don't do anything!");
            return false;
        }

        int checkedItems = getSelectedCount();
        int actionType = -1;

        // This maps the reminder to an action. Type 0 or 1 gives modeMove if repeating and
        // modeComplete if not; type 2 gives modeSnooze if repeating and modeDelete if not. Any
        // other type leaves -1. Example: type 2 with repeating 0 gives modeDelete.
        switch (reminderType) {
            case 0:
            case 1:
                if (type != 0) {
                    actionType = modeMove;
                } else {
                    actionType = modeComplete;
                }
                break;
            case 2:
                if (type != 0) {
                    actionType = modeSnooze;
                } else {
                    actionType = modeDelete;
                }
                break;
        }

        // The first selected reminder decides the selection type. Every later tap is compared
        // against it.
        if (selectionType == -1) {
            selectionType = actionType;
            canComplete = true;
        }

        if (type == 0) {
            canComplete = false;
        }

        // A count of 1 or 2 right after a toggle means the selection just crossed the single/multi
        // boundary, which changes the edit and share visibility in onPrepareActionMode.
        if (checkedItems == 2 || checkedItems == 1) {
            // checkedItems > 2 and selection removed OR < 2 and selection added
            if (actionMode != null) {
                actionMode.invalidate();
            }
        }

        // A reminder whose action differs from the current type turns the whole selection into
        // modeSkip, and the menu is rebuilt.
        if (selectionType != actionType) {
            // Disable Complete and Snooze options
            selectionType = 2;
            if (actionMode != null) {
                actionMode.invalidate();
            }
        }

        // Deselecting the last row finishes the mode. onDestroyActionMode then resets
        // selectionType to -1.
        if (checkedItems == 0) {
            if (actionMode != null) {
                actionMode.finish();
            }
            Logger.error(logTag, "onItemClick - Checked Item Count is 0, not showing ActionMode.");
            return true;
        }

        // Start the CAB using the ActionMode.Callback defined above
        if (actionMode != null) {
            Logger.error(logTag, "onItemClick - Action Mode is already displayed. Return true.");
            return true;
        }

        // startSupportActionMode calls onCreateActionMode and returns null if that callback
        // refuses, hence the null check.
        actionMode = activity.startSupportActionMode(actionModeCallback);

        if (actionMode != null) {
            actionMode.setTitle(R.string.options);
            actionMode.invalidate();
            Logger.debug(logTag, "onItemClick - Starting the action mode and setting the title Options.");
        }

        return true;
    }

    /**
     * Only the swiped row is selected so that collectSelection captures exactly that reminder. The
     * selection is then cleared, leaving no visible selection.
     */
    @Override
    public void onItemSwipe(int position, int direction) {
        adapter.clearSelection();
        adapter.toggleSelection(position);
        IFlexible listItem = adapter.getItem(position);
        if (listItem == null) {
            Logger.warn(logTag, "Selected Item was null!");
            return;
        }
        if (!(listItem instanceof ActiveReminderItem)) {
            Logger.warn(logTag, "Selected Item was not an instance of ActiveReminderItem!");
            return;
        }

        ActiveReminderItem reminderItem = (ActiveReminderItem) listItem;
        collectSelection();
        adapter.clearSelection();
        ReminderModel model = reminderItem.getReminder();

        // Swiped to the right
        if (direction == 8) {
            // A repeating reminder asks whether to skip or move it to history. A one-off reminder
            // goes to the undo snackbar through startRemovalMode.
            if (model.getRepeating() != 0) {
                showModeDialog();
                return;
            }
            startRemovalMode(modeComplete, selectedIds);
            return;
        }

        // Any direction other than right snoozes the reminder. Type 1 reminders are refused, and
        // updateItem redraws the swiped row back in place.
        if (model.getType() == 1) {
            adapter.updateItem(reminderItem);
            showSnackbarMessage(R.string.parking_reminder_cant_snoozed);
            return;
        }

        FragmentManager fm = getParentFragmentManager();
        SnoozeDialog dialog = new SnoozeDialog();
        dialog.setListener(this);

        Bundle bundle = new Bundle();
        bundle.putLong("k_alarm_time", reminderItem.getReminder().getReminderTime());
        bundle.putLong("k_original_alarm_time", reminderItem.getReminder().getNowTime());
        bundle.putString("k_note", reminderItem.getReminder().getText());
        dialog.setArguments(bundle);
        dialog.show(fm, "snooze_dialog");
        adapter.updateItem(reminderItem);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The loader gets the current page size and offset. Offset 0 starts an empty list, and a
        // larger offset appends to a copy of the adapter's rows.
        return new DataTaskLoader(activity, this, args, pageSize, offSet);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader always delivers an ArrayList of IFlexible, so this unchecked cast matches
        // what DataTaskLoader returns.
        ArrayList<IFlexible> result = (ArrayList<IFlexible>) data;
        handleLoadFinished(loader, result);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        Logger.info(logTag,"onLoaderReset()");
    }

    /**
     * Caches the views and the drawables and sizes used by the list rows. It is called from
     * createFragmentView, so all of these are set before the loader, started in onViewCreated,
     * builds any row.
     */
    protected void bindViews(View v) {
        recyclerView = v.findViewById(R.id.recyclerView);
        emptyView = v.findViewById(R.id.emptyView);

        miscCircleIcon = iconFactory.getThemedDrawable(activity, R.drawable.circle, R.color.category_misc);
        birthdayCircleIcon = iconFactory.getThemedDrawable(activity, R.drawable.circle, R.color.category_birthday);
        phoneCircleIcon = iconFactory.getThemedDrawable(activity, R.drawable.circle, R.color.category_phone);
        parkingCircleIcon = iconFactory.getThemedDrawable(activity, R.drawable.circle, R.color.category_parking);

        // Each TypedArray is read once and recycled right away before the next attribute is
        // requested.
        TypedArray ta = activity.obtainStyledAttributes(new int[]{R.attr.abIconLeavingListView});
        leavingListIcon = ta.getDrawable(0);
        ta.recycle();

        ta = activity.obtainStyledAttributes(new int[]{R.attr.abIconArrivingListView});
        arrivingListIcon = ta.getDrawable(0);
        ta.recycle();

        // The category ids 0, 1, 2 and 5 are the same ones createFragmentView uses for the
        // quick-add buttons.
        miscIcon = iconFactory.createCategoryIconWithOptions(0, 24, false, false);
        parkingIcon = iconFactory.createCategoryIconWithOptions(1, 24, false, false);
        phoneIcon = iconFactory.createCategoryIconWithOptions(2, 24, false, false);
        birthdayIcon = iconFactory.createCategoryIconWithOptions(5, 24, false, false);

        phoneBadge = iconFactory.createIconWithColor(CommunityMaterial.Icon.cmd_cellphone_android, 16, false)
                .paddingDp(4)
                .backgroundColorRes(R.color.category_phone)
                .roundedCornersRxDp(20)
                .roundedCornersRyDp(20);

        birthdayBadge = iconFactory.createIconWithColor(CommunityMaterial.Icon.cmd_gift, 16, false)
                .paddingDp(4)
                .backgroundColorRes(R.color.category_birthday)
                .roundedCornersRxDp(20)
                .roundedCornersRyDp(20);

        fiveDpPx = (int) (5 * Resources.getSystem().getDisplayMetrics().density);
        fourteenDpPx = (int) (14 * Resources.getSystem().getDisplayMetrics().density);

        chevronDownIcon = iconFactory.createIconWithColor(CommunityMaterial.Icon.cmd_chevron_down, 12, true);

        chevronUpIcon = iconFactory.createIconWithColor(CommunityMaterial.Icon.cmd_chevron_up, 12, true);

        snoozeIcon = iconFactory.createIconWithColor(CommunityMaterial.Icon.cmd_alarm_snooze, 24, false);
        doneIcon = iconFactory.createIconWithColor(CommunityMaterial.Icon.cmd_checkbox_marked_outline, 24, false);
        itemSpacing = iconFactory.getListViewBackgroundColor();

        ta = activity.obtainStyledAttributes(new int[]{R.attr.listItemSelectedColor});
        // If the theme does not define listItemSelectedColor, the light selected colour resource
        // is used.
        selectedItemColor = ta.getInt(0, ContextCompat.getColor(activity, R.color.listItemSelectedColorLight));
        ta.recycle();
    }

    @Override
    public void onUpdateEmptyDataView(int itemCount) {
        if (itemCount > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActionStateChanged(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public void onActionConfirmed(int position, int selected) {
        List<Integer> selectedIds = new ArrayList<>(adapter.getDeletedItems().size());
        List<IFlexible> selectedReminders = adapter.getDeletedItems();
        for (IFlexible item : selectedReminders) {
            if (item instanceof ActiveReminderItem) {
                selectedIds.add(((ActiveReminderItem) item).getReminder().getId());
            }
        }

        Logger.debug(logTag, "onActionConfirmed: Selected Reminders " + selectedIds.size());

        if (selectedIds.size() > 0) {
            createCompleteObservable(modeComplete, selectedIds)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(createCompleteObserver(modeComplete));
        }
    }

    @Override
    public void onUpdateEmptyFilterView(int position) {
    }

    public View.OnClickListener createImageClickListener() {
        // The clicked view's tag must hold the reminder id as an Integer. It is unboxed to long
        // for the picture lookup.
        return v -> {
            long reminderId = (Integer) v.getTag();

            try {
                iconFactory.openImage(reminderStore.getPictureUri(reminderId));
            } catch (IllegalArgumentException e) {
                Snackbar.make(activity.toolbar, "Error, can't show image!", Snackbar.LENGTH_SHORT).show();
                Logger.error(logTag, "Crash on show Image " + reminderStore.getPictureUri(reminderId).toString(), e);
                Logger.error(logTag, Log.getStackTraceString(e));
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("loaderType", loaderType);
        outState.putInt("LabelId", labelId);
    }

    /**
     * Clears the search, resets the paging offset and reloads the given type with no label filter
     * (-1).
     */
    public void reloadWithType(int start_loaderType) {
        loaderType = start_loaderType;
        Logger.info(logTag,"Refresh Data RestartLoader!");

        searchQuery = "";
        resetAdapter();
        restartLoader(start_loaderType, -1);
    }

    @Override
    public void onResume() {
        super.onResume();
        lastResumeTime = new Date().getTime();

        Logger.debug(logTag, "onResume called.");
        if (wasPaused) {
            Logger.debug(logTag, "onResume resetAdapter and restartLoader.");
            resetAdapter();
            restartLoader(loaderType, labelId);
            wasPaused = false;
        }
    }

    /**
     * Uses loaderType as the loader id. LoaderManager.initLoader reuses an existing loader with
     * that id instead of creating a new one.
     */
    public void initLoader(){
        Logger.debug(logTag,"Load Data InitLoader");
        Bundle args = new Bundle(1);
        args.putInt("loaderType", loaderType);
        args.putInt("LabelId", labelId);
        LoaderManager.getInstance(activity).initLoader(loaderType, args, ActiveRemindersFragment.this);

        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Collapses the sheet rather than hiding it. Without the quick-add bar the speed dial is
     * hidden, and setupWhatsNew shows it again once the sheet reaches the hidden state.
     */
    public void hideBottomSheet() {
        if (!preferences.isQuickAddBar()) {
            activity.speedDial.setVisibility(View.GONE);
        }

        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    // Create Complete and Snooze Dialog Interface
    @Override
    public void onSnoozeDuration(int mode, int days, int hour, int min) {
        Calendar calendar = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        ReminderNotifier notifier = new ReminderNotifier(activity);
        ArrayList<Observable<Void>> snoozeOps = new ArrayList<>(selectedModels.size());

        for (ReminderModel rm : selectedModels) {
            if (mode == 0) {
                // Mode 0 adds the duration to the later of the reminder time and now. Example: a
                // reminder due at 09:00, now 10:00, with days 0, hour 1, min 30 gives 11:30.
                calendar.setTimeInMillis(Math.max(rm.getReminderTime(), now.getTimeInMillis()));
                calendar.add(Calendar.DAY_OF_YEAR, days);
                calendar.add(Calendar.HOUR_OF_DAY, hour);
                calendar.add(Calendar.MINUTE, min);
            } else if (mode == 1) {
                // Mode 1 moves the alarm to the start of the week containing the model's now time.
                calendar.setTimeInMillis(DateHelper.startOfWeek(rm.getNowTime()));
            }

            snoozeOps.add(notifier.snoozeReminderAsync(rm.getId(), calendar.getTimeInMillis()));
        }

        // subscribeOn(io) runs every snooze off the main thread, while the observer callbacks run
        // on the main thread.
        Observable.merge(snoozeOps)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // The subscription is handed to the activity's navigationDisposables.
                        activity.navigationDisposables.add(disposable);
                    }

                    @Override
                    public void onNext(Void aVoid) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error(logTag, "Error on snoozing reminders!");
                        Logger.error(logTag, Log.getStackTraceString(e));
                    }

                    @Override
                    public void onComplete() {
                        // The snackbar appears only for a single snooze, since one time can then
                        // be shown. It reads the time computed for that reminder.
                        if (snoozeOps.size() == 1) {
                            notifier.showSnoozeSnackbar(activity.toolbar, calendar.getTimeInMillis());
                        }

                        selectedModels.clear();
                        selectedIds.clear();
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public void onSnoozeTime(int i, long l){
    }

    /**
     * Raises the active bar by the snackbar height so the snackbar does not cover it. barHidden is
     * set so the next idle scroll brings the bar back.
     */
    public void moveBarsUp(int barHeight) {
        if (isUiUnavailable()) {
            return;
        }

        if (preferences.isQuickAddBar()) {
            quickSelectionBar.animate().translationY(-barHeight).setInterpolator(new DecelerateInterpolator(2)).start();
        } else {
            activity.speedDial.animate().translationY(-barHeight).setInterpolator(new DecelerateInterpolator(2)).start();
        }
        barHidden = true;
    }

    public void showBars() {
        if (isUiUnavailable()) {
            return;
        }

        if (preferences.isQuickAddBar()) {
            quickSelectionBar.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
        } else {
            activity.speedDial.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
        }
        barHidden = false;
    }

    /**
     * The first result creates and configures the adapter. Later results replace the whole data
     * set, which already holds the earlier pages because the loader copied them.
     */
    public void handleLoadFinished(Loader loader, ArrayList<IFlexible> list){
        Logger.debug(logTag, "onLoadFinished called.");

        if (adapter == null){
            setupAdapter(list);

            // Loader type 50 gets no swipe, no headers at startup and a lower animation limit (100
            // instead of 1000).
            if (loaderType == 50) {
                adapter.setAnimateToLimit(100);
                adapter.setSwipeEnabled(false);
                adapter.setDisplayHeadersAtStartUp(false);
            } else {
                adapter.setSwipeEnabled(true);
                adapter.setDisplayHeadersAtStartUp(true);
                adapter.setAnimateToLimit(1000);
            }
        } else {
            adapter.updateDataSet(list, false);
        }

        // Remove the loading header when we have less items than the page size max
        // Meaning we just have loaded all data
        if (adapter.getItemCountOfTypes(R.layout.active_reminders_item_holder) % pageSize != 0) {
            adapter.setEndlessProgressItem(null);
        }

        if (activity.drawerLayout.isDrawerOpen(Gravity.START)) {
            activity.drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Builds the adapter and attaches it to the RecyclerView with a divider, a scroll listener for
     * bars and paging, and sticky headers.
     */
    private void setupAdapter(ArrayList<IFlexible> list) {
        ActiveHeaderDecoration progressItem = new ActiveHeaderDecoration();
        adapter = new FlexibleAdapter<>(list, this, true);
        adapter.setMode(2);
        adapter.setAnimationOnForwardScrolling(true);
        adapter.setAnimationOnReverseScrolling(true);
        adapter.expandItemsAtStartUp();
        // Removed items are kept in memory, so restoreDeletedItems and getDeletedItems in the undo
        // and delete paths can still reach them.
        adapter.setPermanentDelete(false);
        // The progress item marks that another page may follow. isEndlessScrollEnabled in the
        // scroll listener depends on it being set.
        adapter.setEndlessProgressItem(progressItem);

        // The empty view is only wired when the fragment view already exists.
        if (getView() != null) {
            EmptyViewHelper.create(adapter, getView().findViewById(R.id.emptyView), null, this);
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new FlexibleItemDecoration(activity).withDefaultDivider(R.layout.active_reminders_item_holder).withDrawOver(true));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                // State 0 equals SCROLL_STATE_IDLE, so bars hidden during a scroll come back when
                // scrolling stops.
                if (newState == 0 && barHidden) {
                    showBars();
                }

                // Load the next page when the end of the list is reached
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !view.canScrollVertically(1)) {
                    if (adapter.isEndlessScrollEnabled()) {
                        Logger.debug(logTag, "Reached Bottom of List, reload 50 Data lines!");
                        // Example: an offset of 0 becomes 50, and the next query reads rows 50 to
                        // 99, which the loader appends to the rows already shown.
                        offSet += pageSize;
                        restartLoader(loaderType, labelId);
                    } else {
                        Logger.debug(logTag, "Reached Bottom of List, no more Data!");
                    }
                }
                super.onScrollStateChanged(view, newState);
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Any vertical movement hides the bar once. barHidden stops the animation from
                // restarting on every scroll event.
                if (dy != 0 && !barHidden) {
                    hideQuickBar();
                }
            }
        });
        adapter.setStickyHeaders(true);
    }

    /**
     * Stores the ids for the dialog callbacks. Complete shows an undo snackbar, with the database
     * work done later in onActionConfirmed; delete asks for confirmation first; skip runs at once.
     * modeMove and modeSnooze have no case here.
     */
    private void startRemovalMode(int mode, List<Integer> selectedIds){
        this.selectedIds = selectedIds;

        switch (mode) {
            case modeComplete:
                // Uses the positions from the latest collectSelection call, which UndoHelper
                // removes from the adapter.
                showUndoSnackbar(adapter, selectedPositions, R.string.reminder_moved_to_history, R.string.undo);
                break;
            case modeDelete:
                PermissionInfoDialog dialog = PermissionInfoDialog.newInstance();
                dialog.setTitle(getString(R.string.are_you_sure));
                dialog.setExtraButtonText(getString(R.string.yes));
                dialog.setCancelButtonText(getString(R.string.no));
                dialog.setListener(ActiveRemindersFragment.this);
                dialog.show(getParentFragmentManager(), "dlg_question_history_delete");
                break;
            case modeSkip:
                createCompleteObservable(modeSkip, selectedIds)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(createCompleteObserver(modeSkip));
                break;
        }
    }

    /**
     * The extra button (positive) skips to the next occurrence, and the cancel button (negative)
     * moves the reminder to history. onDialogButton handles both under this tag.
     */
    private void showModeDialog() {
        PermissionInfoDialog dialog = PermissionInfoDialog.newInstance();
        dialog.setListener(this);
        dialog.setTitle(getString(R.string.select_mode));
        dialog.setMessage(getString(R.string.skip_to_next_or_history));
        dialog.setExtraButtonText(getString(R.string.next_occurrence));
        dialog.setCancelButtonText(getString(R.string.history));
        dialog.show(getParentFragmentManager(), "dlg_question_history_skip");
    }

    private int getSelectedCount() {
        return adapter.getSelectedItemCount();
    }

    private boolean isActionMenuVisible() {
        // True only while the activity's history fragment exists and is visible. It switches
        // dismiss into delete and decides which rows the loader copies for paging.
        return activity.getHistoryFragment() != null && activity.getHistoryFragment().isVisible();
    }

    /**
     * Checks only the bar that the quick-add preference selects, since that is the one the move,
     * show and hide methods animate.
     */
    private boolean isUiUnavailable() {
        if (preferences == null || activity == null) {
            Logger.warn(logTag, "Preferences or Activity is null! Quitting moveElement()");
            return true;
        }

        if (preferences.isQuickAddBar() && quickSelectionBar == null) {
            Logger.warn(logTag, "llQuickSelectionBar is null! Quitting moveElement()");
            return true;
        }

        if (!preferences.isQuickAddBar() && activity.speedDial == null) {
            Logger.warn(logTag, "activity.actionButton is null! Quitting moveElement()");
            return true;
        }

        return false;
    }

    private void hideSpeedDial() {
        SpeedDialView speedDial = activity.speedDial;
        if (speedDial != null && speedDial.isOpen()) {
            activity.speedDial.close(false);
        }
    }

    /**
     * Moves the bar fully off screen. For the quick bar, the distance is its height plus its
     * bottom margin, which the inset listener set. Example: height 56 and margin 48 give 104 px.
     */
    private void hideQuickBar() {
        if (isUiUnavailable()) {
            return;
        }

        if (preferences.isQuickAddBar()) {
            ConstraintLayout.LayoutParams clParams = (ConstraintLayout.LayoutParams) quickSelectionBar.getLayoutParams();
            if (clParams == null) {
                Logger.warn(logTag, "LayoutParams is null in hideElement(). Quitting without hiding element!");
                return;
            }

            int marginBottom = clParams.bottomMargin;
            quickSelectionBar.animate().translationY(quickSelectionBar.getHeight() + marginBottom).setInterpolator(new AccelerateInterpolator(2)).start();
        } else {
            // The speed dial moves by its height plus 15 px.
            activity.speedDial.animate()
                    .translationY(activity.speedDial.getHeight() + 15)
                    .setInterpolator(new AccelerateInterpolator(2))
                    .start();
        }
        barHidden = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.debug(logTag, "onViewCreated Called.");
        // The loader starts only once the view exists, because the results go to recyclerView,
        // which createFragmentView bound.
        initLoader();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (TextUtils.isEmpty(newText))
            newText = null;
        if (searchQuery == null && newText == null)
            return true;
        if (searchQuery == null || !searchQuery.equals(newText)) {
            searchQuery = newText;
            resetAdapter();
            restartLoader(loaderType, labelId);

            return true;
        }
        return true;
    }

    /**
     * The loaderType parameter shadows the field, and only labelId is stored here. The filter text
     * is passed only when non-empty. An IllegalStateException from the LoaderManager is logged
     * rather than thrown.
     */
    public void restartLoader(int loaderType, int categoryID){
        Logger.info(logTag,"Refresh Data RestartLoader " + loaderType + " and Label ID " + categoryID + "!");
        // Only reset list if loaderType or labelId changes
        if (categoryID != labelId || loaderType != this.loaderType) {
            resetAdapter();
        }
        labelId = categoryID;
        Bundle args = new Bundle(2);
        args.putInt("loaderType", loaderType);
        args.putInt("LabelId", categoryID);
        if (searchQuery != null && searchQuery.length() > 0) {
            args.putString("filterText", searchQuery);
        }
        try {
            LoaderManager.getInstance(activity).restartLoader(loaderType, args, ActiveRemindersFragment.this);
        } catch (IllegalStateException e) {
            Logger.error(logTag, "Can't start restart loader:" + e.getMessage());
            Logger.error(logTag, Log.getStackTraceString(e));
        }
    }

    @Override
    public void onDialogButton(String tag, int whichAction) {

        // The tags match the ones given to the dialogs in showModeDialog, startRemovalMode and
        // setupWhatsNew.
        switch (tag) {
            case "dlg_question_history_skip":
                // Skip to next occurrence or history
                if (whichAction == DialogInterface.BUTTON_POSITIVE) {
                    startRemovalMode(modeSkip, selectedIds);
                } else if (whichAction == DialogInterface.BUTTON_NEGATIVE) {
                    startRemovalMode(modeComplete, selectedIds);
                }
                break;
            case "dlg_question_history_delete":
                if (whichAction == DialogInterface.BUTTON_POSITIVE) {
                    // The confirmed delete runs mode 1, which removes each reminder and its
                    // pre-alarms from the database.
                    createCompleteObservable(modeDelete, selectedIds)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(createCompleteObserver(modeDelete));
                } else {
                    // Any answer other than positive puts back the rows that onActionItemClicked
                    // removed before the dialog opened.
                    adapter.restoreDeletedItems();
                }
                break;
            // This dialog comes from the bottom-sheet callback in setupWhatsNew. Its positive
            // button opens the settings screen with the backup preference action.
            case "dialog_info_google_drive":
                if (whichAction == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(activity, SettingsActivity.class);
                    intent.setAction("com.obvero.action.PREF_BACKUP");
                    startActivity(intent);
                }
                break;
        }

    }

    /**
     * Only the paging offset is reset. A loader created with offset 0 starts from an empty list,
     * so its result replaces every row in the adapter.
     */
    public void resetAdapter(){
        Logger.debug(logTag,"resetAdapter called.");
        offSet = 0;
    }

    /**
     * Rows per page. It serves as the query LIMIT and as the divisor in handleLoadFinished's
     * last-page test.
     */
    private final int pageSize = 50;
    private int offSet = 0;
    /**
     * The three selection lists are null until collectSelection first runs. collectSelection
     * replaces them rather than clearing them.
     */
    private List<Integer> selectedIds;
    private List<ReminderModel> selectedModels;
    private List<Integer> selectedPositions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be MainActivity. Its toolbar, speedDial, drawerLayout and
        // navigationDisposables are used throughout.
        activity = (MainActivity) getActivity();

        setHasOptionsMenu(true);
        reminderStore = new ReminderDatabase(activity);
        preferences = new ReminderPreferences(activity);
        iconFactory = new ReminderTools(activity);
        imageUtils = new ImageUtils();

        // Initialize theming
        iconFactory.applyTheme(activity, ReminderTools.ThemeTarget.ACTIVITY);
        loadThemeValues();

        accountBitmap = ImageUtils.toBitmap(iconFactory.createIconWithColor(CommunityMaterial.Icon.cmd_account, 24, true));
        imageBitmap = ImageUtils.toBitmap(iconFactory.createIconWithColor(CommunityMaterial.Icon2.cmd_image, 120, true));

        Logger.debug(logTag,"User has started/opened Memo App...");

        // The restored values are written into the arguments because createFragmentView reads
        // loaderType and LabelId from there, defaulting to 100 and -1.
        if (savedInstanceState != null) {
            Bundle extras = new Bundle(2);
            extras.putInt("loaderType", savedInstanceState.getInt("loaderType", 100));
            extras.putInt("LabelId", savedInstanceState.getInt("LabelId", -1));
            setArguments(extras);
        }

        super.onCreateView(inflater, container, savedInstanceState);

        return createFragmentView(inflater, container);
    }

    /**
     * Inflates the layout and hands system-bar insets to whichever bar the preference uses. It
     * then binds the views, reads the loader type and label, and sets up the bottom sheet.
     */
    protected View createFragmentView(LayoutInflater inflater, ViewGroup container) {
        View v = inflater.inflate(R.layout.active_reminders_fragment, container, false);

        quickSelectionBar = v.findViewById(R.id.quickSelectionBar);
        if (preferences.isQuickAddBar()) {
            ViewCompat.setOnApplyWindowInsetsListener(quickSelectionBar, (view, windowInsetsCompat) -> {
                Logger.debug(logTag, "QuickSelectionBar OnApplyWindowInsetsListener called.");

                // The left, bottom and right margins become the system bar insets, and the insets
                // are consumed so they are not passed on.
                Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());

                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

                mlp.leftMargin = insets.left;
                mlp.bottomMargin = insets.bottom;
                mlp.rightMargin = insets.right;

                view.setLayoutParams(mlp);

                return WindowInsetsCompat.CONSUMED;
            });
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(activity.speedDial, (view, windowInsetsCompat) -> {

                Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());

                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

                mlp.leftMargin = insets.left;
                mlp.bottomMargin = insets.bottom;
                mlp.rightMargin = insets.right;

                view.setLayoutParams(mlp);

                return WindowInsetsCompat.CONSUMED;
            });
        }

        Drawable miscIcon = iconFactory.createCategoryIconWithOptions(0, 24, false, true);
        ((ImageButton) v.findViewById(R.id.ibMisc)).setImageDrawable(miscIcon);

        Drawable mobileIcon = iconFactory.createCategoryIconWithOptions(2, 24, false, true);
        ((ImageButton) v.findViewById(R.id.ibPhone)).setImageDrawable(mobileIcon);

        Drawable parkingIcon = iconFactory.createCategoryIconWithOptions(1, 24, false, true);
        ((ImageButton) v.findViewById(R.id.ibParking)).setImageDrawable(parkingIcon);

        Drawable birthdayIcon = iconFactory.createCategoryIconWithOptions(5, 24, false, true);
        ((ImageButton) v.findViewById(R.id.ibBirthday)).setImageDrawable(birthdayIcon);

        // With the preference off, the speed dial is used and the quick-add bar never shows.
        if (!preferences.isQuickAddBar()) {
            quickSelectionBar.setVisibility(View.GONE);
        }

        bindViews(v);
        Bundle args = this.getArguments();
        if (args == null) {
            loaderType = 100;
            labelId = -1;
        } else {
            if (args.containsKey("loaderType")) {
                loaderType = args.getInt("loaderType");
            } else {
                loaderType = 100;
            }

            if (args.containsKey("LabelId")) {
                labelId = args.getInt("LabelId");
            } else {
                labelId = -1;
            }
        }

        setupWhatsNew(v);

        // If the stored version name differs from the running one, it is saved and the sheet is
        // collapsed, so it shows. Otherwise the sheet starts hidden.
        if (!preferences.getVersion().equals(ReminderTools.getAppVersionName(activity))) {
            // No equal version names, open bottomSheet for changelog and set new version name
            preferences.setVersion(ReminderTools.getAppVersionName(activity));
            hideBottomSheet();
        }else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }

        return v;
    }

    private void loadThemeValues() {
        themeSizePrimary = preferences.getFontSize(7);
        themeSizeSecondary = preferences.getFontSize(8);

        themeColorPrimary = preferences.getFontColor(7);
        themeColorSecondary = preferences.getFontColor(8);

        themeStylePrimary = preferences.getFontTypeface(7);
        themeStyleSecondary = preferences.getFontTypeface(8);
    }

    /**
     * Looks up the locale's language code in one resource array and takes the entry at the same
     * index in the completion array, so both arrays must stay in the same order. If the code is
     * absent, the percentage stays "0".
     */
    private View setupTranslationText(View v) {
        languageCode = new ReminderPreferences(activity).getLocale().getLanguage();
        translationPercent = "0";

        String[] languagesISO = getResources().getStringArray(R.array.language_iso_codes);
        String[] languagesComplete = getResources().getStringArray(R.array.language_iso_codes_completion);

        int i = 0;
        for (String lang : languagesISO) {
            if (lang.equals(languageCode)) {
                translationPercent = languagesComplete[i];
                break;
            }
            i++;
        }

        String text = getString(R.string.your_language_is_translated, translationPercent);
        String joinText = getString(R.string.do_you_want_to_help);
        String translateText;
        // English is treated as fully translated, and translationPercent is forced to "100" so
        // btnTranslate picks the general page.
        if (translationPercent.equals("100") || languageCode.equals("en")) {
            text = getString(R.string.translation_complete);
            translationPercent = "100";
        } else {
            // The first occurrence of the percentage is wrapped in red bold HTML with " %" after
            // it. Example: "... is 85 done" becomes "... is <b>85</b> % done" in red, followed by
            // the join text on a new line.
            int pos = text.indexOf(translationPercent);
            translateText = text.substring(0, pos) +
                    "<font color=\"#FF0000\"><b>" +
                    translationPercent +
                    "</b></font> %" +
                    text.substring(pos + translationPercent.length());
            text = translateText + "<br />" + joinText;
        }

        TextView tvTranslation = v.findViewById(R.id.tvTranslation);
        tvTranslation.setText(Html.fromHtml(text , 0));

        if (translationPercent.equals("100")) {
            Button btnTranslate = v.findViewById(R.id.btnTranslate);
            btnTranslate.setText(getString(R.string.translate_it_into_other_languages));
        }

        return v;
    }

    /**
     * Sets up the changelog sheet. When the sheet becomes hidden and no quick-add bar is used, the
     * speed dial returns.
     */
    private void setupWhatsNew(View v) {
        ConstraintLayout constraintLayout = v.findViewById(R.id.clWhatsNewBottomSheet);
        bottomSheetBehavior = BottomSheetBehavior.from(constraintLayout);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN && !preferences.isQuickAddBar()) {
                    activity.speedDial.setVisibility(View.VISIBLE);

                    // With the drive preference on and an account mail stored, the drive settings
                    // are cleared and a dialog that cannot be cancelled asks the user to sign in
                    // again.
                    if (preferences.isGoogleDriveEnabled() && preferences.getAccountMail().length() > 0) {
                        preferences.setGoogleDriveEnabled(false);
                        preferences.setAccountMail("");
                        preferences.setClearAppDataFolder(true);

                        PermissionInfoDialog dialog = PermissionInfoDialog.newInstance();
                        dialog.setTitle(getString(R.string.attention));
                        dialog.setMessage(getString(R.string.google_changed_way_drive));
                        dialog.setExtraButtonText(getString(R.string.sign_in));
                        dialog.setListener(ActiveRemindersFragment.this);
                        dialog.setCancelable(false);
                        dialog.show(getParentFragmentManager(), "dialog_info_google_drive");
                    }
                }
            }
        });

        Toolbar toolbar = v.findViewById(R.id.toolbarHeader);
        toolbar.setTitle("What's New");
        setupTranslationText(v);

        WebView changeLog = v.findViewById(R.id.wvWhatsNew);

        // A transparent background lets the theme show through. JavaScript is enabled so
        // onPageFinished can set the body text colour to black for the two light themes and white
        // for all others.
        changeLog.setBackgroundColor(0x0);
        changeLog.getSettings().setJavaScriptEnabled(true);
        changeLog.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                int themeId = preferences.getCurrentThemeStyle();
                if (themeId == R.style.Theme_COLReminder_Material_Light_Green ||
                        themeId == R.style.Theme_COLReminder_Material_Light) {
                    changeLog.loadUrl("javascript:document.body.style.setProperty(\"color\", \"black\");");
                } else {
                    changeLog.loadUrl("javascript:document.body.style.setProperty(\"color\", \"white\");");
                }
            }
        });
        changeLog.loadUrl("file:///android_asset/changelog.html");
    }

    /**
     * The choice of page follows translationPercent, which setupTranslationText set. A missing
     * browser gives a snackbar instead of an exception.
     */
    public void btnTranslate(View v) {
        String url;
        if (translationPercent.equals("100")) {
            url = "https://translation.app.example/";
        } else {
            url = "https://translation.app.example/#/details/" + languageCode;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Snackbar.make(v, "No Browser installed. Can't show Website.", Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item is looked up in the menu passed in; this method inflates nothing.
        if (isAdded()) {
            MenuItem item = menu.findItem(R.id.search);
            item.setIcon(iconFactory.createIconForRepeat(CommunityMaterial.Icon2.cmd_magnify, true));
            searchView = (SearchView) item.getActionView();

            if (searchView != null) {
                searchView.setOnQueryTextListener(this);
                searchView.setIconifiedByDefault(true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(logTag,"onPause called.");
        wasPaused = true;
    }

    /**
     * A one-off reminder (repeating 0) is marked deleted, while a repeating reminder is dismissed
     * to its next occurrence. The call is placed in both cases.
     */
    private void completeReminder(ReminderModel reminder){
        if (reminder.getRepeating() == 0){
            deleteReminder(reminder);
        } else {
            dismissReminder(reminder.getId());
        }

        dialPhone(reminder);
    }

    protected void dialPhone(ReminderModel reminder){
        callPhone(reminder.getContactNumber());
    }

    /**
     * Marks the row deleted, so the history query (rdeleted=1) still finds it. It then cancels the
     * alarm, the notification, any geofence and every pre-alarm. When reached through
     * createCompleteObservable, this runs on the io thread.
     */
    private void deleteReminder(ReminderModel reminder){
        Logger.info(logTag, "Deleting Reminder " + reminder.getId());

        ReminderNotifier notifier = new ReminderNotifier(activity);

        // Type 1 reminders also carry a countdown notification when that preference is on; its id
        // is looked up and cancelled.
        if (reminder.getType() == 1 && preferences.isParkingCountdown()) {
            long notificationId = reminderStore.getCountDownNotificationId(reminder.getId());
            notifier.cancelNotification(notificationId);
            notifier.cancelAlarm(notificationId);
        }

        reminderStore.markDeleted(reminder.getId());
        notifier.cancelAlarm(reminder.getUid());
        notifier.cancelNotification(reminder.getUid());
        if (reminder.getLocationAlarmType() > 0) {
            COLGeoFences geofenceManager = new COLGeoFences(activity);
            geofenceManager.removeGeofence(reminder.getUid());
        }

        PreAlarmDao preAlarmDao = new PreAlarmDao(activity);
        ArrayList<Reminder> preAlarms = preAlarmDao.getAllByReminderId(reminder.getId());

        if (preAlarms.size() > 0) {
            for (Reminder preAlarm : preAlarms) {
                notifier.cancelAlarm(preAlarm.getEffectiveId());
                notifier.cancelNotification(preAlarm.getEffectiveId());
            }
        }
    }

    private void openEditor(int reminderID) {
        Intent editIntent = new Intent(activity, ReminderActivity.class);
        editIntent.putExtra("id", reminderID);
        // Request code 14 identifies the editor's result.
        startActivityForResult( editIntent, 14 );
    }

    /**
     * Removes a reminder permanently. Its scheduled alarms, notifications, geofence and pre-alarms
     * are cancelled first, while the rows are still readable, and then the reminder and its
     * pre-alarms are deleted.
     */
    protected void optionDelete(long reminderID) {
        currentReminder = reminderStore.getReminder((int) reminderID);
        if (currentReminder == null) {
            Logger.warn(logTag, "No reminder found in optionDelete() for reminder ID " + reminderID);
            return;
        }

        ReminderNotifier notifier = new ReminderNotifier(activity);

        notifier.cancelAlarm(currentReminder.getUid());
        notifier.cancelNotification(currentReminder.getUid());
        if (currentReminder.getLocationAlarmType() > 0) {
            COLGeoFences geofenceManager = new COLGeoFences(activity);
            geofenceManager.removeGeofence(currentReminder.getUid());
        }

        PreAlarmDao preAlarmDao = new PreAlarmDao(activity);
        ArrayList<Reminder> preAlarms = preAlarmDao.getAllByReminderId(currentReminder.getId());

        if (preAlarms.size() > 0) {
            for (Reminder preAlarm : preAlarms) {
                notifier.cancelAlarm(preAlarm.getEffectiveId());
                notifier.cancelNotification(preAlarm.getEffectiveId());
            }
        }

        reminderStore.deleteReminder((int)reminderID);
        preAlarmDao.deleteByReminderId((int)reminderID);
    }

    /**
     * ACTION_CALL needs the call permission. A SecurityException is shown as a toast with its
     * message, and a missing dialer is shown as a separate toast.
     */
    private void callPhone(String phone) {
        Uri number = Uri.parse("tel:" + phone);
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL, number);

            startActivity(callIntent);
        } catch (SecurityException se) {
            String message = getResources().getString(R.string.error_no_permission_dial) + " [" + se.getMessage() + "]";
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException anf) {
            Toast.makeText(activity, R.string.error_noactivity, Toast.LENGTH_LONG).show();
        }
    }

    private void showSnackbarMessage(int messageRsc) {
        showSnackbar(getString(messageRsc));
    }

    /**
     * The callbacks lift the bars while the snackbar is shown and lower them when it is dismissed.
     */
    private void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(activity.toolbar, message, Snackbar.LENGTH_SHORT);
        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                showBars();
            }

            @Override
            public void onShown(Snackbar snackbar) {
                super.onShown(snackbar);
                moveBarsUp(snackbar.getView().getHeight());
            }
        });
        snackbar.show();
    }

    /**
     * UndoHelper removes the given positions and shows an undo snackbar for 5000 ms. It then calls
     * onActionConfirmed or onActionCanceled on this fragment.
     */
    private void showUndoSnackbar(FlexibleAdapter adapter, List<Integer> selectedPositions, int messageRsc, int undoRsc) {
        UndoHelper undoCallback = new UndoHelper(adapter, this);
        undoCallback.start(selectedPositions, activity.toolbar, getString(messageRsc), getString(undoRsc), 5000)
                .addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        showBars();
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                        super.onShown(snackbar);
                        moveBarsUp(snackbar.getView().getHeight());
                    }
                });
    }

    private void dismissReminder(long reminderID) {
        ReminderNotifier notifier = new ReminderNotifier(activity);
        notifier.dismissReminder((int)reminderID, false);
    }

    /**
     * The observer logs one line per finished id. onComplete refreshes the list and the activity's
     * navigation view. Errors are only logged, so the list is not refreshed on failure.
     */
    private Observer<Long> createCompleteObserver(int mode) {
        return new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                activity.navigationDisposables.add(disposable);
            }

            @Override
            public void onNext(Long reminderId) {
                switch (mode) {
                    case 0:
                        Logger.debug(logTag, "Reminder " + reminderId + " completed.");
                        break;
                    case 1:
                        Logger.debug(logTag, "Reminder " + reminderId + " deleted.");
                        break;
                    case 2:
                        Logger.debug(logTag, "Reminder " + reminderId + " skipped to next occurrence.");
                        break;
                    default:
                        Logger.debug(logTag, "Unsupported mode sent in createCompleteReminderObserver.");
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.error(logTag, "Error on createCompleteReminderObserver: " + e.getMessage());
                Logger.error(logTag, Log.getStackTraceString(e));
            }

            @Override
            public void onComplete() {
                Logger.debug(logTag, "Reminders deleted/dismissed/skipped.");

                adapter.notifyDataSetChanged();
                activity.refreshNavigationView();
            }
        };
    }

    /**
     * The emitter body runs on the thread chosen by subscribeOn, which is io for every caller
     * here. Mode 0 marks reminders deleted, 1 removes them, and 2 dismisses them to the next
     * occurrence.
     */
    private Observable<Long> createCompleteObservable(int mode, List<Integer> selectedIds) {
        return Observable.create(emitter -> {
            Logger.debug(logTag, selectedIds.size() + " reminders to be dismissed!");
            for (Integer reminderId : selectedIds) {
                long id = reminderId;

                switch (mode) {
                    case 0:
                        deleteReminderById(id);
                        break;
                    case 1:
                        optionDelete(id);
                        break;
                    case 2:
                        dismissReminder(id);
                        break;
                    default:
                        Logger.debug(logTag, "Unsupported mode sent in createCompleteRemindersObservable.");
                }

                // Send the reminder Id to indicate when it is finished
                emitter.onNext(id);
            }
            emitter.onComplete();
        });
    }

    public void deleteReminderById(long reminderID){
        ReminderModel remindertoDelete = reminderStore.getReminder((int) reminderID);
        deleteReminder(remindertoDelete);
    }

    /**
     * Rebuilds the three selection lists from the adapter. Header positions stay in
     * selectedPositions but add no id or model, so index i of the positions need not match index i
     * of the ids.
     */
    private void collectSelection() {
        selectedPositions = adapter.getSelectedPositions();
        selectedIds = new ArrayList<>(selectedPositions.size());
        selectedModels = new ArrayList<>(selectedPositions.size());

        for (int pos : selectedPositions) {
            if (adapter.getItem(pos) instanceof ActiveReminderItem) {
                ActiveReminderItem activeReminderItem = (ActiveReminderItem) adapter.getItem(pos);
                if (activeReminderItem != null) {
                    selectedIds.add(activeReminderItem.getReminder().getId());
                    selectedModels.add(activeReminderItem.getReminder());
                }
            } else {
                Logger.warn(logTag, "Selected Position was instance of ActiveReminderHeaderItem instead of ActiveReminderItem!");
            }

        }
    }

    /**
     * Loads one page of reminders on a background thread. The fragment and context are held
     * through weak references, and each use returns the current list when either one is gone.
     */
    private static class DataTaskLoader extends AsyncTaskLoader {

        private final String logTag = "DataTaskLoader";
        private final WeakReference<ActiveRemindersFragment> fragmentRef;
        private final WeakReference<Context> contextRef;
        private final int limit;
        private final ReminderDatabase reminderStore;
        private final ReminderTools iconFactory;
        private int offset;
        private ArrayList<IFlexible> reminders;
        private ArrayList<IFlexible> cachedData;
        private int loaderType;
        private String filterText;
        private String selection;
        private String[] selectionArgs;
        private String sortOrder;
        private ContentObserver contentObserver;
        private boolean resetRequested;
        private int labelId;
        private final Bundle args;

        /**
         * Offset 0 starts an empty list. A later page starts from a copy of what is shown: the
         * flat current items in history, or the header items otherwise, whose subitems carry the
         * rows. The new rows are then appended or merged into that copy.
         */
        DataTaskLoader(Context context, ActiveRemindersFragment fragment, Bundle args, int limit, int offset) {
            super(context);

            contextRef = new WeakReference<>(context);
            fragmentRef = new WeakReference<>(fragment);
            reminderStore = new ReminderDatabase(context);
            iconFactory = new ReminderTools(context);

            this.args = args;
            this.offset = offset;
            this.limit = limit;
            this.resetRequested = false;

            if (offset == 0) {
                reminders = new ArrayList<>();
            } else {
                if (fragment.isActionMenuVisible()) {
                    reminders = fragment.adapter == null ? new ArrayList<>() : new ArrayList<>(fragment.adapter.getCurrentItems());
                } else {
                    reminders = fragment.adapter == null ? new ArrayList<>() : new ArrayList<>(fragment.adapter.getHeaderItems());
                }
            }
        }

        /**
         * The content observer is registered once. A load is forced when content changed or
         * nothing is cached; otherwise the cached list is delivered again.
         */
        @Override
        protected void onStartLoading() {
            Logger.debug(logTag, "onStart Loading.");

            if (contentObserver == null) {
                registerObserver();
            }

            if (takeContentChanged() || cachedData == null) {
                forceLoad();
            } else {
                deliverReminders(cachedData);
            }
        }

        /**
         * indexOf uses the header's equals, so a header equal to one already in the list replaces
         * it in place instead of being added twice.
         */
        private void addOrUpdateHeader(ActiveHeaderItem headerItem) {
            if (headerItem == null) {
                return;
            }

            int index = reminders.indexOf(headerItem);
            if (index >= 0) {
                Logger.info(logTag,"setReminderList() Update Header Item with new items " + headerItem.getTitle());
                reminders.set(index, headerItem);
            } else {
                Logger.info(logTag,"setReminderList() Adding new Header Item " + headerItem.getTitle());
                reminders.add(headerItem);
            }
        }

        private void registerObserver(){
            Logger.debug(logTag, "Creating ContentObserver.");

            // The no-argument Handler binds to the looper of the calling thread, which is the
            // thread that runs onStartLoading.
            contentObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    this.onChange(selfChange, null);
                }

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    // Any change under the reminders URI (descendants included) resets the offset,
                    // requests a fresh list, and restarts the loader through the fragment.
                    Logger.debug(logTag, "ContentObserver on Change called");

                    // Reset fragment adapter
                    ActiveRemindersFragment fragment = fragmentRef.get();
                    if (fragment != null) {
                        Logger.debug(logTag, "Reset Adapter");
                        fragment.resetAdapter();
                        offset = 0;
                        resetRequested = true;
                    }

                    onContentChanged();

                    if (fragment != null) {
                        fragment.resetAdapter();
                        fragment.restartLoader(loaderType, labelId);
                    }
                }
            };

            // If the context is gone, the observer object exists but is not registered.
            if (contextRef.get() == null) {
                Logger.warn(logTag, "ContextWeakReference.get() was null!");
                return;
            }
            contextRef.get().getContentResolver().registerContentObserver(COLReminderContentProvider.REMINDERS_URI,
                    true, contentObserver);
        }

        /**
         * Reads the loader type, label and filter from the arguments, builds the SQL, and runs two
         * queries: the page itself, and an id-only query with no sort order and therefore no
         * LIMIT, which counts every match.
         */
        @Override
        public ArrayList loadInBackground() {
            if (args == null) {
                Logger.error(logTag, "Arguments are null! Can't start DataTaskLoader!");
                return reminders;
            }

            Cursor cursor;
            if (args.containsKey("loaderType")) {
                loaderType = args.getInt("loaderType");
            } else {
                Logger.warn(logTag, "No loader type set! Returning old data!");
                return reminders;
            }

            Uri queryUri;
            if (args.containsKey("LabelId") && args.getInt("LabelId") >= 0) {
                labelId = args.getInt("LabelId");
                queryUri = COLReminderContentProvider.REMINDERS_FILTER_LABELS_URI;
            } else {
                labelId = -1;
                queryUri = COLReminderContentProvider.REMINDERS_URI;
            }

            if (args.containsKey("filterText")) {
                filterText = args.getString("filterText");
            } else {
                filterText = "";
            }

            if (loaderType == 50) {
                buildDeletedSelection();
            } else {
                buildSelection();
            }

            ActiveRemindersFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return reminders;
            }

            Context context = contextRef.get();
            if (context == null) {
                return reminders;
            }

            cursor = context.getContentResolver().query(queryUri, null, selection, selectionArgs, sortOrder);

            if (cursor == null) {
                return reminders;
            }

            String[] projection = new String[] {"colReminder._id"};
            Cursor idCursor = context.getContentResolver().query(queryUri, projection, selection, selectionArgs, null);
            if (idCursor == null) {
                return reminders;
            }
            // An empty page removes the progress item on the UI thread and returns the list
            // unchanged.
            if (cursor.getCount() == 0) {
                if (fragment.adapter != null) {
                    fragment.activity.runOnUiThread(() -> fragment.adapter.setEndlessProgressItem(null));
                }

                cursor.close();
                idCursor.close();
                return reminders;
            }

            // Example: offset 50, limit 50 and 90 matches give 100 >= 90, so this is the last page
            // and the progress item is removed.
            if (offset + limit >= idCursor.getCount()) {
                if (fragment.adapter != null) {
                    fragment.activity.runOnUiThread(() -> fragment.adapter.setEndlessProgressItem(null));
                }
            }

            idCursor.close();
            fragment.lastResumeTime = new Date().getTime();

            fragment.dateFormatter = new ReminderTextFormatter(context);

            if (loaderType == 50) {
                return buildSimpleList(cursor);
            } else {
                return buildGroupedList(cursor);
            }
        }

        /**
         * Used for loader type 50. Every row becomes one item with no header, appended in query
         * order.
         */
        private ArrayList buildSimpleList(Cursor cursor) {
            Context context = contextRef.get();
            if (context == null) {
                return reminders;
            }

            ActiveRemindersFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return reminders;
            }

            // After a content change the old rows are dropped; only the old size is kept, as the
            // initial capacity.
            if (resetRequested) {
                reminders = new ArrayList<>(reminders.size());
            }

            if (cursor.moveToFirst()) {
                do {
                    ReminderModel reminder = new ReminderModel(cursor);
                    reminders.add(new ActiveReminderItem(context, null, reminder, fragment));
                } while (cursor.moveToNext());
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }

            return reminders;
        }

        /**
         * Rows arrive sorted by locationAlarmType and time, so a new header starts whenever the
         * urgency label differs from the previous row's. Example: labels A, A, B give header A
         * with two items, then header B with one.
         */
        private ArrayList buildGroupedList(Cursor cursor) {
            ReminderModel reminder;
            ActiveHeaderItem header = null;
            ActiveReminderItem activeReminderItem;
            String groupLabel;

            ActiveRemindersFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return reminders;
            }

            Context context = contextRef.get();
            if (context == null) {
                return reminders;
            }

            if (resetRequested) {
                reminders = new ArrayList<>(reminders.size());
            }

            SparseArray reminderLabels = reminderStore.getAllLabelsByReminder();
            if (cursor.moveToFirst()) {
                do {
                    reminder = new ReminderModel(cursor);
                    // Label ids are looked up by reminder id. SparseArray.get returns null when
                    // the reminder has no labels.
                    reminder.setLinkedItems((ArrayList) reminderLabels.get(reminder.getId()));
                    groupLabel = iconFactory.getUrgencyLabel(context, reminder);

                    if (header == null || !header.getTitle().equals(groupLabel)) {
                        addOrUpdateHeader(header);
                        header = new ActiveHeaderItem(groupLabel, fragment);
                    }

                    // A header that came from an earlier page is reused, and an item is added only
                    // if that header does not already contain it.
                    if (reminders.contains(header)) {
                        header = (ActiveHeaderItem) reminders.get(reminders.indexOf(header));

                        activeReminderItem = new ActiveReminderItem(context, header, reminder, fragment);

                        if (!header.contains(activeReminderItem)) {
                            header.addSubItem(activeReminderItem);
                        }
                    } else {
                        activeReminderItem = new ActiveReminderItem(context, header, reminder, fragment);
                        header.addSubItem(activeReminderItem);
                    }

                } while (cursor.moveToNext());
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }

            // The last header is stored here, because the loop stores a header only when the next
            // label begins.
            addOrUpdateHeader(header);

            return reminders;
        }

        /**
         * Example: loaderType 2 and label 5 give "rdeleted=0 AND type!=3 AND type!=4 AND labelId=5
         * AND type=2 AND locationAlarmType = 0". Loader type 6 instead keeps only rows with
         * locationAlarmType above 0, and 100 or more adds no type term.
         */
        private void buildSelection() {
            StringBuilder selectionBuilder = new StringBuilder();
            selectionBuilder.append("rdeleted=0");
            selectionBuilder.append(" AND ");
            selectionBuilder.append("type!=3");
            selectionBuilder.append(" AND ");
            selectionBuilder.append("type!=4");
            if (labelId >= 0) {
                selectionBuilder.append(" AND ");
                selectionBuilder.append("labelId=" + labelId);
            }

            if (loaderType < 100) {
                if (loaderType == 6) {
                    selectionBuilder.append(" AND ");
                    selectionBuilder.append("locationAlarmType");
                    selectionBuilder.append(" > ");
                    selectionBuilder.append(0);
                } else {
                    selectionBuilder.append(" AND ");
                    selectionBuilder.append("type");
                    selectionBuilder.append("=");
                    selectionBuilder.append(loaderType);
                    selectionBuilder.append(" AND ");
                    selectionBuilder.append("locationAlarmType");
                    selectionBuilder.append(" = ");
                    selectionBuilder.append(0);
                }
            }

            ActiveRemindersFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.extraFilter.length() > 0) {
                selectionBuilder.append(" AND ");
                selectionBuilder.append(fragment.extraFilter);
            }

            boolean hasFilter = filterText.length() > 0;
            if (hasFilter) {
                selectionBuilder = appendFilter(selectionBuilder);
            } else {
                selectionArgs = null;
            }

            selection = selectionBuilder.toString();
            // LIMIT and OFFSET travel inside the sort order string. Example: offset 100 gives
            // "locationAlarmType DESC, rtime ASC LIMIT 50 OFFSET 100".
            sortOrder = "locationAlarmType DESC, rtime ASC LIMIT " + limit + " OFFSET " + offset;
        }

        /**
         * Repeats the whole base clause three times, joined by OR, each with one LIKE term for
         * rtext, rname or rhint. Since AND binds tighter than OR, each branch is "base AND match".
         * All three arguments are the filter text wrapped in % wildcards.
         */
        private StringBuilder appendFilter(StringBuilder selectionBuilder) {
            String filterArg = filterText;
            if (selectionArgs == null) {
                selectionArgs = new String[3];
            }

            String selection = selectionBuilder.toString();
            selectionBuilder.append(" AND (LOWER(rtext) LIKE LOWER(?))");
            selectionArgs[0] = "%" + filterArg + "%";
            selectionBuilder.append(" OR ");

            selectionBuilder.append(selection);
            selectionBuilder.append(" AND (LOWER(rname) LIKE LOWER(?))");
            selectionArgs[1] = "%" + filterArg + "%";
            selectionBuilder.append(" OR ");

            selectionBuilder.append(selection);
            selectionBuilder.append(" AND (LOWER(rhint) LIKE LOWER(?))");
            selectionArgs[2] = "%" + filterArg + "%";

            return selectionBuilder;
        }

        /**
         * History sort preference: 0 gives rtime DESC, 2 gives rtext DESC, 3 gives rtext ASC, and
         * any other value gives rtime ASC. If the context is gone, loadInBackground returns before
         * it queries.
         */
        private void buildDeletedSelection() {
            Context context = contextRef.get();
            if (context == null) {
                return;
            }

            ReminderPreferences pref = new ReminderPreferences(context);
            String sort = "rtime";

            int filterType = pref.getHistorySort();
            boolean desc = true;
            switch (filterType) {
                case 0:
                    desc = true;
                    break;
                case 2:
                    sort = "rtext";
                    desc = true;
                    break;
                case 3:
                    sort = "rtext";
                    desc = false;
                    break;
                default:
                    desc = false;
                    break;
            }

            String sortDir;
            if (desc) {
                sortDir = "DESC";
            } else {
                sortDir = "ASC";
            }

            StringBuilder selectionBuilder = new StringBuilder();
            selectionBuilder.append("rdeleted=1");
            selectionBuilder.append(" AND ");
            selectionBuilder.append("type!=3");
            selectionBuilder.append(" AND ");
            selectionBuilder.append("type!=4");

            boolean hasFilter = filterText.length() > 0;
            if (hasFilter) {
                selectionBuilder = appendFilter(selectionBuilder);
            } else {
                selectionArgs = null;
            }

            selection = selectionBuilder.toString();
            sortOrder = sort + " " + sortDir + " LIMIT " + limit + " OFFSET " + offset;
        }

        /**
         * Stops any running load, drops the cache and unregisters the content observer.
         */
        @Override
        protected void onReset() {
            super.onReset();

            // Ensure the task is stopped
            onStopLoading();

            // Releases resources
            releaseResources();
            cachedData = null;

            if (contentObserver != null && contextRef.get() != null) {
                contextRef.get().getContentResolver().unregisterContentObserver(contentObserver);
            }
        }

        @Override
        public void deliverResult(Object data) {
            deliverReminders((ArrayList<IFlexible>) data);
        }

        /**
         * A copy of every result is cached for onStartLoading. Results reach the fragment only
         * while the loader is started; a reset loader delivers nothing.
         */
        public void deliverReminders(ArrayList<IFlexible> data) {
            Logger.debug(logTag, "deliverResult called.");

            if (isReset()) {
                Logger.debug(logTag, "deliverResult isReset. No deliverResult and no onLoadFinished.");
                releaseResources();
                return;
            }

            // Keep cached data
            if (data == null) {
                cachedData = null;
            } else {
                cachedData = new ArrayList<>(data);
            }

            if (isStarted()) {
                // The Loader is in a started state, so we can deliver the results.
                Logger.debug(logTag, "deliverResult isStarted. onLoadFinished will be called.");
                super.deliverResult(data);
            } else {
                Logger.debug(logTag, "deliverResult was not isReset and isStarted. No deliverResult and no onLoadFinished.");
            }

        }

        @Override
        public void onCanceled(Object data) {
            // A cancelled result is passed to the base handler; releaseResources only logs.
            deliverAndRelease((ArrayList<IFlexible>) data);
        }

        public void deliverAndRelease(ArrayList<IFlexible> data) {
            super.onCanceled(data);
            releaseResources();
        }

        private void releaseResources() {
            Logger.info(logTag,"onReleaseResources()");
        }

        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }
    }


    /**
     * Runs when undo is pressed. The rows UndoHelper removed are put back, and no database work is
     * done.
     */
    @Override
    public void onActionCanceled(int mode, List<Integer> selectedIds) {
        adapter.restoreDeletedItems();
        actionMode = null;
    }
}
