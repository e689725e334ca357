package app.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.obvero.reminder.R;
import com.obvero.reminder.services.RescheduleAllRemindersService;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import app.contacts.BackupHelper;
import app.contacts.FileUtils;
import app.contacts.ReminderTools;
import logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * mode 0 uploads and any other value downloads. Only cloud 1 gets a client; every other cloud
 * value leaves client null.
 */
public class DropboxBackupTask extends AsyncTask<Void, String, Boolean> {
    // the listener to notify about the result
    private final BackupListener listener;
    private final String cloudName;
    private final int mode;
    private final String logTag = "DropBoxBackupAsyncTask";
    private final boolean dryRun;
    private final String[] progressMessages;
    private final WeakReference<Context> contextRef;
    private ProgressDialog progressDialog;
    private DbxClientV2 client;
    private int fileCount = 0;
    private int progress;
    // the exception that occurred during synchronization
    private Exception error;

    public DropboxBackupTask(Context context, BackupListener listener, int cloud, int mode) {
        progressMessages = new String[2];
        dryRun = false;

        this.mode = mode;

        contextRef = new WeakReference<Context>(context);
        client = null;

        if (cloud == 1) {
            cloudName = "DropBox";


            // try to get the dropbox client object
            DropboxManager manager = new DropboxManager(context);
            client = manager.getClient();


            // A null client is only logged, and construction still completes.
            if (client == null) {
                // most likely, we need to reauthenticate
                Logger.warn(logTag, "Can't get dbClient. Need to reauthenticate!");
            }
        } else {
            cloudName = "Not supported cloud!";
        }

        this.listener = listener;
    }

    /**
     * checks if the async task has been cancelled. If it has, it sets an exception indicating that this is the case.
     * The listener is notified in onCancelled. Returns true if the task has been cancelled.
     */
    private boolean checkCancelled() {
        if (isCancelled()) {
            error = new Exception("Cancelled");
            return true;
        }

        return false;
    }

    /**
     * deletes the specified file in the specified folder
     */
    private boolean deleteRemoteFile (String dropboxPath, String fileName) {
        try {
            // dropboxPath has to be non-empty, since "" would give "//name". Callers here always
            // pass ".media" or ".thumb".
            String fullName = "/" + dropboxPath + "/" + fileName;
            client.files().delete(fullName);
            Logger.info(logTag, "Deleted file " + fileName + " in folder " + dropboxPath);
        } catch (DbxException e) {
            error = e;
            Logger.error(logTag, "Exception on Delete!", e);
            return false;
        }

        return true;
    }

    /**
     * downloads the specified file from the specified dropboxPath. The folder path can be empty, assuming the file is in
     * the root folder
     * @param dropboxPath    the path in dropbox, can be empty
     * @param localFile      the file that the downloaded result should be stored into
     * @param dropboxFileName the name of the file on dropbox
     * @return true if successful, false otherwise
     */
    private boolean downloadFile(String dropboxPath, File localFile, String dropboxFileName) {
        // Create an OutputStream for our downloaded file
        try (FileOutputStream output = new FileOutputStream(localFile)) {
            // An empty path gives "/name", for example "/data.zip". ".media" gives "/.media/name".
            if (!dropboxPath.isEmpty()) {
                dropboxPath = "/" + dropboxPath;
            }
            String fullDropBoxPath = dropboxPath + "/" + dropboxFileName;

            // Download the file.
            client.files().downloadBuilder(fullDropBoxPath).start().download(output);

        } catch (IOException | DbxException e) {
            error = e;
            Logger.error(logTag, "Exception on Download file " + dropboxFileName + " and localPath " + localFile.getAbsolutePath() + " and dropBoxPath " + dropboxPath, e);
            return false;
        }

        return true;
    }

