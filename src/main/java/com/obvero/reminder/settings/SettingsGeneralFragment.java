/*
 * Builds the general settings screen from R.xml.preference_general. onCreate fills in the language
 * list, the debug-log size summary and the history clean-up summary, and a SharedPreferences
 * listener, attached only between onResume and onPause, reacts to later changes. Changes to the
 * shortcut, language, clean-up days and debug keys each get their own update, and a language
 * change recreates the hosting activity. A Google sign-in chain runs from a click listener that
 * starts the sign-in activity, through onActivityResult and a Firebase credential sign-in, to a
 * Firestore user document and the messaging token. The fields mAuth and act are shared along that
 * chain.
 */
package com.obvero.reminder.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.preferences.NumberPickerDialogPreference;
import com.obvero.reminder.utilities.COLDatabaseCloud;
import com.obvero.reminder.utilities.COLLog;
import com.obvero.reminder.utilities.COLPreferences;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.rogansoft.remotelogger.RemoteLogger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Also acts as the connection-failure listener for the GoogleApiClient that the sign-in click
 * builds with enableAutoManage.
 */
public class SettingsGeneralFragment extends PreferenceFragment implements GoogleApiClient.OnConnectionFailedListener{

    private static final String TAG = SettingsGeneralFragment.class.getSimpleName();

    /**
     * Request code passed to startActivityForResult for sign-in; onActivityResult compares against
     * it to pick out the sign-in result.
     */
    private final int RC_SIGN_IN = 0;
    /**
     * Language codes used as list entry values; languages that have a Locale constant take their
     * code from Locale inside getLanguagesEntryValues instead.
     */
    private static final String LOCALE_AFRIKAANS = "af";
    private static final String LOCALE_ARABIC = "ar";
    private static final String LOCALE_BOSNIAN = "bs";
    private static final String LOCALE_BULGARIAN = "bg";
    private static final String LOCALE_CATALAN = "ca";
    private static final String LOCALE_CROATIAN = "hr";
    private static final String LOCALE_CZECH = "cs";
    private static final String LOCALE_DANISH = "da";
    private static final String LOCALE_DUTCH = "nl";
    private static final String LOCALE_FINNISH = "fi";
    private static final String LOCALE_GEORGIAN = "ka";
    private static final String LOCALE_HAITIAN = "ht";
    private static final String LOCALE_MODERN_HEBREW = "he";
    private static final String LOCALE_HUNGARIAN = "hu";
    private static final String LOCALE_LATVIAN = "lv";
    private static final String LOCALE_LITHUANIAN = "lt";
    private static final String LOCALE_MACEDONIAN = "mk";
    private static final String LOCALE_MODERN_GREEK = "el";
    private static final String LOCALE_NORWEGIAN = "nb";
    private static final String LOCALE_HINDI = "hi";
    private static final String LOCALE_PERSIAN = "fa";
    private static final String LOCALE_POLISH = "pl";
    private static final String LOCALE_PORTUGUESE = "pt";
    private static final String LOCALE_ROMANIAN_MOLDAVIAN_MOLDOVAN = "ro";
    private static final String LOCALE_RUSSIAN = "ru";
    private static final String LOCALE_SERBIAN = "sr";
    private static final String LOCALE_SLOVAK = "sk";
    private static final String LOCALE_SLOVENE = "sl";
    private static final String LOCALE_SPANISH = "es";
    private static final String LOCALE_SWAHILI = "sw";
    private static final String LOCALE_SWEDISH = "sv";
    private static final String LOCALE_TAMIL = "ta";
    private static final String LOCALE_TURKISH = "tr";
    private static final String LOCALE_UKRAINIAN = "uk";
    private static final String LOCALE_VIETNAMESE = "vi";

