/*
 * Immutable holder of an int mode and four boolean flags that travels as a safe parcel. It is
 * written here and read back by FiveFlagCreator through CREATOR. WearableCallbacks.onSettings
 * receives it, and WearableListenerStub reads it on transaction 14.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class FiveFlagParcel extends AbstractSafeParcelable {
  public static final Parcelable.Creator<FiveFlagParcel> CREATOR = new FiveFlagCreator();
  public final boolean allowRoaming;
  public final boolean autoConnect;
  public final int mode;
  public final boolean persistent;
  public final boolean secure;

  public FiveFlagParcel(int mode, boolean autoConnect, boolean allowRoaming, boolean secure,
      boolean persistent) {
    this.mode = mode;
    this.autoConnect = autoConnect;
    this.allowRoaming = allowRoaming;
    this.secure = secure;
    this.persistent = persistent;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    // Field ids 1 to 5 must match the cases in FiveFlagCreator. The header start is kept so that
    // finishObjectHeader can fill in the total length once all fields are written.
    int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeInt(parcel, 1, this.mode);
    SafeParcelWriter.writeBoolean(parcel, 2, this.autoConnect);
    SafeParcelWriter.writeBoolean(parcel, 3, this.allowRoaming);
    SafeParcelWriter.writeBoolean(parcel, 4, this.secure);
    SafeParcelWriter.writeBoolean(parcel, 5, this.persistent);
    SafeParcelWriter.finishObjectHeader(parcel, headerStart);
  }
}
