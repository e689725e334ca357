/*
 * API call task that, when executed, casts the client it is given to WearableClient and passes
 * itself and the stored WearableRequest to sendRequest.
 */
package app.wearable;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import wearableapi.WearableRequest;

final class StatusResultTask extends ApiCallTask {
  final WearableRequest callback;

  StatusResultTask(ApiClient wearable, com.google.android.gms.common.api.f_2 googleApiClient,
      WearableRequest callback) {
    super(googleApiClient);
    this.callback = callback;
  }

  @Override
  public final com.google.android.gms.common.api.k_2 createFailedResult(Status status) {
    // On failure the status is wrapped in a ResultHolder whose second value is null.
    return new ResultHolder(status, null);
  }

  @Override
  protected final void doExecute(com.google.android.gms.common.api.a_2.b_2 client)
      throws RemoteException {
    // This cast throws ClassCastException if the client is not a WearableClient.
    WearableClient wearableClient = (WearableClient) client;
    wearableClient.sendRequest(this, this.callback);
  }
}
