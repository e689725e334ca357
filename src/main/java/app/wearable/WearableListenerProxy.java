/*
 * Client-side binder proxy for the listener interface, bound to the same IWearableListener
 * descriptor that WearableListenerStub uses.
 */
package app.wearable;

import android.os.IBinder;

import com.google.android.gms.internal.wearable.zza;

public final class WearableListenerProxy extends zza implements WearableListener {
  WearableListenerProxy(IBinder iBinder) {
    super(iBinder, "com.google.android.gms.wearable.internal.IWearableListener");
  }
}
