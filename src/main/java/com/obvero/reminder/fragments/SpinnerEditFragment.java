/*
 * Shows the stored minute values for one spinner type as a multi-select list, and lets the user
 * delete them or edit one through a contextual action mode. The type comes from the hosting
 * SpinnerEdit activity and is optionally overwritten by the intent extra "view" before the first
 * fillData call. Ticking rows starts the action mode, and the number of ticked rows decides
 * whether Edit is shown. Delete writes -1 for each selected value through COLPreferences and
 * rebuilds the adapter; edit hands the first selected value to the activity's number picker.
 */
package com.obvero.reminder.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvero.reminder.R;
import com.obvero.reminder.SpinnerEdit;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.utilities.COLPreferences;

import java.util.ArrayList;

@SuppressWarnings("NullableProblems")
public class SpinnerEditFragment extends ListFragment {
    private SpinnerEdit activity;
    private COLPreferences pref;
    private ActionMode mActionMode;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host is cast to SpinnerEdit, so the fragment only works inside that activity.
        // Language and theme are applied before super inflates the list view.
        activity = (SpinnerEdit) getActivity();

        COLTools tools = new COLTools(activity);
        tools.setLanguageAndTheme(activity, activity);

        // Created here because fillData, first called from onViewCreated, needs it.
        pref = new COLPreferences(getActivity());

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle extras = activity.getIntent().getExtras();
        if (extras != null && extras.containsKey("view"))
            activity.setType(extras.getInt("view"));

        listView = getListView();
        listView.setDrawSelectorOnTop(true);
        // In multiple-choice mode each tap toggles the row's checked state before onListItemClick
        // runs, and that toggled state is what getCheckedItemCount reads.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        registerForContextMenu(listView);

        fillData(activity.getType());
    }

    public void fillData(int view) {
        // The stored list's order becomes the row order, and row positions are later mapped back
        // to values through getItemAtPosition.
        ArrayList<Integer> minutesList = pref.getSpinnerMinutes(view);
        Integer[] minutesArray = new Integer[minutesList.size()];
        minutesArray = minutesList.toArray(minutesArray);

        SpinnerEditAdapter adapter = new SpinnerEditAdapter(getActivity(), minutesArray);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The count already includes this tap: unticking the last row ends the mode, and ticking
        // the first row starts it.
        int checkCount = getCheckedItemCount();

        if (checkCount == 0) {
            if (mActionMode != null) {
                mActionMode.finish();
            }
        } else {
            // Edit visibility can only change at 1 or 2 ticked rows (shown at 1, hidden above 1),
            // so only these counts re-run onPrepareActionMode. At 3 or more rows it is already
            // hidden.
            if (checkCount == 2 || checkCount == 1) {
                if (mActionMode != null)
                    mActionMode.invalidate();
            }

            if (mActionMode == null) {
                mActionMode = activity.startSupportActionMode(mActionModeCallback);
                mActionMode.setTitle(R.string.options);
                mActionMode.invalidate();
            }
        }
    }

    private void clearSelections() {
        SparseBooleanArray sparseArray = listView.getCheckedItemPositions();
        if (sparseArray != null) {
            for (int counter = 0; counter < sparseArray.size(); counter++) {
                if (sparseArray.valueAt(counter)) {
                    listView.setItemChecked(sparseArray.keyAt(counter), false);
                }
            }
        }
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_spinner_options, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            MenuItem item = menu.findItem(R.id.menu_edit);
            // Edit works on a single value, so it is hidden once two or more rows are ticked.
            if (getCheckedItemCount() > 1) {
                item.setVisible(false);
            } else {
                item.setVisible(true);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            SparseBooleanArray sparseArray = listView.getCheckedItemPositions();

            ArrayList<Integer> checkedItems = new ArrayList<>();
            // The array can keep entries that were set back to false, so each value is tested and
            // not just each key.
            for (int counter = 0; counter < sparseArray.size(); counter++) {
                if (sparseArray.valueAt(counter)) {
                    checkedItems.add(sparseArray.keyAt(counter));
                }
            }

            // With nothing ticked, the click is left unhandled and the mode stays open.
            if (checkedItems.size() != 0) {
                if (item.getItemId() == R.id.menu_delete) {
                    // All writes use the current adapter, which fillData replaces only afterwards,
                    // so positions still map to the values on screen. For example, rows [5, 10,
                    // 15] with positions 0 and 2 ticked write -1 for 5 and for 15.
                    for (int i : checkedItems) {
                        pref.setSpinnerMinute(activity.getType(), (int) listView.getItemAtPosition(i), -1);
                    }
                    Toast.makeText(getActivity(), R.string.value_deleted, Toast.LENGTH_LONG).show();
                    fillData(activity.getType());

                } else {
                    // Any item other than delete is treated as edit and uses only the first ticked
                    // value.
                    activity.showNumberPickerDialog((int) listView.getItemAtPosition(checkedItems.get(0)));
                }

                // Finishing runs onDestroyActionMode, which drops mActionMode and unticks every
                // row.
                mode.finish();
                result = true;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            clearSelections();
        }
    };

    @TargetApi(8)
    private int getCheckedItemCount() {
        int count;
        // On API 11 and later the list counts checked positions. Older versions fall back to the
        // number of checked stable ids.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            count = listView.getCheckedItemCount();
        } else {
            count = listView.getCheckItemIds().length;
        }
        return count;
    }

    /**
     * Renders each Integer as its decimal text, so 15 shows as "15". Recycled row views are
     * reused, and only their text is rebound.
     */
    class SpinnerEditAdapter extends ArrayAdapter<Integer> {
        final LayoutInflater inflater = getActivity().getLayoutInflater();

        Activity context;
        Integer[] data;

        SpinnerEditAdapter(Activity context, Integer[] data) {
            super(context, R.layout.spinner_edit_item, data);
            this.context = context;
            this.data = data;
        }

        @Override
        @SuppressLint("SetTextI18n")
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null)
                row = inflater.inflate(R.layout.spinner_edit_item, parent, false);

            TextView minutes = (TextView) row.findViewById(R.id.tvMinutesItem);
            minutes.setText(data[position].toString());

            return row;
        }
    }
}
