/*
 * Backs up or restores the app's database, preferences file and the local ".media" and ".thumb"
 * image folders to Google Drive or Dropbox, as an AsyncTask. doInBackground first lists the images
 * on both sides and compares them by file name to decide what to transfer and what to delete. It
 * then moves the database, the preferences and the images, and finally removes files that no
 * longer have a counterpart on the source side. Progress goes through the shared progress array to
 * a ProgressDialog unless silent mode is on. The outcome reaches Callback in onPostExecute or
 * onCancelled, and a successful restore also starts RescheduleAllRemindersService.
 */
package com.obvero.reminder.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.obvero.reminder.R;
import com.obvero.reminder.helper.BackupPathHelper;
import com.obvero.reminder.helper.COLFiles;
import com.obvero.reminder.helper.COLTools;
import com.obvero.reminder.services.RescheduleAllRemindersService;
import com.obvero.reminder.utilities.COLBackupV2;
import com.obvero.reminder.utilities.COLLog;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.SearchResult;
import com.dropbox.core.v2.files.WriteMode;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements GoogleDriveApi.Callback because it hands itself to GoogleDriveApi when a Google Drive
 * run starts.
 */
public class CloudBackupTask extends AsyncTask<Void, String, Boolean> implements GoogleDriveApi.Callback {
    private final String TAG = "CloudBackupTask";

    /**Mode-Constants**/
    public static final int M_BACKUP = 0;
    /**
     * mode decides the direction of every step: M_BACKUP uploads, and any other value takes the
     * restore branches.
     */
    public static final int M_RESTORE = 1;
    /**API-Constants**/
    public static final int API_GOOGLE_DRIVE = 0;
    public static final int API_DROPBOX = 1;
    /** API-Names **/
    private static final String API_NAME_GOOGLE_DRIVE = "Google Drive";
    private static final String API_NAME_DROPBOX = "DropBox";

    /** private Class-Member **/
    private final int apiType;
    private final int mode;
    /**
     * Shown in the "deleting from" progress messages and passed to onUploadComplete or
     * onDownloadComplete.
     */
    private final String cloudName;
    private final Callback mCallback;
    private final Context context;
    private final BackupPathHelper backupPathHelper;
    private GoogleApiClient googleApiClient;
    /**
     * Created only in onPreExecute and only when not silent; onProgressUpdate and onPostExecute
     * use it only under the same condition.
     */
    private ProgressDialog progressDialog;
    private boolean isSilentMode = false;
    /**
     * Total number of steps, used as the dialog maximum; currentFileCount is raised by one per
     * step toward it.
     */
    private int filesCount;
    private int currentFileCount;
    /**
     * Reused for every publishProgress call: [0] is the step count as a string ("-1" while
     * preparing), [1] is the message.
     */
    private final String[] progress = new String[2];
    private final COLLog log;
    private DbxClientV2 dbxClientV2;
    /**
     * The last error seen; onPostExecute reports it even when doInBackground returned true.
     */
    private Exception mException;
    private GoogleDriveApi googleDriveApi;

    /**
     * For Dropbox the client is fetched right here on the calling thread, and DropBoxApi may start
     * the OAuth flow if no token is stored yet.
     */
    public CloudBackupTask(Context context, Callback callback, int apiType, int mode){
        super();
        this.apiType = apiType;
        this.mode = mode;
        this.context = context;
        this.log = new COLLog(context);
        this.dbxClientV2 = null;

        if (apiType == API_DROPBOX) {
            cloudName = API_NAME_DROPBOX;
            DropBoxApi dropBoxApi = new DropBoxApi(context);
            dbxClientV2 = dropBoxApi.getDbxClientV2();
        } else if (apiType == API_GOOGLE_DRIVE) {
            cloudName = API_NAME_GOOGLE_DRIVE;
        } else {
            cloudName = "Not supported cloud!";
        }
        this.mCallback = callback;
        this.backupPathHelper = new BackupPathHelper(context);
    }

