/*
 * Lists the stored quick-minute values for the type currently selected in the hosting
 * QuickMinutesEdit activity, and lets the user add, edit or delete them. Tapping rows checks them
 * in a multiple-choice list, which starts a contextual action bar. Its edit entry is hidden once
 * more than one row is checked. Deleting writes each checked value back to the preferences store
 * and rebuilds the adapter. Editing and adding both go through the activity's showMinutesDialog,
 * with -1 meaning a new value.
 */
package com.obvero.reminder.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.ListFragment;

import app.common.ReminderPreferences;
import app.contacts.ReminderTools;

import com.obvero.reminder.QuickMinutesEdit;
import com.obvero.reminder.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;

public class QuickMinutesEditFragment extends ListFragment {

    private ReminderPreferences store;
    private QuickMinutesEdit activity;
    private ReminderTools themeHelper;

    private ListView listView;

    private ActionMode actionMode;

    /**
     * A new adapter is built each time from the store's values for the given type. Any earlier
     * list is replaced completely rather than updated.
     */
    public void reloadMinutes(int type) {
        ArrayList<Integer> values = store.getSpinnerMinutes(type);
        Integer[] output = new Integer[values.size()];
        QuickMinutesAdapter adapter = new QuickMinutesAdapter(getActivity(), values.toArray(output));
        setListAdapter(adapter);


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells the host activity that this fragment contributes to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.quick_minutes_edit_fragment, container, false);
        // The host must be a QuickMinutesEdit, because the cast here fails otherwise. Its selected
        // type and dialog are used throughout the fragment.
        activity = (QuickMinutesEdit) getActivity();
        themeHelper = new ReminderTools(activity);
        themeHelper.applyTheme(activity, ReminderTools.ThemeTarget.ACTIVITY);
        store = new ReminderPreferences(getActivity());

        FloatingActionButton floatingActionButton = v.findViewById(com.obvero.reminder.R.id.fabAdd);
        floatingActionButton.setImageDrawable(themeHelper.createIconWithColor(CommunityMaterial.Icon2.cmd_plus, 24, false));
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // -1 asks the activity's dialog for a new value instead of editing an existing
                // one.
                activity.showMinutesDialog(-1);
            }
        });
        return v;
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_spinner_options, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            MenuItem item1 = menu.findItem(R.id.menu_edit);
            // The edit entry acts on one value only, so it is hidden when two or more rows are
            // checked.
            if (getSelectedCount() > 1) {
                item1.setVisible(false);
            } else {
                item1.setVisible(true);
                item1.setIcon(themeHelper.createIconForRepeat(CommunityMaterial.Icon2.cmd_pencil, false));
            }

            MenuItem deleteItem = menu.findItem(R.id.menu_delete);
            if (deleteItem != null) {
                deleteItem.setVisible(true);
                deleteItem.setIcon(themeHelper.createIconForRepeat(CommunityMaterial.Icon.cmd_delete, false));
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Checked positions are collected before any change, so deleting works from the
            // positions as they were when the action was tapped.
            final SparseBooleanArray selected = listView.getCheckedItemPositions();
            final ArrayList<Integer> remove = new ArrayList<>();

            for (int i = 0; i < selected.size(); i++) {
                // If item is checked then add it to the list
                if (selected.valueAt(i))
                    remove.add(selected.keyAt(i));

            }
            // With nothing checked, the click is not handled and the action mode stays open.
            if (remove.size() == 0)
                return false;

            if (item.getItemId() == R.id.menu_delete) {

                for (int i : remove) {
                    // Each checked value is read from the current adapter, which is only replaced
                    // after this loop, so the positions still match. The store is called with the
                    // selected type, the value and -1.
                    store.updateSpinnerMinutes(activity.getSelected(), (int) listView.getItemAtPosition(i), -1);
                }

                Toast.makeText(getActivity(), R.string.value_deleted, Toast.LENGTH_LONG).show();


                reloadMinutes(activity.getSelected());
            } else {
                // Edit uses only the first checked row, which is the single one allowed while edit
                // is visible.
                activity.showMinutesDialog((int) listView.getItemAtPosition(remove.get(0)));
            }
            // Finishing the mode runs onDestroyActionMode, which unchecks all rows.
            mode.finish();
            return true;

        }


        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            // Leaving the action mode by any route, including the back button, clears the checked
            // rows so the list matches the closed bar.
            clearListSelection();
        }
    };


    /**
     * Each checked position is unchecked one by one. A null checked array, which the list can
     * return when no choice mode is set, is skipped.
     */
    private void clearListSelection() {
        SparseBooleanArray selected = listView.getCheckedItemPositions();
        if (selected != null) {
            for (int i = 0; i < selected.size(); i++) {
                if (selected.valueAt(i)) {
                    listView.setItemChecked(selected.keyAt(i), false);
                }

            }
        }

    }

    private int getSelectedCount() {
        return listView.getCheckedItemCount();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A "view" extra in the starting intent chooses the type before the first load, so the
        // list opens on that type.
        Bundle startingIntent = activity.getIntent().getExtras();

        if (startingIntent != null && startingIntent.containsKey("view")) {
            activity.setSelected(startingIntent.getInt("view"));
        }

        // The list view is kept here because the action mode callback and the selection helpers
        // use it. It exists only once the view has been created.
        listView = getListView();
        listView.setDrawSelectorOnTop(true);
        // In multiple-choice mode the list toggles a row's check before onListItemClick runs, so
        // the count read there already includes this tap.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        registerForContextMenu(listView);
        reloadMinutes(activity.getSelected());

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // With nothing checked, an open action bar is closed. Otherwise it is started or
        // refreshed.
        int selectedItemSize = getSelectedCount();
        if (selectedItemSize == 0) {
            // Check if actionMode is currently active and finish it
            if (actionMode != null) {
                actionMode.finish();
            }
        } else {
            // Check if actionMode needs to be invalidated
            if (selectedItemSize == 2 || selectedItemSize == 1) {
                if (actionMode != null) {
                    actionMode.invalidate();
                }
            }
            // Check if we should start new actionMode
            if (actionMode == null) {

                // Start the CAB using the ActionMode.Callback defined above
                actionMode = activity.startSupportActionMode(actionModeCallback);

                if (actionMode != null) {
                    actionMode.setTitle(R.string.options);
                    // A freshly started mode is invalidated so onPrepareActionMode sets the icons
                    // and edit visibility for the current count.
                    actionMode.invalidate();
                }

            }
        }

    }

    /**
     * Shows each minute value as text in one row of the quick-minutes item layout.
     */
    private class QuickMinutesAdapter extends ArrayAdapter {

        final LayoutInflater inflater = getActivity().getLayoutInflater();

        Integer[] values;
        Activity activity;

        QuickMinutesAdapter(Activity activity, Integer[] values) {
            super(activity, R.layout.quick_minutes_edit_item, values);
            this.activity = activity;
            this.values = values;
        }


        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {


            if (convertView == null) {

                // A row view is only inflated when there is none to reuse; reused rows just get
                // new text.
                convertView = inflater.inflate(R.layout.quick_minutes_edit_item, parent, false);
            }
            TextView tvItem = convertView.findViewById(R.id.tvMinutesItem);

            tvItem.setText(values[position].toString());

            return convertView;
        }


    }


}
