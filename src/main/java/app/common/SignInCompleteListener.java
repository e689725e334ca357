/*
 * Adapts a finished Firebase sign-in Task to FirebaseUtils.onAuthResult, passing on the callback
 * and sign-in mode given at construction.
 */
package app.common;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class SignInCompleteListener implements OnCompleteListener {

    public final GoogleDriveAuth.AuthCallback handler;
    /**
     * Holds the sign-in mode that onAuthResult hands back to the handler.
     */
    public final GoogleDriveAuth.SignInMode userCallback;

    public SignInCompleteListener(GoogleDriveAuth.AuthCallback handler, GoogleDriveAuth.SignInMode userCallback) {
        this.handler = handler;
        this.userCallback = userCallback;
    }

    @Override
    public final void onComplete(Task task) {
        FirebaseUtils.onAuthResult(this.handler, this.userCallback, task);
    }
}