    /**
     * Must be called before execute for Google Drive; without it doInBackground stops at once with
     * "Google API Client not set".
     */
    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        this.googleApiClient = googleApiClient;
    }

    /**
     * Set this before execute, because onPreExecute only builds the dialog when silent mode is off
     * and the later dialog calls rely on that same flag.
     */
    public void setSilentMode(boolean silent) {
        this.isSilentMode = silent;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!isSilentMode) {
            progressDialog = new ProgressDialog(this.context);
            String msg;
            if (mode == M_BACKUP) {
                msg = context.getString(R.string.preparing_upload);
            } else {
                msg = context.getString(R.string.preparing_download);
            }
            progressDialog.setMessage(msg);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Cancelling the dialog calls cancel(true). Worker loops see it through
            // checkIfCancelled, and onCancelled then runs in place of onPostExecute.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            progressDialog.show();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Counts the two fixed steps, database and preferences, in filesCount.
        final int roundFactor = 2; // Datenbank, Einstellungen

        if (apiType == API_GOOGLE_DRIVE) {
            if (googleApiClient == null) {
                mException = new Exception("Google API Client not set");
                log.e(TAG, "Google API Client not set - call setGoogleApiClient before start");
                return false;
            }
            // The folder is created before any listing, so the later getFiles calls have a backup
            // folder to look in.
            googleDriveApi = new GoogleDriveApi(context, googleApiClient, this);
            googleDriveApi.createBackupFolder();
        }

        // "-1" marks the counting phase. onProgressUpdate sets the dialog maximum only on a count
        // of 0, so the maximum is not set yet here.
        progress[0] = "-1";
        if (mode == M_BACKUP) {
            progress[1] = context.getString(R.string.calculating_files_to_upload);
        } else {
            progress[1] = context.getString(R.string.calculating_files_to_download);
        }
        publishProgress(progress);

        /** Erleichtert mir den Zugriff auf Bild und Thumbnailpfade**/
        COLFiles files = new COLFiles(context);
        HashMap<String, File> hashMapLoadeThumb;
        HashMap<String, File> hashMapLoadeMedia;
        ArrayList<String> fileListDropBoxOrGoogleDriveMedia;
        ArrayList<String> fileListDropBoxOrGoogleDriveThumb;
        ArrayList<String> fileListDropBoxOrGoogleDriveMediaForDelete;
        ArrayList<String> fileListDropBoxOrGoogleDriveThumbForDelete;
        HashMap<String, File> fileMapLocalForDeleteThumb;
        HashMap<String, File> fileMapLocalForDeleteMedia;

        //Hole alle bestehenden Thumbs (1) und Medien (0) local
        hashMapLoadeThumb = files.getAndAddPictures(new HashMap<String, File>(), 1);
        hashMapLoadeMedia = files.getAndAddPictures(new HashMap<String, File>(), 0);

        //Media und Thumbs auf Google Drive oder DropBox
        if (apiType == API_GOOGLE_DRIVE) {
            fileListDropBoxOrGoogleDriveMedia = googleDriveApi.getFiles(".media");
            fileListDropBoxOrGoogleDriveThumb = googleDriveApi.getFiles(".thumb");
        } else {    // DropBox
            // On a Dropbox listing error the list comes back null with mException set, and the
            // run ends.
            fileListDropBoxOrGoogleDriveMedia = getDropBoxFiles(".media");
            fileListDropBoxOrGoogleDriveThumb = getDropBoxFiles(".thumb");
            if (fileListDropBoxOrGoogleDriveMedia == null || fileListDropBoxOrGoogleDriveThumb == null) {
                return false;
            }
        }

        //Files zum löschen am Ende
        fileListDropBoxOrGoogleDriveMediaForDelete = new ArrayList<>();
        fileListDropBoxOrGoogleDriveThumbForDelete = new ArrayList<>();

        fileMapLocalForDeleteMedia = new HashMap<>();
        fileMapLocalForDeleteThumb = new HashMap<>();


        //Wenn schreiben habe ich alle bestehenden auf GoogleDrive oder DropBox, welche nicht in meinen hashMaps liegen
        if (mode == M_BACKUP) {
            fileListDropBoxOrGoogleDriveMediaForDelete = compareForDeleteCloud(hashMapLoadeMedia, fileListDropBoxOrGoogleDriveMedia);
            fileListDropBoxOrGoogleDriveThumbForDelete = compareForDeleteCloud(hashMapLoadeThumb, fileListDropBoxOrGoogleDriveThumb);

            // The compare helpers return null only when cancelled.
            if (fileListDropBoxOrGoogleDriveMediaForDelete == null || fileListDropBoxOrGoogleDriveThumbForDelete == null) {
                return false;
            }

            hashMapLoadeThumb = compareLocalCloud(hashMapLoadeThumb, fileListDropBoxOrGoogleDriveThumb);
            hashMapLoadeMedia = compareLocalCloud(hashMapLoadeMedia, fileListDropBoxOrGoogleDriveMedia);

            if (hashMapLoadeThumb == null || hashMapLoadeMedia == null) {
                return false;
            }

            //Datenbank 1, Einstellungen 1
            filesCount = hashMapLoadeThumb.size() + hashMapLoadeMedia.size()
                    + fileListDropBoxOrGoogleDriveMediaForDelete.size() + fileListDropBoxOrGoogleDriveThumbForDelete.size() + roundFactor;
        } else {
            // Example for a restore: local {a, b} and cloud [b, c]. compareForDeleteLocal yields
            // {a}, which is deleted locally, and compareCloudLocal yields [c], which is
            // downloaded.
            fileMapLocalForDeleteThumb = compareForDeleteLocal(hashMapLoadeThumb, fileListDropBoxOrGoogleDriveThumb);
            fileMapLocalForDeleteMedia = compareForDeleteLocal(hashMapLoadeMedia, fileListDropBoxOrGoogleDriveMedia);

            if (fileMapLocalForDeleteThumb == null || fileMapLocalForDeleteMedia == null) {
                return false;
            }

            fileListDropBoxOrGoogleDriveMedia = compareCloudLocal(hashMapLoadeMedia, fileListDropBoxOrGoogleDriveMedia);
            fileListDropBoxOrGoogleDriveThumb = compareCloudLocal(hashMapLoadeThumb, fileListDropBoxOrGoogleDriveThumb);

            if (fileListDropBoxOrGoogleDriveMedia == null || fileListDropBoxOrGoogleDriveThumb == null) {
                return false;
            }
            //Datenbank 1, Einstellungen 1
            filesCount = fileListDropBoxOrGoogleDriveMedia.size()
                    + fileListDropBoxOrGoogleDriveThumb.size() +
                    fileMapLocalForDeleteMedia.size() +
                    fileMapLocalForDeleteThumb.size() + roundFactor;
        }


        log.i(TAG, "FilesCount: " + filesCount);
        // The first publish after this carries "0", which makes onProgressUpdate set the dialog
        // maximum to filesCount.
        currentFileCount = 0;
        progress[0] = String.valueOf(currentFileCount);


        //Datenbank kopieren/Zurückspielen
        Uri uriDB = backupPathHelper.getUriDB();
        if (mode == M_BACKUP) {
            progress[1] = context.getString(R.string.upload_database);
            publishProgress(progress);
            if (apiType == API_GOOGLE_DRIVE) {
                googleDriveApi.uploadFile(uriDB.toString(), "data", null);
            } else {  //DropBox
                // The database is stored at the cloud root under the name "data"; uploadFile adds
                // the leading "/".
                uploadFile(uriDB.toString(), "data");
            }
        } else {
            progress[1] = context.getString(R.string.download_database);
            publishProgress(progress);
            if (apiType == API_GOOGLE_DRIVE) {
                googleDriveApi.downloadFile(uriDB.toString(), "data", null);
            } else {
                // An empty Dropbox folder makes downloadFile fetch "/data" and write it straight
                // to the database path.
                downloadFile("", uriDB.toString(), "data");
            }
        }
        // Cancellation is checked only between steps, so a transfer that has started runs to its
        // end.
        if (checkIfCancelled()) return false;

        progress[0] = String.valueOf(++currentFileCount);

        //Einstellungen kopieren
        Uri uriPreference = backupPathHelper.getUriPreference();
        if (mode == M_BACKUP) {
            progress[1] = context.getString(R.string.upload_preferences);
            publishProgress(progress);
            if (apiType == API_GOOGLE_DRIVE) {
                // On Google Drive a failed preferences upload ends the run with false.
                if (!googleDriveApi.uploadFile(uriPreference.toString(), backupPathHelper.getPREF_NAME(), null)) {
                    return false;
                }
            } else { // DropBox
                uploadFile(uriPreference.toString(), backupPathHelper.getPREF_NAME());
            }
        } else {
            progress[1] = context.getString(R.string.download_preferences);
            publishProgress(progress);
            if (apiType == API_GOOGLE_DRIVE) {
                if (!googleDriveApi.downloadFile(uriPreference.toString(), backupPathHelper.getPREF_NAME(), null)) {
                    // A failed preferences restore is recorded but the run goes on with the
                    // images; because mException is set, onPostExecute then reports onError.
                    mException = new Exception("Preferences couldn't be restored!");
                }
            } else { // DropBox
                // For this name downloadFile writes to a temp file and restores it through
                // COLBackupV2, so the local path is not used as the target.
                if (!downloadFile("", uriPreference.toString(), backupPathHelper.getPREF_NAME())) {
                    mException = new Exception("Preferences couldn't be restored!");
                }
            }
        }


        if (checkIfCancelled()) return false;

        if (mode == M_BACKUP) {
            //Alle Mediums hochladen
            if (!uploadFilesToCloud(hashMapLoadeMedia, ".media") ||
                    !uploadFilesToCloud(hashMapLoadeThumb, ".thumb")) {
                return false;
            }
        } else {
            //Alle Mediums herunterladen
            if (!downloadFilesFromCloud(fileListDropBoxOrGoogleDriveMedia, ".media") ||
                    !downloadFilesFromCloud(fileListDropBoxOrGoogleDriveThumb, ".thumb")) {
                return false;
            }
        }


        Boolean result = true;
        if (mode == M_BACKUP) {
            //Jetzt bin ich mit dem Hochladen fertig - die nicht mehr benötigten Medien löschen
            result = deleteFilesOnCloud(fileListDropBoxOrGoogleDriveMediaForDelete, ".media") &&
                    deleteFilesOnCloud(fileListDropBoxOrGoogleDriveThumbForDelete, ".thumb");

        } else {
            //Lösche alle datein die nicht aus der Cloud geladen wurden diese sollten Lokal eigentlich nicht existieren
            result = deleteFilesLocally(fileMapLocalForDeleteMedia) && deleteFilesLocally(fileMapLocalForDeleteThumb);
        }
        // Moves the counter to the total, so the bar shows full whatever count the steps reached.
        currentFileCount = filesCount;
        progress[0] = String.valueOf(currentFileCount);
        if (mode == M_BACKUP) {
            progress[1] = context.getString(R.string.upload_finished);
        } else {
            progress[1] = context.getString(R.string.download_finished_and_restoring);
        }
        publishProgress(progress);

        // onPostExecute judges success by mException and null, so a false here without a recorded
        // exception still leads to the completion callback.
        return result;
    }


    /**
     * Runs on the worker thread. The callback learns of the cancellation in onCancelled.
     */
    private boolean checkIfCancelled() {
        if (isCancelled()) {
            mException = new Exception("Cancelled");
            return true;
        }
        return false;
    }


    /**
     * Returns the local entries whose names are not in the cloud list; these are the files to
     * upload. A clone is returned, so the caller's map stays untouched, and null means cancelled.
     * fileList.contains is a linear scan for each entry.
     */
    private HashMap<String, File> compareLocalCloud(HashMap<String, File> hashMap, ArrayList<String> fileList) {
        //Ich habe nun in meiner Arraylist alle Thumbs welche auf DropBox bestehen
        //diese Liste em einfachsten, jedes Bild, welches in dropBox
        //existiert bei den local zu löschen.
        //gebrauchte dateinamen sollen nicht mehr zum Hinzufügen vorhanden sein
        //Um nicht beim replace exeptions zu kriegen
        HashMap<String, File> fileListForUpload = (HashMap<String, File>) hashMap.clone();

        for (Map.Entry<String, File> entrySet : hashMap.entrySet()) {
            if (checkIfCancelled()) return null;
            if (fileList.contains(entrySet.getKey())) {
                fileListForUpload.remove(entrySet.getKey());
            }
        }
        return fileListForUpload;
    }


    /**
     * Returns the cloud names with no local key; these are the files to download. The list is
     * cloned before removing because fileList is the one being iterated, and null means cancelled.
     */
    private ArrayList<String> compareCloudLocal(HashMap<String, File> hashMap,
                                                ArrayList<String> fileList) {
        ArrayList<String> fileListForDowndload =
                (ArrayList<String>) fileList.clone();

        for (String fileName : fileList) {
            if (checkIfCancelled()) return null;

            if (hashMap.containsKey(fileName))
                fileListForDowndload.remove(fileName);
        }
        //Es sind nun alle gemeinsamen dateinamen gelöscht, diese
        //Existieren auf Media oder Thumb bereits - da Name gleich --> daher nicht
        //nochmal tun
        return fileListForDowndload;
    }

    /**
     * Tries every file even after a failure and returns false if any one failed. The Dropbox path
     * is folder + "/" + name, for example ".media/x.jpg", which uploadFile turns into
     * "/.media/x.jpg". Google Drive takes the folder as its own argument.
     */
    private boolean uploadFilesToCloud(HashMap<String, File> hashMap, String cloudSubFolderName) {
        boolean result = true;
        for (Map.Entry<String, File> file : hashMap.entrySet()) {
            if (checkIfCancelled()) return false;
            progress[0] = String.valueOf(++currentFileCount);
            progress[1] = context.getString(R.string.uploading_image) + " " + file.getKey();
            publishProgress(progress);
            if (apiType == API_GOOGLE_DRIVE) {
                if (!googleDriveApi.uploadFile(file.getValue().getPath(), file.getKey(), cloudSubFolderName)) {
                    result = false;
                }
            } else {    // Drop_Box
                if (!uploadFile(file.getValue().getPath(), cloudSubFolderName + "/" + file.getKey())) {
                    result = false;
                }
            }
        }
        return result;
    }

    private boolean downloadFilesFromCloud(ArrayList<String> fileList, String localSubFolerName) {
        boolean result = true;
        //erstelle das Verzeichnis wenn notwendig
        Uri uriLocalFolder = Uri.withAppendedPath(backupPathHelper.getUriInternalSDCard(), localSubFolerName);
        // The local folder is created only when there is something to download.
        if (fileList.size() > 0) new File(uriLocalFolder.getPath()).mkdirs();
        for (String fileName : fileList) {
            if (checkIfCancelled()) return false;
            progress[0] = String.valueOf(++currentFileCount);
            progress[1] = context.getString(R.string.download_image) + " " + fileName;
            publishProgress(progress);
            if (apiType == API_GOOGLE_DRIVE) {
                if (!googleDriveApi.downloadFile(uriLocalFolder.getPath() + "/" + fileName, fileName, localSubFolerName)) {
                    result = false;
                }
            } else {    // DropBox
                // Passing the subfolder as dropBoxPath makes downloadFile read "/.media/name" and
                // write to "<folder path>/name".
                if (!downloadFile(localSubFolerName, uriLocalFolder.getPath(), fileName)) {
                    result = false;
                }
            }
        }
        return result;
    }


    /**
     * OVERWRITE replaces a remote file of the same name, which every backup needs for "data" and
     * the preferences. The input stream is closed by try-with-resources, and a failure is stored
     * in mException.
     */
    private boolean uploadFile(String local, String remote) {
        try (InputStream in = new FileInputStream(local)) {
            dbxClientV2.files().uploadBuilder("/" + remote).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
            log.i(TAG, "Uploaded file " + remote);
            return true;
        } catch (DbxException | IOException e) {
            mException = e;
            log.e(TAG, "Exception on Upload!", e);
            return false;
        }
    }

    /**
     * The destination depends on fileName. "data" writes to localPath itself; the preferences name
     * writes to a temp file that is then restored; any other name writes to localPath + "/" +
     * fileName. The remote path is "/" + fileName for an empty dropBoxPath, otherwise "/" +
     * dropBoxPath + "/" + fileName.
     */
    private boolean downloadFile(String dropBoxPath, String localPath, String fileName) {
        FileOutputStream outputStream;
        File preferenceFile = null;

        try {
            //Datenbank abspeichern
            switch (fileName) {
                case "data":
                    outputStream = new FileOutputStream(localPath);
                    break;
                // The temp-file restore runs only when the name passed in equals this literal
                // exactly.
                case "com.obvero.reminder_preferences.xml":
                    //Lege temporäre datei an da wir nur so die einstellungen wiederherstellen können
                    preferenceFile = File.createTempFile("com.obvero.reminder_preferences.xml", "xml");
                    outputStream = new FileOutputStream(preferenceFile);
                    break;
                //Bilder im lokalen Ordner ablegen
                default:
                    outputStream = new FileOutputStream(localPath + "/" + fileName);
            }

            if(dropBoxPath.length() > 0){
                dropBoxPath = "/" + dropBoxPath;
            }

            try {
                dbxClientV2.files().downloadBuilder(dropBoxPath + "/" + fileName).start().download(outputStream);
            } finally {
                // The stream is closed before the temp file is read back for the restore.
                outputStream.close();
            }

            // Schreibe Preferences zurück
            if (fileName.equals("com.obvero.reminder_preferences.xml")) {
                if (preferenceFile == null) {
                    mException = new Exception("PreferenceRestoreException");
                    return false;
                }
                COLBackupV2 colBackupV2 = new COLBackupV2(context);
                // A false from restoreSharedPref returns false without setting mException.
                if (!colBackupV2.restoreSharedPref(new FileInputStream(preferenceFile))) {
                    return false;
                }
            }
            return true;
        } catch (IOException | DbxException e) {
            mException = e;
            log.e(TAG, "Exception on Download file " + fileName + " and localPath " + localPath + " and dropBoxPath " + dropBoxPath, e);
            return false;
        }

    }

    private boolean deleteFileDropBox(String subRemoteFolder, String file) {
        try {
            // Builds "/folder/file", for example "/.thumb/x.jpg".
            dbxClientV2.files().delete("/" + subRemoteFolder + "/" + file);
            log.i(TAG, "Deleted file " + file + " in folder " + subRemoteFolder);
            return true;
        } catch (DbxException e) {
            mException = e;
            log.e(TAG, "Exception on Delete!",e);
            return false;
        }
    }

    private boolean deleteFileLocal(File file) {
        // File.delete reports failure by returning false, not by throwing, and a missing file also
        // gives false.
        return file.delete();
    }

    /**
     * Same rule as compareCloudLocal: it keeps the cloud names that have no local file. In a
     * backup these are removed from the cloud after the upload.
     */
    private ArrayList<String> compareForDeleteCloud(HashMap<String, File> hashMap, ArrayList<String> fileList) {
        ArrayList<String> filesToBeDeletedLater =
                (ArrayList<String>) fileList.clone();

        for (String fileName : fileList) {
            if (checkIfCancelled()) return null;

            if (hashMap.containsKey(fileName))
                filesToBeDeletedLater.remove(fileName);
        }
        return filesToBeDeletedLater;
    }


    /**
     * Keeps the local entries whose names are not in the cloud; in a restore these files are
     * deleted from the device.
     */
    private HashMap<String, File> compareForDeleteLocal(HashMap<String, File> hashMap, ArrayList<String> fileList) {
        //Ich habe nun in meiner Arraylist alle Thumbs welche auf DropBox bestehen
        //diese Liste em einfachsten, jedes Bild, welches in dropBox
        //existiert bei den local zu löschen.
        HashMap<String, File> fileListForUpload = (HashMap<String, File>) hashMap.clone();

        for (Map.Entry<String, File> entrySet : hashMap.entrySet()) {
            if (checkIfCancelled()) return null;
            if (fileList.contains(entrySet.getKey())) {
                fileListForUpload.remove(entrySet.getKey());
            }
        }
        return fileListForUpload;
    }

    /**
     * Goes on after a failed delete and returns false if any one failed; the Google Drive path
     * gets the folder and name separately.
     */
    private boolean deleteFilesOnCloud(ArrayList<String> fileList, String folder) {
        boolean result = true;
        for (String fileName : fileList) {
            if (checkIfCancelled()) return false;
            progress[0] = String.valueOf(++currentFileCount);
            progress[1] = String.format(context.getString(R.string.deleting_image_from), fileName, cloudName);
            publishProgress(progress);
            if (apiType == API_GOOGLE_DRIVE) {
                if (!googleDriveApi.checkAndDeleteFile(folder, fileName)) {
                    result = false;
                }
            } else {    // DropBox
                if (!deleteFileDropBox(folder, fileName)) {
                    result = false;
                }
            }
        }
        return result;
    }

    private boolean deleteFilesLocally(HashMap<String, File> fileMap) {
        boolean result = true;
        for (Map.Entry<String, File> entry : fileMap.entrySet()) {
            if (checkIfCancelled()) return false;
            progress[0] = String.valueOf(++currentFileCount);
            progress[1] = String.format(context.getString(R.string.deleting_image_from), entry.getKey(), context.getString(R.string.locally));
            publishProgress(progress);
            // A failed local delete makes the result false but sets no mException.
            if (!deleteFileLocal(entry.getValue())) result = false;
        }

        return result;
    }

    /**
     * Returns the entry names of "/" + subFolder. The folder is created and an empty list returned
     * when the search finds nothing. A Dropbox error returns null.
     */
    private ArrayList<String> getDropBoxFiles(String subFolder) {
        ArrayList<String> list = new ArrayList<>();

        try {
            // Prüfe, ob Ordner existiert
            SearchResult searchResult = dbxClientV2.files().search("", subFolder.substring(1));
            if (searchResult.getMatches().size() == 0) {
                // Erzeuge Ordner
                log.i(TAG, "Folder " + subFolder + " does not exist. Will be created.");
                dbxClientV2.files().createFolder("/" + subFolder);
            } else {
                ListFolderResult listing = dbxClientV2.files().listFolder("/" + subFolder);
                for (Metadata metadata : listing.getEntries()) {
                    list.add(metadata.getName());
                }
                // Dropbox pages its listings; the cursor is followed until getHasMore is false, so
                // all entries are collected.
                while (listing.getHasMore()) {
                    listing = dbxClientV2.files().listFolderContinue(listing.getCursor());
                    for (Metadata metadata : listing.getEntries()) {
                        list.add(metadata.getName());
                    }
                }
            }
        } catch (DbxException e) {
            log.e(TAG, "Exception on listFolder", e);
            mException = e;
            // null, so the caller doesn't take the folder for empty.
            return null;
        }
        return list;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (!isSilentMode && progressDialog != null && progressDialog.isShowing()) {
            // Verifiziere ZugehÃ¶rigkeit zu Activity um Leak zu verhindern
            if (new COLTools(context).isActivityFinished()) {
                progressDialog = null;
                return;
            } else {
                progressDialog.dismiss();
            }
        }
        // mException wins over the result, so any recorded error is reported even if the returned
        // value was true.
        if (mException != null) {
            mCallback.onError(mException);
        } else if (result == null) {
            mCallback.onError(null);
        } else if (mode == M_BACKUP) {
            mCallback.onUploadComplete(cloudName);
        } else {
            mCallback.onDownloadComplete(cloudName);
            //Plane alle Erinnerungen neu ein
            Intent intent = new Intent(context, RescheduleAllRemindersService.class);
            context.startService(intent);
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        // Always reports a new "Cancelled" exception, whatever mException holds.
        mCallback.onError(new Exception("Cancelled"));
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        log.i(TAG, "ProgressUpdate: " + values[1]);
        if (!isSilentMode) {
            // A count of 0 comes only at the start of the transfers, so the maximum is set there;
            // this update is also logged in silent mode.
            int count = Integer.valueOf(values[0]);
            if (count == 0) {
                progressDialog.setMax(filesCount);
            }
            progressDialog.setMessage(values[1]);
            progressDialog.setProgress(count);
        }
    }

    @Override
    public void onGoogleDriveError(String msg){}

    /**
     * All callbacks arrive on the UI thread.
     */
    public interface Callback{
        void onDownloadComplete(String APIName);
        void onUploadComplete(String APIName);
        /**
         * e is null when doInBackground returned null without a recorded exception.
         */
        void onError(Exception e);
    }
}
