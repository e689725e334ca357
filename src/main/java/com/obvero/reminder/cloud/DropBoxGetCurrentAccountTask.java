/*
 * Fetches the signed-in Dropbox account on a worker thread and hands it to Callback on the UI
 * thread. A DbxException is kept and reported through onError; otherwise onComplete receives the
 * account.
 */
package com.obvero.reminder.cloud;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

public class DropBoxGetCurrentAccountTask extends AsyncTask<Void, Void, FullAccount> {

    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    private Exception mException;

    public interface Callback{
        void onComplete(FullAccount result);
        void onError(Exception e);
    }

    public DropBoxGetCurrentAccountTask(DbxClientV2 mDbxClient, Callback callback){
        super();
        this.mDbxClient = mDbxClient;
        this.mCallback = callback;
    }


    @Override
    protected FullAccount doInBackground(Void... params) {
        try{
            // This network call is why the work runs in doInBackground rather than on the UI
            // thread.
            return mDbxClient.users().getCurrentAccount();
        } catch (DbxException e) {
            mException = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(FullAccount account) {
        super.onPostExecute(account);
        // The exception, not a null account, decides which callback runs.
        if(mException != null){
            mCallback.onError(mException);
        }else{
            mCallback.onComplete(account);
        }
    }
}
