/*
 * Immutable code-and-name pair, given to WearableCallbacks.onStringValue and carried as a safe
 * parcel that IntStringCreator reads back.
 */
package app.wearable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class IntStringParcel extends AbstractSafeParcelable {
  public static final Parcelable.Creator<IntStringParcel> CREATOR = new IntStringCreator();
  public final int code;
  public final String name;

  public IntStringParcel(int code, String name) {
    this.code = code;
    this.name = name;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags) {
    int headerStart = SafeParcelWriter.beginObjectHeader(parcel);
    SafeParcelWriter.writeInt(parcel, 2, this.code);
    // Because the last argument is false, a null name writes nothing for id 3, and the reader then
    // leaves name null.
    SafeParcelWriter.writeString(parcel, 3, this.name, false);
    SafeParcelWriter.finishObjectHeader(parcel, headerStart);
  }
}
