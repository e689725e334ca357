/*
 * Looks up when the Dropbox backup database file "data" was last changed on the server, off the UI
 * thread. doInBackground searches for the name and returns the modification date of the first
 * matching file. onPostExecute sends either the recorded exception or the date, which may be null,
 * to Callback.
 */
package com.obvero.reminder.cloud;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.SearchMatch;
import com.dropbox.core.v2.files.SearchResult;

import java.util.Date;

public class DropBoxGetCurrentBackupDateTask extends AsyncTask<Void, Void, Date> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;

    public DropBoxGetCurrentBackupDateTask(DbxClientV2 dbxClientV2, Callback callback){
        super();
        this.mDbxClient = dbxClientV2;
        this.mCallback = callback;
    }


    public interface Callback{
        void onCompleteBackupDate(Date result);
        void onErrorBackupDate(Exception e);
    }

    @Override
    protected Date doInBackground(Void... voids) {
        Date result = null;

        try {
            // The first search match that is a file named "data" is used.
            SearchResult searchResult = mDbxClient.files().search("", "data");

            for (SearchMatch searchMatch : searchResult.getMatches()) {
                Metadata meta = searchMatch.getMetadata();
                // Requires an exact name and a file, because the search can also match folders and
                // names that only contain "data".
                if (meta instanceof FileMetadata && "data".equals(meta.getName())) {
                    FileMetadata fileMetadata = (FileMetadata) meta;
                    // The server time is used because it marks when the backup reached Dropbox.
                    result = fileMetadata.getServerModified();
                    break;
                }
            }
        } catch (DbxException e) {

            mException = e;
        }

        // Stays null when nothing matched or when the search threw an exception.
        return result;
    }

    @Override
    protected void onPostExecute(Date result) {
        super.onPostExecute(result);

        if(mException != null){
            mCallback.onErrorBackupDate(mException);
        }else{
            // A null date here means no file named "data" was found, not an error.
            mCallback.onCompleteBackupDate(result);
        }
    }


}
