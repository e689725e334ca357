package app.backup;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

/**
 * This task loads the account information of the used account in the background.
 * Also it notifies the listener.
 */
public class AccountInfoTask extends AsyncTask<Void, Void, FullAccount> {
    // the Dropbox client that is used to request user account information
    private final DbxClientV2 client;

    // the listener to notify about the result
    private final AccountInfoListener listener;

    // the exception that occurred during the download of user account information
    private Exception error;

    /**
     * creates the task
     * @param client       the dropbox client used to request the account info
     * @param listener     the listener that should be notified after the request finished.
     */
    public AccountInfoTask(DbxClientV2 client, AccountInfoListener listener) {
        this.client = client;
        this.listener = listener;
    }

    /**
     * Only DbxException is caught. It is kept in error and null is returned, and onPostExecute
     * turns that into onAccountError.
     */
    @Override
    protected FullAccount doInBackground(Void... strings) {
        try {
            // run in a background thread

            return client.users().getCurrentAccount();
        }
        catch (DbxException ex) {
            error = ex;
            return null;
        }
    }

    @Override
    protected void onPostExecute(FullAccount account) {
        super.onPostExecute(account);
        // The path is chosen by error, not by the result, so exactly one listener method is
        // called. A null account without an error would still reach onAccountLoaded.
        if(error != null) {
            // failed
            listener.onAccountError(error);
        } else {
            listener.onAccountLoaded(account);

            // work done
        }
    }

    /**
     * the listener interface for this task. Tells whether the account information was loaded or not
     */
    public interface AccountInfoListener {
        /**
         * called if the user information download succeeded.
         * @param account    the downloaded user information
         */
        void onAccountLoaded(FullAccount account);

        /**
         * called if the user information download fails
         * @param exception  the exception that occurred during download
         */
        void onAccountError(Exception exception);
    }
}
