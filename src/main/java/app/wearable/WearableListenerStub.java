/*
 * Receiving side of the IWearableListener binder interface, turning each incoming transaction code
 * into a typed call on the abstract WearableListener methods that a subclass implements. Each
 * branch reads its arguments in the order the sender wrote them, calls zzc.zzb on the data, and
 * only then dispatches, so the listener receives fully decoded objects. Codes 1 to 9 and 13 map to
 * listener methods, code 14 is read without a call, and any other code returns false.
 */
package app.wearable;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.wearable.zzb;
import com.google.android.gms.internal.wearable.zzc;

import java.util.ArrayList;

public abstract class WearableListenerStub extends zzb implements WearableListener {
  public WearableListenerStub() {
    super("com.google.android.gms.wearable.internal.IWearableListener");
  }

  @Override
  protected final boolean zza(int code, Parcel data, Parcel reply, int flags) {
    // Codes 13 and 14 are tested before the switch. For example, code 13 takes the outer else
    // branch at the bottom, code 14 takes the inner else, and code 10 falls to the default case
    // and returns false.
    if (code != 13) {
      if (code != 14) {
        switch (code) {
          case 1:
            DataHolder dataHolder =
                (DataHolder) zzc.zza(data, DataHolder.CREATOR);
            zzc.zzb(data);
            onDataChanged(dataHolder);
            break;
          case 2:
            RpcRequestParcel rpcRequestParcel =
                (RpcRequestParcel) zzc.zza(data, RpcRequestParcel.CREATOR);
            zzc.zzb(data);
            // Code 2 carries an RpcRequestParcel with no callback binder and goes to
            // onRpcRequestEvent, unlike code 13.
            onRpcRequestEvent(rpcRequestParcel);
            break;
          case 3:
            NodeParcel nodeParcel = (NodeParcel) zzc.zza(data, NodeParcel.CREATOR);
            zzc.zzb(data);
            onNodeEvent(nodeParcel);
            break;
          case 4:
            // Codes 3 and 4 share the NodeParcel type and differ only in which listener method
            // receives it.
            NodeParcel removedNode = (NodeParcel) zzc.zza(data, NodeParcel.CREATOR);
            zzc.zzb(data);
            onNodeRemoved(removedNode);
            break;
          case 5:
            // The node list is read with the platform's typed-list reader rather than as a single
            // parcelable, and it is handed on as an ArrayList of NodeParcel.
            ArrayList nodes = data.createTypedArrayList(
                NodeParcel.CREATOR);
            zzc.zzb(data);
            onNodesUpdated(nodes);
            break;
          case 6:
            ChannelParcel channelParcel =
                (ChannelParcel) zzc.zza(data, ChannelParcel.CREATOR);
            zzc.zzb(data);
            onChannelData(channelParcel);
            break;
          case 7:
            CapabilityParcel capabilityParcel =
                (CapabilityParcel) zzc.zza(data, CapabilityParcel.CREATOR);
            zzc.zzb(data);
            onCapabilities(capabilityParcel);
            break;
          case 8:
            ConnectionParcel connectionParcel =
                (ConnectionParcel) zzc.zza(data, ConnectionParcel.CREATOR);
            zzc.zzb(data);
            onConnectionEvent(connectionParcel);
            break;
          case 9:
            ByteStringParcel byteStringParcel =
                (ByteStringParcel) zzc.zza(data, ByteStringParcel.CREATOR);
            zzc.zzb(data);
            onByteStringEvent(byteStringParcel);
            break;
          default:
            return false;
        }
      } else {
        // Transaction 14 is read and acknowledged without being dispatched.
        FiveFlagParcel fiveFlagParcel =
            (FiveFlagParcel) zzc.zza(data, FiveFlagParcel.CREATOR);
        zzc.zzb(data);
      }
    } else {
      RpcRequestParcel rpcRequest =
          (RpcRequestParcel) zzc.zza(data, RpcRequestParcel.CREATOR);
      // The callback binder follows the request in the data, so this read must come after the
      // request is decoded.
      IBinder binder = data.readStrongBinder();
      RpcResponseCallbackProxy rpcResponseCallbackProxy;
      // A null binder yields a null proxy, so onRpcRequest implementations must accept a null
      // callback.
      if (binder == null) {
        rpcResponseCallbackProxy = null;
      } else {
        // If the binder is an in-process object whose local interface is already an
        // RpcResponseCallbackProxy, that object is used directly. Otherwise a new proxy wraps the
        // binder.
        IInterface localInterface = binder.queryLocalInterface(
            "com.google.android.gms.wearable.internal.IRpcResponseCallback");
        if (localInterface instanceof RpcResponseCallbackProxy) {
          rpcResponseCallbackProxy = (RpcResponseCallbackProxy) localInterface;
        } else {
          rpcResponseCallbackProxy = new RpcResponseCallbackProxy(binder);
        }
      }
      zzc.zzb(data);
      onRpcRequest(rpcRequest, rpcResponseCallbackProxy);
    }
    return true;
  }
}
