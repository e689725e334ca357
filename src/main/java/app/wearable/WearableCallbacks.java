/*
 * Binder callback interface through which the wearable service returns results, with one method
 * per result type. Because it extends IInterface it can cross the binder, and WearableServiceProxy
 * writes an implementation as the first argument of every transaction it sends.
 */
package app.wearable;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

public interface WearableCallbacks extends IInterface {
  void onCount(IntOnlyParcel intOnlyParcel);

  void onCapabilities(CapabilityInfoParcel capabilityInfoParcel);

  void onCapabilityChanged(CapabilityChangeParcel capabilityChangeParcel);

  void onStringValue(IntStringParcel intStringParcel);

  void onRawEvent(RawEventParcel rawEventParcel);

  void onMessageReceived(MessageParcel messageParcel);

  void onEvents(EventsParcel eventsParcel);

  void onSettings(FiveFlagParcel fiveFlagParcel);

  void onDataItems(DataItemsParcel dataItemsParcel);

  void onLocation(LocationParcel locationParcel);

  void onNodeMessage(NodeMessageParcel nodeMessageParcel);

  void onEntityEvent(EntityEventParcel entityEventParcel);

  void onNodeChanged(NodeChangeParcel nodeChangeParcel);

  void onNodeList(PreferenceStore preferenceStore);

  /**
   * onIntValue and onIntValueAck share IntValueParcel, so which method is called is the only way
   * to tell those two replies apart.
   */
  void onIntValue(IntValueParcel intValueParcel);

  void onFlagsChanged(IntFlagsParcel intFlagsParcel);

  void onBundle(IntInfoParcel intInfoParcel);

  void onChannelOpened(ChannelOpenedParcel channelOpenedParcel);

  /**
   * IntFlagParcel2 here and IntFlagParcel in onIntFlagEvent have the same wire layout but are
   * separate types.
   */
  void onIntFlagResult(IntFlagParcel2 intFlagParcel2);

  void onIntValueAck(IntValueParcel intValueParcel);

  void onMessageSent(MessageSentParcel messageSentParcel);

  void onPeerConnected(PeerParcel peerParcel);

  void onConnectionInfo(ConnectionInfoParcel connectionInfoParcel);

  void onIntFlagEvent(IntFlagParcel intFlagParcel);

  void onChannelEvent(ChannelEventParcel channelEventParcel);

  void onStatusCode(StatusCodeParcel statusCodeParcel);

  void onRequest(RequestParcel requestParcel);

  void onPingResult(PingResultParcel pingResultParcel);

  void onDataEvent(DataEventParcel dataEventParcel);

  /**
   * Receives a bare Status rather than a parcel that wraps one.
   */
  void onStatus(Status status);

  void onRpcResult(RpcResultParcel rpcResultParcel);

  void onDataHolder(DataHolder dataHolder);

  void onStatusUpdate(StatusUpdateParcel statusUpdateParcel);
}
