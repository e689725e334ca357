/*
 * Immutable int-and-boolean pair serialized as a safe parcel, with the count at field id 2 and the
 * flag at id 3. Its wire layout matches IntFlagParcel2 field for field, but the two are distinct
 * types passed to different WearableCallbacks methods.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class IntFlagParcel extends AbstractSafeParcelable {
  public static final Parcelable.Creator<IntFlagParcel> CREATOR = new IntFlagParcelCreator();
  public final int count;
  public final boolean enabled;

  public IntFlagParcel(int count, boolean enabled) {
    this.count = count;
    this.enabled = enabled;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeInt(parcel, 2, this.count);
    SafeParcelWriter.writeBoolean(parcel, 3, this.enabled);
    SafeParcelWriter.finishObjectHeader(parcel, headerStart);
  }
}
