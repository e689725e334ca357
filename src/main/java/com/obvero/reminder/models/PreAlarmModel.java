/*
 * Describes one pre-alarm tied to a reminder: an offset given as a count and a unit, plus the
 * absolute alarm time. Objects come from a database cursor row or from a Parcel, and the two
 * Parcel methods share one field order. Equality and hashing look only at alarm time, count and
 * unit. The notification id falls back to the row id when none was stored.
 */
package com.obvero.reminder.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvero.reminder.db.COLDatabasePreAlarms;

public class PreAlarmModel implements Parcelable {

    /**
     * Unit codes for countType; the defaults below give an offset of 10 minutes.
     */
    public static final int COUNT_TYPE_SECONDS = 0;
    public static final int COUNT_TYPE_MINUTES = 1;
    public static final int COUNT_TYPE_HOURS = 2;
    public static final int COUNT_TYPE_DAYS = 3;

    private final int DEFAULT_COUNT = 10;
    private final int DEFAULT_COUNT_TYPE = PreAlarmModel.COUNT_TYPE_MINUTES;

    private int _id = -1;
    private int reminderId;
    /**
     * -1 means there is no separate notification id, so getNotifyId returns _id instead.
     */
    private int notifyId = -1;
    private int count = DEFAULT_COUNT;
    private int countType = DEFAULT_COUNT_TYPE;
    private long alarmTime = 0;

    public PreAlarmModel() {}
    public PreAlarmModel(Cursor cursor){
        set_id(cursor.getInt(cursor.getColumnIndex("_id")));
        // The _uid column may be absent from the query; any failure while reading it leaves
        // notifyId at -1.
        try{
            setNotifyId(cursor.getInt(cursor.getColumnIndex("_uid")));
        }
        catch (Exception e){
            setNotifyId(-1);
        }
        setCount(cursor.getInt(cursor.getColumnIndex(COLDatabasePreAlarms.C_COUNT)));
        setCountType(cursor.getInt(cursor.getColumnIndex(COLDatabasePreAlarms.C_COUNT_TYPE)));
        setReminderId(cursor.getInt(cursor.getColumnIndex(COLDatabasePreAlarms.C_ID_REMINDER)));
        setAlarmTime(cursor.getLong(cursor.getColumnIndex(COLDatabasePreAlarms.C_ALARM_TIME)));
    }

    /**
     * Must read in the same order writeToParcel writes; notifyId is written raw, so the -1 marker
     * survives the round trip.
     */
    private PreAlarmModel(Parcel in){
        data = in.readInt();
        _id = in.readInt();
        reminderId = in.readInt();
        notifyId = in.readInt();
        count = in.readInt();
        countType = in.readInt();
        alarmTime = in.readLong();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null){
            return false;
        }
        else if (o == this){
            return true;
        }
        else if (this.getClass() != o.getClass()){
            return false;
        }

        PreAlarmModel item = (PreAlarmModel) o;

        // Ids and reminderId are ignored, so pre-alarms of different reminders with equal time,
        // count and unit compare equal.
        return this.getAlarmTime() == item.getAlarmTime() && this.getCount() == item.getCount() &&
                this.getCountType() == item.getCountType();
    }

    @Override
    public int hashCode() {
        // Folds the long into an int and mixes in the same three fields as equals. Example:
        // alarmTime 0, count 10, countType 1 gives 0, then 10, then 31*10+1 = 311.
        int result = (int) (alarmTime ^ (alarmTime >>> 32));
        result = 31 * result + count;
        result = 31 * result + countType;
        return result;
    }

    private int data;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(data);
        out.writeInt(_id);
        out.writeInt(reminderId);
        out.writeInt(notifyId);
        out.writeInt(count);
        out.writeInt(countType);
        out.writeLong(alarmTime);
    }

    public static final Parcelable.Creator<PreAlarmModel> CREATOR = new Parcelable.Creator<PreAlarmModel>() {
        public PreAlarmModel createFromParcel(Parcel in) {
            return new PreAlarmModel(in);
        }

        public PreAlarmModel[] newArray(int size) {
            return new PreAlarmModel[size];
        }
    };

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public int getNotifyId() {
        // For example, with notifyId -1 and _id 7 this returns 7.
        return notifyId == -1 ? _id:notifyId;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCountType() {
        return countType;
    }

    public void setCountType(int countType) {
        this.countType = countType;
    }

    public long getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(long alarmTime) {
        this.alarmTime = alarmTime;
    }

    public int getReminderId() {
        return reminderId;
    }

    public void setReminderId(int reminderId) {
        this.reminderId = reminderId;
    }
}