    /**
     * lists all files on the given dropboxPath from dropbox client
     */
    private Metadata[] listRemoteFiles(String dropboxPath) {
        try {
            // substring(1) drops the leading dot, so ".media" is passed on as "media". An empty
            // result creates "/.media" and reports no remote files, so on upload every local image
            // counts as new.
            List file_list = client.files().search("", dropboxPath.substring(1)).getMatches();

            // if file list is empty or does not exist, create the folder
            if (file_list.isEmpty()) {
                Logger.info(logTag, "Folder " + dropboxPath + " does not exist. Will be created.");
                client.files().createFolder("/" + dropboxPath);
                return new Metadata[0];
            } else {
                ListFolderResult listing = client.files().listFolder("/" + dropboxPath);
                List<Metadata> listFolder = new ArrayList<>(listing.getEntries());
                // A listing comes in pages; has_more asks for the next one.
                while (listing.getHasMore()) {
                    listing = client.files().listFolderContinue(listing.getCursor());
                    listFolder.addAll(listing.getEntries());
                }
                return listFolder.toArray(new Metadata[0]);
            }

        } catch (DbxException e) {
            // On error null is returned so the caller does not treat the remote folder as empty. The
            // exception stays in error.
            Logger.error(logTag, "Exception on listFolder", e);
            error = e;
            return null;
        }
    }

    /**
     * Compares the local and remote image and thumbnail folders and copies or deletes whatever
     * differs, in the direction set by mode. Returns false only when a local folder can't be
     * obtained, a remote folder can't be listed or filterExistingImages returns null. Single
     * failed transfers don't change the result.
     */
    private boolean syncImages() {
        File inputBackupImages[];
        File localThumbnailFolderFiles[] = null;
        Metadata remoteImageFiles[];
        Metadata remoteThumbnailFiles[];

        // From SDK 30 the images sit in the app subdirectories "media" and "thumb". Below that
        // they sit in ".media" and ".thumb" under the external backup URI. The remote folder names
        // always keep the dot.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            File image = FileUtils.getOrCreateSubdirectory(contextRef.get(), "media");

            if (image == null) {
                Logger.warn(logTag, "Can't get the image directory");
                return false;
            }

            inputBackupImages = image.listFiles();
            image = FileUtils.getOrCreateSubdirectory(contextRef.get(), "thumb");

            if (image == null) {
                Logger.warn(logTag, "Can't get the image directory");
                return false;
            }

            localThumbnailFolderFiles = image.listFiles();
        } else {
            // list the local folder
            inputBackupImages = FileUtils.listFilesSafely(Uri.withAppendedPath(BackupHelper.getExternalBackupUri(), ".media").toString());

            // list the thumb folder
            localThumbnailFolderFiles = FileUtils.listFilesSafely(Uri.withAppendedPath(BackupHelper.getExternalBackupUri(), ".thumb").toString());
        }

        // get the remote files
        remoteImageFiles = listRemoteFiles(".media");
        remoteThumbnailFiles = listRemoteFiles(".thumb");

        if (remoteImageFiles == null || remoteThumbnailFiles == null) {
            Logger.warn(logTag, "Can't list the remote image folders");
            return false;
        }

        // The bar's maximum counts main images only, local plus remote, and leaves thumbnails out.
        // For example, 3 local and 2 remote images give a maximum of 5.
        int total = (inputBackupImages == null ? 0 : inputBackupImages.length) + remoteImageFiles.length;

