/*
 * Rebuilds a ByteStringParcel from a safe-parcel blob. It reads fields by id until the object's
 * end position, keeps the default for any field that is absent, and then checks that reading
 * stopped exactly at that end.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ByteStringCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    byte first = 0;
    String str = null;
    byte second = 0;
    // Field ids 2 and 3 fill the two bytes and id 4 fills the string. Any other id is skipped, so
    // extra fields from a newer writer do not break reading.
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      int fieldId = SafeParcelReader.getFieldId(header);
      if (fieldId != 2) {
        if (fieldId != 3) {
          if (fieldId != 4) {
            SafeParcelReader.skipUnknownField(parcel, header);
          } else {
            str = SafeParcelReader.createString(parcel, header);
          }
        } else {
          second = SafeParcelReader.readByte(parcel, header);
        }
      } else {
        first = SafeParcelReader.readByte(parcel, header);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new ByteStringParcel(first, second, str);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ByteStringParcel[size];
  }
}
