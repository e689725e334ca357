// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, not served). A sign-in
// service is not rebuilt: this one signs in with a Google ID token, takes the user's e-mail from the
// token's claims without checking its signature, and keeps the user in the app's files like the
// real one does, so the user stays signed in across starts.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences store() {
        return ActivityThread.currentApplication().getSharedPreferences("com.google.firebase.auth", Context.MODE_PRIVATE);
    }

    public FirebaseUser getCurrentUser() {
        String email = store().getString("email", null);
        return email == null ? null : new FirebaseUser(email);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String email = credential.getEmail();
        if (email == null) {
            return Tasks.forException(new IllegalArgumentException("The ID token holds no e-mail address"));
        }
        store().edit().putString("email", email).commit();
        return Tasks.forResult(new AuthResult(new FirebaseUser(email)));
    }
}