        if (mode == 0) {
            // if upload
            progressDialog.setMax(total);
            // filter the existing images
            Object existingImages[] = BackupHelper.filterExistingImages(inputBackupImages, remoteImageFiles);
            // Element 0 holds the items to transfer and element 1 the items to delete on the
            // target side. Null means the comparison failed and ends the sync.
            if (existingImages == null) {

                Logger.warn(logTag, "Error on syncing images!");
                return false;
            }

            Object imagesToUpload[] = (Object[]) existingImages[0];
            // i keeps counting across all four loops, so the progress value does not restart
            // between images and thumbnails.
            int i = 0;
            // upload the images
            for (Object image : imagesToUpload) {
                progressMessages[0] = String.valueOf(++i);
                progressMessages[1] = contextRef.get().getString(R.string.uploading_image) + " " + ((File) image).getName();


                publishProgress(progressMessages);
                // A failed upload only records error and logs it, and the loop goes on with the
                // next image.
                uploadFileToFolder(((File) image).getAbsolutePath(), ((File) image).getName(), ".media");
            }

            // Assigned rather than added, because this is the first count of the pass. The later
            // loops add to it.
            fileCount = imagesToUpload.length;

            Object imagesToDelete[] = (Object[]) existingImages[1];

            // delete the remote images which have been deleted locally
            for (Object image : imagesToDelete) {
                progressMessages[0] = String.valueOf(++i);
                progressMessages[1] = String.format(contextRef.get().getString(R.string.deleting_image_from), ((Metadata) image).getName(), "DropBox");

                publishProgress(progressMessages);
                deleteRemoteFile(".media", ((Metadata) image).getName());
            }

            fileCount += imagesToDelete.length;

            // upload the thumbnail files
            existingImages = BackupHelper.filterExistingImages(localThumbnailFolderFiles, remoteThumbnailFiles);
            if (existingImages == null) {

                Logger.warn(logTag, "Error on syncing images!");
                return false;
            }

            imagesToUpload = (Object[]) existingImages[0];

            // upload the images
            for (Object image : imagesToUpload) {
                progressMessages[0] = String.valueOf(++i);
                progressMessages[1] = contextRef.get().getString(R.string.uploading_image) + " " + ((File) image).getName();

                publishProgress(progressMessages);
                uploadFileToFolder(((File) image).getAbsolutePath(), ((File) image).getName(), ".thumb");
            }

            fileCount += imagesToUpload.length;

            imagesToDelete = (Object[]) existingImages[1];

            // delete the remote images which have been deleted locally
            for (Object image : imagesToDelete) {
                progressMessages[0] = String.valueOf(++i);
                progressMessages[1] = String.format(contextRef.get().getString(R.string.deleting_image_from), ((Metadata) image).getName(), "DropBox");

                publishProgress(progressMessages);
                deleteRemoteFile(".thumb", ((Metadata) image).getName());
            }

            fileCount += imagesToDelete.length;
        } else {
            // if download
            progressDialog.setMax(total);
            // filter the existing images
            Object existingImages[] = BackupHelper.filterExistingImages(remoteImageFiles, inputBackupImages);
            // The arguments are swapped compared with upload: remote is the source and local the
            // target, so element 1 holds local files that no longer exist in the cloud.
            if (existingImages == null) {

                Logger.warn(logTag, "Error on syncing images!");
                return false;
            }

            // These pre-SDK-30 paths are created on every version. On newer versions the folders
            // actually written to come from getOrCreateSubdirectory below.
            FileUtils.createDirectories(Uri.withAppendedPath(BackupHelper.getExternalBackupUri(), ".media").toString());
            FileUtils.createDirectories(Uri.withAppendedPath(BackupHelper.getExternalBackupUri(), ".thumb").toString());

            // get the folder name
            String localFolderName;

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                localFolderName = "media";
            } else {
                localFolderName = ".media";
            }

            // get the local folder name
            Uri imageUri = Uri.EMPTY;
            String imageFolderPath;

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                File localFolder = FileUtils.getOrCreateSubdirectory(contextRef.get(), localFolderName);
                if (localFolder == null) {
                    Logger.warn(logTag, "Can't get local image directory " + localFolderName);
                    return false;
                }

