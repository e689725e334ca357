/*
 * Binder interface for events pushed from the wearable service. WearableListenerStub decodes
 * incoming transactions and calls these methods.
 */
package app.wearable;

import android.os.IInterface;

import com.google.android.gms.common.data.DataHolder;

import java.util.List;

public interface WearableListener extends IInterface {

  void onDataChanged(DataHolder dataHolder);

  /**
   * Only this method also receives a callback proxy, built from the binder sent with transaction
   * 13, and that proxy may be null.
   */
  void onRpcRequest(RpcRequestParcel rpcRequestParcel, RpcResponseCallbackProxy rpcResponseCallbackProxy);

  void onNodeRemoved(NodeParcel nodeParcel);

  void onNodesUpdated(List list);

  void onRpcRequestEvent(RpcRequestParcel rpcRequestParcel);

  void onNodeEvent(NodeParcel nodeParcel);

  void onChannelData(ChannelParcel channelParcel);

  void onCapabilities(CapabilityParcel capabilityParcel);

  void onConnectionEvent(ConnectionParcel connectionParcel);

  void onByteStringEvent(ByteStringParcel byteStringParcel);
}