    private COLPreferences pref;
    private COLLog log;
    private SettingsActivity act;
    private ListPreference lpLanguage;
    private Preference prefSendLog;
    private NumberPickerDialogPreference prefHistoryCleanUpDays;
    /**
     * Assigned only inside the sign-in click listener and read later by firebaseAuthWithGoogle and
     * createUpdateUserWeb, so both depend on that click having run first.
     */
    private FirebaseAuth mAuth;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_general);

        // The cast ties this fragment to SettingsActivity; any other host activity throws
        // ClassCastException here.
        act = (SettingsActivity) getActivity();

        pref = new COLPreferences(act);

        log = new COLLog(act);

        lpLanguage = (ListPreference) findPreference(getString(R.string.P_LANGUAGE));
        // Entry values are set in code and labels come from a resource array; ListPreference pairs
        // them by index, so getLanguagesEntryValues and R.array.languages must keep the same order
        // and length.
        lpLanguage.setEntryValues(getLanguagesEntryValues());
        lpLanguage.setEntries(R.array.languages);
        lpLanguage.setSummary(pref.getLanguage().getDisplayName());

        prefSendLog = findPreference("SendDebugLog");
        prefSendLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                RemoteLogger.launchSendLogWithAttachment(act);
                return true;
            }
        });
        // Shows the current log file size next to the send-log label.
        setPrefSendLogSummary();

        prefHistoryCleanUpDays = (NumberPickerDialogPreference) findPreference(
                getString(R.string.P_CLEAN_UP_DAYS_INT));
        // The summary is the stored day count, a space and the unit string, so a stored 30 shows
        // as 30 followed by the day_s text.
        prefHistoryCleanUpDays.setSummary(pref.getHistoryCleanUpDays() + " " + getString(R.string.day_s));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the sign-in request code is handled here; any other result goes no further than the
        // superclass call.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A failed or cancelled sign-in is only logged, and nothing reaches Firebase.
            if (result.isSuccess()) {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = result.getSignInAccount();
                // The account is passed on only when present, because firebaseAuthWithGoogle needs
                // its ID token.
                if (account != null) {
                    firebaseAuthWithGoogle(account);
                    log.i(TAG, account.getDisplayName());
                    log.i(TAG, account.getEmail());
                }
            } else {
                log.i(TAG, "Signed Out!");
            }
        }
    }

    private Preference.OnPreferenceClickListener webOnClick() {
        return new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Stores the Firebase instance in the shared field for the later credential step;
                // sign-in starts whether or not a user is already signed in.
                mAuth = FirebaseAuth.getInstance();
                if (mAuth.getCurrentUser() != null) {
                    // User is signed in
                }

                // Requesting an ID token is what lets firebaseAuthWithGoogle build a Firebase
                // credential from the returned account; the e-mail address is requested as well.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com") // OAuth id from credential page
                        .requestEmail()
                        .build();
                // enableAutoManage ties the client's connection to the activity's lifecycle and
                // sends connection failures to onConnectionFailed in this fragment.
                GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(act)
                        .enableAutoManage(act /* FragmentActivity */, SettingsGeneralFragment.this /* OnConnectionFailedListener */)
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();

                // The outcome returns through onActivityResult under RC_SIGN_IN.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);

                return true;
            }
        };
    }

    /**
     * Exchanges the Google account's ID token for a Firebase credential and signs in. On success
     * it continues to createUpdateUserWeb; on failure it logs the exception and shows a short
     * toast. The completion listener is bound to act, so Firebase drops it if the activity stops
     * before the task finishes.
     */
    private void firebaseAuthWithGoogle(@NonNull GoogleSignInAccount account) {
        log.i(TAG, "firebaseAuthWithGoogle:" + account.getId());

        // Only the ID token is used; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(act, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, store the user in the cloud
                            log.i(TAG, "signInWithCredential:success");
                            createUpdateUserWeb();
                        } else {
                            // If sign in fails, display a message to the user.
                            log.e(TAG, "signInWithCredential:failure", task.getException());
                            Toast.makeText(act, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Writes display name, photo URL and provider id to users/<e-mail> with set, which replaces
     * any existing document under that key, so a repeat sign-in overwrites rather than adds. When
     * the user or the e-mail is null, nothing is written and an error is logged, since the e-mail
     * is the document key.
     */
    private void createUpdateUserWeb() {
        FirebaseUser user = mAuth.getCurrentUser();
        if (user != null && user.getEmail() != null) {
            FirebaseFirestore db = FirebaseFirestore.getInstance();

            Map<String, Object> dataUser = new HashMap<>();
            dataUser.put("displayName", user.getDisplayName());
            // A missing photo URL is stored as an empty string, so the field always holds a
            // string.
            dataUser.put("photoUrl", user.getPhotoUrl() == null ? "" : user.getPhotoUrl().toString());
            dataUser.put("providerId", user.getProviderId());

            // The user document is keyed by the e-mail address
            db.collection("users").document(user.getEmail())
                    .set(dataUser)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            log.i(TAG, "DocumentSnapshot successfully written!");
                            log.i(TAG, "Message Token is : " + FirebaseInstanceId.getInstance().getToken());
                            // Only after a successful write is the current instance token handed
                            // to COLDatabaseCloud.
                            COLDatabaseCloud cloud = new COLDatabaseCloud(act);
                            cloud.setMessagingToken(FirebaseInstanceId.getInstance().getToken());
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            log.e(TAG, "Error writing document", e);
                        }
                    });
        } else {
            log.e(TAG, "User or user mail was null!");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so changes are handled only while the screen is
        // in the foreground.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a listener
     * with no other reference could be garbage-collected and stop firing.
     */
    SharedPreferences.OnSharedPreferenceChangeListener listener
            = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

            if (key.equals(getString(R.string.P_SHORTCUTICON))) {
                // The false default applies only when the key has no stored value.
                COLTools.setShortCutIcon(act, prefs.getBoolean(key, false));
            } else if (key.equals(getString(R.string.P_LANGUAGE))) {
                // Sets the changed flag in the stored preferences, then recreates the activity so
                // it reloads with the new language.
                pref.setLanguageChanged(true);
                lpLanguage.setSummary(pref.getLanguage().getDisplayLanguage());
                act.recreate();
            } else if (key.equals(getString(R.string.P_CLEAN_UP_DAYS_INT))) {
                prefHistoryCleanUpDays.setSummary(pref.getHistoryCleanUpDays()
                        + " " + getString(R.string.day_s));
            } else if (key.equals(getString(R.string.P_DEBUG))) {
                // The new value is already stored when this runs. If debug logging was just turned
                // off, the log file is deleted and the size summary refreshed before the toggle;
                // if it was turned on, only the toggle runs.
                if (!pref.isDebugLogOn()) {
                    RemoteLogger.deleteLog(act);
                    setPrefSendLogSummary();
                }
                RemoteLogger.toggleLogging(act);
            }
        }
    };

    /**
     * Builds the language entry values in the same order as R.array.languages. The first item is
     * an empty string and the rest are language codes.
     */
    private CharSequence[] getLanguagesEntryValues() {
        return new CharSequence[]{
                "",
                LOCALE_AFRIKAANS,
                LOCALE_ARABIC,
                LOCALE_BOSNIAN,
                LOCALE_BULGARIAN,
                LOCALE_CATALAN,
                Locale.CHINESE.toString(),
                LOCALE_CROATIAN,
                LOCALE_CZECH,
                LOCALE_DANISH,
                LOCALE_DUTCH,
                Locale.ENGLISH.toString(),
                LOCALE_FINNISH,
                Locale.FRENCH.toString(),
                LOCALE_GEORGIAN,
                Locale.GERMAN.toString(),
                LOCALE_HAITIAN,
                LOCALE_MODERN_HEBREW,
                LOCALE_HINDI,
                LOCALE_HUNGARIAN,
                Locale.ITALIAN.toString(),
                Locale.KOREAN.toString(),
                LOCALE_LATVIAN,
                LOCALE_LITHUANIAN,
                LOCALE_MACEDONIAN,
                LOCALE_MODERN_GREEK,
                LOCALE_NORWEGIAN,
                LOCALE_PERSIAN,
                LOCALE_POLISH,
                LOCALE_PORTUGUESE,
                LOCALE_ROMANIAN_MOLDAVIAN_MOLDOVAN,
                LOCALE_RUSSIAN,
                LOCALE_SERBIAN,
                LOCALE_SLOVAK,
                LOCALE_SLOVENE,
                LOCALE_SPANISH,
                LOCALE_SWAHILI,
                LOCALE_SWEDISH,
                LOCALE_TAMIL,
                LOCALE_TURKISH,
                LOCALE_UKRAINIAN,
                LOCALE_VIETNAMESE
        };
    }

    /**
     * Labels the size in MB, switching to KB when it is below 1 by multiplying by 1024. For
     * example, 0.25 becomes 256.0KB while 2.5 stays 2.5MB; the float is printed as is, so it keeps
     * its decimal part.
     */
    private void setPrefSendLogSummary() {
        float length = RemoteLogger.getFileSize(act);
        String mbkb = "MB";

        if (length < 1) {
            length = length * 1024;
            mbkb = "KB";
        }

        prefSendLog.setSummary(getString(R.string.send_debug_log_summary)
                + " (" + length + mbkb + ")");
    }

    /**
     * Only logs the failure; it does not stop the click handler from launching the sign-in intent.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        log.i(TAG, "ConnectionFailed!");
    }

}
