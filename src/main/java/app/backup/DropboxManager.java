package app.backup;

import android.content.Context;

import app.common.ReminderPreferences;
import logging.Logger;
import x4.e_2;

public class DropboxManager {
    private e5.a_2 client;
    private Context context;
    private e_2 requestConfig;
    private ReminderPreferences credentialStore;

    public DropboxManager(Context context) {
        super();
        this.context = context;
        credentialStore = new ReminderPreferences(context);
    }

    /**
     * A stored value that fails to parse is cleared here, so later calls return null instead of
     * failing on the same value again.
     */
    private b5.a_2 loadCredential() {
        try {
            String stored = credentialStore.getDropboxKey();
            return (b5.a_2) b5.a_2.f.i(stored);
        } catch (Exception e) {
            Logger.warn("DropBoxApi", "Something went wrong parsing the credential, clearing it");
            credentialStore.clearDropboxKey();
            return null;
        }
    }

    /**
     * Built once per manager and shared by the client and startAuthentication; "COLReminder" goes
     * into every request made with it.
     */
    private e_2 buildRequestConfig() {
        if (this.requestConfig == null) {
            this.requestConfig = e_2.e("COLReminder").a();
        }
        return this.requestConfig;
    }

    public e5.a_2 getClient() {
        if (!this.hasCredential()) {
            return null;
        }

        // The client is cached after the first build, so a credential stored later does not reach
        // it until a new manager is created.
        if (this.client == null) {
            this.client = new e5.a_2(this.buildRequestConfig(), this.loadCredential());
        }

        return this.client;
    }

    public boolean hasCredential() {
        b5.a_2 credential = this.loadCredential();
        return credential != null;
    }

    public void startAuthentication() {
        y4.a_2.b(
                this.context,
                "YOUR_DROPBOX_APP_KEY",
                this.buildRequestConfig());
    }

    /**
     * @return true if credential was found.
     */
    public boolean restoreCredential() {
        b5.a_2 credential = y4.a_2.a();
        if (credential == null) {
            return false;
        }

        // Serialize and persist the credential
        String s = b5.a_2.g.b(credential);
        this.credentialStore.setDropboxKey(s);

        return true;
    }
}
