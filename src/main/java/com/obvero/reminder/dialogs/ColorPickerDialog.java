/*
 * Shows a dialog with a grid of color swatches, in which tapping a swatch reports its color to a
 * listener and closes the dialog. initialize stores the colors and the selected color in fields,
 * and puts the title and column count into the fragment arguments. The colors and the selected
 * color are restored from saved instance state. tryBindLists links the two sources: it creates the
 * adapter once the fragment is added and attaches it once the grid view exists. For that reason it
 * is called from onAttach, from setPreference and twice in onCreateDialog.
 */
package com.obvero.reminder.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvero.reminder.R;
import com.obvero.reminder.utilities.COLLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ColorPickerDialog extends DialogFragment {
    // Constant
    private static final String TAG = "ColorPickerDialog";

    protected static final String KEY_SELECTED_COLOR = "selected_color";
    protected static final String KEY_COLORS = "colors";
    protected static final String KEY_COLUMNS = "columns";
    protected static final String KEY_TITLE_ID = "title_id";

    /**
     * Empty until initialize or saved state fills it. The adapter copies it when it is built, so
     * later changes are not shown.
     */
    private int[] mColorChoices = new int[0];
    private GridView mColorGrid;
    private ColorGridAdapter mAdapter;

    /**
     * The item layout must contain a view with id color_view, which is an ImageView for a swatch
     * or a TextView for colored text.
     */
    private int mItemLayoutId = R.layout.grid_item_color;
    private int mNumColumns = 5;

    protected int mSelectedColor;
    /**
     * Used as the title when initialize gets no positive id and no arguments override it.
     */
    protected int mTitleResId = R.string.call;


    public static ColorPickerDialog newInstance() {
        return new ColorPickerDialog();
    }

    /**
     * @param titleResId Title resource id, used only if greater than 0.
     * @param colors This is an array of colors represented by integers.
     * @param selectedColor The color shown as selected.
     * @param numColumns The number of columns to display in the grid.
     * @return The initialized color dialog.
     */
    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int numColumns) {
        ColorPickerDialog dialog = newInstance();
        dialog.initialize(titleResId, colors, selectedColor, numColumns);
        return dialog;
    }

    public void setArguments(int titleId, int column) {
        Bundle b = new Bundle();
        b.putInt(KEY_TITLE_ID, titleId);
        b.putInt(KEY_COLUMNS, column);
        setArguments(b);
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    protected OnColorSelectedListener mListener;

    public void setOnColorSelectedListener(OnColorSelectedListener onColorSelectedListener) {
        mListener = onColorSelectedListener;
    }

    /**
     * Columns and title go into arguments so that they survive recreation, while colors and the
     * selected color are kept by onSaveInstanceState.
     */
    public void initialize(int titleResId, int[] colors, int selectedColor, int columns) {
        mColorChoices = colors;
        mNumColumns = columns;
        mSelectedColor = selectedColor;

        if (titleResId > 0) {
            mTitleResId = titleResId;
        }
        setArguments(mTitleResId, mNumColumns);
    }

    public void setPreference() {
        tryBindLists();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Binds early only when colors were supplied before attach. Otherwise binding waits for
        // onCreateDialog or setPreference.
        if(mColorChoices.length > 0) {
            tryBindLists();
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Log
        COLLog log = new COLLog(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_colors, null);

        if (getArguments() != null) {
            // Arguments overwrite the fields whenever they are present. A bundle built elsewhere
            // without these keys yields 0 for the title and the columns.
            mTitleResId = getArguments().getInt(KEY_TITLE_ID);

            mNumColumns = getArguments().getInt(KEY_COLUMNS);
        }

        if(savedInstanceState != null) {
            mColorChoices = savedInstanceState.getIntArray(KEY_COLORS);

            Serializable getSerializable = savedInstanceState.getSerializable(KEY_SELECTED_COLOR);
            if (getSerializable != null) {
                mSelectedColor = (Integer) getSerializable;
            } else {
                log.e(TAG, "getSerializable(KEY_SELECTED_COLOR) has returned null!");
            }

            // After recreation the grid is not built yet, so this call can only create the
            // adapter, and the call below attaches it.
            tryBindLists();
        }

        // Initialize GridView
        mColorGrid = (GridView)view.findViewById(R.id.color_grid);
        mColorGrid.setNumColumns(mNumColumns);
        mColorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (mListener != null) {
                    // The color is read from the adapter, which holds the list copied when it was
                    // created.
                    mListener.onColorSelected(mAdapter.getItem(position));
                }
                dismiss();
            }
        });

        tryBindLists();
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(mTitleResId)
                .create();
    }

    private class ColorGridAdapter extends BaseAdapter {
        /**
         * Copy of mColorChoices made in the constructor, so the adapter must be built only after
         * colors are set.
         */
        private List<Integer> mChoices = new ArrayList<Integer>();
        private int mSelectedColor;

        private ColorGridAdapter() {
            super();
            for (int color : mColorChoices) {
                mChoices.add(color);
            }
        }

        @Override
        public int getCount() {
            return mChoices.size();
        }

        @Override
        public Integer getItem(int position) {
            return mChoices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The color value itself serves as the row id, so duplicate colors share an id.
            return mChoices.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if(view == null) {
                view = LayoutInflater.from(getActivity()).inflate(mItemLayoutId, parent, false);
            }

            int color = getItem(position);
            setColorViewValue(view.findViewById(R.id.color_view), color);
            // Highlight the selected color with a translucent blue background
            view.setBackgroundColor(color == mSelectedColor? 0x6633B5E5:Color.TRANSPARENT);

            return view;
        }

        public void setSelectedColor(int selectedColor) {
            // The grid is redrawn only when the selection actually changes.
            if(mSelectedColor != selectedColor) {
                mSelectedColor = selectedColor;
                notifyDataSetChanged();
            }
        }
    }

    private void tryBindLists() {
        // The adapter needs isAdded because getView inflates through getActivity. It is created
        // once and reused on later calls.
        if(isAdded() && mAdapter == null) {
            mAdapter = new ColorGridAdapter();
        }

        if(mAdapter != null && mColorGrid != null) {
            mAdapter.setSelectedColor(mSelectedColor);
            mColorGrid.setAdapter(mAdapter);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray(KEY_COLORS, mColorChoices);
        outState.putSerializable(KEY_SELECTED_COLOR, mSelectedColor);
    }

    /**
     * Static helper that styles a swatch view; views that are neither an ImageView nor a TextView
     * are left unchanged.
     */
    private static void setColorViewValue(View target, int color) {
        if (target instanceof ImageView) {
            ImageView imageView = (ImageView) target;
            Resources res = imageView.getContext().getResources();

            // Create circle color image
            Drawable currentDrawable = imageView.getDrawable();
            GradientDrawable colorChoiceDrawable;
            // Recycled grid cells already hold the oval drawable, so they are recolored instead of
            // being rebuilt.
            if (currentDrawable != null && currentDrawable instanceof GradientDrawable) {
                // Reuse drawable
                colorChoiceDrawable = (GradientDrawable) currentDrawable;
            } else {
                // Create new drawable
                colorChoiceDrawable = new GradientDrawable();
                colorChoiceDrawable.setShape(GradientDrawable.OVAL);
            }
            // Set stroke to dark version of color
            int darkenColor = Color.rgb(
                    Color.red(color) * 192 / 256,
                    Color.green(color) * 192 / 256,
                    Color.blue(color) * 192 / 256);

            colorChoiceDrawable.setColor(color);
            // The stroke is 1dp converted to pixels. Its color scales each channel by 192/256, so
            // for example red 200 becomes 150.
            colorChoiceDrawable.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics()), darkenColor);

            imageView.setImageDrawable(colorChoiceDrawable);

        } else if (target instanceof TextView) {
            ((TextView) target).setTextColor(color);
        }
    }

}
