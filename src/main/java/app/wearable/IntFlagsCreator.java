/*
 * Rebuilds an IntFlagsParcel from a safe parcel, mapping field id 2 to count, id 3 to enabled and
 * id 4 to visible, in step with IntFlagsParcel.writeToParcel.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class IntFlagsCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int count = 0;
    boolean enabled = false;
    boolean visible = false;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      int fieldId = SafeParcelReader.getFieldId(header);
      // A blob that lacks id 4, such as one holding only ids 2 and 3, still decodes, with visible
      // left false. Unknown ids are skipped.
      if (fieldId != 2) {
        if (fieldId != 3) {
          if (fieldId != 4) {
            SafeParcelReader.skipUnknownField(parcel, header);
          } else {
            visible = SafeParcelReader.readBoolean(parcel, header);
          }
        } else {
          enabled = SafeParcelReader.readBoolean(parcel, header);
        }
      } else {
        count = SafeParcelReader.readInt(parcel, header);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new IntFlagsParcel(count, enabled, visible);
  }

  @Override
  public final Object[] newArray(int size) {
    return new IntFlagsParcel[size];
  }
}
