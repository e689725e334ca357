/*
 * Keeps the Dropbox login for the app. restoreCredential saves the credential from a finished
 * OAuth flow as a string in ReminderPreferences, and getClient reads it back to build a cached
 * DbxClientV2. startAuthentication and getClient share one request config, which is built once per
 * manager. A stored value that can't be parsed is deleted the first time it is read.
 */
package app.backup;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

import app.common.ReminderPreferences;
import logging.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;

public class DropboxManager {
    private DbxClientV2 client;
    private Context context;
    private DbxRequestConfig requestConfig;
    private ReminderPreferences credentialStore;

    public DropboxManager(Context context) {
        super();
        this.context = context;
        credentialStore = new ReminderPreferences(context);
    }

    private DbxCredential loadCredential() {
        try {
            String stored = credentialStore.getDropboxKey();
            // Any parse failure lands in the catch, which removes the stored value, so later calls
            // find no credential instead of failing again.
            return DbxCredential.Reader.readFully(stored);
        } catch (Exception e) {
            Logger.warn("DropBoxApi", "Something went wrong parsing the credential, clearing it");
            credentialStore.clearDropboxKey();
            return null;
        }
    }

    private DbxRequestConfig buildRequestConfig() {
        // Built only once per manager, so a later change to the dropboxServer preference has no
        // effect on this instance.
        if (this.requestConfig == null) {
            DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder("COLReminder");
            // debug setting: the address of a local replacement of the Dropbox servers
            String server = PreferenceManager.getDefaultSharedPreferences(context).getString("dropboxServer", "");
            if (!server.isEmpty()) {
                builder.withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
                    @Override
                    protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming) throws IOException {
                        return super.prepRequest(url.replaceFirst("https://[^/]+", server), headers, streaming);
                    }
                });
            }
            this.requestConfig = builder.build();
        }
        return this.requestConfig;
    }

    public DbxClientV2 getClient() {
        if (!this.hasCredential()) {
            return null;
        }

        // Once built, the client is reused while a credential stays stored, even if a newer one is
        // saved later.
        if (this.client == null) {
            this.client = new DbxClientV2(this.buildRequestConfig(), this.loadCredential());
        }

        return this.client;
    }

    public boolean hasCredential() {
        DbxCredential credential = this.loadCredential();
        return credential != null;
    }

    public void startAuthentication() {
        Auth.startOAuth2PKCE(
                this.context,
                "YOUR_DROPBOX_APP_KEY",
                this.buildRequestConfig());
    }

    /**
     * @return true if credential was found.
     */
    public boolean restoreCredential() {
        // This is null until the flow begun by startAuthentication has finished.
        DbxCredential credential = Auth.getDbxCredential();
        if (credential == null) {
            return false;
        }

        // Serialize and persist the credential
        String s = DbxCredential.Writer.writeToString(credential);
        this.credentialStore.setDropboxKey(s);

        return true;
    }
}
