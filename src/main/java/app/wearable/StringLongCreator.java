/*
 * Decodes a StringLongParcel from a safe parcel, where field ids 2 and 3 each carry a string and
 * id 4 carries a long. Unknown ids are skipped.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StringLongCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    long longValue = 0;
    String first = null;
    String second = null;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      int fieldId = SafeParcelReader.getFieldId(header);
      if (fieldId != 2) {
        if (fieldId != 3) {
          if (fieldId != 4) {
            SafeParcelReader.skipUnknownField(parcel, header);
          } else {
            longValue = SafeParcelReader.readLong(parcel, header);
          }
        } else {
          second = SafeParcelReader.createString(parcel, header);
        }
      } else {
        first = SafeParcelReader.createString(parcel, header);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    // Strings absent from the blob arrive as null and a missing long arrives as 0. The constructor
    // takes the id 2 string first and the id 3 string second.
    return new StringLongParcel(first, second, longValue);
  }

  @Override
  public final Object[] newArray(int size) {
    return new StringLongParcel[size];
  }
}
