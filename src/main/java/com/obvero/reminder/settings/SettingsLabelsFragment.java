/*
 * Lists reminder labels from the content provider in a draggable RecyclerView and lets the user
 * select, edit or delete them. A cursor loader feeds showLabels, which builds LabelListItems and a
 * fresh FlexibleAdapter for each result. A long press selects rows and opens a contextual action
 * mode whose Edit and Delete entries drive the rest. Edit fills a bottom sheet holding a name
 * field and a color grid backed by the inner ColorAdapter, with editedLabel and editedLabelColor
 * shared between the menu handler, the grid clicks and the OK, Cancel and sheet-cancel handling.
 * Delete goes through UndoHelper, so the database row is removed only once the undo is confirmed,
 * and the list order is written back as sort ids on pause.
 */
package com.obvero.reminder.settings;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;

import eu.davidea.flexibleadapter.helpers.EmptyViewHelper;
import eu.davidea.flexibleadapter.helpers.UndoHelper;

import com.obvero.reminder.R;
import com.obvero.reminder.provider.COLReminderContentProvider;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import app.common.ColorPalette;
import app.common.ReminderPreferences;
import app.contacts.ReminderTools;
import app.reminder.database.LabelDao;
import app.model.LabelItem;
import app.reminderlist.LabelListItem;

import logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class SettingsLabelsFragment extends Fragment implements LoaderManager.LoaderCallbacks,
        FlexibleAdapter.OnItemLongClickListener, ActionMode.Callback, UndoHelper.OnActionListener,
        AdapterView.OnItemClickListener, View.OnClickListener
{
    private final static String TAG = "a";
    public int accentColor;
    public Drawable showIcon;
    public Drawable hideIcon;
    public Drawable dragIcon;
    private SettingsActivity activity;
    private ReminderTools themeHelper;
    private LabelDao labelRepository;
    private RecyclerView recyclerView;
    private FlexibleAdapter labelAdapter;
    private ActionMode actionMode;
    private BottomSheetDialog colorSheet;
    private ColorPalette colorPalette;
    private ColorAdapter colorAdapter;
    /**
     * Set only by the Edit action; the grid click, OK/Cancel and sheet-cancel handlers all
     * dereference it, so they rely on Edit having run first.
     */
    private LabelItem editedLabel;
    /**
     * Color the label had when Edit opened the sheet; Cancel and the sheet's cancel listener put
     * it back.
     */
    private String editedLabelColor;
    private EditText labelNameInput;
    private Button okButton;

    private void populateList(List<LabelListItem> list)
    {
        // Built anew for every loader result, so each reload replaces the adapter together with
        // its selection state.
        this.labelAdapter = new FlexibleAdapter(list, this, true);
        // Same mode that onCreateActionMode sets; onDestroyActionMode switches it back to 0.
        this.labelAdapter.setMode(2);
        // FlexibleAdapter selects on long press through the OnItemLongClickListener below.
        this.labelAdapter.addListener(this);
        // Removed labels are kept for the undo of the delete (onActionConfirmed reads them).
        this.labelAdapter.setPermanentDelete(false);

        final View rootView = getView();
        // getView() is null before onCreateView has returned or after the view is gone; then only
        // the empty-view setup is skipped and the list is still bound.
        if (rootView != null)
        {
            View emptyView = rootView.findViewById(R.id.empty_view);
            ImageView labelIcon = emptyView.findViewById(R.id.ivLabelIcon);
            labelIcon.setImageDrawable(themeHelper.createIconWithColor(CommunityMaterial.Icon2.cmd_label, 100, true));

            EmptyViewHelper.create(labelAdapter, emptyView);
        }

        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        // populateList runs on every load, so this check keeps repeated loads from stacking extra
        // dividers on the same RecyclerView.
        if (this.recyclerView.getItemDecorationCount() == 0)
        {
            this.recyclerView.addItemDecoration(new FlexibleItemDecoration(this.activity).withDefaultDivider().withDrawDividerOnLastItem(true));
        }
        this.recyclerView.setAdapter(this.labelAdapter);
        labelAdapter.setHandleDragEnabled(true);
    }

    /**
     * Starts the action mode on the first selection; after that it invalidates only at counts 1
     * and 2, where onPrepareActionMode switches Edit between shown and hidden. The title always
     * shows the count, e.g. "3" for three rows.
     */
    private void updateActionMode(int selectedItemCount)
    {
        if (this.actionMode == null)
        {
            this.actionMode = this.activity.startActionMode(this);
        }
        else if ((selectedItemCount == 2) || (selectedItemCount == 1))
        {
            actionMode.invalidate();
        }
        actionMode.setTitle(String.valueOf(selectedItemCount));
    }

    private void toggleSelection(int position)
    {
        this.labelAdapter.toggleSelection(position);
        int count = this.labelAdapter.getSelectedItemCount();

        // Deselecting the last row ends the mode; onDestroyActionMode then resets the adapter
        // mode, the selection and the reference.
        if (count == 0)
        {
            if (actionMode != null)
            {
                actionMode.finish();
            }
        }
        else
        {
            this.updateActionMode(count);
        }
    }

    /**
     * Writes each label's position in the current, possibly dragged, order as its sort id,
     * counting only LabelListItem entries, so three labels get 0, 1 and 2. The loader sorts by
     * lbl_sortId first, so this order comes back on the next load. Does nothing before a load has
     * built the adapter.
     */
    private void saveColorOrder()
    {
        if (this.labelAdapter == null)
        {
            return;
        }

        int i = 0;

        for (Object item : this.labelAdapter.getCurrentItems())
        {
            if (item instanceof LabelListItem)
            {
                LabelItem labelItem = ((LabelListItem) item).getLabel();
                labelItem.setSortId(i);
                this.labelRepository.updateLabel(labelItem);

                i++;
            }
        }
    }

    /**
     * Appends a swatch for editedLabel's current color and selects it as the last grid position.
     * Once the count has reached COLORS.length + 2, each further call removes the last entry
     * before appending, so the count stays there instead of growing.
     */
    private void addColorAndSelect()
    {
        // drop a previously added custom color before adding the current one
        if (this.colorAdapter.getCount() == ColorPalette.COLORS.length + 2)
        {
            this.colorAdapter.removeColorAt(this.colorAdapter.getCount() - 1);
        }

        Drawable temp = this.colorPalette.getColorDrawable(this.editedLabel.getColor());
        this.colorAdapter.addDrawable(temp);
        this.colorAdapter.setSelectedPosition(this.colorAdapter.getCount() - 1);
        this.colorAdapter.notifyDataSetChanged();
    }

    private View inflateLayout(LayoutInflater inflater, ViewGroup container)
    {
        View v = inflater.inflate(R.layout.settings_labels_fragment, container, false);
        recyclerView = v.findViewById(R.id.recyclerView);
        return v;
    }

    private void loadLabels()
    {
        // Loader id 1; initLoader reuses an existing loader with that id, so a later call
        // redelivers its last cursor through onLoadFinished rather than starting a new query.
        this.activity.getSupportLoaderManager().initLoader(1, null, this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args)
    {
        // A null projection fetches all columns for the LabelItem(Cursor) constructor; ordering by
        // name after sort id gives a stable order for labels sharing a sort id.
        return new CursorLoader(this.activity, COLReminderContentProvider.LABELS_URI, null, null, null,
                "lbl_sortId ASC, lbl_name ASC");
    }

    /**
     * Takes a grid position, stores the color ReminderTools.toHexColor gives for it, then shows
     * that color as the appended, selected swatch.
     */
    void selectColor(int position)
    {
        this.editedLabel.setColor(ReminderTools.toHexColor(position));
        this.addColorAndSelect();
    }

    public void showLabels(Loader loader, Cursor data)
    {
        if (data == null)
        {
            Logger.error(TAG, "Cursor was null!!");
            return;
        }

        Logger.debug(TAG, "Load of Data finished with " + data
                .getCount() + " items!");

        List<LabelListItem> tempItems = new ArrayList<>(data.getCount());
        // Rewinds to before the first row so the loop reads every row whatever position the cursor
        // was left at.
        data.moveToPosition(-1);
        while (data.moveToNext())
        {
            LabelItem labelItem = new LabelItem(data);
            tempItems.add(new LabelListItem(this, labelItem));
        }

        this.populateList(tempItems);
    }

    public void saveLabel(LabelItem labelItem)
    {
        // Writes straight to the database without refreshing the list.
        this.labelRepository.updateLabel(labelItem);
    }

    /**
     * Called by UndoHelper once the undo window has passed; deletes each label removed from the list
     * by id. index and tag are not used.
     */
    @Override
    public void onActionConfirmed(int index, int tag)
    {
        List selectedItems = this.labelAdapter.getDeletedItems();
        for (Object i : selectedItems)
        {
            if (i instanceof LabelListItem)
            {
                LabelListItem label = (LabelListItem) i;
                this.labelRepository.deleteLabel(label.getLabel().getId());
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
    }

    @Override
    public void onItemLongClick(int position)
    {
        if (position != -1)
        {
            this.toggleSelection(position);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        showLabels(loader, (Cursor) data);
    }

    /**
     * Puts the labels back in the list after Undo and drops the action mode reference so the next
     * selection starts a new one.
     */
    @Override
    public void onActionCanceled(int mode, List itemIds)
    {
        this.labelAdapter.restoreDeletedItems();
        this.labelAdapter.clearSelection();
        this.actionMode = null;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_edit:
                // Edit Label
                List selectedPositions = this.labelAdapter.getSelectedPositions();
                // Edit is visible only while at most one row is selected (see
                // onPrepareActionMode), so the first selected position is the row being edited.
                LabelListItem labelListItem = (LabelListItem) this.labelAdapter.getItem((Integer) selectedPositions.get(0));
                if (labelListItem != null)
                {
                    // Clears the grid selection, then marks the palette entry equal to the label's
                    // color by exact string comparison; if none matches, e.g. a color from the
                    // custom picker, the label's color is appended as a custom swatch and
                    // selected.
                    this.colorAdapter.setSelectedPosition(-1);
                    editedLabel = labelListItem.getLabel();
                    this.editedLabelColor = editedLabel.getColor();

                    for (int i = 0; i < ColorPalette.COLORS.length; i++)
                    {
                        if (ColorPalette.COLORS[i].equals(editedLabel.getColor()))
                        {
                            this.colorAdapter.setSelectedPosition(i);
                            this.colorAdapter.notifyDataSetChanged();
                            break;
                        }
                    }

                    if (this.colorAdapter.getSelectedPosition() == -1)
                    {
                        addColorAndSelect();
                    }

                    if (labelNameInput != null)
                    {
                        this.labelNameInput.setText(this.editedLabel.getName());
                    }

                    this.colorSheet.show();

                    // Mode end
                    if (this.actionMode != null)
                    {
                        this.actionMode.finish();
                        this.actionMode = null;
                    }

                    return true;
                }

                return false;
            case R.id.menu_delete:
                // Delete label
                UndoHelper undoHelperLin = new UndoHelper(this.labelAdapter, this);
                undoHelperLin.start(this.labelAdapter.getSelectedPositions(), activity.toolbar, R.string.value_deleted, R.string.undo, 5000);

                // Mode end
                if (this.actionMode != null)
                {
                    this.actionMode.finish();
                    this.actionMode = null;
                }

                return true;
            default:
                return false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        this.loadLabels();
    }

    @Override
    public void onClick(View v)
    {
        // OK and Cancel both dismiss the sheet; only OK writes to the database. Color picks
        // already changed editedLabel in memory; Cancel puts back the color it had when opened.
        if (v.equals(this.okButton))
        {
            this.editedLabel.setName(this.labelNameInput.getText().toString());

            // A result of 0 or less counts as a failed update and is reported in a Snackbar; the
            // list is refreshed in both cases.
            long result = this.labelRepository.updateLabel(this.editedLabel);
            if (result <= 0L)
            {
                Snackbar.make(this.activity.toolbar, "Error updating Label!", Snackbar.LENGTH_LONG).show();
            }

            this.labelAdapter.notifyDataSetChanged();
        }
        else
        {
            this.editedLabel.setColor(this.editedLabelColor);
        }

        this.colorSheet.dismiss();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_spinner_options, menu);
        this.labelAdapter.setMode(2);

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // getActivity() is cast directly, so the fragment must be hosted by SettingsActivity,
        // whose toolbar anchors the Snackbar and the undo bar.
        this.activity = (SettingsActivity) getActivity();
        this.themeHelper = new ReminderTools(activity);
        this.labelRepository = new LabelDao(this.activity);
        // Only the constructor runs; the instance is not kept.
        new ReminderPreferences(this.activity);

        // The theme is applied to the host before any view below is inflated.
        this.themeHelper.applyTheme(activity, ReminderTools.ThemeTarget.ACTIVITY);
        super.onCreateView(inflater, container, savedInstanceState);

        this.accentColor = themeHelper.getBackgroundColor();
        this.showIcon = themeHelper.createIconWithColor(CommunityMaterial.Icon.cmd_eye_outline, 24, true);
        this.hideIcon = themeHelper.createIconWithColor(CommunityMaterial.Icon.cmd_eye_off_outline, 24, true);
        this.dragIcon = themeHelper.createIconWithColor(CommunityMaterial.Icon.cmd_drag_horizontal, 24, true);

        // The sheet and its grid are built once per view creation and reused by every Edit; its
        // buttons and name field are looked up through the dialog after setContentView.
        this.colorSheet = new BottomSheetDialog(this.activity);
        LayoutInflater mInflater = activity.getLayoutInflater();
        final View bottomSheet = mInflater.inflate(R.layout.settings_labels_bottom_sheet, null);
        GridView gridView = bottomSheet.findViewById(R.id.gvColors);
        gridView.setOnItemClickListener(this);
        colorPalette = new ColorPalette(activity, 48);
        colorAdapter = new ColorAdapter(this.activity, colorPalette);
        gridView.setAdapter(colorAdapter);

        colorSheet.setContentView(bottomSheet);
        // Back, a tap outside or a swipe closes the sheet like Cancel.
        colorSheet.setOnCancelListener(dialog -> this.editedLabel.setColor(this.editedLabelColor));
        // okButton stays null if the sheet has no btnOK; onClick then takes every click as Cancel,
        // since v.equals(null) is false.
        Button ok = colorSheet.findViewById(R.id.btnOK);
        this.okButton = ok;
        if (ok != null)
        {
            ok.setOnClickListener(this);
        }

        Button cancel = colorSheet.findViewById(R.id.btnCancel);
        if (cancel != null)
        {
            cancel.setOnClickListener(this);
        }

        this.labelNameInput = colorSheet.findViewById(R.id.etLabelName);

        return inflateLayout(inflater, container);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        // Runs however the mode ends (menu action, deselecting the last row, or Back), so adapter
        // mode and selection are always reset here.
        this.labelAdapter.setMode(0);
        this.labelAdapter.clearSelection();
        this.actionMode = null;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // position 20 opens the custom color picker
        if (position != 20)
        {
            // getItem maps palette positions to COLORS strings and the appended swatch to
            // editedLabel's own color, so picking that swatch leaves the color unchanged.
            this.editedLabel.setColor(this.colorAdapter.getItem(position));
            this.colorAdapter.setSelectedPosition(position);
            this.colorAdapter.notifyDataSetChanged();
        }
        else
        {
            ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
            builder.setDialogType(ColorPickerDialog.TYPE_CUSTOM);
            builder.setAllowPresets(false);
            builder.setShowAlphaSlider(false);
            builder.show(this.activity);
        }
    }

    @Override
    public void onPause()
    {
        // Saving before super.onPause keeps the dragged order in the database whenever the
        // fragment leaves the screen.
        this.saveColorOrder();
        super.onPause();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        MenuItem item = menu.findItem(R.id.menu_edit);

        if (item != null)
        {
            // More than one selection hides and disables Edit; this is why updateActionMode
            // invalidates when the count is 1 or 2.
            if (this.labelAdapter.getSelectedItemCount() > 1)
            {
                item.setVisible(false);
                item.setEnabled(false);
            }
            else
            {
                item.setIcon(themeHelper.createIconForRepeat(CommunityMaterial.Icon2.cmd_pencil, true));
                item.setVisible(true);
                item.setEnabled(true);
            }
        }

        item = menu.findItem(R.id.menu_delete);

        if (item != null)
        {
            item.setIcon(themeHelper.createIconForRepeat(CommunityMaterial.Icon.cmd_delete, true));
        }

        return true;
    }

    /**
     * Grid adapter of color swatches; at most one position at a time is drawn with the badge
     * background, and -1 means none is selected.
     */
    public class ColorAdapter extends BaseAdapter
    {
        private Context context;
        private ColorPalette palette;
        private List<Drawable> colors;
        private int selectedPosition = -1;

        ColorAdapter(Context context, ColorPalette palette)
        {
            this.context = context;
            this.palette = palette;
            // The adapter appends to and removes from this list in place; it does not copy what
            // getDrawables returns.
            this.colors = palette.getDrawables();
        }

        void addDrawable(Drawable drawable)
        {
            this.colors.add(drawable);
        }

        @Override
        public String getItem(int position)
        {
            // Returns the palette color string for a position; the appended custom swatch is the
            // edited label's own color.
            return position < ColorPalette.COLORS.length ? ColorPalette.COLORS[position] : editedLabel.getColor();
        }

        @Override
        public long getItemId(int position)
        {
            return 0L;
        }

        int getSelectedPosition()
        {
            return this.selectedPosition;
        }

        @Override
        public int getCount()
        {
            return this.colors.size();
        }

        void removeColorAt(int position)
        {
            this.colors.remove(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ImageView iv;
            // convertView is reused, so the background must be reset for unselected positions;
            // color 0 makes it transparent.
            if (convertView == null)
            {
                iv = new ImageView(this.context);
                iv.setPadding(10, 10, 10, 10);
            }
            else
            {
                iv = (ImageView) convertView;
            }

            iv.setImageDrawable(this.colors.get(position));
            if (position == this.selectedPosition)
            {
                iv.setBackground(palette.getBadgeDrawable());
            }
            else
            {
                iv.setBackgroundColor(0);
            }

            return iv;
        }

        void setSelectedPosition(int position)
        {
            this.selectedPosition = position;
        }
    }
}
