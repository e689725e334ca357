package com.obvero.reminder.utilities;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import logging.Logger;

/**
 * A Runnable to send a Message to Wear device
 *
 */
public class SendDataToWearable implements Runnable {

    // Debugging
    private final String TAG = "SendDataToWearable";
    // Variables
    private final Context context;
    /**
     * The message payload is text; the constructors build it as ';'-separated fields.
     */
    private final String data;
    private final String modeOfNotification;

    /**
     * Standard Constructor
     * @param context               Used to get a Context
     * @param modeOfNotification    Used as the path of the Message
     * @param data                  Used as the data of the Message
     */
    public SendDataToWearable(Context context, String modeOfNotification, int data) {
        this.context = context;
        this.modeOfNotification = modeOfNotification;
        // A single int is sent as its decimal text, e.g. 42 becomes "42".
        this.data = String.valueOf(data);
    }

    /**
     * Standard Constructor
     * @param context               Used to get a Context
     * @param modeOfNotification    Used as the path of the Message
     * @param id                    Used to combine the data (id)
     * @param name                  Used to combine the data (name)
     * @param message               Used to combine the data (message)
     * @param state                 Used to combine the data (State)
     */
    public SendDataToWearable(Context context, String modeOfNotification, int id, String name, String message, boolean state) {
        this.context = context;
        this.modeOfNotification = modeOfNotification;
        // Example: id 7, name "Dentist", message "Bring card", state true gives "7;Dentist;Bring
        // card;true". A '%' or ';' inside name or message is sent as "%25" or "%3B", so the
        // receiver's split on ';' finds the four fields.
        this.data = id + ";" + escapeField(name) + ";" + escapeField(message) + ";" + state;
    }

    private static String escapeField(String text) {
        return String.valueOf(text).replace("%", "%25").replace(";", "%3B");
    }

    /**
     * Standard Constructor
     * @param context               Used to get a Context
     * @param modeOfNotification    Used as the path of the Message
     * @param snoozeTime1           The watch's first snooze time
     * @param snoozeTime2           The watch's second snooze time
     * @param snoozeTime3           The watch's third snooze time
     * @param snoozeTime4           The watch's fourth snooze time
     */
    public SendDataToWearable(Context context, String modeOfNotification, int snoozeTime1, int snoozeTime2, int snoozeTime3, int snoozeTime4) {
        this.context = context;
        this.modeOfNotification = modeOfNotification;
        // Example: 1, 30, 0, 2 gives "1;30;0;2".
        this.data = snoozeTime1 + ";" + snoozeTime2 + ";" + snoozeTime3 + ";" + snoozeTime4;
    }

    /**
     * Sends the texts of the fired reminders under the path "reminderTexts".
     * @param context               Used to get a Context
     * @param texts                 The texts, sent ';'-separated
     */
    public SendDataToWearable(Context context, ArrayList<String> texts) {
        this.context = context;
        this.modeOfNotification = "reminderTexts";
        this.data = String.join(";", texts);
    }

    /**
     * Every call below blocks, so run this on a worker thread and not the main thread.
     */
    @Override
    public void run() {

        try {

            // Build the GoogleApiClient
            GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(Wearable.API)
                    .build();

            // Connect to the google play services
            ConnectionResult connectionResult = googleApiClient.blockingConnect(5, TimeUnit.SECONDS);

            if(!connectionResult.isSuccess()) {

                // Google Play Services was not able to connect within the timeout
                if(connectionResult.getErrorCode() == ConnectionResult.TIMEOUT) {
                    Logger.error(TAG, "Google Client not connect. The timeout was exceeded while waiting for the connection to complete.");

                // The Wearable API is unavailable on this device
                } else if (connectionResult.getErrorCode() == ConnectionResult.API_UNAVAILABLE) {
                    Logger.info(TAG, "Wearable API is unavailable on this device!");

                // Standard Error
                } else {
                    Logger.error(TAG, "Google Client not connect. Error Message is " + connectionResult.getErrorMessage() + "(" + connectionResult.getErrorCode() + ")");
                }

                // The client never connected here, so there is nothing to disconnect.
                return;
            } else {
                Logger.info(TAG, "Google API Client connected!");
            }

            // Send to Associated Nodes
            // Get all connected Nodes
            NodeApi.GetConnectedNodesResult result =
                    Wearable.NodeApi.getConnectedNodes(googleApiClient).await();

            // Get the list of Nodes
            List<Node> nodes = result.getNodes();

            // Send the Message to each Node
            for(Node node : nodes) {
                // Each node is sent to separately; a failure is logged and the loop goes on to the
                // next node. With no connected nodes nothing is sent and nothing is logged.
                MessageApi.SendMessageResult messageResult = Wearable.MessageApi.sendMessage(googleApiClient, node.getId(), modeOfNotification, data.getBytes()).await();

                // If the message failed
                if (!messageResult.getStatus().isSuccess()) {
                    Logger.error(TAG, "SendWearableNotification: Sending Message to wear failed!");
                    Logger.error(TAG, "SendWearableNotification: Message was: " + messageResult.getStatus().getStatusMessage());
                }
            }

            // Disconnect from google play connect after finished all
            googleApiClient.disconnect();

        } catch (Exception e) {
            // Exceptions are only logged; the caller gets no signal that sending failed.
            Logger.error(TAG, "Exception on sending to wear", e);
        }
    }
}
