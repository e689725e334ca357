/*
 * Immutable count and enabled flag carried as a safe parcel. It writes count at id 2 and enabled
 * at id 3, and IntFlagCreator, its CREATOR, reads the same ids back.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class IntFlagParcel2 extends AbstractSafeParcelable {
  public static final Parcelable.Creator<IntFlagParcel2> CREATOR = new IntFlagCreator();
  public final int count;
  public final boolean enabled;

  public IntFlagParcel2(int count, boolean enabled) {
    this.count = count;
    this.enabled = enabled;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    // Changing an id here without also changing IntFlagCreator would leave that value at its
    // default on the reading side.
    int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeInt(parcel, 2, this.count);
    SafeParcelWriter.writeBoolean(parcel, 3, this.enabled);
    SafeParcelWriter.finishObjectHeader(parcel, headerStart);
  }
}
