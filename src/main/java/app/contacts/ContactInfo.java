/*
 * Holds one contact's data as ContactHelper assembles it through setters and the add methods, and
 * passes it between components as a Parcelable. writeToParcel and the private constructor use the
 * same field order. The bitmaps and lastTime are not parceled, so an unparceled copy has no photos
 * and a lastTime of 0. Several getters replace null values with empty ones so callers can show
 * them directly.
 */
package app.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ContactInfo implements Parcelable {
    private Bitmap photo;
    /**
     * Starts as Uri.EMPTY, as lookupUri does, so writeToParcel can call toString before any setter
     * runs.
     */
    private Uri contactUri = Uri.EMPTY;
    /**
     * Has no setter; only the parcel constructor assigns it.
     */
    private long id;
    private String name;
    private String primaryNumber;
    /**
     * Birthday value parsed by resolveLocalId and formatted by getFormattedBirthday.
     */
    private long localId;
    private long lastTime;

    private Bitmap highResPhoto;
    private Bitmap scaledPhoto;

    private ArrayList phoneNumbers;
    private ArrayList phoneLabels;

    private Uri lookupUri = Uri.EMPTY;
    /**
     * Set by resolveLocalId to the raw birthday date text.
     */
    private String lookupKey = "";

    public ContactInfo() {};

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later value. Both lists are created here, so they are never null after
     * unparceling.
     */
    private ContactInfo(Parcel in) {
        this.lookupUri = Uri.parse(in.readString());
        this.contactUri = Uri.parse(in.readString());
        this.id = in.readLong();
        this.name = in.readString();
        this.primaryNumber = in.readString();
        this.phoneNumbers = new ArrayList();
        in.readList(phoneNumbers, null);
        this.phoneLabels = new ArrayList();
        in.readList(phoneLabels, null);
        this.lookupKey = in.readString();
        this.localId = in.readLong();
    }

    public void addPhoneNumber(String number) {
        if(phoneNumbers == null) this.phoneNumbers = new ArrayList<>();
        this.phoneNumbers.add(number);
    }

    public void addPhoneLabel(String label) {
        if(phoneLabels == null) this.phoneLabels = new ArrayList<>();
        this.phoneLabels.add(label);
    }
    /**
     * Only the numbers are cleared; the labels keep their entries.
     */
    public void clearPhoneNumbers() {
        if(phoneNumbers != null)
            this.phoneNumbers.clear();
    }

    public static final Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {
        @Override
        public ContactInfo createFromParcel(Parcel parcel) {
            return new ContactInfo(parcel);
        }

        @Override
        public ContactInfo[] newArray(int i) {
            return new ContactInfo[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFormattedBirthday(Context context) {
        String bDate = DateHelper.formatDate(context, this.localId, 1);
        // Dates containing "50" use the alternative format
        if (bDate.contains("50")) bDate = DateHelper.formatDate(context, this.localId, 2);
        return bDate;
    }

    public long getLastTime() {
        return lastTime;
    }

    public long getLocalId() {
        return localId;
    }

    public Uri getContactUri() {
        return this.contactUri == null ? Uri.EMPTY : this.contactUri;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public Bitmap getDisplayPhoto() {
        return this.highResPhoto == null ? getPhoto() : this.highResPhoto;
    }
    public Bitmap getScaledPhoto() {
        return this.scaledPhoto;
    }

    /** Returns the Lookup Uri of this Contact **/
    public Uri getLookupUri() {
        return this.lookupUri;
    }

    public String getName() {
        return this.name == null ? "" : this.name;
    }

    public String getPrimaryNumber() {
        return this.primaryNumber == null ? "" : this.primaryNumber;
    }

    /**
     * A null list gives a fresh list holding one empty string, so index 0 can be read. An existing
     * list, even an empty one, is returned as is, and changes to it affect this object.
     */
    public ArrayList getPhoneNumbers() {
        if(this.phoneNumbers == null) {
            ArrayList numbers = new ArrayList(0);
            numbers.add("");
            return numbers;
        }
        return this.phoneNumbers;
    }

    /**
     * Unlike getPhoneNumbers, an empty list is also replaced by the one-element list.
     */
    public ArrayList getPhoneLabels() {
        if(this.phoneLabels == null || this.phoneLabels.size() == 0) {
            ArrayList labels = new ArrayList(1);
            labels.add("");
            return labels;
        }
        return this.phoneLabels;
    }

    /**
     * Keeps the raw date text in lookupKey and stores the value that ReminderTools.parseBirthday
     * derives from it as localId.
     */
    void resolveLocalId(Context context, String date) {
        this.lookupKey = date;
        ReminderTools tool = new ReminderTools(context);
        this.localId = tool.parseBirthday(date);
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }
    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public void setContactUri(Uri contactUri) {
        this.contactUri = contactUri;
    }
    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }
    public void setHighResPhoto(Bitmap photo) {
        this.highResPhoto = photo;
    }
    public void setScaledPhoto(Bitmap photo) {
        this.scaledPhoto = photo;
    }
    public void setLookupUri(Uri uri) {
        this.lookupUri = uri;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(lookupUri.toString());
        parcel.writeString(contactUri.toString());
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeString(primaryNumber);
        parcel.writeList(phoneNumbers);
        parcel.writeList(phoneLabels);
        parcel.writeString(lookupKey);
        parcel.writeLong(localId);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrimaryNumber(String primaryNumber) {
        this.primaryNumber = primaryNumber;
    }
}
