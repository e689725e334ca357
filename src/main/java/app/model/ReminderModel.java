/*
 * Holds one reminder as a mutable set of fields for its text, timing, repeat rules, contact,
 * birthday and location data. The Cursor constructor fills it from a database row, mostly through
 * the setters, so their normalizing also applies to loaded rows: times pass through
 * DateHelper.clearSeconds, text is trimmed, and a null lookup key becomes empty. Repeat settings
 * travel both ways with RepeatModel. applyRepeat copies a RepeatModel in, and RepeatModel's own
 * constructor reads these getters back out, with the day string kept at nine or more characters on
 * both sides. equals and hashCode cover the same fields and must be extended together.
 */
package app.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import app.contacts.ContactInfo;
import app.contacts.DateHelper;
import logging.Logger;

import java.util.ArrayList;

public class ReminderModel {

    /* General */
    private int uid = -1;
    /**
     * Stays -1 until setId runs, and setUid falls back to this value when given a non-positive
     * uid.
     */
    private int reminderId = -1;
    private int type;
    private String text = "";
    private String hint = "";
    private int count = 0;
    private int deleted = 0;
    private int priority = 0;
    private String picture = "";

    /* Date */
    private long nowTime;
    private long reminderTime;
    private int repeating = 0;
    /**
     * Holds RepeatModel's interval and starts at 1.
     */
    private int repeatCount = 1;
    /**
     * Nine '0'/'1' characters, optionally followed by the decimal monthly count that
     * RepeatModel.encode appends.
     */
    private String repeatDays = "";
    /**
     * Together with repeatBetweenTo, this is left non-zero by applyRepeat only when repeating is 1
     * or 2.
     */
    private long repeatBetweenFrom = 0;
    private long repeatBetweenTo = 0;

    /* Repeat limits */
    private int repeatUntilType = 0;
    private int repeatUntilTimes = 0;
    private int repeatUntilCurrentCount = 0;
    /**
     * Stored in the row as an int, and the Cursor constructor maps it back to a boolean through
     * the int overload of the setter.
     */
    private boolean repeatTimeFromDismiss = false;
    /**
     * Has no initializer, so it is 0 until set, and RepeatModel.setUntilDate turns a 0 into the
     * current time.
     */
    private long repeatUntilDate;

    /* Call/SMS */
    private String uri = "";
    private String contactNumber = "";
    private String contactName = "";
    /**
     * Filled from the contactLastName column, not from any setter.
     */
    private String label = "";

    /**
     * Kept non-null by setContactLookupKey, and an empty key makes getContactLookupUri return
     * Uri.EMPTY without a query.
     */
    private String contactLookupKey = "";

    /* Birthday */
    private long birthdayDate = 0;
    /**
     * -1 is the default when no raw contact id has been set.
     */
    private long birthdayRawContactId = -1;

    /* Location */
    private String location = "";
    private double locationLat = 0;
    private double locationLong = 0;
    private int locationAlarmType = 0;
    /**
     * Default radius of 500 used until a row or caller sets another.
     */
    private float locationRadius = 500f;

    /* Flags and linked items */
    private int flags = 0;
    /**
     * Raw list that equals and hashCode leave out, so two reminders differing only in linked items
     * compare equal.
     */
    private ArrayList linkedItems = new ArrayList();

    /**
     * Leaves every field at its initializer, so uid and reminderId start at -1 and the strings
     * start empty rather than null.
     */
    public ReminderModel() {

    }

