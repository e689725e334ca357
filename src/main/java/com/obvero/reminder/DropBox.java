/*
 * Runs Dropbox sign-in or a file upload, depending on which boolean extra the launching intent
 * carries. Each creation builds a fresh app-folder session. The "authentication" path hands
 * control to the Dropbox sign-in flow. When the user comes back, onResume finishes the handshake,
 * saves the key and secret through SettingsStore, returns RESULT_OK and closes. The "upload" path
 * restores that saved pair into the session, lists the files in the app's "/COLReminder" directory
 * and passes them to DropboxUploadTask.
 */
package com.obvero.reminder;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.obvero.reminder.helper.AppHelper;
import com.obvero.reminder.helper.FileHelper;
import com.obvero.reminder.utilities.SettingsStore;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.util.ArrayList;

public class DropBox extends FragmentActivity
{
    private final String tag = "DropBox";
    /**
     * APP_FOLDER limits the session to the app's own folder in the user's Dropbox rather than the
     * whole account.
     */
    private static final Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;
    ArrayList<String> files;
    SettingsStore prefs;
    private DropboxAPI<AndroidAuthSession> dropboxApi;
    AppHelper helper;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        helper = new AppHelper(this);
        helper.setupActivity(getBaseContext(), this);
        super.onCreate(savedInstanceState);

        prefs = new SettingsStore(getApplicationContext());

        AppKeyPair appKeys = new AppKeyPair("DROPBOX_APP_KEY", "DROPBOX_APP_SECRET");
        // Both branches and onResume use this one session, so the state that startAuthentication
        // leaves behind is what onResume checks.
        AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
        dropboxApi = new DropboxAPI<>(session);

        Bundle extras = getIntent().getExtras();

        // Without extras, neither authentication nor upload starts.
        if (extras != null)
        {
            // Request Authentication
            if (extras.containsKey("authentication") && extras.getBoolean("authentication"))
            {
                dropboxApi.getSession().startAuthentication(DropBox.this);
            }

            // Initiate Upload
            else if (extras.containsKey("upload") && extras.getBoolean("upload"))
            {
                // Uses the key and secret that onResume saved after an earlier authentication run.
                AccessTokenPair authToken = buildTokenPair();

                dropboxApi.getSession().setAccessTokenPair(authToken);
                FileHelper fileHelper = new FileHelper();

                files =  fileHelper.getFileList(fileHelper.getDirectoryPath("/COLReminder", DropBox.this));

                // Get All Files to upload
                File dir = new File(fileHelper.getDirectoryPath("/COLReminder", DropBox.this));
                // The upload task gets the empty string as its third argument, along with this
                // file list.
                ArrayList<String> filesIn = fileHelper.listFiles(dir);

                // Init Task to Upload files
                new DropboxUploadTask(DropBox.this, DropBox.this, dropboxApi, "", filesIn).execute();
            }
        }
    }

    public void close()
    {
        this.finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume, but only a session that reports a successful sign-in gets past
        // this check.
        if (dropboxApi != null && dropboxApi.getSession().authenticationSuccessful())
        {
            try
            {
                // Receive Auth Token
                dropboxApi.getSession().finishAuthentication();
                AccessTokenPair authToken = dropboxApi.getSession().getAccessTokenPair();
                // These are the values that buildTokenPair later reads back for the upload branch.
                prefs.storeDropboxToken(authToken.key, authToken.secret);
                setResult(RESULT_OK);
                finish();

            }
            catch (IllegalStateException e)
            {
                // A failed handshake returns RESULT_CANCELED, so the caller can tell it apart from
                // a successful sign-in.
                Log.i("COL Reminder DbAuthLog", "Error authenticating", e);
                setResult(RESULT_CANCELED);
                finish();

            }
        }

    }

    private AccessTokenPair buildTokenPair()
    {
        return new AccessTokenPair(prefs.getDropboxTokenKey(), prefs.getDropboxTokenSecret());
    }
}
