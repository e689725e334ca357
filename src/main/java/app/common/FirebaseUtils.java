/*
 * Connects Google sign-in and server calls to Firebase. signInWithGoogleToken turns a Google ID
 * token into a credential and signs in. A SignInCompleteListener passes the finished Task to
 * onAuthResult, which tells the handler either the signed-in user or the credential error.
 * callFunction calls a named HTTPS callable function and maps its reply to a String.
 * getCurrentUserEmail reads the cached current user.
 */
package app.common;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.Map;

import logging.Logger;

public abstract class FirebaseUtils {

    public static void onAuthResult(GoogleDriveAuth.AuthCallback handler, GoogleDriveAuth.SignInMode signInMode, Task task) {
        if(task.isSuccessful()) {
            // A successful task with no result still reaches onFirebaseAuth, but with a null user,
            // so the handler must accept null.
            if (task.getResult() == null) {
                Logger.warn("FirebaseUtils", "Get Result was null!!");
                handler.onFirebaseAuth(null, signInMode);
                return;
            }
            handler.onFirebaseAuth(((AuthResult) task.getResult()).getUser(), signInMode);
            return;
        }
        // A failed task goes to onCredentialError with a null first argument and the task itself,
        // which carries the failure.
        handler.onCredentialError(null, task);
    }

    public static Task callFunction(String functionName, Map payload) {
        // continueWith runs once the call settles, and the returned Task yields this lambda's
        // value; if getResult throws on a failed call, the returned Task fails too.
        return FirebaseFunctions.getInstance().getHttpsCallable(functionName).call(payload).continueWith(task -> {
            if(task.getResult() == null) {
                Logger.info("FirebaseUtils", functionName + " result was null!");
                return null;
            }
            // The function's data must be a String, otherwise the cast throws and the returned
            // Task fails.
            String result = (String) ((HttpsCallableResult)task.getResult()).getData();
            Logger.info("FirebaseUtils", "Function " + functionName + " result: " + result);
            return result;
        });
    }

    /**
     * Never returns null: it gives "" when there is no user or the e-mail is null or empty.
     */
    public static String getCurrentUserEmail() {
        String result = "";
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if(user != null && user.getEmail() != null && !user.getEmail().isEmpty()) {
            result = user.getEmail();
        }
        return result;
    }

    /**
     * Signs-In to Firebase with given Google ID Token.
     * @param token The Google ID Token.
     * @param handler A callback to handle the Sign-In process.
     * @param signInProcess The sign-in mode passed on to the handler.
     */
    public static void signInWithGoogleToken(String token, Activity activity, GoogleDriveAuth.AuthCallback handler, GoogleDriveAuth.SignInMode signInProcess) {
        // With a null token nothing is signed in and the handler is never called.
        if(token == null) {
            Logger.warn("FirebaseUtils", "Can't sign in to Firebase because the Google ID Token was null!");
            return;
        }
        // Only the ID token is used; the access token argument is left null.
        AuthCredential credential = GoogleAuthProvider.getCredential(token, null);
        // Binding the listener to the activity makes the Tasks API remove it when that activity
        // stops.
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(activity, new SignInCompleteListener(handler, signInProcess));
    }
}
