/*
 * Holds a reminder's repeat rule: frequency, interval, weekday flags, an end condition (forever, a
 * date or a count), a monthly count and an optional between-time window. The flags and the monthly
 * count travel as one string. getDaysSelectedAsString writes nine '0'/'1' flags followed by the
 * count, and the ReminderModel constructor reads that string back through setDaysSelected and
 * setMonthlyCount. setFrequency wipes the flags for any frequency but weekly, so the frequency
 * must be set before the flags are loaded. Parcelling carries only the data field.
 */
package com.obvero.reminder.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Arrays;
import java.util.Calendar;

public class RepeatModel implements Parcelable {
    public static final int FREQ_NONE = 0;
    public static final int FREQ_MINUTELY = 1;
    public static final int FREQ_HOURLY = 2;
    public static final int FREQ_DAILY = 3;
    public static final int FREQ_WEEKLY = 4;
    public static final int FREQ_MONTHLY = 5;
    public static final int FREQ_YEARLY = 6;
    public static final int UNTIL_TYPE_FOREVER = 0;
    public static final int UNTIL_TYPE_DATE = 1;
    public static final int UNTIL_TYPE_COUNT = 2;
    /**
     * Default repeat interval, used by every constructor and matched by the 1 that
     * clearRepeatModel sets.
     */
    private final int COUNT_EVERY = 1;
    private int frequency;
    private int everyCount;
    private boolean[] daysSelected;
    private int until;
    private long untilDate;
    private int untilCount;
    private int monthlyCount;
    private boolean monhtlyByLastDayOfMonth;
    private long betweenFrom;
    private long betweenTo;
    private boolean newTimeFromDismiss;
    private int data;
    /**
     * Nine slots. Slots 0 to 6 are the weekday flags that getFirstDaySelected and
     * getDaysSelectedCount read, and slot 8 holds the monthly last-day flag. Constructors clone
     * this array so instances never share it.
     */
    public static boolean[] DAYS_SELECTED_DEFAULT = new boolean[]{
            false, false, false, false, false, false, false, false, false
    };
    public static boolean[] DAYS_SELECTED_ALL = new boolean[]{
            true, true, true, true, true, true, true, false, false
    };


    public RepeatModel() {
        newTimeFromDismiss=false;
        daysSelected = DAYS_SELECTED_DEFAULT.clone();
        frequency = 4;
        everyCount = COUNT_EVERY;
        until = UNTIL_TYPE_FOREVER;
        untilDate = 0;
        untilCount = 1;
        monthlyCount = 0;
        monhtlyByLastDayOfMonth = false;
        betweenFrom = 0;
        betweenTo = 0;
        // The values set above are then reset through clearRepeatModel, which stores the current
        // time as untilDate because setUntilDate turns 0 into now.
        clearRepeatModel();
        setFrequency(FREQ_NONE);
    }

    public RepeatModel(ReminderModel model) {
        newTimeFromDismiss=false;
        daysSelected = DAYS_SELECTED_DEFAULT.clone();
        frequency = 4;
        everyCount = COUNT_EVERY;
        until = UNTIL_TYPE_FOREVER;
        untilDate = 0;
        untilCount = 1;
        monthlyCount = 0;
        monhtlyByLastDayOfMonth = false;
        betweenFrom = 0;
        betweenTo = 0;
        // Frequency goes first because setFrequency clears the day flags for anything but weekly;
        // calling it after setDaysSelected would wipe the flags just read.
        setFrequency(model.getRepeatFrequency());
        setEveryCount(model.getRepeatInterval());
        // getRepeatDays is the combined flags-and-count string; the String overloads here and in
        // setMonthlyCount each take their own part of it.
        setDaysSelected(model.getRepeatDays());
        setUntil(model.getRepeatUntilType());
        setUntilDate(model.getRepeatUntilDate());
        setUntilCount(model.getRepeatUntilCount());
        setMonthlyCount(model.getRepeatDays());
        setBetweenFrom(model.getRepeatBetweenFrom());
        setBetweenTo(model.getRepeatBetweenTo());
    }

