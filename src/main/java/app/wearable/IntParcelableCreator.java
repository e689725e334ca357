/*
 * Decodes an IntInfoParcel, where field id 2 gives the int and id 3 a nested ConfigParcel built
 * through ConfigParcel.CREATOR. Other ids are skipped.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class IntParcelableCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int count = 0;
    ConfigParcel configParcel = null;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      int fieldId = SafeParcelReader.getFieldId(header);
      if (fieldId != 2) {
        if (fieldId != 3) {
          SafeParcelReader.skipUnknownField(parcel, header);
        } else {
          // If the writer omitted a null ConfigParcel, this branch never runs and the result
          // carries null.
          configParcel =
              (ConfigParcel) SafeParcelReader.createParcelable(parcel, header, ConfigParcel.CREATOR);
        }
      } else {
        count = SafeParcelReader.readInt(parcel, header);
      }
    }
    // Fails when the read position and the header's end offset disagree.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new IntInfoParcel(count, configParcel);
  }

  @Override
  public final Object[] newArray(int size) {
    return new IntInfoParcel[size];
  }
}
