/*
 * Decodes a ChannelInfoParcel from a safe-parcel blob by reading a binder, an IntentFilter array
 * and two strings by field id, and skips ids it does not know. Missing fields stay null, so the
 * built object may hold null for any of its four parts.
 */
package app.wearable;

import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ChannelFilterCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    String first = null;
    IntentFilter[] intentFilters = null;
    String second = null;
    IBinder binder = null;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      int fieldId = SafeParcelReader.getFieldId(header);
      if (fieldId != 2) {
        if (fieldId != 3) {
          if (fieldId != 4) {
            if (fieldId != 5) {
              SafeParcelReader.skipUnknownField(parcel, header);
            } else {
              second = SafeParcelReader.createString(parcel, header);
            }
          } else {
            first = SafeParcelReader.createString(parcel, header);
          }
        } else {
          // The typed array is rebuilt element by element with IntentFilter.CREATOR.
          intentFilters =
              (IntentFilter[]) SafeParcelReader.createTypedArray(parcel, header, IntentFilter.CREATOR);
        }
      } else {
        binder = SafeParcelReader.readIBinder(parcel, header);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, end);
    // The constructor takes the binder, the filters, the field 4 string and then the field 5
    // string, which is not the field-id order used while reading.
    return new ChannelInfoParcel(binder, intentFilters, first, second);
  }

  @Override
  public final Object[] newArray(int size) {
    return new ChannelInfoParcel[size];
  }
}
