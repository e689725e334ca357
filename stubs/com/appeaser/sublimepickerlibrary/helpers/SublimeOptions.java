// Stand-in for SublimePicker's SublimeOptions (the library is not served): what SublimePicker shows and
// the values it starts with.
package com.appeaser.sublimepickerlibrary.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker.RecurrenceOption;

import java.util.Calendar;

public class SublimeOptions implements Parcelable {

    public enum Picker {
        DATE_PICKER, TIME_PICKER, REPEAT_OPTION_PICKER
    }

    /** Bits of the display options: which pickers the user may switch between. */
    public static final int ACTIVATE_DATE_PICKER = 1;
    public static final int ACTIVATE_TIME_PICKER = 2;
    public static final int ACTIVATE_RECURRENCE_PICKER = 4;

    private Picker pickerToShow = Picker.DATE_PICKER;
    private int displayOptions = ACTIVATE_DATE_PICKER;
    private int firstDayOfWeek;
    private long date = -1;
    private int hour = -1;
    private int minute = -1;
    private boolean is24Hour;
    private RecurrenceOption recurrenceOption = RecurrenceOption.DOES_NOT_REPEAT;
    private String recurrenceRule = "";
    private boolean showPickerAfterRecurrencePicker;

    public SublimeOptions() {
    }

    public void setPickerToShow(Picker picker) {
        pickerToShow = picker;
    }

    public Picker getPickerToShow() {
        return pickerToShow;
    }

    /**
     * Any mix of bits is stored as given in this stub, whereas SublimePicker's own SublimeOptions
     * rejects an invalid mix of display options with an IllegalArgumentException.
     */
    public void setDisplayOptions(int displayOptions) {
        this.displayOptions = displayOptions;
    }

    public boolean isActive(int option) {
        return (displayOptions & option) != 0;
    }

    /** Calendar.SUNDAY ... Calendar.SATURDAY; 0 keeps the locale's. */
    public void setFirstDayOfWeek(int firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }

    public int getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    public void setDateParams(Calendar calendar) {
        date = calendar.getTimeInMillis();
    }

    /** The preset day, or -1 if none was given. */
    public long getDate() {
        return date;
    }

    public void setTimeParams(int hourOfDay, int minute, boolean is24Hour) {
        this.hour = hourOfDay;
        this.minute = minute;
        this.is24Hour = is24Hour;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public boolean is24Hour() {
        return is24Hour;
    }

    public void setRecurrenceParams(RecurrenceOption option, String rule) {
        recurrenceOption = option;
        recurrenceRule = rule;
    }

    public RecurrenceOption getRecurrenceOption() {
        return recurrenceOption;
    }

    public String getRecurrenceRule() {
        return recurrenceRule;
    }

    public void setShowPickerAfterRecurrencePicker(boolean show) {
        showPickerAfterRecurrencePicker = show;
    }

    public boolean isShowPickerAfterRecurrencePicker() {
        return showPickerAfterRecurrencePicker;
    }

    protected SublimeOptions(Parcel in) {
        pickerToShow = Picker.values()[in.readInt()];
        displayOptions = in.readInt();
        firstDayOfWeek = in.readInt();
        date = in.readLong();
        hour = in.readInt();
        minute = in.readInt();
        is24Hour = in.readInt() != 0;
        recurrenceOption = RecurrenceOption.values()[in.readInt()];
        recurrenceRule = in.readString();
        showPickerAfterRecurrencePicker = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pickerToShow.ordinal());
        dest.writeInt(displayOptions);
        dest.writeInt(firstDayOfWeek);
        dest.writeLong(date);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(is24Hour ? 1 : 0);
        dest.writeInt(recurrenceOption.ordinal());
        dest.writeString(recurrenceRule);
        dest.writeInt(showPickerAfterRecurrencePicker ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SublimeOptions> CREATOR = new Creator<SublimeOptions>() {
        @Override
        public SublimeOptions createFromParcel(Parcel in) {
            return new SublimeOptions(in);
        }

        @Override
        public SublimeOptions[] newArray(int size) {
            return new SublimeOptions[size];
        }
    };
}
