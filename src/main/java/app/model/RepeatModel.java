/*
 * Describes a repeat rule: frequency, interval, nine day and flag slots, an end condition, a
 * monthly count and an optional daily time window. It converts this rule to and from a reminder's
 * stored day string and Android parcels. It is built from a ReminderModel's repeat getters and
 * copied back by ReminderModel.applyRepeat. encode writes the day string, and setDays with
 * parseMonthlyCount reads it back. writeToParcel and the private Parcel constructor must list the
 * fields in the same order. setFrequency clears the days for any frequency but 4, so days must be
 * set after the frequency.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Arrays;
import java.util.Calendar;

public class RepeatModel implements Parcelable {

    /**
     * Both arrays have nine slots. getDayCount and getFirstDay read only slots 0–6, and slot 8
     * holds the last-day-of-month flag.
     */
    public static boolean[] NO_DAYS = {false, false, false, false, false, false, false, false, false};
    /**
     * Slots 0–6 are set, and slot 7 and the slot 8 flag are clear. Instances take a clone of
     * NO_DAYS, so changing one instance's days leaves these shared arrays unchanged.
     */
    public static boolean[] ALL_DAYS = {true, true, true, true, true, true, true, false, false};

    /**
     * Android uses this to rebuild instances from a parcel through the private Parcel constructor.
     */
    public static final Parcelable.Creator<RepeatModel> CREATOR = new Parcelable.Creator<RepeatModel>() {
        @Override
        public RepeatModel createFromParcel(Parcel source) {
            return new RepeatModel(source);
        }

        @Override
        public RepeatModel[] newArray(int size) {
            return new RepeatModel[size];
        }
    };

    private final int version = 1;

    /**
     * Carried only through writeToParcel and the Parcel constructor in this class.
     */
    private int parcelId;

    /**
     * 4 is the only frequency under which setFrequency keeps the day slots.
     */
    private int frequency = 4;
    private int interval = 1;
    /**
     * Each instance gets its own copy of the nine-slot array, so setDay never writes into NO_DAYS.
     */
    private boolean[] days = NO_DAYS.clone();
    private int untilType = 0;
    private long untilDate = 0;
    private int untilCount = 1;
    private int untilCurrentCount = 0;
    private int monthlyCount = 0;
    private boolean dirty = false;
    private long startTime = 0;
    private long endTime = 0;
    private boolean fromDismiss = false;

    /**
     * reset() stores the current time as the until date, and the frequency initializer of 4 is replaced
     * with 0.
     */
    public RepeatModel() {
        reset();
        setFrequency(0);
    }

    /**
     * Reads the fields in the order that writeToParcel writes them.
     */
    private RepeatModel(Parcel parcel) {
        parcelId = parcel.readInt();
        frequency = parcel.readInt();
        interval = parcel.readInt();
        days = parcel.createBooleanArray();
        untilType = parcel.readInt();
        untilDate = parcel.readLong();
        untilCount = parcel.readInt();
        untilCurrentCount = parcel.readInt();
        monthlyCount = parcel.readInt();
        startTime = parcel.readLong();
        endTime = parcel.readLong();
        fromDismiss = parcel.readInt() != 0;
    }

    /**
     * The frequency is set before the days because setFrequency clears them for anything but 4, so
     * days read from the string survive any frequency. getRepeatDays pads a seven-character string
     * to nine, so setDays can fill every slot.
     */
    public RepeatModel(ReminderModel reminderData) {
        setFrequency(reminderData.getRepeating());
        setInterval(reminderData.getRepeatCount());
        setDays(reminderData.getRepeatDays());
        setUntilType(reminderData.getRepeatUntilType());
        // A reminder with repeatUntilDate 0 gets the current time here through setUntilDate.
        setUntilDate(reminderData.getRepeatUntilDate());
        setUntilCount(reminderData.getRepeatUntilTimes());
        setUntilCurrentCount(reminderData.getRepeatUntilCurrentCount());
        parseMonthlyCount(reminderData.getRepeatDays());
        setStartTime(reminderData.getRepeatBetweenFrom());
        setEndTime(reminderData.getRepeatBetweenTo());
    }

    public void setMonthlyCount(final int count) {
        this.monthlyCount = count;
    }

    public void parseMonthlyCount(String encoded) {
        // Everything after the nine day and flag characters of encode() is parsed as one integer.
        // A non-numeric tail gives 0, and nine characters or fewer leave the count unchanged.
        if (encoded.length() > 9) {
            try {
                // For "00000000012", the tail "12" gives a monthly count of 12.
                monthlyCount = Integer.parseInt(encoded.substring(9));
            } catch (NumberFormatException ne) {
                Log.e("RepeatModel", "Can't parse monthly count: " + encoded);
                monthlyCount = 0;
            }
        }
    }

    public void setFromDismiss(final boolean fromDismiss) {
        this.fromDismiss = fromDismiss;
    }

    public void setUntilType(final int type) {
        this.untilType = type;
    }

    public void setUntilCount(int count) {
        this.untilCount = count;
    }

    public void setUntilCurrentCount(final int count) {
        this.untilCurrentCount = count;
    }

    /**
     * 0 stands for "now", so after this call untilDate is never 0.
     */
    public void setUntilDate(long date) {
        if (date == 0L) {
            this.untilDate = Calendar.getInstance().getTimeInMillis();
        } else {
            this.untilDate = date;
        }
    }

    public void clearDays() {
        // Clears all nine slots, including the last-day-of-month flag in slot 8.
        Arrays.fill(this.days, false);
    }

    public boolean[] getDays() {
        return days;
    }

    /**
     * Encodes what days it should repeat.
     *
     * @return String representation
     */
    public String encode() {
        // Writes nine characters, one per slot, then the monthly count in decimal, so the result
        // is always at least ten characters. Slots 0 and 2 set with count 0 give "1010000000". The
        // capacity of 7 is only a starting size; the builder grows as needed.
        StringBuilder ret = new StringBuilder(7);
        for (boolean curDay : days) {
            ret.append(curDay ? '1' : '0');
        }
        ret.append(monthlyCount);
        return ret.toString();
    }

    public int getDayCount() {
        int i = 0;
        for (int j = 0; j < 7; j++)
            if (this.days[j]) {
                i++;
            }
        return i;
    }

    public int getInterval() {
        return interval;
    }

    /**
     * With no day set, this returns 0, the same as when slot 0 is the first set day, so callers
     * cannot tell the two cases apart by the result alone.
     */
    public int getFirstDay() {
        for (int i = 0; i < 7; i++) {
            if (days[i])
                return i;
        }
        return 0;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getMonthlyCount() {
        return monthlyCount;
    }

    public boolean isFromDismiss() {
        return fromDismiss;
    }

    /**
     * The frequency is set to 0, and startTime and endTime are left unchanged.
     */
    public void reset() {
        setFromDismiss(false);
        setFrequency(0);
        setInterval(1);
        clearDays();
        setUntilType(0);
        setUntilDate(0L);
        setUntilCount(1);
        setUntilCurrentCount(0);
        setMonthlyCount(0);
        setLastDayOfMonth(false);
    }

    public int getUntilType() {
        return untilType;
    }

    public int getUntilCount() {
        return untilCount;
    }

    public int getUntilCurrentCount() {
        return untilCurrentCount;
    }

    public long getUntilDate() {
        // setUntilDate never stores 0; this only guards the field before any setUntilDate.
        return untilDate == 0L ? Calendar.getInstance().getTimeInMillis() : untilDate;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Returns the flag stored in the last day slot.
     *
     * @return Flag value
     */
    public boolean isLastDayOfMonth() {
        return this.days[8];
    }

    /**
     * clear() resets the date to the epoch day, so the result is the time of day as an offset from
     * it in the default time zone. 8:30 in a UTC zone gives 30,600,000.
     */
    public void setStartTime(int hours, int minutes) {
        Calendar time = Calendar.getInstance();
        time.clear();
        time.set(Calendar.HOUR_OF_DAY, hours);
        time.set(Calendar.MINUTE, minutes);
        this.startTime = time.getTimeInMillis();
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(int hours, int minutes) {
        Calendar time = Calendar.getInstance();
        time.clear();
        time.set(Calendar.HOUR_OF_DAY, hours);
        time.set(Calendar.MINUTE, minutes);
        this.endTime = time.getTimeInMillis();
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setDay(int pos, boolean checked) {
        // pos must be 0–8; any other index throws ArrayIndexOutOfBoundsException.
        days[pos] = checked;
    }

    public void setDays(String encoded) {
        // Strings shorter than seven characters leave the days unchanged. Otherwise, one character
        // is read per slot for all nine slots, where '1' means set and any other character means
        // clear.
        if (encoded.length() == 0 || encoded.length() < 7)
            return;
        for (int i = 0, len = days.length; i < len; i++) {
            days[i] = (encoded.charAt(i) == '1');
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order must stay in step with the private Parcel constructor, which reads the fields
        // back in the same sequence.
        parcel.writeInt(parcelId);
        parcel.writeInt(frequency);
        parcel.writeInt(interval);
        parcel.writeBooleanArray(days);
        parcel.writeInt(untilType);
        parcel.writeLong(untilDate);
        parcel.writeInt(untilCount);
        parcel.writeInt(untilCurrentCount);
        parcel.writeInt(monthlyCount);
        parcel.writeLong(startTime);
        parcel.writeLong(endTime);
        parcel.writeInt(fromDismiss ? 1 : 0);
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setFrequency(int freq) {
        // Days are only kept for frequency 4
        if (freq != 4)
            this.clearDays();
        this.frequency = freq;
    }

    /**
     * Slot 8 doubles as the last-day-of-month flag, so it appears as the ninth character of
     * encode.
     */
    public void setLastDayOfMonth(boolean lastDayOfMonth) {
        this.days[8] = lastDayOfMonth;
    }
}
