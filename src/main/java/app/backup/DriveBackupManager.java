/*
 * Backs up and restores app data in the Drive app-data space. The data is a zipped export of the
 * database and preferences plus two image folders, kept under a root folder that has separate
 * manual and automatic branches. startBackup and startRestore store weak references to the
 * caller's context and fragment, clear the shared error list and pick the branch, then queue the
 * work on a single-thread executor so Drive requests run off the calling thread. Backup resolves
 * or creates every folder ID, uploads the zip, then mirrors local images to Drive. Restore
 * downloads and unzips the zip, imports the database and preferences, mirrors Drive images to
 * local storage and starts a rescheduling service.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.obvero.reminder.services.RescheduleAllRemindersService;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import app.contacts.BackupHelper;
import app.contacts.DateHelper;
import app.contacts.FileUtils;
import logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveBackupManager {

    /**
     * Implemented by the fragment passed to startBackup or startRestore; showProgress delivers
     * messages only when the fragment implements this interface.
     */
    public interface ProgressListener {
        void onProgressMessage(String message);
    }

    /**
     * One worker thread runs the Drive work of every Task from this class in submission order, so
     * a restore queued after a backup waits for the backup to finish.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Drive drive;
    /**
     * Every list query and the bulk delete search only this Drive space, so files outside the
     * app-data area are never listed or touched.
     */
    private final String spaceName = "appDataFolder";
    /**
     * Drive IDs of the manual and automatic folders and of the .media and .thumb subfolders in
     * each. ensureFolders fills them; uploads pick their target from them, and
     * syncLocalImagesToDrive compares against them to tell a big-image folder from a thumbnail
     * folder. An ID is an empty string when createFolder failed.
     */
    private String automaticFolderId, manualFolderId, manualMediaId, manualThumbId,
            automaticMediaId,automaticThumbId;
    /**
     * Weak references keep a pending job from holding the caller's context or fragment alive;
     * get() can return null once they are collected, which uploadBackup, downloadBackup and
     * showProgress check for.
     */
    private WeakReference contextRef;
    private WeakReference fragmentRef;
    private static final String TAG = "f";
    /**
     * Cleared at the start of each backup or restore and filled with user-facing messages as steps
     * fail; getErrors hands out this same list.
     */
    private List<String> errors = new ArrayList<>();
    /**
     * True for backup mode 0; chooses the manual branch of folder IDs for both backup and restore.
     */
    private boolean manualBackup = false;
    /**
     * Set when a Drive search fails because the user must re-authorise, so the caller can inspect
     * it after a failed task instead of looking in the error list.
     */
    public UserRecoverableAuthIOException authException;

    /**
     * All requests go through this client; this class does no sign-in or credential handling of
     * its own.
     */
    public DriveBackupManager(Drive drive) {
        this.drive = drive;
    }

    /**
     * Called on the executor after ensureFolders has filled the folder IDs. It writes the
     * preferences and the database export into the cache directory, zips the listed backup files
     * into data.zip, and uploads or replaces that file in the chosen branch before mirroring the
     * .media and .thumb images. Returns false if the context is gone, an export fails or the zip
     * upload throws. Image sync failures also give false, though both image folders are still
     * attempted.
     */
    private boolean uploadBackup() {
        boolean success = false;

        Context context = (Context) contextRef.get();
        if (context == null) {
            Logger.error(TAG, "Context was null. Aborting backup.");
            return success;
        }

        String cacheDir = context.getCacheDir().getAbsolutePath();


        // Paths of the exported files inside the cache directory; they serve as the zip input and
        // as the list removed when a later step fails.
        String[] allDocs = BackupHelper.getBackupFilePaths(context, cacheDir);

        try {



            showProgress("Uploading Database");
            try {
                // Preferences are exported first; if that throws, the listed export files are
                // deleted from the cache before returning false.
                BackupHelper.copyPreferences(context, cacheDir);
            } catch (IOException e) {
                errors.add("Exporting of preferences failed!");
                Logger.error(TAG, "Error on exporting preferences!");
                Logger.error(TAG, Log.getStackTraceString(e));
                FileUtils.deleteFiles(allDocs);
                return success;
            }
            // exportAll reports failure by its return value rather than by an exception, so it
            // needs its own check.
            if (!BackupHelper.exportAll(context, cacheDir)) {
                errors.add("Exporting of database data failed!");
                return success;
            }
            // The zip always has the same name, so uploadOrUpdateFile finds the previous data.zip
            // in the branch and replaces its content instead of adding a second copy.
            String cacheFileDestination = cacheDir + File.separator + "data.zip";
            FileUtils.zip(allDocs, cacheFileDestination);
            uploadOrUpdateFile(cacheFileDestination, "data.zip",
                    manualBackup ? manualFolderId : automaticFolderId);

        } catch (IOException e) {
            Logger.exception(TAG, "Error Uploading File data.zip", e);
            Logger.error(TAG, Log.getStackTraceString(e));
            errors.add("Error Uploading File data.zip");
            FileUtils.deleteFiles(allDocs);
            return false;

        }

        // The media sync sets success and the thumbnail sync can only lower it: media succeeding
        // and thumbnails failing gives false, and both succeeding gives true.
        success = syncLocalImagesToDrive(manualBackup ? manualMediaId : automaticMediaId);
        if(!syncLocalImagesToDrive(manualBackup ? manualThumbId : automaticThumbId)) {
            success = false;
        }
        return success;
    }

    /**
     * Resolves the Drive IDs of the root folder and its six subfolders, creates any that are
     * missing, and stores them in the fields that uploadBackup reads. If no root folder exists,
     * the whole tree is created with no further searches. A null search result, caused by an
     * IOException that includes an authorisation problem stored in authException, returns false. A
     * createFolder failure instead leaves an empty ID, and the method still returns true.
     */
    private boolean ensureFolders() {

        boolean test = true;
        String rootFolderId;
        FileList result = searchFolder("COLReminder");
        if (result == null) {
            return false;
        }
        // An empty or absent file list means the root folder does not exist yet, so the full tree
        // is built fresh under the app-data space.
        if ((result.getFiles() == null) || (result.getFiles().size() == 0)) {
            rootFolderId = createFolder("COLReminder", "appDataFolder");
            automaticFolderId = createFolder("automatic", rootFolderId);
            automaticMediaId = createFolder(".media", automaticFolderId);
            automaticThumbId = createFolder(".thumb", automaticFolderId);
            manualFolderId = createFolder("manual", rootFolderId);
            manualMediaId = createFolder(".media", manualFolderId);
            manualThumbId = createFolder(".thumb", manualFolderId);
        } else {
            // When several folders share the name, the first one returned is used.
            rootFolderId = result.getFiles().get(0).getId();
            // The manual and automatic folders are found by name anywhere in the space. The .media
            // and .thumb folders are searched inside their known parent, because both branches
            // contain folders with those names.
            result = searchFolder("automatic");
            if(result == null) {
                return false;
            }
            if ((result.getFiles() == null) || (result.getFiles().size() == 0)) {
                automaticFolderId = createFolder("automatic", rootFolderId);
            } else {
                automaticFolderId = result.getFiles().get(0).getId();
            }
            result = searchFolderInParent(".media",
                    automaticFolderId);
            if(result == null) {
                return false;
            }
            if ((result.getFiles() == null) || (result.getFiles().size() == 0)) {
                automaticMediaId = createFolder(".media", automaticFolderId);
            } else {
                automaticMediaId = result.getFiles().get(0).getId();
            }
            result = searchFolderInParent(".thumb",
                    automaticFolderId);
            if(result == null) {
                return false;
            }
            if ((result.getFiles() == null) || (result.getFiles().size() == 0)) {
                automaticThumbId = createFolder(".thumb", automaticFolderId);
            } else {
                automaticThumbId = result.getFiles().get(0).getId();
            }
            result = searchFolder("manual");
            if(result == null) {
                return false;
            }
            if ((result.getFiles() == null) || (result.getFiles().size() == 0)) {
                manualFolderId = createFolder("manual", rootFolderId);
            } else {
                manualFolderId = result.getFiles().get(0).getId();
            }
            result = searchFolderInParent(".media",
                    manualFolderId);
            if(result == null) {
                return false;
            }
            if ((result.getFiles() == null) || (result.getFiles().size() == 0)) {
                manualMediaId = createFolder(".media", manualFolderId);
            } else {
                manualMediaId = result.getFiles().get(0).getId();
            }
            result = searchFolderInParent(".thumb",
                    manualFolderId);
            if(result == null) {
                return false;
            }
            if ((result.getFiles() == null) || (result.getFiles().size() == 0)) {
                manualThumbId = createFolder(".thumb", manualFolderId);
            } else {
                manualThumbId = result.getFiles().get(0).getId();
            }
        }


        return test;
    }

    /**
     * Creates a folder under the given parent and returns its new ID, or an empty string if the
     * request throws; the failure is only logged, not added to errors. An empty parent leaves the
     * parents unset.
     */
    private String createFolder(String folderName, String parentFolder) {
        String id = "";

        Logger.info(TAG, "Try creating folder " + folderName + " with parent folder " + parentFolder);

        com.google.api.services.drive.model.File pkFileMetadata = new com.google.api.services.drive.model.File();
        pkFileMetadata.setName(folderName);

        if (parentFolder.length() > 0) {
            Logger.info(TAG, "Setting Parents to metadata: " + parentFolder);
            pkFileMetadata.setParents(Collections.singletonList(parentFolder));
        }

        // This MIME type makes Drive create a folder instead of an empty file.
        pkFileMetadata.setMimeType("application/vnd.google-apps.folder");

        try {
            // Only the id field is requested, since that is all the callers keep.
            com.google.api.services.drive.model.File file = drive.files().create(pkFileMetadata)
                    .setFields("id").execute();
            id = file.getId();
            Logger.info(TAG, "Folder " + folderName + " ID: " + id);
        } catch (IOException e) {
            Logger.exception(TAG, "Can't create folder " + folderName, e);
            Logger.error(TAG, Log.getStackTraceString(e));
        }

        return id;
    }

    /**
     * Always creates a new file in folder, even if one with the same name exists; callers go
     * through uploadOrUpdateFile to avoid duplicates. Request failures propagate to the caller.
     */
    private void uploadFile(String fileName, String folder, FileContent fileContent) throws IOException {

        com.google.api.services.drive.model.File fileMetadata =
                new com.google.api.services.drive.model.File();

        fileMetadata.setName(fileName);

        fileMetadata.setParents(Collections.singletonList(folder));

        com.google.api.services.drive.model.File file = drive.files().create(fileMetadata, fileContent)
                .setFields("id").execute();

        Logger.info(TAG, "File " + fileName + " was succesfully upload, ID is " + file.getId());
    }

    /**
     * Deletes by ID rather than moving the file to trash; it is used for extra Drive images and by
     * deleteAllFiles, and failures propagate.
     */
    private void deleteFile(com.google.api.services.drive.model.File file) throws IOException {
        drive.files().delete(file.getId()).execute();
        Logger.info(TAG, "Deleted file " + file.getName() + " with file ID " + file.getId());
    }

    /**
     * Downloads data.zip from the given branch folder into cacheFile, overwriting it. Returns
     * false and records a message when findFileId gives an empty ID, the file can't be opened, or
     * the download fails; a collected context returns false without a message.
     */
    private boolean downloadBackup(String folderId, java.io.File cacheFile) {

        String dataZipId = findFileId("data.zip", folderId);
        if (dataZipId.length() == 0) {
            Logger.error(TAG, "Backup is not available in Google Drive, can't restore!");
            errors.add("Backup is not available in Google Drive, can't restore!");
            return false;
        }

        Context context = (Context) contextRef.get();
        if (context == null) {
            Logger.error(TAG, "Context was null, aborting!");
            return false;
        }

        try {
            showProgress("Restoring database");
            // try-with-resources closes the output stream even when the download throws.
            try (FileOutputStream outputStream = new FileOutputStream(cacheFile)) {
                drive.files().get(dataZipId)
                        .executeMediaAndDownloadTo(outputStream);
            }
            Logger.info(TAG, "Backup file successfully downloaded!");
        } catch (FileNotFoundException e) {
            Logger.exception(TAG, "Backup file file not found in cache directory "
                    + cacheFile.getAbsolutePath(), e);
            Logger.error(TAG, Log.getStackTraceString(e));
            errors.add("Backup file not found in cache directory "
                    + cacheFile.getAbsolutePath());
            return false;
        } catch (SecurityException e) {
            Logger.exception(TAG, "Backup file security problem!", e);
            Logger.error(TAG, Log.getStackTraceString(e));
            errors.add("Backup file security problem!");
            return false;
        } catch (IOException e) {
            Logger.exception(TAG, "Can't download file data.zip", e);
            Logger.error(TAG, Log.getStackTraceString(e));
            errors.add("Can't download file data.zip");
            return false;
        }
        return true;
    }

    /**
     * Collects every non-trashed direct child of the folder by following nextPageToken until a
     * response has none; only id and name are filled in on each entry.
     */
    private List listFilesInFolder(String folderId)
            throws IOException {

        List list = new ArrayList();
        String pageToken = null;
        // pageToken starts null so the first request fetches the first page; with three pages the
        // loop ends after the third response, which carries no token.
        do {
            FileList result = drive.files().list()
                    .setSpaces(spaceName)
                    .setQ("parents in '" + folderId + "' and trashed = false")
                    .setFields("nextPageToken, files(id, name)")
                    .setPageToken(pageToken)
                    .execute();
            list.addAll(result.getFiles());
            pageToken = result.getNextPageToken();
        } while (pageToken != null);
        return list;
    }

    /**
     * Returns the ID of the first non-trashed item with that name. It searches inside folderId, or
     * anywhere in the space when folderId is empty. Callers test length() on the result, because a
     * failed search and a missing item both come back as an empty string.
     */
    private String findFileId(String fileName, String folderId) {

        FileList result;
        if(folderId.length() > 0) {
            result = searchFolderInParent(fileName, folderId);
        } else {
            result = searchFolder(fileName);
        }

        // A null result, a null list and an empty list are all reported the same way, as an empty
        // string.
        if((result == null) || (result.getFiles() == null) || (result.getFiles().size() == 0)) {
            return "";
        } else {
            return result.getFiles().get(0).getId();
        }
    }

    /**
     * Unlike the search helpers below, this lets IOException propagate, so a failed lookup in
     * uploadOrUpdateFile aborts that upload.
     */
    private FileList findFileInFolder(String fileName, String folderId)
            throws IOException {
        return drive.files().list()
                .setQ("name = '" + fileName + "'" +
                        " and parents in '" + folderId + "' and trashed = false")
                .setSpaces(spaceName)
                .setFields("files(id, name, parents)")
                .execute();
    }

    /**
     * Finds items by exact name anywhere in the space and returns null on failure. An
     * authorisation failure goes to authException instead of errors, so callers can tell that the
     * user must re-authorise.
     */
    private FileList searchFolder(String folder) {
        FileList result = null;
        try {
            result = drive.files().list()
                    .setQ("name = '" + folder +
                            "' and trashed = false")
                    .setSpaces(spaceName)
                    .setFields("files(id, name)")
                    .execute();
        } catch (UserRecoverableAuthIOException userRecoverableException) {
            authException = userRecoverableException;
            Logger.error(TAG, "Search Folder UserRecoverableAuthIO problem with folder " + folder);
            Logger.error(TAG, Log.getStackTraceString(userRecoverableException));
        } catch (IOException e) {
            Logger.exception(TAG, "Search Folder Error. Folder name was " + folder, e);
            Logger.error(TAG, Log.getStackTraceString(e));
            errors.add("Search Folder Error. Folder name was " + folder + ". " + e.getMessage());
        }
        return result;
    }

    /**
     * Same name search, limited to direct children of parentFolderId; null on failure, and here an
     * ordinary IOException is logged without being added to errors.
     */
    private FileList searchFolderInParent(String folder, String parentFolderId) {
        FileList result = null;
        try {
            result = drive.files().list()
                    .setQ("name = '" + folder +
                            "' and parents in '" + parentFolderId + "' and trashed = false")
                    .setSpaces(spaceName)
                    .setFields("files(id, name, parents)")
                    .execute();
        } catch (UserRecoverableAuthIOException userRecoverableException) {
            authException = userRecoverableException;
            Logger.error(TAG, "Search Folder UserRecoverableAuthIO problem with folder " + folder);
            Logger.error(TAG, Log.getStackTraceString(userRecoverableException));
        } catch (IOException e) {
            Logger.exception(TAG, "Search Folder Error. Folder name was " + folder, e);
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * Makes a local image folder match a Drive folder. Names present on both sides are left alone,
     * Drive-only files are downloaded and local-only files are deleted. Only names are compared,
     * so a file whose content changed but whose name did not is not downloaded again. Returns
     * false if either listing fails or any single download or delete fails; the remaining files
     * are still processed.
     */
    private boolean syncDriveImagesToLocal(String driveFolderId, String localSubfolder) {

        boolean success = true;

        String imageType = "Thumb Images:\n";
        // Both the dotted and the plain subfolder name count as big images, because restore passes
        // the plain name on newer API levels.
        if(localSubfolder.equals(".media") ||
                localSubfolder.equals("media")) {
            imageType = "Big Images:\n";
        }
        String localUriPath = "";
        Uri localMediaUri = Uri.EMPTY;
        // Above API level 29 a local directory is used instead of the external backup Uri
        java.io.File dest = null;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            dest = FileUtils.getOrCreateSubdirectory((Context) contextRef.get(),
                    localSubfolder);
            if (dest == null) {
                Logger.error(TAG, "Can't get local image directory " + localSubfolder);
                return false;
            }
            localUriPath = dest.getAbsolutePath();
        } else {
            localMediaUri = Uri.withAppendedPath(BackupHelper.getExternalBackupUri(), localSubfolder);
            localUriPath = localMediaUri.toString();
        }

        HashMap<String, File> localFilesMap;
        try {
            // Keyed by file name; the map drives both the skip check below and the final pass that
            // deletes local-only files.
            localFilesMap = FileUtils.mapFilesByName(localUriPath);
            Logger.info(TAG, "Local count files in " + localSubfolder + " is " +
                    localFilesMap.size());
        } catch (Exception e) {
            Logger.exception(TAG, "Error getting all files from local folder .media", e);
            Logger.error(TAG, Log.getStackTraceString(e));
            errors.add("Error getting all files from local folder .media");
            return false;
        }

        List<com.google.api.services.drive.model.File> filesDrive;
        try {
            filesDrive = listFilesInFolder(driveFolderId);
            Logger.info(TAG, "Drive count files in " + localSubfolder + " is " +
                    filesDrive.size());
        } catch (IOException e) {
            Logger.exception(TAG, "Error getting all files from Drive folder .media in automatic", e);
            Logger.error(TAG, Log.getStackTraceString(e));
            errors.add("Error getting all files from Drive folder .media in automatic");
            return false;
        }

        // Files present on both sides need no download and must not be deleted locally
        List<com.google.api.services.drive.model.File> entriesToProcess = new ArrayList<>(filesDrive);
        // Iterating over a copy lets matched entries be removed from filesDrive without a
        // ConcurrentModificationException. For example, with Drive {a, b, c} and local {b, d}, b
        // is dropped from both, a and c are downloaded, and d is deleted.
        for(Object adf : entriesToProcess) {
            com.google.api.services.drive.model.File af = (com.google.api.services.drive.model.File) adf;
            if(localFilesMap.containsKey(af.getName())) {
                filesDrive.remove(adf);
                localFilesMap.remove(af.getName());
            }
        }

        int i = 1;

        // The counter covers only the remaining downloads; in the example above the messages read
        // image 1 of 2 and image 2 of 2.
        for(Object o : filesDrive) {
            try {
                com.google.api.services.drive.model.File currentFile =
                        (com.google.api.services.drive.model.File) o;
                showProgress(imageType + "Downloading image " + i + " of " + filesDrive.size() +
                        " from Google Drive");
                i++;
                FileOutputStream fileTarget;
                // Downloads are written to the same place the local listing came from: the app
                // subdirectory on newer levels, the external backup Uri path otherwise.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    fileTarget = new FileOutputStream(new java.io.File(dest, currentFile.getName()));
                } else {
                    fileTarget = new FileOutputStream(Uri.withAppendedPath(localMediaUri, currentFile.getName()).toString());
                }

                try {
                    drive.files().get(currentFile.getId())
                            .executeMediaAndDownloadTo(fileTarget);
                } finally {
                    // Closing in finally releases the stream even when the download throws, before
                    // the catch records the error.
                    fileTarget.close();
                }
                Logger.info(TAG, "File " + currentFile.getName() + " successfully downloaded!");
                localFilesMap.remove(currentFile.getName());
            } catch (IOException e) {
                Logger.exception(TAG, "Can't download file " + ((com.google.api.services.drive.model.File) o).
                        getName() + " from Google Drive", e);
                Logger.error(TAG, Log.getStackTraceString(e));
                errors.add("Can't download file " + ((com.google.api.services.drive.model.File) o).
                        getName() + " from Google Drive");
                success = false;
            }
        }
        // Local files that are not on Drive anymore are removed
        if(localFilesMap.size() > 0) {
            for(Map.Entry<String, File> entry : localFilesMap.entrySet()) {
                File file = entry.getValue();
                try {
                    // File.delete reports failure by returning false rather than by throwing, so
                    // that case is checked on its own.
                    if (!file.delete()) {
                        success = false;
                    }
                    Logger.info(TAG, "File " + file.getName() + " deleted from local directory!");
                } catch (Exception e) {
                    Logger.error(TAG, "Can't delete file " + file.getName() +
                            " from Google Drive");
                    errors.add("Can't delete file " + file.getName() +
                            " from Google Drive");
                    success = false;
                }
            }
        }

        return success;
    }

    /**
     * Mirrors a local image folder to a Drive folder. It uploads the local files that
     * filterExistingImages selects and deletes the Drive files it selects. The folder kind comes
     * from comparing folderId with the stored media IDs, so ensureFolders must have run first.
     * Returns false on a listing failure or a null filter result; a single upload or delete
     * failure also sets false, but both loops continue.
     */
    private boolean syncLocalImagesToDrive(String folderId) {
        boolean success = true;

        String imageType = "Thumb Images:\n ";
        String destFolder = ".thumb";
        // Any ID that equals neither stored media ID is treated as a thumbnail folder.
        if(folderId.equals(manualMediaId) || folderId.equals(automaticMediaId)) {
            imageType = "Big Images:\n";
            destFolder = ".media";
        }
        showProgress(imageType + "Getting all images on Drive and Local");
        List<com.google.api.services.drive.model.File> filesDrive;


        Object[] result;
        File[] filesLocal;
        // Above API level 29 a local directory is used instead of the external backup Uri
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // On newer levels the local subfolders have no leading dot, the same names restore
            // passes to syncDriveImagesToLocal.
            java.io.File dest = FileUtils.getOrCreateSubdirectory((Context) contextRef.get(),
                    (folderId.equals(manualMediaId) || folderId.equals(automaticMediaId)) ? "media" : "thumb");
            if (dest == null) {
                Logger.error(TAG, "Can't get the image directory");
                return false;
            }
            filesLocal = dest.listFiles();
        } else {
            filesLocal = FileUtils.listFilesSafely(Uri.withAppendedPath(BackupHelper.getExternalBackupUri(),
                    destFolder).toString());
        }
        // Used only for the count shown in the upload progress messages.
        List listFilesLocal = new ArrayList(Arrays.asList(filesLocal));
        try {
            filesDrive = listFilesInFolder(folderId);
        } catch (IOException e) {
            Logger.exception(TAG, "Error getting all files from Drive folder .media in automatic", e);
            Logger.error(TAG, Log.getStackTraceString(e));
            errors.add("Error getting all files from Drive folder .media in automatic");
            return false;
        }
        // result[0] holds the local files to upload, result[1] the Drive files to delete
        result = BackupHelper.filterExistingImages(filesLocal, filesDrive.toArray(new
                com.google.api.services.drive.model.File[0]));
        // A null filter result stops before any upload or delete happens.
        if(result == null) {
            Logger.error(TAG, "Error on syncing images!");
            return false;
        }

        int i = 1;
        // Each upload goes through uploadOrUpdateFile, so a Drive file with the same name in this
        // folder gets new content instead of a duplicate.
        for (Object aimagesToUpload : (Object[]) result[0]) {
            showProgress(imageType + "Uploading Image " + i + " of " + listFilesLocal.size());
            i++;
            try {
                uploadOrUpdateFile(((java.io.File) aimagesToUpload).getAbsolutePath(),
                        ((java.io.File) aimagesToUpload).getName(),
                        folderId);
            } catch (IOException e) {
                Logger.exception(TAG, "Error uploading file " + ((java.io.File) aimagesToUpload).getName() +
                        " to Drive folder in automatic", e);
                Logger.error(TAG, Log.getStackTraceString(e));
                errors.add("Error uploading file " + ((java.io.File) aimagesToUpload).getName() +
                        " to Drive folder in automatic");
                success = false;
            }
        }
        // The counter restarts at 0 and is incremented before each message, so the delete messages
        // run from 1 of n to n of n.
        i = 0;
        Object[] filesToDelete = ((Object[]) result[1]);
        for (Object fileToDelete : filesToDelete) {
            i++;
            showProgress(imageType + "Deleting Image " + i + " of " + filesToDelete.length +
                    " in Drive folder!");
            try {
                deleteFile((com.google.api.services.drive.model.File) fileToDelete);
            } catch (IOException e) {
                Logger.exception(TAG, "Error deleting file " + ((com.google.api.services.drive.model.File)
                        fileToDelete).getName() + " on Drive folder in automatic", e);
                Logger.error(TAG, Log.getStackTraceString(e));
                errors.add("Error uploading file " + ((com.google.api.services.drive.model.File)
                        fileToDelete).getName() + " to Drive folder in automatic");
                success = false;
            }
        }
        return success;
    }

    /**
     * Posts the message to the fragment on the activity's UI thread, because callers run on the
     * executor thread. Does nothing if either reference was collected, the fragment isn't a
     * ProgressListener, or the context isn't an Activity.
     */
    private void showProgress(String message) {

        Fragment syncFragment = (Fragment) fragmentRef.get();
        if(syncFragment != null) {
            Context context = (Context) contextRef.get();
            if(context != null) {

                // The posted lambda holds the fragment strongly until it runs on the UI thread.
                if(syncFragment instanceof ProgressListener &&
                        context instanceof Activity) {
                    ((Activity) context).runOnUiThread(() -> ((ProgressListener) syncFragment).
                            onProgressMessage(message));                }
            }
        }
    }

    /**
     * Looks for a non-trashed file named fileName directly inside folderId. If one is found, the
     * content of the first match is replaced and its ID kept; otherwise a new file is created.
     * Failures of the lookup or the upload propagate as IOException.
     */
    private void uploadOrUpdateFile(String path, String fileName,
            String folderId) throws IOException {
        FileList result = findFileInFolder(fileName,
                folderId);
        File newFile = new File(path);
        FileContent fileContent = new FileContent("", newFile);
        if ((result != null && result.getFiles() != null && result.getFiles().size() > 0)) {
            // Passing null metadata leaves the name and parents as they are and changes only the
            // content.
            drive.files().update(result.getFiles().get(0).getId(), null,
                    fileContent).execute();
            Logger.info(TAG, "File " + fileName + " was succesfully upload, ID is " +
                    result.getFiles().get(0).getId());
        } else {
            uploadFile(fileName, folderId, fileContent);
        }
    }

    /**
     * Deletes every item in the app-data space, folders included, after collecting all listing
     * pages. Returns true only if every delete succeeds; the first IOException stops the loop,
     * leaves later items in place and makes the result false.
     */
    public Task<Boolean> deleteAllFiles() {
        return Tasks.call(executor, () -> {
            try {
                List<com.google.api.services.drive.model.File> allFiles = new ArrayList<>();
                String pageToken = null;
                do {
                    FileList filesResponse = drive.files().list()
                            .setSpaces(spaceName)
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken)
                            .execute();
                    allFiles.addAll(filesResponse.getFiles());
                    pageToken = filesResponse.getNextPageToken();
                } while (pageToken != null);
                for (com.google.api.services.drive.model.File file : allFiles) {
                    Logger.debug(TAG, "File: " + file.getName());
                    deleteFile(file);
                }
                return true;
            } catch (IOException e) {
                Logger.exception(TAG, "Error in deleteAllFilesAndFolders!", e);
                Logger.error(TAG, Log.getStackTraceString(e));
                return false;
            }
        });
    }

    /**
     * Index 0 holds the modified time of data.zip in the manual folder and index 1 the one in the
     * automatic folder; DateHelper.minimumDate() is returned when no file is found. Exceptions
     * from the list requests are not caught here, so they fail the Task.
     */
    public Task<DateTime[]> getBackupDates() {
        return Tasks.call(executor, () -> {
            Logger.info(TAG, "Getting Backup Dates!");
            DateTime[] dateStrings = new DateTime[2];
            // This local shadows the field, so reading dates leaves the folder IDs used by backup
            // unchanged.
            String manualFolderId = findFileId("manual", "");
            FileList result = drive.files().list()
                    .setQ("name = 'data.zip'" +
                            " and parents in '" + manualFolderId +"' and trashed = false")
                    .setSpaces(spaceName)
                    .setFields("files(id, modifiedTime)")
                    .execute();
            // If several data.zip files match, the first one returned supplies the date.
            if ((result != null && result.getFiles() != null) && (result.getFiles().size() > 0)) {
                dateStrings[0] = result.getFiles().get(0).getModifiedTime();
            } else {
                dateStrings[0] = new DateTime(DateHelper.minimumDate());
            }

            String automaticFolderId = findFileId("automatic", "");
            result = drive.files().list()
                    .setQ("name = 'data.zip'" +
                            " and parents in '" + automaticFolderId +"' and trashed = false")
                    .setSpaces(spaceName)
                    .setFields("files(id, modifiedTime)")
                    .execute();
            if ((result != null && result.getFiles() != null) && (result.getFiles().size() > 0)) {
                dateStrings[1] = result.getFiles().get(0).getModifiedTime();
            } else {
                dateStrings[1] = new DateTime(DateHelper.minimumDate());
            }

            return dateStrings;
        });
    }

    /**
     * The next startBackup or startRestore clears this same list.
     */
    public List<String> getErrors() {
        return errors;
    }

    /**
     * Stores the references, clears errors and sets the mode on the calling thread, then queues
     * the Drive work. The Task result is false if the folders can't be resolved or any upload step
     * fails, with details in getErrors. Any backupMode other than 0 selects the automatic branch.
     */
    public Task<Boolean> startBackup(Context context, Fragment syncFragment,
                            int backupMode) {
        fragmentRef = new WeakReference(syncFragment);
        contextRef = new WeakReference(context);
        errors.clear();
        // Mode 0 is the manual backup
        manualBackup = backupMode == 0;

        // ensureFolders must finish first, because uploadBackup reads the folder ID fields it
        // fills.
        return Tasks.call(executor, () -> {
            if(ensureFolders()) {
                return uploadBackup();
            } else return false;
        });
    }

    /**
     * Restores from the manual branch for mode 0 and from the automatic branch otherwise. A
     * missing folder, a failed download, unzip or database import, or a false from
     * restorePreferences returns false. A preferences file that can't be opened, and any image
     * problem, are only logged or recorded, and the Task still returns true.
     */
    public Task<Boolean> startRestore(Context context, Fragment syncFragment,
                             int backupMode) {

        fragmentRef = new WeakReference(syncFragment);
        contextRef = new WeakReference(context);
        errors.clear();

        // Mode 0 is the manual backup
        manualBackup = backupMode == 0;

        return Tasks.call(executor, () -> {

            // The root folder is found by name anywhere in the space; the branch folder is then
            // searched only inside it.
            String colReminderFolderId = findFileId("COLReminder", "");
            if (colReminderFolderId.length() == 0) {
                Logger.error(TAG, "No Backup available, can't restore! " +
                        "Folder COLReminder doesn't exists on Google Drive.");
                errors.add("No Backup available, can't restore! " +
                        "Folder COLReminder doesn't exists on Google Drive.");
                return false;
            }

            String folderId = findFileId(manualBackup ? "manual" : "automatic",
                    colReminderFolderId);


            if (folderId.length() == 0) {
                Logger.error(TAG, "No Backup available, can't restore! " +
                        "Folder manual or automatic doesn't exists on Google Drive.");
                errors.add("No Backup available, can't restore! " +
                        "Folder manual or automatic doesn't exists on Google Drive.");
                return false;
            }
            // Below API 30 the external backup directory is created first, the same split as the
            // greater-than-Q checks used for images.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                FileUtils.createDirectories(BackupHelper.getExternalBackupUri().toString());
            }

            // Canonical path of the cache directory; data.zip is downloaded here and unzipped in
            // place, and the import and preferences steps read the extracted files from here.
            String cacheFileDestination = context.getCacheDir().getCanonicalPath();
            java.io.File cacheFile = new java.io.File(cacheFileDestination +
                    java.io.File.separator + "data.zip");

            // downloadBackup records its own error messages, so a false here just ends the task.
            if(!downloadBackup(folderId, cacheFile)) return false;

            try {
                FileUtils.unzip(cacheFile.getCanonicalPath(), cacheFileDestination);
            } catch (FileNotFoundException e) {
                Logger.exception(TAG, "File data.zip was not found in path " + cacheFileDestination, e);
                Logger.error(TAG, Log.getStackTraceString(e));
                return false;
            } catch (IOException e) {
                Logger.exception(TAG, "IOException on unzipping data for file data.zip in path " + cacheFileDestination, e);
                Logger.error(TAG, Log.getStackTraceString(e));
                return false;
            }

            Context importContext = (Context) contextRef.get();
            if (importContext == null) {
                Logger.error(TAG, "Context was null, aborting!");
                return false;
            }

            // The database is imported from the extracted files; a failure ends the restore before
            // the preferences are touched.
            boolean importSuccessfull = BackupHelper.importDatabase(importContext,
                    cacheFileDestination);
            if(!importSuccessfull) return false;

            try {
                showProgress("Restoring preferences");
                // The preferences file is expected in the cache directory under the last path
                // segment of the app's preferences Uri.
                FileInputStream fileInputStream =
                        new FileInputStream(new java.io.File(cacheFileDestination + java.io.File.separator +
                                BackupHelper.getPreferencesUri(context).getLastPathSegment()));
                // A false return from restorePreferences ends the restore, unlike an IOException,
                // which is only recorded.
                if(!BackupHelper.restorePreferences(importContext, fileInputStream)) {
                    return false;
                } else {
                    Logger.info(TAG, "Preference File successfully restored!");
                }
            } catch (IOException e) {
                Logger.exception(TAG, "Can't download file com.obvero.reminder_preferences.xml", e);
                Logger.error(TAG, Log.getStackTraceString(e));
                errors.add("Preference file is not available in Google Drive, can't restore!");
            }
            // Both external image directories are created on every API level, although newer
            // levels download the images into app subdirectories instead.
            FileUtils.createDirectories(Uri.withAppendedPath(BackupHelper.getExternalBackupUri(),
                            ".media").toString());
            FileUtils.createDirectories(Uri.withAppendedPath(BackupHelper.getExternalBackupUri(),
                    ".thumb").toString());
            showProgress("Calculating Images for Restore");
            String imageFolderId = findFileId(".media", folderId);
            // A missing folder is recorded but not fatal; the sync below still runs with the empty
            // ID.
            if (imageFolderId.length() == 0) {
                Logger.error(TAG, "Can't download images because folder .media does not exists!");
                errors.add("Can't download images because folder .media does not exists!");
            }

            // The sync result is ignored, so image failures never change the Task result and
            // appear only in the logs or in getErrors.
            syncDriveImagesToLocal(imageFolderId,
                    Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? "media" :
                    ".media");

            imageFolderId = findFileId(".thumb", folderId);
            if (imageFolderId.length() == 0) {
                Logger.error(TAG, "Can't download images because folder .thumb does not exists!");
                errors.add("Can't download images because folder .thumb does not exists!");
            }

            syncDriveImagesToLocal(imageFolderId,
                    Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? "thumb" :
                            ".thumb");

            // Reschedule Reminders
            Intent startServiceIntent = new Intent(context, RescheduleAllRemindersService.class);
            // Started last, after the database and preferences have been restored, so the service
            // runs against the imported data.
            context.startService(startServiceIntent);

            return true;
        });
    }
}
