package com.obvero.reminder.cloud;

import android.content.Context;

import com.obvero.reminder.utilities.COLPreferences;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Keeps the Dropbox token in COLPreferences and builds one client per instance on first use.
 */
public class DropBoxApi{

    private DbxClientV2 dbxClientV2;
    private Context context;
    private COLPreferences pref;

    public DropBoxApi(Context context){
        this.context = context;
        this.pref = new COLPreferences(context);
    }


    public void startOAuth2Authentication(Context context){
        Auth.startOAuth2Authentication(context, "YOUR_DROPBOX_APP_KEY");
    }

    /**
     * Returns the stored key. If none is stored, a token from a finished Auth flow is saved with
     * an empty secret. Otherwise the flow is started and the still-empty stored key is returned.
     */
    public String getOAuth2Token(){
        //Prüfe, ob bereits ein Key gespeichert wurde
        String key;
        if(pref.getDropBoxKey().length() == 0){
            //Hole Token vom Auth-Object wenn nicht vorhanden
            key = Auth.getOAuth2Token();
            if(key != null){
                //Da noch kein Secret besteht, senden wir ""
                pref.setDropBoxKeys(key, "");
                return key;
            }
            //Key nicht gefunden --> weiterleiten
            Auth.startOAuth2Authentication(context, "YOUR_DROPBOX_APP_KEY");
        }

        //Keys vorhanden, Key zurückgeben
        key = pref.getDropBoxKey();
        return key;
    }

    /**
     * The client is created once and cached; a client built from an empty token is not cached.
     */
    public DbxClientV2 getDbxClientV2(){
        if(dbxClientV2 == null) {
            DbxRequestConfig config = DbxRequestConfig.newBuilder("COLReminder").build();
            String token = getOAuth2Token();
            DbxClientV2 client = new DbxClientV2(config, token);
            if(token.length() == 0) {
                return client;
            }
            dbxClientV2 = client;
        }
        return dbxClientV2;
    }
}
