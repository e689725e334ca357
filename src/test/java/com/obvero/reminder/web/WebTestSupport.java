package com.obvero.reminder.web;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.functions.FirebaseFunctions;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/**
 * Shared steps of the web tests: the user's Google sign-in, a browser of the web interface, and
 * alarms and Rx work as the app needs them on the test thread.
 */
final class WebTestSupport {

    private WebTestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    static void tearDown() throws ReflectiveOperationException {
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
        app.reminder.database.FreshDatabase.reset();
    }

    /** Signs in to Firebase with a Google ID token of the given address. */
    static void signIn(String email) {
        String claims = Base64.encodeToString(("{\"email\":\"" + email + "\"}").getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("h." + claims + ".s", null));
    }

    /** What the web interface does when the user opens it in a browser. */
    static void openBrowser(String token) {
        FirebaseFunctions.getInstance().getHttpsCallable("registerBrowser").call(Collections.singletonMap("token", token));
    }

    /** The reminders the browser holds, by reminder id. */
    @SuppressWarnings("unchecked")
    static Map<String, String> browserReminders(String token) {
        return (Map<String, String>) FirebaseFunctions.getInstance().getHttpsCallable("getMessages")
                .call(Collections.singletonMap("token", token)).getResult().getData();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
