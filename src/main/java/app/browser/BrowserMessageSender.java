package app.browser;

import android.content.Context;

import com.google.firebase.functions.FirebaseFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.common.FirebaseUtils;
import app.model.ReminderModel;
import logging.Logger;

/**
 * Talks to the cloud functions behind the web interface: stores this phone's messaging token and
 * hands the signed-in user's browser tokens to the listener, which sends the reminder to them.
 * Without a signed-in user there is no web interface, and nothing is sent.
 */
public class BrowserMessageSender
{
    public interface MessageSendListener
    {
        void onSendFailure(Exception e);

        void onCancelFailure(Exception e);

        void onReady();

        void onFinished();

        void sendToBrowserTokens(ArrayList<String> browserTokens, ReminderModel reminderModel);

        void onTokenFailure(Exception e);
    }

    private final MessageSendListener listener;

    public BrowserMessageSender(MessageSendListener listener)
    {
        this.listener = listener;
    }

    /**
     * Stores the phone's messaging token, so the web interface can send reminders to this phone.
     */
    public void sendToken(String token, Context context)
    {
        Map<String, String> data = new HashMap<>(1);
        data.put("token", token);
        FirebaseUtils.callFunction("updateToken", data)
                .addOnSuccessListener(result -> listener.onReady())
                .addOnFailureListener(listener::onCancelFailure);
    }

    /**
     * Fetches the browser tokens of the signed-in user and passes them with the reminder to the
     * listener. A reminder time of 0 tells the listener to send a cancel.
     */
    public void sendReminder(final ReminderModel reminderModel)
    {
        if (FirebaseUtils.getCurrentUserEmail().isEmpty())
        {
            Logger.debug("BrowserMessageSender", "Not signed in, no browser to send to.");
            return;
        }
        FirebaseFunctions.getInstance().getHttpsCallable("getBrowserTokens").call(null)
                .addOnSuccessListener(result -> {
                    listener.sendToBrowserTokens(new ArrayList<>((List<String>) result.getData()), reminderModel);
                    listener.onFinished();
                })
                .addOnFailureListener(listener::onTokenFailure);
    }
}
