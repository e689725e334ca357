/*
 * Holds one reminder's data as a mutable bean: its text, alarm time, repeat rules, contact and
 * birthday links, and a location trigger. It is filled field by field through setters, from a
 * RepeatModel through setRepeat, or in one step from a database Cursor row whose column names the
 * constructor maps onto fields. Some setters normalise their input: notifyId falls back to _id,
 * repeat-day strings of seven or eight characters are padded to nine, and a null lookup key
 * becomes "". A contact URI can be resolved on demand through the Android contacts provider from
 * the stored lookup key. equals and hashCode look at the reminder's content, not its row id or
 * counters, so two rows with the same content compare equal.
 */
package com.obvero.reminder.models;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.obvero.reminder.utilities.COLLog;

@SuppressWarnings("unused")
public class ReminderModel {

    private int type;
    /**
     * -1 marks a reminder without a database row id; setNotifyId copies this value when it gets no
     * positive id, so _id must be assigned before notifyId.
     */
    private int _id = -1;
    /**
     * Holds the value passed to setNotifyId when that value is positive, otherwise a copy of _id
     * taken at that moment.
     */
    private int notifyId = -1;
    private String note = "";
    private String note2 = "";
    private long alarmTime;
    private int notifyCount = 0;
    private int deleted = 0;
    private int priority = 0;
    private String pictureUri = "";
    private long creationDate;
    private int repeatFrequency = 0;
    /**
     * Defaults to 1; setRepeat fills it from RepeatModel.getEveryCount.
     */
    private int repeatInterval = 1;
    /**
     * Padded to nine characters when set through setRepeatDays; setRepeat writes it as given and
     * getRepeatDays pads it on read.
     */
    private String repeatDays = "";
    /**
     * Together with repeatBetweenTo, kept by setRepeat only for repeat frequencies 1 and 2 and
     * zeroed for any other frequency.
     */
    private long repeatBetweenFrom = 0;
    private long repeatBetweenTo = 0;
    private int repeatUntilType = 0;
    private long repeatUntilDate;
    private int repeatUntilCount = 0;
    private int repeatUntilCurrentCount = 0;
    private boolean repeatNewTimeFromDismiss = false;
    private String contactUriAsString = "";
    private String contactPhoneNumber = "";
    private String contactName = "";
    private String contactLastName = "";
    private String contactLookupKey = "";
    private long birthdayDate = 0;
    /**
     * Defaults to -1; hashCode uses only the low 32 bits of this long.
     */
    private long birhtdayRawContactId = -1;
    private String location = "";
    private double locationLat = 0;
    private double locationLong = 0;
    private int locationAlarmType = 0;
    /**
     * clearLocation restores this default of 500.
     */
    private float locationRadius = 500f;
    private int preAlarmID = 0;

    private COLLog log;


    /**
     * Leaves every field at the initializer defaults above; callers then fill it through the
     * setters.
     */
    public ReminderModel() {
    }

