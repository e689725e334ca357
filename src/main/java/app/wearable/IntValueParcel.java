/*
 * Immutable single-int safe parcel, read back by IntValueCreator and passed to both
 * WearableCallbacks.onIntValue and onIntValueAck.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class IntValueParcel extends AbstractSafeParcelable {
  public static final Parcelable.Creator<IntValueParcel> CREATOR = new IntValueCreator();
  public final int value;

  public IntValueParcel(int value) {
    this.value = value;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
    // Id 2 is the one IntValueCreator looks for, so writing under any other id would decode as 0.
    SafeParcelWriter.writeInt(parcel, 2, this.value);
    SafeParcelWriter.finishObjectHeader(parcel, headerStart);
  }
}
