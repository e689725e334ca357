/*
 * Relays the choice a user makes on a reminder notification's action button to the connected
 * Wearable nodes. onReceive reads the id and action extras, then for snooze or dismiss starts a
 * thread running SendToPhone, which calls sendMessageToPhone off the main thread. That method
 * connects a GoogleApiClient, sends "id;minutes" on the FEEDBACK_FROM_WEAR path to each connected
 * node, shows a success or failure confirmation animation, and disconnects. The context is stored
 * in a field by onReceive and read later by the worker thread.
 */
package com.obvero.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.activity.ConfirmationActivity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.TimeUnit;

public class ActionReceiver extends BroadcastReceiver {

    private final String TAG = "ActionReceiver";

    /**
     * Extra keys and action codes shared with ShowNotificationListener, which puts them into the
     * intents that reach this receiver.
     */
    public static final String K_ID = "id";
    public static final String K_ACTION = "action";
    public static final String K_SNOOZE_TIME = "snooze_time";
    public static final int ACTION_SNOOZE = 0;
    public static final int ACTION_DISMISS = 1;
    public static String FEEDBACK_FROM_WEAR = "feedback_from_wear";


    /**
     * Written in onReceive before the worker thread starts, and used by it to build the client and
     * start confirmation activities.
     */
    private Context context;

    public ActionReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;

        Bundle extras = intent.getExtras();

        if (extras != null) {
            // Only the id is checked, so a missing action reads as 0 through Bundle.getInt, which
            // is ACTION_SNOOZE, and a missing snooze time also reads as 0.
            if (extras.containsKey(K_ID) ) {

                int action = extras.getInt(K_ACTION);

                // Action values other than snooze and dismiss send nothing.
                switch (action) {
                    case ACTION_SNOOZE:
                        // The connect and await calls block, so they run on a new thread rather
                        // than in the receiver's callback.
                        Thread threadS = new Thread(new SendToPhone(extras.getInt(K_ID), extras.getInt(K_SNOOZE_TIME)));
                        threadS.start();
                        break;
                    case ACTION_DISMISS:
                        // A dismiss is sent with -1 in the minutes field.
                        Thread threadD = new Thread(new SendToPhone(extras.getInt(K_ID), -1));
                        threadD.start();
                        break;
                }

            }
        }
    }


    /**
     * Carries the id and minutes from onReceive to the worker thread.
     */
    private class SendToPhone implements Runnable {

        final int notifyId, snoozeMinutes;

        SendToPhone(int notifyId, int snoozeMinutes) {
            this.notifyId = notifyId;
            this.snoozeMinutes = snoozeMinutes;
        }

        @Override
        public void run() {

            sendMessageToPhone(notifyId, snoozeMinutes);
        }
    }



    private void sendMessageToPhone(int notifyId, int snoozeMinutes) {

        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(com.google.android.gms.wearable.Wearable.API)
                .build();

        // Waits up to 5 seconds; on timeout the error code is ConnectionResult.TIMEOUT and no
        // message is sent.
        ConnectionResult connectionResult = mGoogleApiClient.blockingConnect(5, TimeUnit.SECONDS);

        if (connectionResult.isSuccess()) {

            Log.i(TAG, "Google API Client connected!");

            NodeApi.GetConnectedNodesResult nodes = com.google.android.gms.wearable.Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
            // Each node gets its own message and its own confirmation animation. With no connected
            // nodes, nothing is sent or shown.
            for (Node node : nodes.getNodes()) {

                String nName = node.getDisplayName();
                String nId = node.getId();
                Log.d(TAG, "Node name and ID: " + nName + " | " + nId);

                // For example, snoozing id 12 for 30 minutes gives "12;30", and dismissing it
                // gives "12;-1".
                String data = notifyId + ";" + snoozeMinutes;

                MessageApi.SendMessageResult result = com.google.android.gms.wearable.Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), FEEDBACK_FROM_WEAR, data.getBytes()).await();

                if (!result.getStatus().isSuccess()) {

                    Log.e(TAG, "SendWearableNotification: Sending Message to wear failed!");
                    Log.e(TAG, "SendWearableNotification: Message was: " + result.getStatus().getStatusMessage());

                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                    // non-activity context.
                    Intent intentConfirmation = new Intent(context, ConfirmationActivity.class);
                    intentConfirmation.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.FAILURE_ANIMATION);
                    intentConfirmation.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intentConfirmation);

                    // The early return skips the disconnect at the end, so the client is closed
                    // here, and any nodes after the failed one get no message.
                    mGoogleApiClient.disconnect();
                    return;

                } else {

                    Intent intentConfirmation = new Intent(context, ConfirmationActivity.class);
                    intentConfirmation.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.SUCCESS_ANIMATION);
                    intentConfirmation.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intentConfirmation);
                }
            }
        } else {

            if (connectionResult.getErrorCode() == ConnectionResult.TIMEOUT)
                Log.e(TAG, "Google Client not connect. The timeout was exceeded while waiting for the connection to complete.");
            else
                Log.e(TAG, "Google Client not connect. Error Message is " + connectionResult.getErrorMessage() + "(" + connectionResult.getErrorCode() + ")");

        }

        // Reached after a successful loop or a failed connection.
        mGoogleApiClient.disconnect();
    }
}
