package app.backup;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.SearchMatch;
import com.dropbox.core.v2.files.SearchResult;

import java.util.Date;

/**
 * This task retrieves the date of the last backup. It quickly runs in the backgound and
 * notifies the specified listener.
 * A Dropbox client is needed to retrieve the date.
 */
public class LastBackupDateTask extends AsyncTask<Void, Void, Date>{
    // the dropbox client we need to retrieve the date
    private final DbxClientV2 client;

    // the listener to notify about the result
    private final LastBackupDateListener listener;

    // the exception that occurred during the retrieval of the database information
    private Exception error;


    /**
     * creates a new task that loads the date of the last backup
     * @param client    the Dropbox client that is used to access the cloud storage in the right way
     * @param listener  the listener that should be notified once the task has finished
     */
    public LastBackupDateTask(DbxClientV2 client, LastBackupDateListener listener) {
        // save the parameters
        this.client = client;
        this.listener = listener;
    }

    /**
     * The backup is looked up by the name "data.zip", the same name DropboxBackupTask uploads to
     * the root.
     */
    @Override
    protected Date doInBackground(Void... params) {
        try {
            // try to get the last backup date
            SearchResult listing = client.files().search("", "data.zip");
            // Only a file entry at the root path is read. A listing without it returns null without
            // setting error.
            for (SearchMatch match : listing.getMatches()) {
                Metadata metadata = match.getMetadata();
                if (metadata instanceof FileMetadata && "/data.zip".equals(metadata.getPathLower())) {
                    return ((FileMetadata) metadata).getServerModified();
                }
            }

            return null;
        } catch (DbxException e) {
            error = e;

            return null;
        }
    }

    @Override
    protected void onPostExecute(Date date) {
        super.onPostExecute(date);

        // A null date without an error goes to onDateLoaded, so the listener has to accept null
        // when no backup exists. Only a DbxException leads to onDateError.
        if(error != null) {
            // failed
            listener.onDateError(error);
        } else {
            listener.onDateLoaded(date);

            // done
        }
    }

    /**
     * an interface that defines the listener for the result of the LastBackupDateTask. The listener will be prompted
     * on both success and failure
     */
    public interface LastBackupDateListener {
        /**
         * called if the retrieval failed due to the specified exception
         * @param e  the exception that occurred
         */
        void onDateError(Exception e);

        /**
         * called when the retrieval succeeded. This means that the date of the last backup is successfully loaded
         * @param lastBackup the date of the last backup
         */
        void onDateLoaded(Date lastBackup);
    }
}
