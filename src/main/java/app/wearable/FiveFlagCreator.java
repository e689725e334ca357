/*
 * Reads the wire form written by FiveFlagParcel.writeToParcel, an int at id 1 and four booleans at
 * ids 2 to 5, and builds a FiveFlagParcel from it. The ids must stay in step with that writer,
 * because a mismatch silently assigns a value to the wrong flag.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FiveFlagCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    boolean autoConnect = false;
    boolean allowRoaming = false;
    boolean secure = false;
    int mode = 0;
    boolean persistent = false;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      // Unknown ids are skipped, and an id absent from the blob leaves its default, for example
      // mode 0 or false.
      switch (SafeParcelReader.getFieldId(header)) {
        case 1:
          mode = SafeParcelReader.readInt(parcel, header);
          break;
        case 2:
          autoConnect = SafeParcelReader.readBoolean(parcel, header);
          break;
        case 3:
          allowRoaming = SafeParcelReader.readBoolean(parcel, header);
          break;
        case 4:
          secure = SafeParcelReader.readBoolean(parcel, header);
          break;
        case 5:
          persistent = SafeParcelReader.readBoolean(parcel, header);
          break;
        default:
          SafeParcelReader.skipUnknownField(parcel, header);
          break;
      }
    }
    // Throws if the read position does not land exactly on the end offset taken from the object
    // header.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new FiveFlagParcel(mode, autoConnect, allowRoaming, secure, persistent);
  }

  @Override
  public final Object[] newArray(int size) {
    return new FiveFlagParcel[size];
  }
}
