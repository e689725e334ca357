/*
 * Stores an integer preference chosen with a NumberPicker in a dialog, bounded by a minimum and
 * maximum read from styled attributes. Every write goes through setCurrentValue, which clamps to
 * the range and persists and notifies only when the value actually changes. onBindDialogView
 * pushes the range and value into the picker, and onDialogClosed reads the picker back on a
 * positive result. Bounds and value also travel through SavedState, so they survive re-creation.
 */
package com.obvero.reminder.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.obvero.reminder.R;
import com.obvero.reminder.ResourceIds;

/**
 * A {@link android.preference.DialogPreference} showing a {@link android.widget.NumberPicker}.
 */
public class NumberPickerDialogPreference extends DialogPreference {
    /**
     * Assigned in onBindDialogView and read in onDialogClosed, so it holds a picker only after the
     * dialog view has been bound.
     */
    private NumberPicker picker;
    private int maxValue, minValue;
    private int currentValue;

    public NumberPickerDialogPreference(Context context) {
        this(context, null);
    }

    public NumberPickerDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 1 of the styleable supplies the minimum (default 0) and index 0 the maximum
        // (default 100). The array is recycled in finally even if reading throws.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, ResourceIds.PreferenceStyleables.NumberPickerDialogPreference, 0, 0);
        try {
            // The minimum is applied while maxValue is still 0, so the clamp lifts currentValue
            // straight to it. For example, min 5 gives max(min(0, 0), 5) = 5.
            setMinValue(typedArray.getInteger(1, 0));
            setMaxValue(typedArray.getInteger(0, 100));
        } finally {
            typedArray.recycle();
        }

        setDialogLayoutResource(R.layout.preference_number_picker_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    private void setMinValue(int minValue) {
        this.minValue = minValue;
        setCurrentValue(Math.max(currentValue, this.minValue));
    }

    private void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        setCurrentValue(Math.min(currentValue, this.maxValue));
    }

    /**
     * Clamps by taking min against the maximum first and max against the minimum last, so minValue
     * wins if the bounds cross. With range 1..60, an input of 0 becomes 1 and 75 becomes 60. An
     * unchanged result skips both persistInt and notifyChanged.
     */
    private void setCurrentValue(int minute) {
        minute = Math.max(Math.min(minute, maxValue), minValue);

        if (minute != currentValue) {
            currentValue = minute;
            persistInt(currentValue);
            notifyChanged();
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        TextView dialogMessageView = (TextView) view.findViewById(R.id.text_dialog_message);
        dialogMessageView.setText(getDialogMessage());

        picker = (NumberPicker) view.findViewById(R.id.number_picker);
        // The range is set before the value because the picker clamps setValue against its current
        // bounds.
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        picker.setValue(currentValue);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            int value = picker.getValue();
            // The value is kept only on OK and only if the change listener accepts it. It still
            // passes through the clamp.
            if (callChangeListener(value)) {
                setCurrentValue(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default as an int, falling back to 0 when it is absent.
        return a.getInt(index, 0);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a SavedState built by onSaveInstanceState is unpacked; any other state goes
        // straight to the superclass. Bounds are restored before the value so it is clamped
        // against the restored range.
        if (state != null && state.getClass().equals(SavedState.class)) {
            // Restore the instance state
            SavedState myState = (SavedState) state;
            setMinValue(myState.minValue);
            setMaxValue(myState.maxValue);
            setCurrentValue(myState.currentValue);
            super.onRestoreInstanceState(myState.getSuperState());
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        // Create instance of custom BaseSavedState
        final SavedState myState = new SavedState(superState);

        // Set the state's value with the class member that holds current
        // setting value
        myState.minValue = minValue;
        myState.maxValue = maxValue;
        myState.currentValue = currentValue;

        return myState;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Uses either the persisted int (0 if none) or the default from onGetDefaultValue, both
        // passed through the same clamp.
        setCurrentValue(restoreValue ? getPersistedInt(0) : ((Integer) defaultValue).intValue());
    }

    static class SavedState extends Preference.BaseSavedState {
        int minValue;
        int maxValue;
        int currentValue;

        /**
         * Reads fields in the order writeToParcel writes them after the superclass data: min, max,
         * then current.
         */
        public SavedState(Parcel source) {
            super(source);
            this.minValue = source.readInt();
            this.maxValue = source.readInt();
            this.currentValue = source.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(minValue);
            dest.writeInt(maxValue);
            dest.writeInt(currentValue);
        }

        /**
         * Parcelable needs this so the system can rebuild SavedState from a Parcel through the
         * Parcel constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
