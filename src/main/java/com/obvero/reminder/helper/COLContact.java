/*
 * Carries one address-book contact between components as a Parcelable. It holds lookup and content
 * Uris, a raw id, the name, phone numbers with matching type labels, a default number, the
 * birthday as text and as a number, and three bitmaps. Several getters return a fallback instead
 * of null: an empty string, Uri.EMPTY or a one-entry list. The add methods create their lists on
 * first use.
 */
package com.obvero.reminder.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class COLContact implements Parcelable {


    /**
     * Both Uris start as Uri.EMPTY so writeToParcel can call toString on them even when no lookup
     * has set them.
     */
    private Uri lookupUri = Uri.EMPTY;
    private Uri contactUri = Uri.EMPTY;

    private long rawContactId;
    private String name;
    private String numberDefault;

    private Bitmap image;
    private Bitmap imageHighRes;
    private Bitmap imageLargeIcon;

    /**
     * COLContactHelper.getNumber adds one entry to each list per phone row, so index i of numbers
     * matches index i of numbersType.
     */
    private ArrayList<String> numbers;
    private ArrayList<String> numbersType;

    private String birthday = "";
    private long birthdayAsLong;
    private long birthdayContactRawId;

    public COLContact() {

    }

    /**
     * Reads the fields in the same order writeToParcel wrote them. The bitmaps and
     * birthdayContactRawId are not in the parcel, so a copy has them as null and 0.
     */
    private COLContact(Parcel in) {
        this.lookupUri = Uri.parse(in.readString());
        this.contactUri = Uri.parse(in.readString());
        this.rawContactId = in.readLong();
        this.name = in.readString();
        this.numberDefault = in.readString();

        this.numbers = new ArrayList<String>();
        in.readList(this.numbers, null);
        this.numbersType = new ArrayList<String>();
        in.readList(this.numbersType, null);
        this.birthday = in.readString();
        this.birthdayAsLong = in.readLong();
    }

    public static final Parcelable.Creator<COLContact> CREATOR = new Parcelable.Creator<COLContact>() {
        public COLContact createFromParcel(Parcel in) {
            return new COLContact(in);
        }

        public COLContact[] newArray(int size) {
            return new COLContact[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.lookupUri.toString());
        out.writeString(this.contactUri.toString());
        out.writeLong(this.rawContactId);
        out.writeString(this.name);
        out.writeString(this.numberDefault);
        out.writeList(this.numbers);
        out.writeList(this.numbersType);
        out.writeString(this.birthday);
        out.writeLong(this.birthdayAsLong);
    }

    public Uri getLookupUri() {
        return lookupUri;
    }

    public void setLookupUri(Uri lookupUri) {
        this.lookupUri = lookupUri;
    }

    public Uri getContactUri() {
        return contactUri == null ? Uri.EMPTY : contactUri;
    }

    public void setContactUri(Uri contactUri) {
        this.contactUri = contactUri;
    }

    public String getName() {
        return name == null ? "" : this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumberDefault() {
        return numberDefault == null ? "" : numberDefault;
    }

    public void setNumberDefault(String numberDefault) {
        this.numberDefault = numberDefault;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setImageHighRes(Bitmap image) {
        this.imageHighRes = image;
    }

    public Bitmap getImageHighRes() {
        // Falls back to the low-resolution image, which is itself null if setImage was never
        // called.
        return imageHighRes == null ? getImage() : imageHighRes;
    }

    public void setImageLargeIcon(Bitmap imageHighRes) {
        this.imageLargeIcon = imageHighRes;
    }

    public Bitmap getImageLargeIcon() {
        return this.imageLargeIcon;
    }

    public ArrayList<String> getNumbers() {
        // A null list gives a new list holding one "", so index 0 can still be read. A non-null
        // empty list is returned as it is.
        if (numbers == null) {
            ArrayList<String> emptyNumbers = new ArrayList<String>(0);
            emptyNumbers.add("");
            return emptyNumbers;
        }
        return numbers;
    }

    public ArrayList<String> getNumbersType() {
        // Unlike getNumbers, this also returns the one-entry "" fallback when the list exists but
        // is empty.
        if (numbersType == null || numbersType.size() == 0) {
            ArrayList<String> emptyNumbersType = new ArrayList<String>(1);
            emptyNumbersType.add("");
            return emptyNumbersType;
        }
        return numbersType;
    }

    public String getBirthday() {
        return birthday;
    }

    /**
     * Stores the raw text together with the value COLTools.parseBirthday returns for it.
     * setBirthdayAsLong, by contrast, changes only the number.
     */
    void setBirthday(Context context, String birthday) {
        this.birthday = birthday;

        COLTools tools = new COLTools(context);
        this.birthdayAsLong = tools.parseBirthday(birthday);
    }

    public long getBirthdayAsLong() {
        return birthdayAsLong;
    }

    public void setBirthdayAsLong(long birthdayAsLong) {
        this.birthdayAsLong = birthdayAsLong;
    }

    public void addNumber(String number) {
        if (numbers == null) {
            numbers = new ArrayList<String>();
        }
        numbers.add(number);
    }

    public void addNumberType(String numberType) {
        if (numbersType == null) {
            numbersType = new ArrayList<String>();
        }
        numbersType.add(numberType);
    }

    public void clearNumbers() {
        // Only numbers is cleared, and numbersType keeps its entries, so the two lists no longer
        // line up until numbersType is rebuilt.
        if (numbers != null) {
            numbers.clear();
        }
    }

    // Getter and setter for the raw contact id of the birthday
    public long getBirthdayContactRawId() {
        return birthdayContactRawId;
    }

    public void setBirthdayContactRawId(long rawContactID) {
        this.birthdayContactRawId = rawContactID;
    }


}
