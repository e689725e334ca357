// Stand-in for Firebase Cloud Functions (com.google.firebase:firebase-functions, not served): the
// callable functions run in CloudFunctions, a small local replacement of the app's server.
package com.google.firebase.functions;

public class FirebaseFunctions {

    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
