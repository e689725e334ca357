// Stand-in for Firebase Authentication's credential (see FirebaseAuth): a Google ID token, a JWT whose
// middle part holds the claims.
package com.google.firebase.auth;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class AuthCredential {

    private final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }

    String getEmail() {
        String[] parts = idToken.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
            return claims.optString("email", null);
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }
}
