/*
 * Signs in with Google and authorizes Drive for the backup, in two separate calls. signIn asks the
 * Credential Manager for a Google ID token, then hands it with the callback to
 * FirebaseUtils.signInWithGoogleToken in SIGN_IN mode. authorizeDrive requests the Drive app-data
 * scope through the Identity authorization client, independently of signIn. Both calls report only
 * through the AuthCallback and keep no state of their own.
 */
package app.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.auth.FirebaseUser;
import com.obvero.reminder.R;

import java.util.Collections;

import logging.Logger;

/**
 * Google sign-in for the Drive backup: the Google ID token from the Credential Manager signs in to
 * Firebase (FirebaseUtils), and the Drive app-data scope is then authorized for that account.
 */
public abstract class GoogleDriveAuth {

    private static final String TAG = "GoogleDriveAuth";

    /**
     * The single mode is passed through to onFirebaseAuth along with the signed-in user.
     */
    public enum SignInMode { SIGN_IN }

    public interface AuthCallback {
        void onDriveAuthorized(AuthorizationResult result);

        void onFirebaseAuth(FirebaseUser user, SignInMode mode);

        void onSignedOut();

        /**
         * From this class, task is always null, and e is null when the returned credential has an
         * unexpected type.
         */
        void onCredentialError(GetCredentialException e, Task task);

        void onAuthorizationError(Exception e);

        void onClearError(ClearCredentialException e);
    }

    public static void signIn(Activity activity, AuthCallback callback) {
        // Turning off the authorized-accounts filter offers every Google account on the device,
        // not just ones used before. The web client id makes the ID token usable for the Firebase
        // sign-in.
        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(activity.getString(R.string.default_web_client_id))
                .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build();
        // No cancellation signal is passed. The main executor makes onResult and onError run on
        // the UI thread.
        CredentialManager.create(activity).getCredentialAsync(activity, request, null, ContextCompat.getMainExecutor(activity),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse response) {
                        Credential credential = response.getCredential();
                        // A Google ID token arrives as a CustomCredential of that type. Any other
                        // credential is logged and reported as an error.
                        if (credential instanceof CustomCredential && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                            String idToken = GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken();
                            FirebaseUtils.signInWithGoogleToken(idToken, activity, callback, SignInMode.SIGN_IN);
                        } else {
                            Logger.error(TAG, "Unexpected credential type " + credential.getType());
                            // A null exception tells the callback that the failure was an
                            // unexpected credential type, not a Credential Manager error.
                            callback.onCredentialError(null, null);
                        }
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        // A user cancelling the account chooser also arrives here, as a
                        // GetCredentialException.
                        callback.onCredentialError(e, null);
                    }
                });
    }

    /**
     * Asks for the Drive app-data scope. When the user still has to consent, the consent screen is
     * started and its answer comes back to the caller with request code 999.
     */
    public static void authorizeDrive(Activity activity, AuthCallback callback, ActivityResultLauncher<Intent> launcher) {
        AuthorizationRequest request = AuthorizationRequest.builder()
                .setRequestedScopes(Collections.singletonList(new Scope("https://www.googleapis.com/auth/drive.appdata")))
                .build();
        Identity.getAuthorizationClient(activity).authorize(request)
                .addOnSuccessListener(result -> {
                    // A resolution means the user must still grant the scope. The consent screen
                    // is started on the activity, and a failure to start it is passed to
                    // onAuthorizationError.
                    if (result.hasResolution()) {
                        try {
                            activity.startIntentSenderForResult(result.getPendingIntent().getIntentSender(), 999, null, 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            callback.onAuthorizationError(e);
                        }
                    } else {
                        // The scope is already granted, so the result is handed over without any
                        // screen.
                        callback.onDriveAuthorized(result);
                    }
                })
                .addOnFailureListener(callback::onAuthorizationError);
    }
}
