/*
 * Represents a pre-alarm entry with an alarm time, an interval, a repeat count, a group id and two
 * ids. It is loaded from a cursor through the PreAlarmDao column names or passed through a Parcel.
 * getEffectiveId prefers the user id and falls back to the row id. Equality and hashing depend
 * only on timestamp, interval and repeat count, so entries for different rows or groups with the
 * same timing compare equal.
 */
package app.model;

import app.reminder.database.PreAlarmDao;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class Reminder implements Parcelable {
    private final int minItems;
    private final int maxItems;
    private int rowId;
    private long timestamp;
    private int interval;
    private int repeatCount;
    private int userId;
    private int groupId;
    public static final Creator<Reminder> CREATOR = new Creator<Reminder>() {
        public Reminder createFromParcel(Parcel in) {
            return new Reminder(in);
        }

        public Reminder[] newArray(int size) {
            return new Reminder[size];
        }
    };

    /**
     * Defaults: row and user id -1 mean unset, interval is 10, repeat count is 1 and timestamp is
     * 0; group id stays 0.
     */
    public Reminder() {
        this.maxItems = 10;
        this.minItems = 1;
        this.rowId = -1;
        this.userId = -1;
        this.interval = 10;
        this.repeatCount = 1;
        this.timestamp = 0L;
    }

    public Reminder(Cursor cursor) {
        this.maxItems = 10;
        this.minItems = 1;
        this.rowId = -1;
        this.userId = -1;
        this.interval = 10;
        this.repeatCount = 1;
        this.timestamp = 0L;
        this.setRowId(cursor.getInt(cursor.getColumnIndex("_id")));

        // If reading "_uid" throws for any reason, userId becomes -1, so getEffectiveId then
        // returns the row id.
        try {
            this.setUserId(cursor.getInt(cursor.getColumnIndex("_uid")));
        } catch (Exception e) {
            this.setUserId(-1);
        }

        // The interval comes from columnCount, the repeat count from columnCountType, the group id
        // from columnIdReminder and the timestamp from columnAlarmTime.
        this.setInterval(cursor.getInt(cursor.getColumnIndex(PreAlarmDao.columnCount)));
        this.setRepeatCount(cursor.getInt(cursor.getColumnIndex(PreAlarmDao.columnCountType)));
        this.setGroupId(cursor.getInt(cursor.getColumnIndex(PreAlarmDao.columnIdReminder)));
        this.setTimestamp(cursor.getLong(cursor.getColumnIndex(PreAlarmDao.columnAlarmTime)));
    }

    /**
     * Reads exactly the values that writeToParcel writes, in the same order; the two must stay in
     * step.
     */
    private Reminder(Parcel parcel) {
        this.maxItems = 10;
        this.minItems = 1;
        this.rowId = -1;
        this.userId = -1;
        this.interval = 10;
        this.repeatCount = 1;
        this.timestamp = 0L;
        this.rank = parcel.readInt();
        this.rowId = parcel.readInt();
        this.userId = parcel.readInt();
        this.timestamp = parcel.readLong();
        this.interval = parcel.readInt();
        this.repeatCount = parcel.readInt();
        this.groupId = parcel.readInt();
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public int getInterval() {
        return this.interval;
    }

    public int getRepeatCount() {
        return this.repeatCount;
    }

    public int getEffectiveId() {
        // Example: userId 7 with rowId 3 gives 7; userId -1 with rowId 3 gives 3.
        return this.userId == -1 ? this.rowId : this.userId;
    }

    public int describeContents() {
        return 0;
    }

    public int getGroupId() {
        return this.groupId;
    }

    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (o == this) {
            return true;
        } else if (this.getClass() != o.getClass()) {
            return false;
        } else {
            Reminder other = (Reminder) o;
            return this.timestamp == other.getTimestamp() && this.interval == other.getInterval() && this.repeatCount == other.getRepeatCount();
        }
    }

    public int hashCode() {
        // The long timestamp is folded to an int by XOR-ing its high and low 32 bits, then
        // interval and repeat count are mixed in with multiplier 31. For example, timestamp 0,
        // interval 10 and repeatCount 1 give 31*10+1 = 311.
        int result = (int) (this.timestamp ^ (this.timestamp >>> 32));
        result = 31 * result + this.interval;
        result = 31 * result + this.repeatCount;
        return result;
    }

    public int getRowId() {
        return this.rowId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    /**
     * Only the parcel constructor assigns this field, so it is 0 for reminders built any other way
     * and is carried through parceling unchanged.
     */
    private int rank;

    public void writeToParcel(Parcel parcel, int flags) {
        // Written in the same order as the reads in the parcel constructor.
        parcel.writeInt(this.rank);
        parcel.writeInt(this.rowId);
        parcel.writeInt(this.userId);
        parcel.writeLong(this.timestamp);
        parcel.writeInt(this.interval);
        parcel.writeInt(this.repeatCount);
        parcel.writeInt(this.groupId);
    }
}
