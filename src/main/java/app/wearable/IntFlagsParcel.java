/*
 * Immutable count with two boolean flags, passed to WearableCallbacks.onFlagsChanged and
 * serialized as a safe parcel that IntFlagsCreator reads back.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class IntFlagsParcel extends AbstractSafeParcelable {
  public static final Parcelable.Creator<IntFlagsParcel> CREATOR = new IntFlagsCreator();
  public final int count;
  public final boolean enabled;
  public final boolean visible;

  public IntFlagsParcel(int count, boolean enabled, boolean visible) {
    this.count = count;
    this.enabled = enabled;
    this.visible = visible;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    // Writes count, enabled and visible at ids 2, 3 and 4 between the two header calls, which fill
    // in the object's length once the last field is written.
    int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeInt(parcel, 2, this.count);
    SafeParcelWriter.writeBoolean(parcel, 3, this.enabled);
    SafeParcelWriter.writeBoolean(parcel, 4, this.visible);
    SafeParcelWriter.finishObjectHeader(parcel, headerStart);
  }
}
