/*
 * Shows the editable list of TimeItem entries in a RecyclerView and lets rows be tapped into a
 * multi-selection that drives a contextual action mode for delete or edit. setSmartTimes copies
 * each item's texts into parallel arrays that onBindViewHolder reads, so a list change must pass
 * through it before the adapter is notified. Tapping a row starts the action mode if none is open
 * and toggles that row. The selection count then decides whether the mode closes or refreshes its
 * menu. Delete snapshots the list, saves the shortened list to preferences and offers a Snackbar
 * undo that restores and saves the snapshot.
 */
package com.obvero.reminder.adapters;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bignerdranch.android.multiselector.ModalMultiSelectorCallback;
import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;
import com.obvero.reminder.R;
import com.obvero.reminder.SmartTimesEdit;
import com.obvero.reminder.dialogs.SmartTimeEditDialog;
import com.obvero.reminder.utilities.COLPreferences;
import com.simplicityapks.reminderdatepicker.lib.TimeItem;

import java.util.ArrayList;
import java.util.List;

public class SmartTimesAdapter extends RecyclerView.Adapter<SmartTimesAdapter.ViewHolder> {

    private SmartTimesEdit activity;
    /**
     * smartTimesCopy is the list as it was just before the last delete, kept for the undo action.
     */
    private ArrayList<TimeItem> smartTimes, smartTimesCopy;
    /**
     * Parallel arrays indexed by row position: times holds each item's secondary text and
     * timesText its primary text.
     */
    private CharSequence[] times, timesText;
    private int selectedPosition;
    public ActionMode mActionMode;
    private COLPreferences pref;
    /**
     * Holds the most recently inflated row view, which serves as the anchor for the delete
     * Snackbar.
     */
    private View itemView;
    private MultiSelector mMultiSelector = new MultiSelector();
    private ModalMultiSelectorCallback mActionModeCallback = new ModalMultiSelectorCallback(mMultiSelector) {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            super.onPrepareActionMode(mode, menu);
            MenuItem editItem = menu.findItem(R.id.menu_edit);

            // Edit works on one item only, so it is shown for one selection and hidden for two;
            // other counts leave its visibility as it was.
            switch (mMultiSelector.getSelectedPositions().size()) {
                case 1:
                    editItem.setVisible(true);
                    break;
                case 2:
                    editItem.setVisible(false);
                    break;
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            super.onCreateActionMode(mode, menu);
            // Inflate menu resource.
            activity.getMenuInflater().inflate(R.menu.menu_spinner_options, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            List<Integer> selected = mMultiSelector.getSelectedPositions();
            // Only the first entry of the selected positions is acted on; with rows 2 and 5
            // selected and that order, delete removes just row 2.
            selectedPosition = selected.get(0);
            TimeItem timeItem = smartTimes.get(selectedPosition);
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    // A shallow clone keeps the same TimeItem objects, so undo brings back the
                    // exact removed item.
                    smartTimesCopy = (ArrayList<TimeItem>) smartTimes.clone();
                    smartTimes.remove(getSelectedPosition());
                    // Rebuilding the text arrays before notifyItemRemoved keeps rebound rows in
                    // step with the shortened list.
                    setSmartTimes(smartTimes);
                    notifyItemRemoved(getSelectedPosition());
                    mActionMode.finish();
                    mActionMode = null;
                    pref.setSmartTimes(smartTimes);

                    Snackbar.make(itemView, R.string.value_deleted, Snackbar.LENGTH_LONG).setAction("UNDO", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Undo installs a clone of the snapshot, so smartTimesCopy itself
                            // stays unchanged; the saved list is the restored one because
                            // setSmartTimes has already replaced smartTimes.
                            setSmartTimes((ArrayList<TimeItem>) smartTimesCopy.clone());
                            notifyItemInserted(getSelectedPosition());
                            pref.setSmartTimes(smartTimes);
                        }
                    }).show();
                    Toast.makeText(activity, "deleted", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.menu_edit:
                    // The dialog receives the item's time in milliseconds under k_time and its
                    // primary text under k_time_text.
                    Bundle bundle = new Bundle();
                    bundle.putLong("k_time", timeItem.getTime().getTimeInMillis());
                    bundle.putString("k_time_text", (String) timeItem.getPrimaryText());

                    DialogFragment dialog = new SmartTimeEditDialog();
                    dialog.setArguments(bundle);
                    dialog.show(activity.getFragmentManager(), "SmartTimesEditDialog");
                    mActionMode.finish();
                    mActionMode = null;
                    break;
            }
            return true;
        }
    };

    /**
     * Preferences are bound to the activity's category, so deletes and undos are saved under that
     * category.
     */
    public SmartTimesAdapter(SmartTimesEdit activity, ArrayList<TimeItem> smartTimes) {
        this.activity = activity;
        this.smartTimes = smartTimes;
        mMultiSelector.setSelectable(true);
        this.smartTimes = smartTimes;
        setSmartTimes(smartTimes);
        pref = new COLPreferences(activity);
        pref.setCategory(activity.getCategory());
    }

    public class ViewHolder extends SwappingHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView tvTime, tvText;

        public ViewHolder(View itemView) {
            super(itemView, mMultiSelector);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
            tvText = (TextView) itemView.findViewById(R.id.tvText);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The mode can still be null after this call, which is why the count check below is
            // guarded.
            if (mActionMode == null) {
                mActionMode = activity.startSupportActionMode(mActionModeCallback);
            }

            mMultiSelector.tapSelection(this);

            if (mActionMode != null) {
                // No selection ends the mode; one or two selections invalidate it so
                // onPrepareActionMode re-runs and updates the edit item.
                switch (mMultiSelector.getSelectedPositions().size()) {
                    case 0:
                        mActionMode.finish();
                        mActionMode = null;
                        break;
                    case 1:
                    case 2:
                        mActionMode.invalidate();
                        break;
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    }

    @Override
    public SmartTimesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.smart_times_edit_item, parent, false);
        itemView = v;
        ViewHolder rcv = new ViewHolder(v);
        return rcv;
    }

    /**
     * Replaces the backing list and rebuilds both text arrays at its size; with an empty list both
     * arrays are empty and getItemCount returns 0.
     */
    public void setSmartTimes(ArrayList<TimeItem> smartTimes) {
        this.smartTimes = smartTimes;

        times = new CharSequence[smartTimes.size()];
        timesText = new CharSequence[smartTimes.size()];
        for (int i = 0; i < smartTimes.size(); i++) {
            times[i] = smartTimes.get(i).getSecondaryText();
            timesText[i] = smartTimes.get(i).getPrimaryText();
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Ends any open action mode and resets the stored position to -1.
     */
    public void clearSelectedPosition() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
        selectedPosition = -1;
    }

    @Override
    public int getItemCount() {
        return smartTimes.size();
    }

    @Override
    public void onBindViewHolder(SmartTimesAdapter.ViewHolder holder, int position) {
        // Reads the cached arrays rather than the items, so they must match the current list size.
        holder.tvTime.setText(times[position]);
        holder.tvText.setText(timesText[position]);
    }
}