                imageFolderPath = localFolder.getAbsolutePath();
            } else {
                imageFolderPath = Uri.withAppendedPath(BackupHelper.getExternalBackupUri(), localFolderName).toString();
            }

            Object imagesToDownload[] = (Object[]) existingImages[0];
            int i = 0;
            // download these images
            for (Object image : imagesToDownload) {
                progressMessages[0] = String.valueOf(++i);
                progressMessages[1] = contextRef.get().getString(R.string.download_image) + " " + ((Metadata) image).getName();

                publishProgress(progressMessages);
                // The local file takes the remote name unchanged and is joined to the folder with
                // the platform separator.
                downloadFile(".media", new File(imageFolderPath + File.separator + ((Metadata) image).getName()), ((Metadata) image).getName());
            }

            fileCount = imagesToDownload.length;

            Object imagesToDelete[] = (Object[]) existingImages[1];

            // delete the local images which have been deleted in the cloud
            for (Object image : imagesToDelete) {
                progressMessages[0] = String.valueOf(++i);
                progressMessages[1] = String.format(contextRef.get().getString(R.string.deleting_image_from), ((File) image).getName(), "Local");

                // Local files are removed to mirror deletions in the cloud. The result of delete
                // is not checked.
                publishProgress(progressMessages);
                ((File) image).delete();
            }

            fileCount += imagesToDelete.length;

            // download the thumbnail files
            existingImages = BackupHelper.filterExistingImages(remoteThumbnailFiles, localThumbnailFolderFiles);
            if (existingImages == null) {

                Logger.warn(logTag, "Error on syncing images!");
                return false;
            }

            // get the folder name
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                localFolderName = "thumb";
            } else {
                localFolderName = ".thumb";
            }

            // get the local folder name
            imageUri = Uri.EMPTY;

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                File localFolder = FileUtils.getOrCreateSubdirectory(contextRef.get(), localFolderName);
                if (localFolder == null) {
                    Logger.warn(logTag, "Can't get local image directory " + localFolderName);
                    return false;
                }

                imageFolderPath = localFolder.getAbsolutePath();
            } else {
                imageFolderPath = Uri.withAppendedPath(BackupHelper.getExternalBackupUri(), localFolderName).toString();
            }

            imagesToDownload = (Object[]) existingImages[0];

            // download these images
            for (Object image : imagesToDownload) {
                progressMessages[0] = String.valueOf(++i);
                progressMessages[1] = contextRef.get().getString(R.string.download_image) + " " + ((Metadata) image).getName();

                publishProgress(progressMessages);
                downloadFile(".thumb", new File(imageFolderPath + File.separator + ((Metadata) image).getName()), ((Metadata) image).getName());
            }

            fileCount += imagesToDownload.length;

            imagesToDelete = (Object[]) existingImages[1];

            // delete the local images which have been deleted in the cloud
            for (Object image : imagesToDelete) {
                progressMessages[0] = String.valueOf(++i);
                progressMessages[1] = String.format(contextRef.get().getString(R.string.deleting_image_from), ((File) image).getName(), "Local");

                publishProgress(progressMessages);
                ((File) image).delete();
            }

            fileCount += imagesToDelete.length;
        }

        return true;
    }

    /**
     * uploads the specified local file to the specified remote location. The local path and the remote file name must not be null
     */
    private boolean uploadFile(String localPath, String remoteFileName) {
        return uploadFileToFolder(localPath, remoteFileName, "");
    }

    /**
     * uploads the specified local file to the specified remote location. The local path and the remote file name must not be null
     * @param folder the folder to copy to, can be an empty string if no folder should be used
     */
    private boolean uploadFileToFolder(String localPath, String remoteFileName, String folder) {
        try (InputStream inputStream = Files.newInputStream(Paths.get(localPath))){



            if (!folder.isEmpty()) {
                folder = "/" + folder + "/";
            } else {
                folder = "/";
            }
            // write the file to DropBox
            client.files().uploadBuilder(folder + remoteFileName).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);

            Logger.info(logTag, "Uploaded file " + remoteFileName);
        } catch (DbxException | IOException e) {
            error = e;
            Logger.error(logTag, "Exception on Upload!", e);
            return false;
        }

        return true;
    }

    /**
     * Runs on a worker thread in three steps: the data.zip transfer, then the image sync, then a
     * final progress message. Any false return leads to the failure listener call in showResult.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        if (client == null) {
            return false;
        }

        progressMessages[0] = String.valueOf(progress);

        String zipPath;

        if (mode == 0) {

            // Progress 0 makes updateProgress set the maximum to 1 until syncImages sets the real
            // total.
            progressMessages[0] = String.valueOf(0);
            progressMessages[1] = contextRef.get().getString(R.string.upload_database) + "/" + contextRef.get().getString(R.string.upload_preferences);

            publishProgress(progressMessages);

            // The cache directory is the staging area. The export files and data.zip are all
            // written there.
            String databasePath = contextRef.get().getCacheDir().getAbsolutePath();
            String allExportPaths[] = BackupHelper.getBackupFilePaths(contextRef.get(), databasePath);

            // export the shared preferences
            try {
                BackupHelper.copyPreferences(contextRef.get(), databasePath);
            } catch (IOException e) {
                Logger.warn(logTag, "Error on exporting preferences!");
                Logger.warn(logTag, Log.getStackTraceString(e));

                // On failure the exported files are deleted from the cache before returning.
                FileUtils.deleteFiles(allExportPaths);

                return false;
            }

            // upload it
            try {
                // export the database
                if (!BackupHelper.exportAll(contextRef.get(), databasePath)) {
                    // A false result from exportAll ends the task here without deleting the export
                    // files.
                    return false;
                }
                // zip the file
                zipPath = databasePath + File.separator + "data.zip";
                FileUtils.zip(allExportPaths, zipPath);

                if (!uploadFile(zipPath, "data.zip")) {
                    FileUtils.deleteFiles(allExportPaths);
                    return false;
                }
            } catch (IOException e) {
                Logger.error(logTag, "Error Uploading File data.zip", e);
                Logger.warn(logTag, Log.getStackTraceString(e));

                FileUtils.deleteFiles(allExportPaths);

                return false;
            }
        } else {
            progressMessages[1] = contextRef.get().getString(R.string.download_database) + "/" + contextRef.get().getString(R.string.download_preferences);

            publishProgress(progressMessages);

            // get or create the local backup folder
            FileUtils.createDirectories(BackupHelper.getExternalBackupUri().toString());
            String databasePath;
            File databaseFile;

            try {
                databasePath = contextRef.get().getCacheDir().getCanonicalPath();
            } catch (IOException e) {
                Logger.warn(logTag, "Error getting the canonical path! Aborting... ");
                Logger.warn(logTag, Log.getStackTraceString(e));

                return false;
            }
            // build the zip file path
            databaseFile = new File(databasePath + File.separator + "data.zip");

            // download the database
            if (!downloadFile("", databaseFile, "data.zip")) {

                return false;
            }

            // open the zip and restore the data
            try {
                // Unzips into the same cache directory, so the database and preference files end
                // up next to data.zip.
                FileUtils.unzip(databaseFile.getCanonicalPath(), databasePath);
            } catch (FileNotFoundException e) {
                Logger.error(logTag, "File data.zip was not found in path " + databasePath, e);
                Logger.warn(logTag, Log.getStackTraceString(e));

                return false;
            } catch (IOException e) {
                Logger.error(logTag, "IOException on unzipping data for file data.zip in path " + databasePath, e);
                Logger.warn(logTag, Log.getStackTraceString(e));

                return false;
            }

            // The database import has to succeed before preferences are touched. A failed import
            // returns before the preferences step.
            if (!BackupHelper.importDatabase(contextRef.get(), databasePath)) {
                return false;
            }

            // restore preferences
            try {
                progressMessages[1] = contextRef.get().getString(R.string.download_preferences);

                publishProgress(progressMessages);

                // The preferences file is looked up by the last path segment of the preferences
                // URI, inside the unzipped cache directory.
                FileInputStream fis = new FileInputStream(databasePath + File.separator +
                        BackupHelper.getPreferencesUri(contextRef.get()).getLastPathSegment());

                // restore it
                if (!BackupHelper.restorePreferences(contextRef.get(), fis)) {
                    return false;
                }

                Logger.info(logTag, "Preference File successfully restored!");
            } catch (IOException e) {
                // Only an IO failure is tolerated here. It is logged and the task goes on to the
                // image sync.
                Logger.error(logTag, "Can't download file com.obvero.reminder_preferences.xml", e);
                Logger.warn(logTag, Log.getStackTraceString(e));
            }
        }

        // sync images
        if (!syncImages()) {
            // A failed image sync fails the whole task, in both modes.
            return false;
        }

        Logger.info(logTag, "FilesCount: " + fileCount);

        // isCancelled is checked only here, after all transfers have run.
        if (checkCancelled()) {

            return false;
        }

        // reset progress dialog
        progress = fileCount;
        progressMessages[0] = String.valueOf(this.progress);

        if (mode == 0) {
            progressMessages[1] = contextRef.get().getString(R.string.upload_finished);
        } else {
            progressMessages[1] = contextRef.get().getString(R.string.download_finished_and_restoring);
        }

        publishProgress(progressMessages);

        return true;
    }

    /**
     * Reached on the UI thread through onPostExecute.
     */
    protected void showResult(Boolean result) {
        super.onPostExecute(result);

        // no need for progress dialog anymore
        if (progressDialog != null && progressDialog.isShowing()) {
            // If the activity is reported destroyed, the dialog reference is dropped without
            // dismiss and the method returns before any listener call.
            ReminderTools tools = new ReminderTools(contextRef.get());
            if (tools.isActivityDestroyed()) {
                progressDialog = null;

                return;
            }

            progressDialog.dismiss();
        }

        // notify succeeded
        if (result) {
            if (mode == 0) {
                listener.onUploadSucceeded(cloudName);
            } else {
                // start reschedule all reminders service
                Intent intent1 = new Intent(contextRef.get(), RescheduleAllRemindersService.class);
                // After a successful restore, RescheduleAllRemindersService is started before the
                // listener is notified.
                contextRef.get().startService(intent1);

                // notify the download and import succeeded listener
                listener.onDownloadSucceeded(cloudName);
            }
        } else {
            // notify failed
            if (mode == 0) {
                listener.onUploadFailed(null);
            } else {

                // notify the download and import failed listener
                listener.onDownloadFailed(null);
            }
        }
    }

    /**
     * progress[0] must parse as an int and progress[1] is the message. Both are set before every
     * publishProgress.
     */
    protected void updateProgress(String... progress) {
        super.onProgressUpdate(progress);

        Logger.info(logTag, "ProgressUpdate: " + progress[1]);

        // set the new progress
        int count = Integer.parseInt(progress[0]);
        // A value of 0 sets the maximum to 1 until syncImages sets the image total.
        if (count == 0) {
            progressDialog.setMax(1);
        }

        // update the progress dialog
        progressDialog.setMessage(progress[1]);
        progressDialog.setProgress(count);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        showResult(aBoolean);
    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        if (mode == 0) {
            listener.onUploadFailed(new Exception("Cancelled"));
        } else {
            listener.onDownloadFailed(new Exception("Cancelled"));
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(contextRef.get());
        String message;

        if (mode == 0) {
            message = contextRef.get().getString(R.string.preparing_upload);
        } else {
            message = contextRef.get().getString(R.string.preparing_download);
        }
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);

        // Cancelling the dialog calls cancel(true). doInBackground sees it only at the check after
        // the image sync.
        progressDialog.setOnCancelListener(dialogInterface -> {
            // cancel the task
            cancel(true);
        });

        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        updateProgress(progress);
    }

    /**
     * an interface that defines the listener for the result of the DropboxBackupTask. The listener will be prompted
     * on both success and failure
     */
    public interface BackupListener {
        /**
         * called if an upload failed
         */
        void onUploadFailed(Exception e);

        /**
         * called if an upload succeeded
         */
        void onUploadSucceeded(String cloud);

        /**
         * called if download failed
         */
        void onDownloadFailed(Exception e);

        /**
         * called if download succeeded
         */
        void onDownloadSucceeded(String cloud);
    }
}
