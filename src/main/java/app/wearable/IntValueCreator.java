/*
 * Decodes an IntValueParcel, whose only field is an int at id 2. Every other id is skipped.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class IntValueCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int value = 0;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      // If id 2 is absent, value stays 0, so a zero result cannot be told apart from a missing
      // field.
      if (SafeParcelReader.getFieldId(header) != 2) {
        SafeParcelReader.skipUnknownField(parcel, header);
      } else {
        value = SafeParcelReader.readInt(parcel, header);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new IntValueParcel(value);
  }

  @Override
  public final Object[] newArray(int size) {
    return new IntValueParcel[size];
  }
}
