/*
 * Carries one saved location: an address string, a name and coordinates, filled from a database
 * cursor row or rebuilt from a Parcel. writeToParcel and the Parcel constructor must keep the same
 * field order. getAddress turns the stored address string back into an Address and attaches the
 * coordinates.
 */
package com.obvero.reminder.models;

import android.database.Cursor;
import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvero.reminder.db.COLDatabaseLastLocations;

import java.util.Locale;

public class LastLocationModel implements Parcelable{

    /**
     * -1 marks an object whose id was never set from a row or a setter.
     */
    private int _id = -1;
    private String addressLine = "";
    private String name = "";
    private double latitude = 0.0;
    private double longitude = 0.0;

    public LastLocationModel(){}

    /**
     * Every column is looked up by name, so the cursor must sit on a row that has these columns;
     * _id is read by its literal name.
     */
    public LastLocationModel(Cursor cursor){
        this.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
        this.setAddressLine(cursor.getString(cursor.getColumnIndex(COLDatabaseLastLocations.C_ADDRESS)));
        this.setName(cursor.getString(cursor.getColumnIndex(COLDatabaseLastLocations.C_NAME)));
        this.setLatitude(cursor.getDouble(cursor.getColumnIndex(COLDatabaseLastLocations.C_LATITUDE)));
        this.setLongitude(cursor.getDouble(cursor.getColumnIndex(COLDatabaseLastLocations.C_LONGITUDE)));
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either side alone
     * misaligns every later field.
     */
    private LastLocationModel(Parcel in){
        data = in.readInt();
        _id = in.readInt();
        addressLine = in.readString();
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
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
        out.writeString(addressLine);
        out.writeString(name);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    public static final Parcelable.Creator<LastLocationModel> CREATOR = new Parcelable.Creator<LastLocationModel>() {
        public LastLocationModel createFromParcel(Parcel in) {
            return new LastLocationModel(in);
        }

        public LastLocationModel[] newArray(int size) {
            return new LastLocationModel[size];
        }
    };

    public Address getAddress(Locale locale){
        Address address = new Address(locale);

        // Splits on comma plus space, so "A, B, C" gives two address lines A and B and country C.
        // With four or more parts no address line is set, and an empty string still yields one
        // empty line.
        String[] adr_lines = addressLine.split(", ");
        if(adr_lines.length == 3){
            address.setAddressLine(0, adr_lines[0]);
            address.setAddressLine(1, adr_lines[1]);
            address.setCountryName(adr_lines[2]);
        }
        else if(adr_lines.length == 2){
            address.setAddressLine(0, adr_lines[0]);
            address.setAddressLine(1, adr_lines[1]);
        }
        else if(adr_lines.length == 1){
            address.setAddressLine(0, adr_lines[0]);
        }

        address.setLatitude(latitude);
        address.setLongitude(longitude);

        return address;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getAddressLine() {
        return addressLine;
    }

    public void setAddressLine(String addressLine) {
        this.addressLine = addressLine;
    }

    /**
     * Returns an empty string instead of null, since the cursor constructor can store a null name.
     */
    public String getName() {
        return name == null ? "":name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