    /**
     * Only the _uid read is guarded; every other column named here must exist in the row for the
     * constructor to finish.
     */
    public ReminderModel(Cursor cursor) {

        // The id must be set first because setUid falls back to getId when the _uid value isn't
        // positive.
        this.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        try {
            // For a row with _id 42 and _uid 0, setUid stores 42, and the same happens through the
            // catch path when reading _uid throws.
            this.setUid(cursor.getInt(cursor.getColumnIndex("_uid")));
        } catch (Exception e) {
            this.setUid(-1);
        }
        this.setType(cursor.getInt(cursor.getColumnIndex("type")));
        this.setText(cursor.getString(cursor.getColumnIndex("rtext")));
        this.setHint(cursor.getString(cursor.getColumnIndex("rhint")));
        this.setReminderTime(cursor.getLong(cursor.getColumnIndex("rtime")));
        this.setCount(cursor.getInt(cursor.getColumnIndex("ncount")));
        this.setDeleted(cursor.getInt(cursor.getColumnIndex("rdeleted")));
        this.setPriority(cursor.getInt(cursor.getColumnIndex("prio")));
        this.setPicture(cursor.getString(cursor.getColumnIndex("picture")));
        this.setNowTime(cursor.getLong(cursor.getColumnIndex("rnow")));
        this.setRepeating(cursor.getInt(cursor.getColumnIndex("repeating")));
        this.setRepeatCount(cursor.getInt(cursor.getColumnIndex("repeatcount")));
        this.setRepeatDays(cursor.getString(cursor.getColumnIndex("repeatdays")));

        this.setRepeatBetweenFrom(cursor.getLong(cursor.getColumnIndex("repeatBetweenFrom")));
        this.setRepeatBetweenTo(cursor.getLong(cursor.getColumnIndex("repeatBetweenTo")));
        // The int column goes through the int overload, so 1 gives true and any other value gives
        // false.
        this.setRepeatTimeFromDismiss(cursor.getInt(cursor.getColumnIndex("repeatTimeFromDismiss")));
        this.setRepeatUntilType(cursor.getInt(cursor.getColumnIndex("repeatUntilType")));
        this.setRepeatUntilDate(cursor.getLong(cursor.getColumnIndex("repeatUntilDate")));
        this.setRepeatUntilTimes(cursor.getInt(cursor.getColumnIndex("repeatUntilTimes")));
        this.setRepeatUntilCurrentCount(cursor.getInt(cursor.getColumnIndex("repeatUntilCurrentCount")));

        this.setUri(cursor.getString(cursor.getColumnIndex("ruri")));
        this.setContactNumber(cursor.getString(cursor.getColumnIndex("rnumber")));
        this.setContactName(cursor.getString(cursor.getColumnIndex("rname")));
        // Assigned directly, so a null column value stays null here, unlike the lookup key, which
        // the setter turns into "".
        this.label = cursor.getString(cursor.getColumnIndex("contactLastName"));

        this.setContactLookupKey(cursor.getString(cursor.getColumnIndex("contactLookupKey")));

        this.setBirthdayDate(cursor.getLong(cursor.getColumnIndex("birthdayDate")));
        this.setBirthdayRawContactId(cursor.getLong(cursor.getColumnIndex("birthdayRawContactId")));

        this.setLocation(cursor.getString(cursor.getColumnIndex("location")));
        this.setLocationLat(cursor.getDouble(cursor.getColumnIndex("locationLat")));
        this.setLocationLong(cursor.getDouble(cursor.getColumnIndex("locationLong")));
        this.setLocationAlarmType(cursor.getInt(cursor.getColumnIndex("locationAlarmType")));
        this.setLocationRadius(cursor.getFloat(cursor.getColumnIndex("locationRadius")));

    }

    /**
     * The padding is written back into the field, so calling the getter changes the stored value:
     * "1010100" becomes "101010000" and stays that way. Strings of nine or more characters, such
     * as the output of encode, are returned unchanged.
     */
    public String getRepeatDays() {
        // Pad shorter encodings to the full nine characters
        if (repeatDays.length() == 7)
            repeatDays += "00";
        if (repeatDays.length() == 8)
            repeatDays += "0";
        return repeatDays;
    }