    /**
     * Maps one row onto the fields by column name, so the cursor must already be positioned on a
     * row.
     */
    public ReminderModel(Cursor cursor) {
        // _id is read first because setNotifyId falls back to get_id() for a non-positive _uid.
        set_id(cursor.getInt(cursor.getColumnIndex("_id")));
        // If reading _uid throws, for example because getColumnIndex returned -1 for a missing
        // column, setNotifyId(-1) makes notifyId equal _id.
        try {
            setNotifyId(cursor.getInt(cursor.getColumnIndex("_uid")));
        } catch (Exception e) {
            setNotifyId(-1);
        }
        setType(cursor.getInt(cursor.getColumnIndex("type")));
        setNote(cursor.getString(cursor.getColumnIndex("rtext")));
        setNote2(cursor.getString(cursor.getColumnIndex("rhint")));
        setAlarmTime(cursor.getLong(cursor.getColumnIndex("rtime")));
        setNotifyCount(cursor.getInt(cursor.getColumnIndex("ncount")));
        setDeleted(cursor.getInt(cursor.getColumnIndex("rdeleted")));
        setPriority(cursor.getInt(cursor.getColumnIndex("prio")));
        setPictureUri(cursor.getString(cursor.getColumnIndex("picture")));
        setCreationDate(cursor.getLong(cursor.getColumnIndex("rnow")));
        setRepeatFrequency(cursor.getInt(cursor.getColumnIndex("repeating")));
        setRepeatInterval(cursor.getInt(cursor.getColumnIndex("repeatcount")));
        // setRepeatDays pads a seven- or eight-character value to nine, e.g. "1111100" becomes
        // "111110000"; the column must not be NULL, since the setter reads the string's length.
        setRepeatDays(cursor.getString(cursor.getColumnIndex("repeatdays")));
        setRepeatBetweenFrom(cursor.getLong(cursor.getColumnIndex("repeatBetweenFrom")));
        setRepeatBetweenTo(cursor.getLong(cursor.getColumnIndex("repeatBetweenTo")));
        setRepeatNewTimeFromDismiss(cursor.getInt(cursor.getColumnIndex("repeatTimeFromDismiss")));
        setRepeatUntilType(cursor.getInt(cursor.getColumnIndex("repeatUntilType")));
        setRepeatUntilDate(cursor.getLong(cursor.getColumnIndex("repeatUntilDate")));
        setRepeatUntilCount(cursor.getInt(cursor.getColumnIndex("repeatUntilTimes")));
        setRepeatUntilCurrentCount(cursor.getInt(cursor.getColumnIndex("repeatUntilCurrentCount")));
        // The URI is stored as text only; getContactUri(Context) falls back to the lookup key when
        // this text is null or empty.
        setContactUri(cursor.getString(cursor.getColumnIndex("ruri")));
        setContactPhoneNumber(cursor.getString(cursor.getColumnIndex("rnumber")));
        setContactName(cursor.getString(cursor.getColumnIndex("rname")));
        // A NULL column value is stored as "" by setContactLookupKey, which
        // getContactUriFromLookupKey relies on.
        setContactLookupKey(cursor.getString(cursor.getColumnIndex("contactLookupKey")));
        setBirthdayDate(cursor.getLong(cursor.getColumnIndex("birthdayDate")));
        setBirhtdayRawContactId(cursor.getLong(cursor.getColumnIndex("birthdayRawContactId")));
        setLocation(cursor.getString(cursor.getColumnIndex("location")));
        setLocationLat(cursor.getDouble(cursor.getColumnIndex("locationLat")));
        setLocationLong(cursor.getDouble(cursor.getColumnIndex("locationLong")));
        setLocationAlarmType(cursor.getInt(cursor.getColumnIndex("locationAlarmType")));
        setLocationRadius(cursor.getFloat(cursor.getColumnIndex("locationRadius")));
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(long alarmTime) {
        this.alarmTime = alarmTime;
    }

    public int getNotifyCount() {
        return notifyCount;
    }

    public void setNotifyCount(int notifyCount) {
        this.notifyCount = notifyCount;
    }

    @SuppressWarnings("all")
    public int getDeleted() {
        return deleted;
    }

    @SuppressWarnings("all")
    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getPictureUriAsString() {
        return pictureUri;
    }

    /**
     * Uri.parse throws NullPointerException for a null string; that case yields Uri.EMPTY instead,
     * so callers never get null back.
     */
    public Uri getPictureUri() {
        Uri uri;
        try {
            uri = Uri.parse(pictureUri);
        } catch (NullPointerException e) {
            uri = Uri.EMPTY;
        }
        return uri;
    }

    public void setPictureUri(String pictureUri) {
        this.pictureUri = pictureUri;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public int getRepeatFrequency() {
        return repeatFrequency;
    }

    public void setRepeatFrequency(int repeatFrequency) {
        this.repeatFrequency = repeatFrequency;
    }

    public int getRepeatInterval() {
        return repeatInterval;
    }

    public void setRepeatInterval(int repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    // Shorter day strings are padded with "0" up to nine characters
    public String getRepeatDays() {
        // Pads the field itself, so a value written unpadded by setRepeat is fixed on first read;
        // e.g. the eight characters "10101010" become "101010100", while other lengths are
        // returned unchanged.
        if (repeatDays.length() == 7)
            repeatDays += "00";
        if (repeatDays.length() == 8)
            repeatDays += "0";
        return repeatDays;
    }

    /**
     * Applies the same padding before storing; the argument must not be null, because its length
     * is read.
     */
    public void setRepeatDays(String repeatDays) {
        if (repeatDays.length() == 7)
            repeatDays += "00";
        if (repeatDays.length() == 8)
            repeatDays += "0";
        this.repeatDays = repeatDays;
    }

    public int getRepeatUntilType() {
        return repeatUntilType;
    }

    public void setRepeatUntilType(int repeatUntilType) {
        this.repeatUntilType = repeatUntilType;
    }

    public long getRepeatUntilDate() {
        return repeatUntilDate;
    }

    public void setRepeatUntilDate(long repeatUntilDate) {
        this.repeatUntilDate = repeatUntilDate;
    }

    public int getRepeatUntilCount() {
        return repeatUntilCount;
    }

    public void setRepeatUntilCount(int repeatUntilCount) {
        this.repeatUntilCount = repeatUntilCount;
    }

    public int getRepeatUntilCurrentCount() {
        return repeatUntilCurrentCount;
    }

    public void setRepeatUntilCurrentCount(int repeatUntilCurrentCount) {
        this.repeatUntilCurrentCount = repeatUntilCurrentCount;
    }
    public String getContactUriAsString() {
        return contactUriAsString;
    }
    /**
     * Parses the stored text without querying contacts; a null field yields Uri.EMPTY.
     */
    public Uri getContactUri() {
        Uri uri;
        try {
            uri = Uri.parse(contactUriAsString);
        } catch (NullPointerException e) {
            uri = Uri.EMPTY;
        }
        return uri;
    }
    /**
     * When no URI text is stored, resolves one from contactLookupKey and writes its string form
     * back into contactUriAsString, so once a contact has been found, later calls parse that text
     * instead of querying again.
     */
    public Uri getContactUri(Context context) {
        Uri uri;
        if (contactUriAsString == null || contactUriAsString.length() == 0) {
            uri = getContactUriFromLookupKey(context);
            contactUriAsString = uri.toString();
        } else {
            uri = Uri.parse(contactUriAsString);
        }
        return uri;
    }
    public void setContactUri(String contactUriAsString) {
        this.contactUriAsString = contactUriAsString;
    }
    /**
     * uri must not be null; only its string form is kept.
     */
    public void setContactUri(Uri uri) {
        this.contactUriAsString = uri.toString();
    }
    /**
     * A null value, such as a NULL column read by the cursor constructor, is returned as "" so
     * callers can use the result directly.
     */
    public String getContactPhoneNumber() {
        if (contactPhoneNumber == null)
            return "";
        else

            return contactPhoneNumber;
    }
    public void setContactPhoneNumber(String contactPhoneNumber) {
        this.contactPhoneNumber = contactPhoneNumber;
    }
    public String getContactName() {
        return contactName;
    }
    public void setContactName(String contactName) {
        this.contactName = contactName;
    }
    public int getPreAlarmID() {
        return preAlarmID;
    }
    public void setPreAlarmID(int preAlarmID) {
        this.preAlarmID = preAlarmID;
    }
    public int get_id() {
        return _id;
    }
    public void set_id(int _id) {
        this._id = _id;
    }
    public int getNotifyId() {
        return notifyId;
    }
    public void setNotifyId(int notifyId) {
        // Example: with _id 42, setNotifyId(7) stores 7, while setNotifyId(0) or setNotifyId(-1)
        // stores 42.
        if (notifyId > 0) {
            this.notifyId = notifyId;
        } else {
            this.notifyId = get_id();
        }
    }
    public String getNote2() {
        return note2;
    }
    public void setNote2(String note2) {
        this.note2 = note2;
    }
    /**
     * A null repeat leaves every repeat field unchanged; repeatUntilCurrentCount is never touched
     * here.
     */
    public void setRepeat(RepeatModel repeat) {
        if (repeat != null) {
            this.repeatFrequency = repeat.getFrequency();
            // Assigned directly, without the padding in setRepeatDays; getRepeatDays pads it when
            // it is read.
            this.repeatDays = repeat.getDaysSelectedAsString();
            this.repeatInterval = repeat.getEveryCount();
            this.repeatUntilType = repeat.getUntil();
            this.repeatUntilCount = repeat.getUntilCount();
            this.repeatUntilDate = repeat.getUntilDate();
            // Only frequencies 1 and 2 keep the "between" time window
            if (this.repeatFrequency == 2 || this.repeatFrequency == 1) {
                this.repeatBetweenFrom = repeat.getBetweenFrom();
                this.repeatBetweenTo = repeat.getBetweenTo();
            } else {
                this.repeatBetweenFrom = 0;
                this.repeatBetweenTo = 0;
            }
            this.repeatNewTimeFromDismiss = repeat.getNewTimeFromDismiss();
        }
    }
    public String getContactLastName() {
        return contactLastName;
    }
    public void setContactLastName(String contactLastName) {
        this.contactLastName = contactLastName;
    }
    public String getContactLookupKey() {
        if (contactLookupKey != null) {
            return contactLookupKey;
        } else {
            Log.e("COL - ReminderModel", "NPE - contactLookupKey is null?");
            return "";
        }
    }
    public void setContactLookupKey(String contactLookupKey) {
        // Maps null to "", so together with the initializer the field is never null;
        // getContactUriFromLookupKey calls length() on it without a check.
        if (contactLookupKey == null) {
            this.contactLookupKey = "";
        } else {
            this.contactLookupKey = contactLookupKey;
        }
    }
    public long getBirthdayDate() {
        return birthdayDate;
    }
    public void setBirthdayDate(long birthdayDate) {
        this.birthdayDate = birthdayDate;
    }
    public long getBirhtdayRawContactId() {
        return birhtdayRawContactId;
    }
    public void setBirhtdayRawContactId(long birhtdayRawContactId) {
        this.birhtdayRawContactId = birhtdayRawContactId;
    }
    /**
     * Returns Uri.EMPTY rather than null whenever no contact can be resolved, whether because the
     * key is empty, nothing matches, or the query fails.
     */
    public Uri getContactUriFromLookupKey(Context context) {
        // A logger built from the given context for this call.
        COLLog log = new COLLog(context);
        Uri uri;
        if (contactLookupKey.length() == 0) {
            uri = Uri.EMPTY;
        } else {
            // Builds a lookup URI from the key; lookupContact resolves it to the contact's current
            // content URI, or returns null when no contact matches.
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactLookupKey);
            try {
                uri = ContactsContract.Contacts.lookupContact(context.getContentResolver(), lookupUri);
                if (uri == null) {
                    uri = Uri.EMPTY;
                }
            } catch (SecurityException e) {
                // Reading contacts without the needed permission throws SecurityException; it is
                // logged and treated as no contact.
                log.e("COL - ReminderModel", "No permission!");
                uri = Uri.EMPTY;
            } catch (IllegalArgumentException e) {
                // The provider rejected the lookup URI; the full URI is logged and the case is
                // treated as no contact.
                log.e("ContentValues", "IllegalArgument in LookupURI: " + lookupUri);
                uri = Uri.EMPTY;
            }
        }
        return uri;
    }
    public double getLocationLat() {
        return locationLat;
    }
    public void setLocationLat(double locationLat) {
        this.locationLat = locationLat;
    }
    public double getLocationLong() {
        return locationLong;
    }
    public void setLocationLong(double locationLong) {
        this.locationLong = locationLong;
    }
    public int getLocationAlarmType() {
        return locationAlarmType;
    }
    public void setLocationAlarmType(int locationAlarmType) {
        this.locationAlarmType = locationAlarmType;
    }
    /**
     * Restores the location fields to their initializer defaults, including the 500 radius; the
     * float literals widen to 0.0 for the double coordinates.
     */
    public void clearLocation() {
        this.location = "";
        this.locationLat = 0.0f;
        this.locationLong = 0.0f;
        this.locationAlarmType = 0;
        this.locationRadius = 500f;
    }
    public String getLocation() {
        return location;
    }
    public void setLocation(String location) {
        this.location = location;
    }
    public float getLocationRadius() {
        return locationRadius;
    }
    public void setLocationRadius(float locationRadius) {
        this.locationRadius = locationRadius;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReminderModel that = (ReminderModel) o;

        if (alarmTime != that.alarmTime) return false;
        if (priority != that.priority) return false;
        if (repeatFrequency != that.repeatFrequency) return false;
        if (repeatInterval != that.repeatInterval) return false;
        if (repeatUntilType != that.repeatUntilType) return false;
        if (repeatUntilDate != that.repeatUntilDate) return false;
        if (repeatUntilCount != that.repeatUntilCount) return false;
        if (birthdayDate != that.birthdayDate) return false;
        if (birhtdayRawContactId != that.birhtdayRawContactId) return false;
        // Unlike ==, Double.compare counts NaN as equal to itself and 0.0 as different from -0.0.
        if (Double.compare(that.locationLat, locationLat) != 0) return false;
        if (Double.compare(that.locationLong, locationLong) != 0) return false;
        if (locationAlarmType != that.locationAlarmType) return false;
        if (Float.compare(that.locationRadius, locationRadius) != 0) return false;
        // String fields are compared null-safely: two nulls are equal, while null against any
        // value is not.
        if (note != null ? !note.equals(that.note) : that.note != null) return false;
        if (note2 != null ? !note2.equals(that.note2) : that.note2 != null) return false;
        if (pictureUri != null ? !pictureUri.equals(that.pictureUri) : that.pictureUri != null) return false;
        if (repeatDays != null ? !repeatDays.equals(that.repeatDays) : that.repeatDays != null) return false;
        if (contactUriAsString != null ? !contactUriAsString.equals(that.contactUriAsString) : that.contactUriAsString != null)
            return false;
        if (contactPhoneNumber != null ? !contactPhoneNumber.equals(that.contactPhoneNumber) : that.contactPhoneNumber != null)
            return false;
        if (contactName != null ? !contactName.equals(that.contactName) : that.contactName != null) return false;
        if (contactLastName != null ? !contactLastName.equals(that.contactLastName) : that.contactLastName != null)
            return false;
        if (contactLookupKey != null ? !contactLookupKey.equals(that.contactLookupKey) : that.contactLookupKey != null)
            return false;
        return location != null ? location.equals(that.location) : that.location == null;

    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = 0;
        result = 31 * result + (note != null ? note.hashCode() : 0);
        result = 31 * result + (note2 != null ? note2.hashCode() : 0);
        // Longs are folded by XOR-ing their high 32 bits into the low ones, e.g. 0x100000001
        // contributes 0.
        result = 31 * result + (int) (alarmTime ^ (alarmTime >>> 32));
        result = 31 * result + priority;
        result = 31 * result + (pictureUri != null ? pictureUri.hashCode() : 0);
        result = 31 * result + repeatFrequency;
        result = 31 * result + repeatInterval;
        result = 31 * result + (repeatDays != null ? repeatDays.hashCode() : 0);
        result = 31 * result + repeatUntilType;
        result = 31 * result + (int) (repeatUntilDate ^ (repeatUntilDate >>> 32));
        result = 31 * result + repeatUntilCount;
        result = 31 * result + (contactUriAsString != null ? contactUriAsString.hashCode() : 0);
        result = 31 * result + (contactPhoneNumber != null ? contactPhoneNumber.hashCode() : 0);
        result = 31 * result + (contactName != null ? contactName.hashCode() : 0);
        result = 31 * result + (contactLastName != null ? contactLastName.hashCode() : 0);
        result = 31 * result + (contactLookupKey != null ? contactLookupKey.hashCode() : 0);
        result = 31 * result + (int) (birthdayDate ^ (birthdayDate >>> 32));
        // A plain cast keeps only the low 32 bits, so ids that differ only above bit 31 hash alike
        // while equals still tells them apart.
        result = 31 * result + (int) birhtdayRawContactId;
        result = 31 * result + (location != null ? location.hashCode() : 0);
        // Doubles are hashed through their bit pattern, which agrees with the Double.compare test
        // in equals.
        temp = Double.doubleToLongBits(locationLat);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(locationLong);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + locationAlarmType;
        // +0.0f and -0.0f are equal under !=, so either zero contributes 0, while any other radius
        // contributes its bit pattern.
        result = 31 * result + (locationRadius != +0.0f ? Float.floatToIntBits(locationRadius) : 0);
        return result;
    }
    public long getRepeatBetweenFrom() {
        return repeatBetweenFrom;
    }
    public void setRepeatBetweenFrom(long repeatBetweenFrom) {
        this.repeatBetweenFrom = repeatBetweenFrom;
    }
    public long getRepeatBetweenTo() {
        return repeatBetweenTo;
    }
    public void setRepeatBetweenTo(long repeatBetweenTo) {
        this.repeatBetweenTo = repeatBetweenTo;
    }
    public boolean getRepeatNewTimeFromDismiss() {
        return repeatNewTimeFromDismiss;
    }
    public void setRepeatNewTimeFromDismiss(boolean repeatNewTimeFromDismiss) {
        this.repeatNewTimeFromDismiss = repeatNewTimeFromDismiss;
    }
    /**
     * Overload for the integer column read by the cursor constructor: 1 means true, and every
     * other value means false.
     */
    public void setRepeatNewTimeFromDismiss(int b) {
        this.repeatNewTimeFromDismiss = (b == 1);
    }
}
