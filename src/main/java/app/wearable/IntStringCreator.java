/*
 * Reads an IntStringParcel back from the layout that IntStringParcel.writeToParcel produces, an
 * int at field id 2 and a string at id 3, and skips any other id.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class IntStringCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    int code = 0;
    String name = null;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      int fieldId = SafeParcelReader.getFieldId(header);
      if (fieldId != 2) {
        if (fieldId != 3) {
          SafeParcelReader.skipUnknownField(parcel, header);
        } else {
          name = SafeParcelReader.createString(parcel, header);
        }
      } else {
        code = SafeParcelReader.readInt(parcel, header);
      }
    }
    // A blob with only id 2 still decodes, and the resulting parcel's name is null.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new IntStringParcel(code, name);
  }

  @Override
  public final Object[] newArray(int size) {
    return new IntStringParcel[size];
  }
}
