/*
 * Shows a grid of color swatches in a dialog, reports the tapped color to a listener and then
 * closes. configure or newInstanceWithColors set the palette, selection and column count. Title
 * and columns travel in the fragment arguments, while the palette and selection are saved in the
 * instance state. refreshAdapter builds the grid adapter from the palette once the fragment is
 * added and attaches it when the grid exists, so the palette must be set before the adapter is
 * first built.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.obvero.reminder.R;

import java.util.ArrayList;
import java.util.List;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import logging.Logger;

public class ColorPickerDialog extends DialogFragment {
	private ColorGridAdapter colorAdapter;
	private GridView gridView;

	/**
	 * Used as the dialog title unless configure or the fragment arguments supply another.
	 */
	protected int titleId = R.string.call;

	public interface OnColorSelectedListener {
		public abstract void onColorSelected(int color);
	}

	private int[] colors = new int[0];
	protected int selectedColor;
	private int columns = 5;
	protected OnColorSelectedListener listener;

	public static ColorPickerDialog newInstance() {
		return new ColorPickerDialog();
	}

	public static ColorPickerDialog newInstanceWithColors(int titleId, int[] colors, int selectedColor, int columns) {
		ColorPickerDialog dialog = newInstance();
		dialog.configure(titleId, colors, selectedColor, columns);

		return dialog;
	}

	/**
	 * ImageViews get an oval GradientDrawable, reusing the current one if it already is one,
	 * filled with the color and given a 1dp darker stroke. TextViews only get the text color.
	 */
	private static void tintView(View v, int color) {
		if (v instanceof ImageView) {
			ImageView image = (ImageView) v;
			Resources res = image.getContext().getResources();
			Drawable originalDrawable = image.getDrawable();
			GradientDrawable gradientDrawable = null;
			if (originalDrawable == null || !(originalDrawable instanceof GradientDrawable)) {
				gradientDrawable = new GradientDrawable();
				gradientDrawable.setShape(GradientDrawable.OVAL);
			} else {
				gradientDrawable = (GradientDrawable) originalDrawable;
			}

			// Each channel is scaled by 192/256, which is 0.75: red 200 becomes (int)(192 ×
			// 0.78125) = 150.
			int strokeColor = Color.rgb((int) (192f * (Color.red(color) / 256f)), (int) (192f * (Color.green(color)
					/ 256f)), (int) (192f * (Color.blue(color) / 256f)));
			gradientDrawable.setColor(color);
			gradientDrawable.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
					res.getDisplayMetrics()), strokeColor);

			image.setImageDrawable(gradientDrawable);
		} else if (v instanceof TextView) {
			((TextView) v).setTextColor(color);
		}
	}

	private void refreshAdapter() {
		// The adapter copies colors when it is constructed, so it is built only once, after the
		// fragment is added. It is attached only when the grid view exists.
		if (isAdded() && colorAdapter == null) {
			colorAdapter = new ColorGridAdapter();
		}

		if (colorAdapter != null && gridView != null) {
			colorAdapter.setSelectedColor(selectedColor);
			gridView.setAdapter(colorAdapter);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_colors, null);

		// The arguments overwrite titleId and columns, so the values from configure survive
		// recreation.
		if (getArguments() != null) {
			titleId = getArguments().getInt("title_id");
			columns = getArguments().getInt("columns");
		}

		// The palette and selection are not in the arguments; after recreation they come back from
		// the saved state.
		if (savedInstanceState != null) {
			colors = savedInstanceState.getIntArray("colors");
			Object object = savedInstanceState.getSerializable("selected_color");
			if (object != null)
			{
				selectedColor = (Integer) object;
			}
			else
			{
				Logger.error("ColorPickerDialog", "getSerializable(KEY_SELECTED_COLOR) has returned null!");
			}
			// gridView may still be null here, so this call can only build the adapter; the call
			// after the grid is set attaches it.
			refreshAdapter();
		}

		gridView = (GridView) v.findViewById(R.id.color_grid);
		gridView.setNumColumns(columns);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					// Reports the color at the tapped position, then closes the dialog whether or
					// not a listener is set.
					listener.onColorSelected(colorAdapter.getItem(position));
				}

				dismiss();
			}
		});
		refreshAdapter();

		return new MaterialAlertDialogBuilder(getActivity()).setView(v).setTitle(titleId).create();
	}

	public void configure(int title, int[] colors, int selectedColor, int columns) {
		this.colors = colors;
		this.columns = columns;
		this.selectedColor = selectedColor;
		// A title of 0 or less keeps the current titleId.
		if (title > 0)
			this.titleId = title;

		// Only the title and column count go into the arguments; colors and selectedColor live in
		// fields.
		putArguments(titleId, columns);
	}

	public void putArguments(int title, int columns) {
		Bundle args = new Bundle();
		args.putInt("title_id", title);
		args.putInt("columns", columns);
		setArguments(args);
	}

	public void setOnColorSelectedListener(OnColorSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// On a recreated fragment colors is still the empty default at this point, so the adapter
		// is not built until onCreateDialog has restored the palette.
		if (colors.length > 0) {
			refreshAdapter();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putIntArray("colors", colors);
		outState.putSerializable("selected_color", selectedColor);
	}

	private class ColorGridAdapter extends BaseAdapter {
		/**
		 * Copied from the outer colors at construction; later changes to colors do not reach this
		 * list.
		 */
		private List<Integer> colorList = new ArrayList<>();

		private int selectedColor;

		private ColorGridAdapter() {
			for (int color : colors) {
				colorList.add(color);
			}
		}

		@Override
		public int getCount() {
			return colorList.size();
		}

		@Override
		public Integer getItem(int position) {
			return colorList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The color value doubles as the row id.
			return colorList.get(position);
		}

		public void setSelectedColor(int selectedColor) {
			// Redraws only when the selection actually changes.
			if (this.selectedColor != selectedColor) {
				this.selectedColor = selectedColor;
				notifyDataSetChanged();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = LayoutInflater.from(getActivity()).inflate(R.layout.grid_item_color, parent, false);
			}

			int color = getItem(position);
			tintView(v.findViewById(R.id.color_view), color);

			// The selected swatch's cell gets a highlight background. Every other cell gets 0, a
			// transparent color, so a recycled cell loses any old highlight.
			v.setBackgroundColor(color == selectedColor ? 0x6633B5E5 : 0);

			return v;
		}
	}
}
