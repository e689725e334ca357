/*
 * Carries a named place with an address and coordinates. It is loaded from a cursor using the
 * LastLocationDao column names, or rebuilt from a Parcel through CREATOR. Every constructor first
 * sets id -1, empty name and address, and zero coordinates. writeToParcel and the parcel
 * constructor share one fixed field order that starts with kind.
 */
package app.model;

import app.reminder.database.LastLocationDao;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class Place implements Parcelable {
    private int id;
    private double latitude;
    private double longitude;
    private String address;
    private String name;
    /**
     * Parcel uses CREATOR to rebuild instances; newArray only allocates a typed array filled with
     * nulls.
     */
    public static final Creator<Place> CREATOR = new Creator<Place>() {
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    public Place() {
        this.id = -1;
        this.address = "";
        this.name = "";
        this.latitude = 0.0D;
        this.longitude = 0.0D;
    }

    /**
     * The row's values overwrite the defaults, so a null name or address from the cursor stays
     * null in the field. getAddress still turns a null address into "".
     */
    public Place(Cursor cursor) {
        this.id = -1;
        this.address = "";
        this.name = "";
        this.latitude = 0.0D;
        this.longitude = 0.0D;
        this.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        this.setName(cursor.getString(cursor.getColumnIndex(LastLocationDao.columnName)));
        this.setAddress(cursor.getString(cursor.getColumnIndex(LastLocationDao.columnAddress)));
        this.setLatitude(cursor.getDouble(cursor.getColumnIndex(LastLocationDao.columnLatitude)));
        this.setLongitude(cursor.getDouble(cursor.getColumnIndex(LastLocationDao.columnLongitude)));
    }

    /**
     * Reads exactly the values that writeToParcel writes, in the same order; both must change
     * together to keep the parcel layout in step.
     */
    private Place(Parcel parcel) {
        this.id = -1;
        this.address = "";
        this.name = "";
        this.latitude = 0.0D;
        this.longitude = 0.0D;
        // Kind, id, name, address and coordinates are restored in the order they were written.
        this.kind = parcel.readInt();
        this.id = parcel.readInt();
        this.name = parcel.readString();
        this.address = parcel.readString();
        this.latitude = parcel.readDouble();
        this.longitude = parcel.readDouble();
    }

    /**
     * Only the parcel constructor assigns this field, so it is 0 for places built any other way,
     * and it is written first to every parcel.
     */
    private int kind;

    public String getName() {
        return this.name;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public String getAddress() {
        return this.address == null ? "" : this.address;
    }

    public int describeContents() {
        return 0;
    }

    public int getId() {
        return this.id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * flags are ignored. The order kind, id, name, address, latitude, longitude must match the
     * reads in the private constructor, or a rebuilt place would get shifted values.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.kind);
        parcel.writeInt(this.id);
        parcel.writeString(this.name);
        parcel.writeString(this.address);
        parcel.writeDouble(this.latitude);
        parcel.writeDouble(this.longitude);
    }
}
