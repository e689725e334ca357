/*
 * Decodes an IntFlagParcel2 from a safe parcel. It takes an int from field id 2 and a boolean from
 * id 3, skips other ids, and leaves 0 or false for any field that is missing.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class IntFlagCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int count = 0;
    boolean enabled = false;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      int fieldId = SafeParcelReader.getFieldId(header);
      if (fieldId != 2) {
        if (fieldId != 3) {
          SafeParcelReader.skipUnknownField(parcel, header);
        } else {
          enabled = SafeParcelReader.readBoolean(parcel, header);
        }
      } else {
        count = SafeParcelReader.readInt(parcel, header);
      }
    }
    // Rejects the blob if reading did not stop exactly at the end recorded in its header.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new IntFlagParcel2(count, enabled);
  }

  @Override
  public final Object[] newArray(int size) {
    return new IntFlagParcel2[size];
  }
}
