/*
 * Edits the list of smart times, which are labelled times of day, kept in ReminderPreferences and
 * shown in a RecyclerView through a FlexibleAdapter. Tapping rows toggles selection and opens a
 * contextual action bar with edit and delete. The add button and edit both open
 * SmartTimeEditDialog, whose result comes back through saveSmartTime. Whether that result adds or
 * replaces depends on whether a row is still selected. Deletion goes through UndoHelper, so the
 * list is written back only when the undo window is confirmed. Every save sorts the in-memory list
 * by time and stores it for all types or only the current one, depending on a preference.
 */
package com.obvero.reminder.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.DebugLogUploader;
import app.common.ReminderPreferences;
import app.contacts.ReminderTools;
import app.dialogs.SmartTimeEditDialog;
import app.reminderlist.SmartTimeItem;
import app.reminderlist.SmartTimeRow;

import com.obvero.reminder.R;
import com.obvero.reminder.SmartTimesEdit;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import eu.davidea.flexibleadapter.helpers.UndoHelper;

import logging.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SmartTimesEditFragment extends Fragment implements FlexibleAdapter.OnItemClickListener, ActionMode.Callback, UndoHelper.OnActionListener {

    /**
     * Log tag used when the dialog cannot be shown or the selection is invalid.
     */
    private final String TAG = getClass().getSimpleName();

    private ReminderPreferences store;
    private SmartTimesEdit activity;
    private ReminderTools themeHelper;

    private FlexibleAdapter adapter;
    private RecyclerView recyclerView;
    private ActionMode actionMode;
    private Snackbar snackbar;

    /**
     * In-memory list of smart times behind the adapter rows. buildAdapterItems reassigns it from
     * the store.
     */
    private List smartTimes;

    /**
     * Returns the live list, so callers see later sorting and edits.
     */
    public List getSmartTimes() {
        return smartTimes;
    }

    /**
     * A null item means the dialog was cancelled. Only the selection is cleared and nothing is
     * saved.
     */
    public void saveSmartTime(SmartTimeItem smartTime) {
        if (smartTime == null) {
            adapter.clearSelection();
            return;
        }

        // An empty label is refused. A red snackbar is shown when the fragment has a view,
        // otherwise a toast, and nothing is stored.
        if (smartTime.getLabel().length() == 0) {
            if (getView() != null) {
                snackbar = Snackbar.make(getView(), getString(R.string.error_enter_name), Snackbar.LENGTH_SHORT);
                View snackbarView = snackbar.getView();
                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.RED);
                snackbar.show();
            } else {
                Toast.makeText(activity, R.string.error_enter_name, Toast.LENGTH_SHORT).show();
            }

            return;
        }

        // With no selection the item is appended as new. Otherwise it replaces the entry at the
        // first selected position, which is the row chosen for editing.
        if (adapter.getSelectedPositions().size() == 0) {
            smartTimes.add(smartTime);
        } else {
            smartTimes.set((Integer) adapter.getSelectedPositions().get(0), smartTime);
        }

        sortSmartTimes();

        // The sorted list is saved either for every type or only as the current type's alarm
        // times, depending on the global preference.
        if (store.isSmartTimeUseGlobally()) {
            store.saveSmartTimesForAllTypes((ArrayList) smartTimes);
        } else {
            store.saveAlarmTimes((ArrayList) smartTimes);
        }

        adapter.clearSelection();
        // The selection is cleared and the rows are rebuilt from the store only after saving,
        // because buildAdapterItems reloads smartTimes from the store.
        adapter.updateDataSet(buildAdapterItems(), true);
    }

    /**
     * Reassigns smartTimes from the store and wraps each item in a row, so the in-memory list
     * always matches what was last loaded.
     */
    private List buildAdapterItems() {
        smartTimes = store.getSmartTimes();
        List rows = new ArrayList(smartTimes.size());

        for (Object smartTime :
                smartTimes) {
            rows.add(new SmartTimeRow((SmartTimeItem) smartTime));
        }

        return rows;
    }

    /**
     * Resets the stored smart times, then builds and attaches a new adapter so the list shows the
     * reset values.
     */
    public void reloadSmartTimes() {
        store.resetSmartTimes();
        smartTimes = store.getSmartTimes();
        setupAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void setupAdapter() {
        // The adapter gets its rows from the store and this fragment as its listener, so row taps
        // reach onItemClick.
        this.adapter = new FlexibleAdapter(
                buildAdapterItems(),
                this,
                true
        );

        adapter.setMode(2);
        adapter.setAnimationOnForwardScrolling(true);
        // With permanent delete off, removed rows are kept by the adapter, so UndoHelper can
        // restore them and onActionConfirmed can read them.
        adapter.setPermanentDelete(false);
    }


    /**
     * Sorting goes through a TreeMap keyed by each item's full timestamp in milliseconds, which
     * orders them ascending. For example, items at 08:00 and 07:30 on the same day come out as
     * 07:30, 08:00. Two items with the same millisecond value share one key, so only the later one
     * stays.
     */
    private void sortSmartTimes() {
        Map map = new TreeMap();
        for (Object smartTime :
                smartTimes) {
            map.put(((SmartTimeItem)smartTime).getTime().getTimeInMillis(), smartTime);
        }

        // The same list object is cleared and refilled, so any reference from getSmartTimes sees
        // the sorted order.
        smartTimes.clear();

        for (Object entry :
                map.entrySet()) {
            smartTimes.add(((Map.Entry) entry).getValue());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(com.obvero.reminder.R.layout.smart_times_edit_fragment, container, false);

        activity = (SmartTimesEdit) getActivity();

        themeHelper = new ReminderTools(activity);
        store = new ReminderPreferences(activity);


        // The store is set to the activity's view type before any read, so later loads and saves
        // use that type.
        store.setType(activity.getViewId());
        DebugLogUploader.configureLogging(activity, store.isDebug());

        FloatingActionButton floatingActionButton = v.findViewById(com.obvero.reminder.R.id.fabAdd);
        floatingActionButton.setImageDrawable(themeHelper.createIconWithColor(CommunityMaterial.Icon2.cmd_plus, 24, false));
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (snackbar != null && snackbar.isShown())
                    snackbar.dismiss();
                // The selection is cleared before opening the dialog, so saveSmartTime appends the
                // new item instead of replacing a selected one.
                adapter.clearSelection();
                Calendar time = Calendar.getInstance();
                Bundle bundle = new Bundle();
                // A new item starts from the current time; no label is passed.
                bundle.putLong("k_time", time.getTimeInMillis());
                FragmentManager supportFragmentManager = getFragmentManager();

                // Without a fragment manager the dialog cannot be shown, so the tap only logs an
                // error.
                if (supportFragmentManager == null) {
                    Logger.error(TAG, "FragmentManager was null, can't show SmartTimeEdit Dialog!");
                    return;
                }

                SmartTimeEditDialog editDialog = new SmartTimeEditDialog();
                editDialog.setArguments(bundle);

                editDialog.show(supportFragmentManager, "SmartTimesEditDialog");
            }
        });

        recyclerView = v.findViewById(com.obvero.reminder.R.id.smartTimesList);

        setupAdapter();

        // Row changes are not expected to change the RecyclerView's own size, so it can skip
        // relayouts on updates.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(
                new FlexibleItemDecoration(activity)
                        .withDefaultDivider()
                        .withDrawDividerOnLastItem(true)
        );

        return v;


    }

    @Override
    public boolean onItemClick(View view, int position) {
        // -1 is not a valid row index, so the tap is ignored and reported as not handled.
        if (position == -1) {
            return false;
        }

        // Selection is toggled first, so the count read below already includes this tap.
        adapter.toggleSelection(position);

        if (actionMode == null) {
            actionMode = activity.startSupportActionMode(this);
        }

        if (actionMode != null) {
            // Counts of 1 and 2 refresh the bar so the edit entry can show or hide. A count of 0
            // closes it. Higher counts change nothing because edit is already hidden from the step
            // through 2.
            switch (adapter.getSelectedPositions().size()) {
                case 1:
                case 2:
                    actionMode.invalidate();
                    break;
                case 0:
                    actionMode.finish();
                    actionMode = null;
                    break;
                default:
                    break;
            }

        }
        return true;

    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Both entries get their themed icons once when the bar is created; their visibility is
        // set in onPrepareActionMode.
        activity.getMenuInflater().inflate(R.menu.menu_spinner_options, menu);

        MenuItem item = menu.findItem(R.id.menu_edit);
        if (item != null) {
            item.setIcon(themeHelper.createIconForRepeat(CommunityMaterial.Icon2.cmd_pencil, false));
        }
        MenuItem item1 = menu.findItem(R.id.menu_delete);
        if (item1 != null) {
            item1.setIcon(themeHelper.createIconForRepeat(CommunityMaterial.Icon.cmd_delete, false));
        }
        return true;
    }


    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

        MenuItem item = menu.findItem(R.id.menu_edit);
        // Edit is hidden at two selections and shown at one. Other counts keep the previous
        // visibility, which is hidden for three or more because selection grows one row at a time.
        switch (adapter.getSelectedPositions().size()) {
            case 2:
                item.setVisible(false);
                break;
            case 1:
                item.setVisible(true);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        List selected = adapter.getSelectedPositions();
        // An open snackbar is dismissed so it does not overlap the undo message.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }

        int itemId = item.getItemId();
        if (itemId == R.id.menu_delete) {

            // The selected rows are removed with a 5000 ms, or 5 second, undo message on the
            // activity's toolbar. The outcome comes back through onActionCanceled or
            // onActionConfirmed.
            new UndoHelper(adapter, this).start(
                    selected,
                    activity.toolbar,
                    getString(R.string.value_deleted),
                    getString(R.string.undo),
                    5000
            );

            actionMode.finish();
            actionMode = null;


        } else if (itemId == R.id.menu_edit) {
            if (selected.size() == 0) {
                Logger.warn(TAG, "No selected position available, aborting!");
            } else if ((int) selected.get(0) > smartTimes.size() - 1) {
                Logger.warn(TAG, "Selected Position Index is bigger than size of smartTimes!");
            } else {
                SmartTimeItem time = (SmartTimeItem) smartTimes.get((int) selected.get(0));
                Bundle bundle = new Bundle();
                // The dialog is prefilled with the item's time and label.
                bundle.putLong("k_time", time.getTime().getTimeInMillis());
                bundle.putString("k_time_text", time.getLabel());

                FragmentManager supportFragmentManager = getFragmentManager();

                if (supportFragmentManager == null) {
                    Logger.error(TAG, "FragmentManager was null, can't show SmartTimeEdit Dialog!");
                } else {
                    SmartTimeEditDialog editDialog = new SmartTimeEditDialog();
                    editDialog.setArguments(bundle);
                    editDialog.show(supportFragmentManager, "SmartTimesEditDialog");
                }

                // Closing the bar here does not clear the adapter selection, so saveSmartTime can
                // still find the edited row's position.
                actionMode.finish();
                actionMode = null;
            }
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
    }

    /**
     * On undo, the adapter restores the removed rows and the rows are rebuilt from the store.
     * Nothing has been written for the delete at this point.
     */
    @Override
    public void onActionCanceled(int size, List data) {
        adapter.restoreDeletedItems();
        sortSmartTimes();
        adapter.updateDataSet(buildAdapterItems());
        actionMode = null;
    }

    @Override
    public void onActionConfirmed(int position, int previousPosition) {
        // Each row the adapter removed maps back to its item, which is dropped from smartTimes by
        // equality.
        for (Object item :
                adapter.getDeletedItems()) {
            if (item instanceof SmartTimeRow) {
                smartTimes.remove(((SmartTimeRow) item).getSmartTime());
            }
        }

        // The remaining items are sorted and saved the same way saveSmartTime does, for all types
        // or only the current one.
        sortSmartTimes();

        if (store.isSmartTimeUseGlobally()) {
            store.saveSmartTimesForAllTypes((ArrayList) smartTimes);
        } else {
            store.saveAlarmTimes((ArrayList) smartTimes);
        }
    }
}
