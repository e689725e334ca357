/*
 * Wraps blocking Google Drive calls on the app folder: every request is made with await(), so each
 * public method holds its thread until Drive answers. createBackupFolder must run first, because
 * it alone fills the ".media" and ".thumb" folder ids that the upload, download, delete and
 * listing methods use for those names. The name "COLReminder" maps to the app folder itself.
 * Uploads replace the first file with the same title, and downloads copy the first match to a
 * local path or hand the preferences file to COLBackupV2. Query failures in folder setup and in
 * getBackupDate are also passed to the Callback.
 */
package com.obvero.reminder.cloud;

import android.content.Context;

import com.obvero.reminder.utilities.COLBackupV2;
import com.obvero.reminder.utilities.COLLog;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class GoogleDriveApi {
    private final String TAG = "GoogleDriveApi";

    private Context context;
    private GoogleApiClient mGoogleApiClient;
    private Callback mCallback;
    private COLLog log;

    private DriveFolder appFolder;
    /**
     * Stays null until createBackupFolder finds or creates ".media"; callers must run that first
     * before passing ".media" to any method here.
     */
    private DriveId driveIdFolderMedia;
    /**
     * Set only when the ".media" step succeeded, so it stays at its earlier value, null on a first
     * run, if ".media" could not be resolved.
     */
    private DriveId driveIdFolderThumb;

    public GoogleDriveApi(Context context, GoogleApiClient googleApiClient, Callback callback) {
        this.context = context;
        this.mGoogleApiClient = googleApiClient;
        this.mCallback = callback;
        log = new COLLog(context);

        // Fetched once and shared by all queries here; it is the folder behind the "COLReminder"
        // name.
        appFolder = Drive.DriveApi.getAppFolder(mGoogleApiClient);
    }

    public interface Callback {
        void onGoogleDriveError(String message);
    }

    /**
     * Lists only the direct children of the app folder, because the query has no filters, and logs
     * each title and id. The buffer is released afterwards.
     */
    public void logFilesAndFolders() {
        Query query = new Query.Builder().build();
        DriveApi.MetadataBufferResult result = appFolder.queryChildren(mGoogleApiClient, query).await();

        for(Metadata md : result.getMetadataBuffer()) {
            log.i(TAG, "Folder/File " + md.getTitle());
            log.i(TAG, "DriveID " + md.getDriveId());
        }

        result.release();
    }

    public void createBackupFolder() {
        DriveApi.MetadataBufferResult result;
        DriveId driveId;

        // Waits for the sync request to finish before querying, so the listing and folder checks
        // below run only after that request completes.
        Drive.DriveApi.requestSync(mGoogleApiClient).await();

        Query query = new Query.Builder().build();
        result = appFolder.queryChildren(mGoogleApiClient, query).await();

        for(Metadata md : result.getMetadataBuffer()) {
            log.i(TAG, "Folder/File " + md.getTitle());
            log.i(TAG, "DriveID " + md.getDriveId());
        }

        result.release();

        // Check or create folder .media
        driveId = checkOrCreateFolder(appFolder, ".media");
        driveIdFolderMedia = driveId;
        if (driveId == null) {
            log.e(TAG, "Problem creating folder .media");
        } else {
            // Check or create folder .thumb
            driveId = checkOrCreateFolder(appFolder, ".thumb");
            driveIdFolderThumb = driveId;
            if (driveId == null) {
                log.e(TAG, "Problem creating folder .thumb");
            }
        }
    }

    /**
     * Matches titles exactly among the direct children of parent only. The result is returned even
     * when its status failed, and the caller must check it and release the buffer.
     */
    private DriveApi.MetadataBufferResult queryFolderOrFile(DriveFolder parent, String folderOrFileName) {
        DriveApi.MetadataBufferResult result;

        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, folderOrFileName))
                .build();
        result = parent.queryChildren(mGoogleApiClient, query).await();

        return result;
    }

    private DriveApi.MetadataBufferResult query(DriveFolder parent) {
        DriveApi.MetadataBufferResult result;

        Query query = new Query.Builder().build();
        result = parent.queryChildren(mGoogleApiClient, query).await();

        return result;
    }

    /**
     * Used on error paths, where a stream may be null or already closed; the IOException is
     * dropped so the caller can still return its own failure value.
     */
    private void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns the id of the first child titled newFolderName, or creates that folder when none
     * exists. A failed query is reported to the Callback and gives null. A failed creation also
     * gives null but is only visible through the return value.
     */
    private DriveId checkOrCreateFolder(DriveFolder parent, String newFolderName) {
        DriveApi.MetadataBufferResult result;
        DriveId driveId;

        result = queryFolderOrFile(parent, newFolderName);

        if (!result.getStatus().isSuccess()) {
            log.e(TAG, "Problem result is " + result.getStatus());

            mCallback.onGoogleDriveError(result.getStatus().getStatusMessage());
            driveId = null;

        } else {
            driveId = null;

            // Only the first match is taken; other folders with the same title are ignored.
            for (Metadata m : result.getMetadataBuffer()) {
                log.i(TAG, "Folder " + m.getTitle() + " already created!");
                driveId = m.getDriveId();
                break;
            }

            result.release();

            if (driveId != null) return driveId;

            log.i(TAG, "Creating new folder " + newFolderName);

            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle(newFolderName)
                    .build();

            DriveFolder.DriveFolderResult folderResult = parent.createFolder(mGoogleApiClient, changeSet).await();

            if (folderResult.getStatus().isSuccess()) {
                log.i(TAG, "Folder " + newFolderName + " created ...");
                driveId = folderResult.getDriveFolder().getDriveId();

            } else {
                driveId = null;
            }
        }

        return driveId;
    }

    /**
     * Deletes only the first child with that title. It returns true when nothing matched, since
     * the loop never runs, or when the delete succeeded, and false when the query or the delete
     * failed.
     */
    private boolean checkAndDeleteFile(DriveFolder parent, String fileName) {
        DriveApi.MetadataBufferResult result;
        boolean res = true;

        result = queryFolderOrFile(parent, fileName);

        if (!result.getStatus().isSuccess()) {
            log.e(TAG, "Problem result is " + result.getStatus());
            res = false;

        } else {
            for (Metadata m : result.getMetadataBuffer()) {
                DriveFile driveFile = m.getDriveId().asDriveFile();

                Status resultDel = driveFile.delete(mGoogleApiClient).await();

                if (!resultDel.isSuccess()) {
                    log.e(TAG, "Error on deleting file " + fileName);
                    log.e(TAG, "ErrorMessage was " + resultDel.getStatus().getStatusMessage());
                    res = false;
                } else {
                    log.i(TAG, "Successfully deleted file " + fileName);
                }

                break;
            }
        }

        result.release();

        return res;
    }

    /**
     * Requires createBackupFolder first. "COLReminder" is the app folder, as in upload and
     * download. Unknown names are logged and return false.
     */
    public boolean checkAndDeleteFile(String folderName, String fileName) {
        boolean res = false;

        // A null folderName throws NullPointerException in this switch; this overload, unlike
        // uploadFile and downloadFile, does not default it.
        switch (folderName) {
            case ".media":
                res = checkAndDeleteFile(driveIdFolderMedia.asDriveFolder(), fileName);
                break;
            case ".thumb":
                res = checkAndDeleteFile(driveIdFolderThumb.asDriveFolder(), fileName);
                break;
            case "COLReminder":
                res = checkAndDeleteFile(appFolder, fileName);
                break;
            default: log.e(TAG, "Given folder name " + folderName + " not supported!");
                break;
        }

        return res;
    }

    public boolean uploadFile(String localPath, String fileName, String folderName){
        DriveFolder folder;
        boolean res = false;

        // A null folder name falls back to the app folder.
        if (folderName == null) folderName = "COLReminder";

        switch (folderName) {
            case "COLReminder": folder = appFolder; break;
            case ".media": folder = driveIdFolderMedia.asDriveFolder(); break;
            case ".thumb": folder = driveIdFolderThumb.asDriveFolder(); break;
            default:
                log.e(TAG, "Given folder name is not supported: " + folderName);
                return res;
        }

        // Check then deleting files if existing
        checkAndDeleteFile(folder, fileName);

        // Creating new files and uploading
        DriveApi.DriveContentsResult result = Drive.DriveApi.newDriveContents(mGoogleApiClient).await();
        if (!result.getStatus().isSuccess()) {
            log.e(TAG, "Error getting driveContents: " + result.getStatus().getStatusMessage());
        } else {
            OutputStream out = result.getDriveContents().getOutputStream();
            InputStream in = null;

            try {
                in = new FileInputStream(localPath);
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1024-byte chunks until read returns -1. For example, a 2500-byte file
                // goes over as 1024, 1024 and 452 bytes.
                while ((len = in.read(buf)) > 0){
                    out.write(buf,0,len);
                }
                out.flush();
                // The output stream is closed before createFile, which then commits these contents
                // under the new title.
                out.close();
                in.close();

            } catch (IOException e) {
                log.e(TAG, "IO Error on Output File " + fileName, e);
                closeQuietly(out);
                closeQuietly(in);
                // An unreadable local file aborts before any Drive file is created.
                return false;
            }

            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle(fileName)
                    .build();

            // A file is created in the chosen folder, titled fileName, with the contents written
            // above.
            DriveFolder.DriveFileResult res1 = folder.createFile(mGoogleApiClient, changeSet, result.getDriveContents()).await();

            if (!res1.getStatus().isSuccess()) {
                log.e(TAG, "Error creating file: " + res1.getStatus().getStatusMessage());
            } else {
                log.i(TAG, "File " + fileName + " succesfully uploaded!");
                res = true;
            }
        }

        return res;
    }

    public boolean downloadFile(String localPath, String fileName, String folderName) {
        DriveApi.MetadataBufferResult resultFile;
        DriveFolder folder;
        boolean res = false;

        // Check folder
        if (folderName == null) folderName = "COLReminder";
        // The folder is mapped the same way as in uploadFile; an unknown name returns false before
        // any Drive call.
        switch (folderName) {
            case "COLReminder": folder = appFolder; break;
            case ".media": folder = driveIdFolderMedia.asDriveFolder(); break;
            case ".thumb": folder = driveIdFolderThumb.asDriveFolder(); break;
            default:
                log.e(TAG, "Given folder name is not supported: " + folderName);
                return res;
        }

        // Query DriveFolder for given file
        resultFile = queryFolderOrFile(folder, fileName);

        // Checking if file exists
        if (!resultFile.getStatus().isSuccess()) {
            log.e(TAG, "Error getting file: " + resultFile.getStatus().getStatusMessage());
        } else {
            MetadataBuffer metadataBuffer = resultFile.getMetadataBuffer();

            // No file with that title gives false; nothing is written locally.
            if (metadataBuffer.getCount() == 0) {
                log.e(TAG, "Result Count was 0");
            } else {
                // When several files share the title, only the first returned match is downloaded.
                Metadata metadata = metadataBuffer.get(0);

                DriveFile file = metadata.getDriveId().asDriveFile();

                // Opening then file for reading
                DriveApi.DriveContentsResult result = file.open(mGoogleApiClient, DriveFile.MODE_READ_ONLY, null).await();

                // Releasing resources
                metadataBuffer.release();

                if (!result.getStatus().isSuccess()) {
                    log.e(TAG, "Error getting file: " + result.getStatus().getStatusMessage());
                } else {
                    // Creating Local output file and copy bytes
                    InputStream inputStream = result.getDriveContents().getInputStream();

                    // Only this preferences file takes the other path: its bytes go to
                    // COLBackupV2.restoreSharedPref, and localPath is not used.
                    if (!fileName.equals("com.obvero.reminder_preferences.xml")) {
                        OutputStream out = null;
                        try {
                            out = new FileOutputStream(localPath);
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = inputStream.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                            out.flush();
                            out.close();
                            inputStream.close();

                        } catch (IOException e) {
                            log.e(TAG, "IO Error on Output File " + fileName, e);
                            closeQuietly(out);
                            closeQuietly(inputStream);
                            return false;
                        }

                    } else {
                        // Restoring app prefs to Shared Preference file
                        COLBackupV2 backup = new COLBackupV2(context);

                        try {
                            // A failed restore returns false, and the finally block still closes
                            // the Drive stream.
                            if (!backup.restoreSharedPref(inputStream)) {
                                return false;

                            }
                        } finally {
                            closeQuietly(inputStream);
                        }
                    }

                    log.i(TAG, "File " + fileName + " downloaded succesfully!");
                    res = true;
                }
            }
        }

        return res;
    }

    /**
     * Only ".media" and ".thumb" are listed; any other name, including "COLReminder", gives an
     * empty list. A null name throws NullPointerException in the switch.
     */
    public ArrayList<String> getFiles(String subFolderName) {
        DriveApi.MetadataBufferResult result = null;

        switch (subFolderName) {
            case ".media": result = query(driveIdFolderMedia.asDriveFolder()); break;
            case ".thumb": result = query(driveIdFolderThumb.asDriveFolder()); break;
            default: break;
        }

        ArrayList<String> files;

        if (result == null) {
            files = new ArrayList<>();
        } else {
            // Sized from the result count. Titles are added as found, so duplicate titles appear
            // more than once.
            files = new ArrayList<>(result.getMetadataBuffer().getCount());

            log.i(TAG, "======= File List on Google Drive Folder " + subFolderName + " =====");
            for (Metadata md : result.getMetadataBuffer()) {
                files.add(md.getTitle());
                log.i(TAG, "File found " + md.getTitle());
            }
            log.i(TAG, "======= File List on Google Drive END =====");
            result.release();
        }

        return files;
    }

    /**
     * Returns the creation time in milliseconds of the first app-folder child titled "data". It
     * returns 0 when no such file exists or when the query failed, and the failure is also sent to
     * the Callback.
     */
    public long getBackupDate() {
        DriveApi.MetadataBufferResult result;
        MetadataBuffer metadataBuffer;
        long timestamp = 0;

        result = queryFolderOrFile(appFolder, "data");

        if (!result.getStatus().isSuccess()) {
            log.e(TAG, "Problem result is " + result.getStatus());
            mCallback.onGoogleDriveError(result.getStatus().getStatusMessage());

        } else {
            metadataBuffer = result.getMetadataBuffer();

            if(metadataBuffer.getCount() >= 1) {
                Metadata metadata = metadataBuffer.get(0);

                timestamp = metadata.getCreatedDate().getTime();
            }

            metadataBuffer.release();

        }

        return timestamp;
    }
}
