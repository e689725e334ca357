/*
 * Client-side stub for the IWearableService binder interface. Each method takes a parcel from
 * zza(), writes a WearableCallbacks object first and then its arguments, and sends them with zzJ
 * under a fixed transaction code. The write order and the codes 6, 12, 15, 16 and 42 must match
 * what the receiving side reads, because these raw parcel writes carry no field ids.
 */
package app.wearable;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.wearable.zza;
import com.google.android.gms.internal.wearable.zzc;

import wearableapi.WearableRequest;

public final class WearableServiceProxy extends zza implements IInterface {

    WearableServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.wearable.internal.IWearableService");
    }

    public final void registerListener(WearableCallbacks listener, WearableRequest callback) throws RemoteException {
        Parcel parcel = zza();
        zzc.zze(parcel, listener);
        zzc.zzd(parcel, callback);
        zzJ(6, parcel);
    }

    public final void sendMessage(WearableCallbacks callbacks, String nodeId, String path, byte[] data) throws RemoteException {
        Parcel parcel = zza();
        zzc.zze(parcel, callbacks);
        parcel.writeString(nodeId);
        parcel.writeString(path);
        // The payload goes as a length-prefixed byte array after the node id and path strings.
        parcel.writeByteArray(data);
        zzJ(12, parcel);
    }

    public final void registerChannelListener(WearableCallbacks callbacks, ChannelInfoParcel channelInfoParcel) throws RemoteException {
        Parcel parcel = zza();
        zzc.zze(parcel, callbacks);
        zzc.zzd(parcel, channelInfoParcel);
        zzJ(16, parcel);
    }

    public final void sendSetting(WearableCallbacks callbacks, String key, int value) throws RemoteException {
        Parcel parcel = zza();
        zzc.zze(parcel, callbacks);
        parcel.writeString(key);
        parcel.writeInt(value);
        zzJ(42, parcel);
    }

    /**
     * Sends only the listener, under code 15, whereas registration uses code 6 and also sends a
     * WearableRequest.
     */
    public final void unregisterListener(WearableCallbacks listener) throws RemoteException {
        Parcel parcel = zza();
        zzc.zze(parcel, listener);
        zzJ(15, parcel);
    }

}