    private RepeatModel(Parcel in) {
        newTimeFromDismiss=false;
        daysSelected = DAYS_SELECTED_DEFAULT.clone();
        frequency = 4;
        everyCount = COUNT_EVERY;
        until = UNTIL_TYPE_FOREVER;
        untilDate = 0;
        untilCount = 1;
        monthlyCount = 0;
        monhtlyByLastDayOfMonth = false;
        betweenFrom = 0;
        betweenTo = 0;
        // Only the data int comes from the parcel, matching writeToParcel; every other field keeps
        // the defaults set above.
        data = in.readInt();
    }

    public void clearRepeatModel(){
        setNewTimeFromDismiss(false);
        setFrequency(FREQ_NONE);
        setEveryCount(1);
        clearDaysSelected();
        setUntil(UNTIL_TYPE_FOREVER);
        setUntilDate(0);
        setUntilCount(1);
        setMonthlyCount(0);
        // The last-day-of-month flag lives in slot 8 of daysSelected, not in the
        // monhtlyByLastDayOfMonth field, so clearDaysSelected above has already reset it as well.
        setMonthlyByLastDayOfMonth(false);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(data);
    }

    public static final Parcelable.Creator<RepeatModel> CREATOR = new Parcelable.Creator<RepeatModel>() {
        public RepeatModel createFromParcel(Parcel in) {
            return new RepeatModel(in);
        }

        public RepeatModel[] newArray(int size) {
            return new RepeatModel[size];
        }
    };

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        if (frequency != FREQ_WEEKLY){
            // This also clears slot 8, the monthly last-day flag, so that flag must be set after
            // the frequency.
            clearDaysSelected();
        }
        this.frequency = frequency;
    }

    public int getEveryCount() {
        return everyCount;
    }

    public void setEveryCount(int everyCount) {
        this.everyCount = everyCount;
    }

    public boolean[] getDaysSelected() {
        // Returns the model's own array, so writes by the caller change this model.
        return daysSelected;
    }

    /**
     * Scans weekday slots 0 to 6 and returns the first set index. With none set it also returns 0,
     * the same result as when only slot 0 is set.
     */
    public int getFirstDaySelected(){
        for (int i=0;i<7;i++){
            if (daysSelected[i]){
                return i;
            }
        }
        return 0;
    }

    public int getDaysSelectedCount(){
        int count=0;
        for (int i=0;i<7;i++){
            if (daysSelected[i]){
                count++;
            }
        }
        return count;
    }

    public void setDaysSelected(boolean[] daysSelected) {
        // Copies into the model's own array, so the caller's array stays separate; the source
        // length decides how many slots are overwritten.
        System.arraycopy(daysSelected, 0, this.daysSelected, 0, daysSelected.length);
    }

    public void clearDaysSelected(){
        Arrays.fill(daysSelected,false);
    }

    public void setDaySelected(int position,boolean isChecked){
        daysSelected[position] = isChecked;
    }

    /**
     * Example: with only slot 0 set and monthlyCount 0 the result is "100000000" followed by "0",
     * ten characters; a count of 12 adds two digits instead.
     */
    public String getDaysSelectedAsString(){
        StringBuilder daySelectedAsString = new StringBuilder(7);
        for (boolean daySelected:daysSelected){
            daySelectedAsString.append(daySelected ? '1' : '0');
        }
        daySelectedAsString.append(monthlyCount);
        return daySelectedAsString.toString();
    }

    public void setDaysSelected(String daysSelected) {
        // An empty string leaves the flags untouched. Otherwise each slot of the nine-slot array
        // takes one character, and '1' means set.
        if (daysSelected.length()==0){
            return;
        }
        if (daysSelected.length() >= 7) {
            for (int i = 0; i < this.daysSelected.length; i++) {
                this.daysSelected[i] = daysSelected.charAt (i) == '1';
            }
        }
    }

    public int getUntil() {
        return until;
    }

    public void setUntil(int until) {
        this.until = until;
    }

    /**
     * A stored 0 reads as the current time, so callers never get 0 here.
     */
    public long getUntilDate() {
        return untilDate == 0 ? Calendar.getInstance().getTimeInMillis() : untilDate;
    }

    public void setUntilDate(long untilDate) {
        // 0 is replaced by the moment of the call, so clearRepeatModel records now rather than 0.
        this.untilDate = untilDate == 0 ? Calendar.getInstance().getTimeInMillis() : untilDate;
    }

    public int getUntilCount() {
        return untilCount;
    }

    public void setUntilCount(int untilCount) {
        this.untilCount = untilCount;
    }

    public int getMonthlyCount() {
        return monthlyCount;
    }

    /**
     * Strings of 9 characters or fewer leave monthlyCount as it is. A suffix that is not a number
     * is logged and resets the count to 0.
     */
    public void setMonthlyCount(String daysSelectedAndMonthlyCountAsString) {
        // Example: "0010000003" has length 10, more than the 9 flags, so substring(9) gives "3"
        // and monthlyCount becomes 3.
        if (daysSelectedAndMonthlyCountAsString.length()>daysSelected.length){
            try {
                monthlyCount = Integer.parseInt(daysSelectedAndMonthlyCountAsString.substring(daysSelected.length));
            } catch (NumberFormatException e){
                Log.e("RepeatModel","Can't parse monthly count: " + daysSelectedAndMonthlyCountAsString);
                monthlyCount = 0;
            }
        }
    }
    public void setMonthlyCount(int monthlyCount) {
        this.monthlyCount = monthlyCount;
    }

    public void setMonthlyByLastDayOfMonth(boolean monthlyByLastDayOfMonth) {
        // Slot 8 is the monthly last-day flag, and isMonthlyByLastDayOfMonth reads the same slot.
        daysSelected[8] = monthlyByLastDayOfMonth;
    }

    public boolean isMonthlyByLastDayOfMonth() {
        return daysSelected[8];
    }

    public void setBetweenFrom(int hour,int minute) {
        Calendar c = Calendar.getInstance();
        // clear() resets every field, the date included, to the epoch. The result is therefore
        // just the time of day on the epoch day in the default time zone. With a UTC zone, 8:30
        // gives 30,600,000 ms.
        c.clear();
        c.set(Calendar.HOUR_OF_DAY,hour);
        c.set(Calendar.MINUTE,minute);
        betweenFrom = c.getTimeInMillis();
    }

    public void setBetweenFrom(long betweenFrom) {
        this.betweenFrom = betweenFrom;
    }
    public void clearBetweenFrom(){
        // 0 is the unset value that every constructor starts with.
        betweenFrom = 0;
    }

    public long getBetweenFrom() {
        return betweenFrom;
    }

    public void setBetweenTo(int hour,int minute) {
        Calendar c = Calendar.getInstance();
        // Uses the same epoch-day encoding as setBetweenFrom, so the two values compare as times
        // of day.
        c.clear();
        c.set(Calendar.HOUR_OF_DAY,hour);
        c.set(Calendar.MINUTE, minute);
        betweenTo = c.getTimeInMillis();
    }
    public void setBetweenTo(long betweenTo) {
        this.betweenTo = betweenTo;
    }

    public void clearBetweenTo(){
        betweenTo = 0;
    }

    public long getBetweenTo() {
        return betweenTo;
    }

    public boolean getNewTimeFromDismiss() {
        return newTimeFromDismiss;
    }

    public void setNewTimeFromDismiss(boolean newTimeFromDismiss) {
        this.newTimeFromDismiss = newTimeFromDismiss;
    }
}
