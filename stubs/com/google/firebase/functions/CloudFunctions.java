// Local replacement of the app's cloud functions server (see FirebaseFunctions). Like a callable
// function, each call runs for the signed-in Firebase user. It keeps, in its own store on this
// machine: per user the phone's messaging token and the browsers' tokens, and per browser token
// the reminders that were sent to that browser (a cancel removes one).
package com.google.firebase.functions;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class CloudFunctions {

    /**
     * Each call runs here, in the app's process and one at a time under this class's lock, while
     * Firebase's callable functions run on its server, each request apart.
     */
    static synchronized Object run(String name, Map<?, ?> data) throws FirebaseFunctionsException {
        SharedPreferences store = ActivityThread.currentApplication().getSharedPreferences("com.google.firebase.functions", Context.MODE_PRIVATE);
        switch (name) {
            case "updateToken":
                store.edit().putString("phone:" + user(), argument(data, "token")).commit();
                return "updated";
            case "registerBrowser": {
                String key = "browsers:" + user();
                Set<String> tokens = new HashSet<>(store.getStringSet(key, new HashSet<>()));
                tokens.add(argument(data, "token"));
                store.edit().putStringSet(key, tokens).commit();
                return "registered";
            }
            case "getBrowserTokens":
                return new ArrayList<>(store.getStringSet("browsers:" + user(), new HashSet<>()));
            case "sendMessageNotification": {
                JSONObject messages = messages(store, argument(data, "token"));
                put(messages, argument(data, "id"), argument(data, "message"));
                store.edit().putString("messages:" + data.get("token"), messages.toString()).commit();
                return "sent";
            }
            case "sendCancelToBrowser": {
                JSONObject messages = messages(store, argument(data, "token"));
                messages.remove(argument(data, "reminderId"));
                store.edit().putString("messages:" + data.get("token"), messages.toString()).commit();
                return "cancelled";
            }
            case "getMessages": {
                JSONObject messages = messages(store, argument(data, "token"));
                Map<String, String> result = new HashMap<>();
                for (Iterator<String> ids = messages.keys(); ids.hasNext(); ) {
                    String id = ids.next();
                    result.put(id, messages.optString(id));
                }
                return result;
            }
            default:
                throw new FirebaseFunctionsException("No function " + name, FirebaseFunctionsException.Code.NOT_FOUND, name);
        }
    }

    private static String user() throws FirebaseFunctionsException {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            throw new FirebaseFunctionsException("Not signed in", FirebaseFunctionsException.Code.UNAUTHENTICATED, null);
        }
        return user.getEmail();
    }

    private static String argument(Map<?, ?> data, String key) throws FirebaseFunctionsException {
        Object value = data == null ? null : data.get(key);
        if (value == null) {
            throw new FirebaseFunctionsException("Missing " + key, FirebaseFunctionsException.Code.INVALID_ARGUMENT, key);
        }
        return value.toString();
    }

    private static JSONObject messages(SharedPreferences store, String token) {
        try {
            return new JSONObject(store.getString("messages:" + token, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void put(JSONObject messages, String id, String message) {
        try {
            messages.put(id, message);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
