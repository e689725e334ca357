/*
 * Immutable single-int safe parcel, delivered through WearableCallbacks.onCount, that writes its
 * code at field id 2 and is read back through IntOnlyCreator.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class IntOnlyParcel extends AbstractSafeParcelable {
  public static final Parcelable.Creator<IntOnlyParcel> CREATOR = new IntOnlyCreator();
  public final int code;

  public IntOnlyParcel(int code) {
    this.code = code;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeInt(parcel, 2, this.code);
    SafeParcelWriter.finishObjectHeader(parcel, headerStart);
  }
}