    public int getRepeating() {
        return repeating;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public boolean isRepeatTimeFromDismiss() {
        return repeatTimeFromDismiss;
    }

    public int getRepeatUntilTimes() {
        return repeatUntilTimes;
    }

    public int getRepeatUntilCurrentCount() {
        return repeatUntilCurrentCount;
    }

    public long getRepeatUntilDate() {
        return repeatUntilDate;
    }

    public int getRepeatUntilType() {
        return repeatUntilType;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return reminderId;
    }

    /**
     * Sets the time [in ms], when the reminder should be activated.
     *
     * @param reminderTime Time in milliseconds
     */
    public void setReminderTime(long reminderTime) {
        // Stored as returned by DateHelper.clearSeconds, so the value read back can differ from
        // the argument.
        this.reminderTime = DateHelper.clearSeconds(reminderTime);
    }

    public void setBirthdayRawContactId(long rawId) {
        birthdayRawContactId = rawId;
    }

    public void setBirthdayDate(long date) {
        this.birthdayDate = date;
    }

    /**
     * Copies the data from a ContactInfo object to this reminder.
     *
     * @param contact ContactInfo object
     */
    public void setContact(ContactInfo contact) {
        setUri(contact.getContactUri());
        setContactName(contact.getName());
        setContactNumber(contact.getPrimaryNumber());
        // Only the last path segment of the lookup URI is kept; getContactLookupUri later rebuilds
        // a full URI from it.
        setContactLookupKey(contact.getLookupUri().getLastPathSegment());
    }

    public void setContactLookupKey(String key) {
        // Maps null to "", which lets getContactLookupUri call length() on the key without a null
        // check.
        if (key == null) {
            contactLookupKey = "";
        } else {
            contactLookupKey = key;
        }
    }

    /**
     * Sets the name of the contact to notify.
     *
     * @param name Name
     */
    public void setContactName(String name) {
        this.contactName = name;
    }

    /**
     * Sets the number of the contact to notify.
     *
     * @param number Number
     */
    public void setContactNumber(String number) {
        this.contactNumber = number;
    }

    /**
     * Sets the URI belonging to a contact. Normally a contact URI.
     *
     * @param uri URI
     */
    public void setUri(Uri uri) {
        // The Uri is kept as its string form, so the argument must not be null.
        this.uri = uri.toString();
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * Sets the time, when the reminder has been created.
     *
     * @param nowTime Time in milliseconds
     */
    public void setNowTime(long nowTime) {
        this.nowTime = DateHelper.clearSeconds(nowTime);
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setLinkedItems(ArrayList items) {
        // A null argument becomes a fresh empty list, so getLinkedItems never returns null. Any
        // other list is held as given, and later changes to it show through the getter.
        if (items == null) {
            linkedItems = new ArrayList(0);
        } else {
            linkedItems = items;
        }
    }

    /**
     * Sets the name of the location.
     *
     * @param location Name
     */
    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Sets the location alarm type.
     *
     * @param type Alarm type
     */
    public void setLocationAlarmType(int type) {
        this.locationAlarmType = type;
    }

    /**
     * Sets the latitude of the location.
     *
     * @param latitude Latitude
     */
    public void setLocationLat(double latitude) {
        this.locationLat = latitude;
    }

    /**
     * Sets the longitude of the location.
     *
     * @param longitude Longitude
     */
    public void setLocationLong(double longitude) {
        this.locationLong = longitude;
    }

    public long getReminderTime() {
        return reminderTime;
    }

    /**
     * Sets the radius of the location.
     *
     * @param locationRadius Radius
     */
    public void setLocationRadius(float locationRadius) {
        this.locationRadius = locationRadius;
    }

    public long getBirthdayRawContactId() {
        return birthdayRawContactId;
    }

    /**
     * Sets the text of the reminder.
     *
     * @param text Text
     */
    public void setText(String text) {
        // The argument must not be null because trim is called on it. Surrounding whitespace is
        // dropped, so "  Call back " is stored as "Call back".
        this.text = text.trim();
    }

    public long getBirthdayDate() {
        return birthdayDate;
    }

    /**
     * Sets the hint of a reminder.
     *
     * @param hint Hint
     */
    public void setHint(String hint) {
        // Trimmed like the text, and the argument must likewise not be null.
        this.hint = hint.trim();
    }

    public String getLabel() {
        return label;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getContactLookupKey() {

        // Returns "" rather than null, so callers can use the result without a null check.
        if (contactLookupKey != null) {
            return contactLookupKey;
        } else {
            Log.e("COL - ReminderModel", "NPE - contactLookupKey is null?");
            return "";
        }
    }

    /**
     * Sets the uid. If the given uid isn't positive, the id is used instead.
     */
    public void setUid(int id) {
        // Must run after setId for the fallback to pick up the real id. With id 0 and reminderId
        // 42, uid becomes 42. Before setId, a non-positive argument copies the default -1.
        if (id > 0)
            this.uid = id;
        else
            this.uid = getId();
    }

    /**
     * Compares every field except linkedItems. Double.compare and Float.compare treat NaN as equal
     * to itself and 0.0 as different from -0.0, unlike the == operator.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReminderModel that = (ReminderModel) o;

        if (reminderId != that.reminderId) return false;
        if (uid != that.uid) return false;
        if (type != that.type) return false;
        if (reminderTime != that.reminderTime) return false;
        if (count != that.count) return false;
        if (deleted != that.deleted) return false;
        if (priority != that.priority) return false;
        if (nowTime != that.nowTime) return false;
        if (repeating != that.repeating) return false;
        if (repeatCount != that.repeatCount) return false;
        if (repeatBetweenFrom != that.repeatBetweenFrom) return false;
        if (repeatBetweenTo != that.repeatBetweenTo) return false;
        if (repeatUntilType != that.repeatUntilType) return false;
        if (repeatUntilDate != that.repeatUntilDate) return false;
        if (repeatUntilTimes != that.repeatUntilTimes) return false;
        if (repeatUntilCurrentCount != that.repeatUntilCurrentCount) return false;
        if (repeatTimeFromDismiss != that.repeatTimeFromDismiss) return false;
        if (birthdayDate != that.birthdayDate) return false;
        if (birthdayRawContactId != that.birthdayRawContactId) return false;
        if (Double.compare(that.locationLat, locationLat) != 0) return false;
        if (Double.compare(that.locationLong, locationLong) != 0) return false;
        if (locationAlarmType != that.locationAlarmType) return false;
        if (Float.compare(that.locationRadius, locationRadius) != 0) return false;
        if (flags != that.flags) return false;
        if (text != null ? !text.equals(that.text) : that.text != null) return false;
        if (hint != null ? !hint.equals(that.hint) : that.hint != null) return false;
        if (picture != null ? !picture.equals(that.picture) : that.picture != null) return false;
        if (repeatDays != null ? !repeatDays.equals(that.repeatDays) : that.repeatDays != null)
            return false;
        if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;
        if (contactNumber != null ? !contactNumber.equals(that.contactNumber) : that.contactNumber != null)
            return false;
        if (contactName != null ? !contactName.equals(that.contactName) : that.contactName != null)
            return false;
        if (label != null ? !label.equals(that.label) : that.label != null) return false;
        if (contactLookupKey != null ? !contactLookupKey.equals(that.contactLookupKey) : that.contactLookupKey != null)
            return false;
        // The last field, location, is folded into the return value instead of its own if
        // statement.
        return !(location != null ? !location.equals(that.location) : that.location != null);

    }

    public String getContactName() {
        return contactName;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getContactNumber() {
        // Maps a null number to "" on read, without changing the field.
        return (contactNumber == null) ? "" : contactNumber;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getUri() {
        return uri;
    }

    /**
     * A null argument leaves the reminder unchanged. repeatDays is taken straight from encode and
     * skips setRepeatDays. For days in slots 0 and 2 with monthly count 0, encode gives
     * "1010000000", and the tail after nine characters parses back to 0.
     */
    public void applyRepeat(RepeatModel data) {
        if (data == null)
            return;
        this.repeating = data.getFrequency();
        this.repeatDays = data.encode();

        this.repeatCount = data.getInterval();

        this.repeatUntilType = data.getUntilType();
        this.repeatUntilTimes = data.getUntilCount();
        this.repeatUntilDate = data.getUntilDate();

        // Only frequencies 1 and 2 keep the start and end time window; any other frequency resets
        // both bounds to 0.
        if (this.repeating == 2 || this.repeating == 1) {
            this.repeatBetweenFrom = data.getStartTime();
            this.repeatBetweenTo = data.getEndTime();
        } else {
            this.repeatBetweenFrom = 0L;
            this.repeatBetweenTo = 0L;
        }

        this.repeatTimeFromDismiss = data.isFromDismiss();
    }

    /**
     * Resolves the stored lookup key to a contact URI.
     *
     * @param c Context
     * @return Contact URI, or Uri.EMPTY if it can't be resolved
     */
    public Uri getContactLookupUri(Context c) {

        // An empty key means no linked contact, so the method returns early without querying the
        // content resolver.
        if (contactLookupKey.length() == 0) {
            return Uri.EMPTY;
        }

        // Builds the lookup form of the URI from the stored key, which lookupContact then resolves
        // to the contact's current URI.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactLookupKey);
        try {
            // A SecurityException is thrown when the app lacks permission to read contacts. Both
            // exceptions are logged and mapped to Uri.EMPTY, so callers only have to check for
            // that one value.
            lookupUri = ContactsContract.Contacts.lookupContact(c.getContentResolver(), lookupUri);
        } catch (SecurityException se) {
            Logger.log("ReminderModel", "No permission!");
            return Uri.EMPTY;
        } catch (IllegalArgumentException ie) {
            Logger.log("ReminderModel", "IllegalArgument in LookupURI: " + lookupUri);
            return Uri.EMPTY;
        }

        // lookupContact returns null when no contact matches the key, and that case is also
        // reported as Uri.EMPTY.
        if (lookupUri == null)
            return Uri.EMPTY;
        return lookupUri;
    }

    public void setRepeatBetweenFrom(long time) {
        repeatBetweenFrom = time;
    }

    public long getNowTime() {
        return nowTime;
    }

    public void setRepeatBetweenTo(long time) {
        repeatBetweenTo = time;
    }

    public ArrayList getLinkedItems() {
        return linkedItems;
    }

    /**
     * The argument must not be null. Seven characters get two zeros, so "1000001" becomes
     * "100000100", and eight characters get one zero. Any other length is stored as given.
     */
    public void setRepeatDays(String repeatDays) {
        // Pad shorter encodings to the full nine characters
        if (repeatDays.length() == 7)
            repeatDays += "00";
        if (repeatDays.length() == 8)
            repeatDays += "0";
        this.repeatDays = repeatDays;
    }

    /**
     * Gets the name of the location.
     *
     * @return Location name
     */
    public String getLocation() {
        // A null field is replaced with "" in place, so later reads also see an empty string.
        if (location == null)
            location = "";
        return location;
    }

    /**
     * Sets the repeat mode.
     *
     * @param repeating Repeat mode
     */
    public void setRepeating(int repeating) {
        this.repeating = repeating;
    }


    public int getLocationAlarmType() {
        return locationAlarmType;
    }

    public void setRepeatCount(int count) {
        this.repeatCount = count;
    }

    public double getLocationLat() {
        return locationLat;
    }

    public void setRepeatTimeFromDismiss(int arg) {
        // Matches the int column form, where 1 means true and any other value means false.
        this.repeatTimeFromDismiss = arg == 1;
    }

    public double getLocationLong() {
        return locationLong;
    }

    public void setRepeatTimeFromDismiss(boolean value) {
        this.repeatTimeFromDismiss = value;
    }

    public float getLocationRadius() {
        return locationRadius;
    }

    public void setRepeatUntilTimes(int arg) {
        this.repeatUntilTimes = arg;
    }

    public String getText() {
        return text;
    }

    public void setRepeatUntilCurrentCount(int arg) {
        this.repeatUntilCurrentCount = arg;
    }

    public String getHint() {
        return hint;
    }

    public void setRepeatUntilDate(long arg) {
        this.repeatUntilDate = arg;
    }

    public int getCount() {
        return count;
    }

    public void setRepeatUntilType(int arg) {
        this.repeatUntilType = arg;
    }

    public int getUid() {
        return uid;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * A null picture makes Uri.parse throw NullPointerException, which is caught and turned into
     * Uri.EMPTY.
     */
    public Uri getPictureUri() {
        try {
            return Uri.parse(picture);
        } catch (NullPointerException e) {
            return Uri.EMPTY;
        }
    }

    public void setId(int id) {
        this.reminderId = id;
    }

    public String getPicture() {
        return picture;
    }

    public int getFlags() {
        return flags;
    }

    public int getPriority() {
        return priority;
    }

    public long getRepeatBetweenFrom() {
        return repeatBetweenFrom;
    }

    public long getRepeatBetweenTo() {
        return repeatBetweenTo;
    }

    /**
     * Uses the same fields as equals and combines them with the usual multiply-by-31 scheme. Each
     * long is folded into an int as its high half XOR its low half, and each double is first
     * turned into its bit pattern.
     */
    @Override
    public int hashCode() {
        int result = reminderId;
        result = 31 * result + uid;
        result = 31 * result + type;
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (hint != null ? hint.hashCode() : 0);
        result = 31 * result + (int) (reminderTime ^ (reminderTime >>> 32));
        result = 31 * result + count;
        result = 31 * result + deleted;
        result = 31 * result + priority;
        result = 31 * result + (picture != null ? picture.hashCode() : 0);
        result = 31 * result + (int) (nowTime ^ (nowTime >>> 32));
        result = 31 * result + repeating;
        result = 31 * result + repeatCount;
        result = 31 * result + (repeatDays != null ? repeatDays.hashCode() : 0);
        result = 31 * result + (int) (repeatBetweenFrom ^ (repeatBetweenFrom >>> 32));
        result = 31 * result + (int) (repeatBetweenTo ^ (repeatBetweenTo >>> 32));
        result = 31 * result + repeatUntilType;
        result = 31 * result + (int) (repeatUntilDate ^ (repeatUntilDate >>> 32));
        result = 31 * result + repeatUntilTimes;
        result = 31 * result + repeatUntilCurrentCount;
        result = 31 * result + (repeatTimeFromDismiss ? 1 : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        result = 31 * result + (contactNumber != null ? contactNumber.hashCode() : 0);
        result = 31 * result + (contactName != null ? contactName.hashCode() : 0);
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (contactLookupKey != null ? contactLookupKey.hashCode() : 0);
        result = 31 * result + (int) (birthdayDate ^ (birthdayDate >>> 32));
        result = 31 * result + (int) (birthdayRawContactId ^ (birthdayRawContactId >>> 32));
        result = 31 * result + (location != null ? location.hashCode() : 0);
        long temp;
        temp = Double.doubleToLongBits(locationLat);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(locationLong);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + locationAlarmType;
        // Both +0.0f and -0.0f take the 0 branch here, since != compares them as equal. This stays
        // consistent with equals, which only needs equal objects to share a hash.
        result = 31 * result + (locationRadius != +0.0f ? Float.floatToIntBits(locationRadius) : 0);
        result = 31 * result + flags;
        return result;
    }
}
