/*
 * Parcelable creator that rebuilds an AutocompleteActivityMode from the constant name stored in
 * the parcel.
 */
package com.google.android.libraries.places.widget.model;

import android.os.Parcel;
import android.os.Parcelable;

import checks.NullChecks;

final class zzb implements Parcelable.Creator<AutocompleteActivityMode> {
    @Override
    public final AutocompleteActivityMode createFromParcel(Parcel parcel) {
        // A null name fails the check, and a name matching no constant makes valueOf throw
        // IllegalArgumentException.
        String nonNullName = (String) NullChecks.checkNotNull(parcel.readString());
        AutocompleteActivityMode value = AutocompleteActivityMode.valueOf(nonNullName);
        return value;
    }

    @Override
    public final AutocompleteActivityMode[] newArray(int i) {
        // Returns an array of length i with every slot null.
        return new AutocompleteActivityMode[i];
    }
}
