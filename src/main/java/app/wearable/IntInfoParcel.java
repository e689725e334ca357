/*
 * Pairs an int with a nested ConfigParcel and serializes both as a safe parcel that
 * IntParcelableCreator decodes.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class IntInfoParcel extends AbstractSafeParcelable {
  public static final Parcelable.Creator<IntInfoParcel> CREATOR = new IntParcelableCreator();
  public final int count;
  public final ConfigParcel info;

  public IntInfoParcel(int count, ConfigParcel configParcel) {
    this.count = count;
    this.info = configParcel;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeInt(parcel, 2, this.count);
    // Because the last argument is false, a null info writes no field at all, so the reader sees
    // no id 3 and leaves its ConfigParcel null.
    SafeParcelWriter.writeParcelable(parcel, 3, this.info, flags, false);
    SafeParcelWriter.finishObjectHeader(parcel, headerStart);
  }
}
