/*
 * Creates and restores backups of the app's preferences and exported data as a data.zip, together
 * with media and thumbnail images. The constructor picks a storage mode: above Android Q, or with
 * SD card selection "1", work happens in the cache directory and results go to a "manual" or
 * "automatic" folder in a persisted document tree held in currentFolder; at Q and below with
 * selection "0", one plain directory is both work area and destination. backup copies preferences,
 * exports data, zips the files in backupFiles, copies images and moves the zip out; restore brings
 * the zip back, unzips it, imports database and preferences, then images.
 */
package app.backup;

import androidx.documentfile.provider.DocumentFile;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import app.common.ReminderPreferences;
import app.contacts.BackupHelper;
import app.contacts.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import logging.Logger;

public class LocalBackup {

    private final Context context;

    private final FileUtils storage;

    /**
     * Work area: the canonical cache directory in tree mode, or the plain backup directory in
     * selection "0" mode; data.zip, the preferences copy and unzipped files live here.
     */
    private String backupPath;

    /**
     * Its string is opened as a file path when copying, and its last segment names the copy inside
     * backupPath.
     */
    private final Uri backupUri;

    private final ReminderPreferences settings;

    /**
     * The typed subfolder in the document tree; set only through initBackupFolder, so in selection
     * "0" mode it stays null.
     */
    private DocumentFile currentFolder;

    /**
     * Computed once from backupPath; zipped by backup and deleted after backup and restore.
     */
    private final String[] backupFiles;

    /**
     * 0 selects the "manual" folders, any other value "automatic".
     */
    private final int backupType;

    /**
     * At Q and below a selection other than "0" or "1" matches no case, leaving backupPath null
     * and currentFolder unset.
     */
    public LocalBackup(Context context, int backupType) throws Exception {
        this.context = context;

        this.backupType = backupType;
        settings = new ReminderPreferences(context);
        storage = new FileUtils(context);
        backupUri = BackupHelper.getPreferencesUri(context);

        // Above Q only the document-tree mode is used, whatever the selection.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            initLocalPath(context);
        } else {
            switch (settings.getSdCardSelection()) {
                case "0":
                    backupPath = BackupHelper.getBackupUri(backupType).toString();

                    if (!FileUtils.createDirectories(backupPath)) {
                        Logger.error("LocalBackupRestore", "Can't create backup directory!");

                        throw new IOException("Can't create directory on SD-Card!");
                    }
                    break;
                case "1":
                    initLocalPath(context);
                    break;
            }
        }

        // Must follow the switch, since the list is built from the settled backupPath.
        backupFiles = BackupHelper.getBackupFilePaths(context, backupPath);
    }

    /**
     * Mirrors the local "media" and "thumb" subdirectories into same-named folders under
     * currentFolder, creating them when missing; returns false only when a folder can't be
     * created, because per-file copy errors are logged inside syncFolder.
     */
    private boolean backupImages() {
        File thumbDir = FileUtils.getOrCreateSubdirectory(context, "thumb");
        File imagePath = FileUtils.getOrCreateSubdirectory(context, "media");

        DocumentFile docDir = currentFolder.findFile("media");

        if (docDir == null) {
            try {
                docDir = getOrCreateFolder(currentFolder, "media");
            } catch (Exception e) {
                Logger.error("LocalBackupRestore", "Can't create directory media for backup of images");

                return false;
            }
        }

        DocumentFile docThumbDir = currentFolder.findFile("thumb");

        if (docThumbDir == null) {
            try {
                docThumbDir = getOrCreateFolder(currentFolder, "thumb");
            } catch (Exception e) {
                Logger.error("LocalBackupRestore", "Can't create directory thumb backup of images");

                return false;
            }
        }

        syncFolder(imagePath, docDir);
        syncFolder(thumbDir, docThumbDir);
        return true;
    }

    /**
     * Copies the preferences file in 1 KB chunks into backupPath under its last path segment, the
     * name restore later reads back.
     */
    private void copyPreferences() throws IOException {
        try (FileInputStream fileInputStream = new FileInputStream(backupUri.toString());
             FileOutputStream destFileOutputStream = new FileOutputStream(backupPath + File.separator + backupUri.getLastPathSegment())) {

            int read;
            byte[] bytes = new byte[1024];

            // read returns -1 at end of stream, which ends the loop.
            while ((read = fileInputStream.read(bytes)) > 0)
                destFileOutputStream.write(bytes, 0, read);

            destFileOutputStream.flush();
        }
    }

    /**
     * Accepts a picked tree that is itself named COLReminder, otherwise uses or creates that
     * child, then moves into the typed subfolder, creating it if absent.
     */
    private void selectBackupFolder(DocumentFile docDir) throws Exception {
        if ((docDir.getName() != null && docDir.getName().equals("COLReminder"))) {
            currentFolder = docDir;
        } else {
            currentFolder = docDir.findFile("COLReminder");

            if (currentFolder == null) {
                currentFolder = getOrCreateFolder(docDir, "COLReminder");
            }
        }

        String type = backupType == 0 ? "manual" : "automatic";

        DocumentFile typedDir = currentFolder.findFile(type);

        if (typedDir == null) {
            currentFolder = getOrCreateFolder(currentFolder, type);
        } else {
            currentFolder = typedDir;
        }
    }

    /**
     * Unlike selectBackupFolder, a picked tree named COLReminder is not used directly; a
     * COLReminder child is searched for or created, and when it is newly created the typed
     * subfolder is created right away without a search.
     */
    private void initLegacyFolder(DocumentFile docDir) throws Exception {
        currentFolder = docDir.findFile("COLReminder");

        if (currentFolder == null) {
            Logger.warn("LocalBackupRestore", "COLReminder folder was not created, will now create it...");
            currentFolder = docDir.createDirectory("COLReminder");

            if (currentFolder == null) {
                Logger.error("LocalBackupRestore", "Can't create folder COLReminder, aborting backup ...");
                throw new Exception("Can't create folder COLReminder on SD-Card, aborting backup/restore!");
            }

            currentFolder = currentFolder.createDirectory(backupType == 0 ? "manual" : "automatic");

            if (currentFolder == null) {
                Logger.error("LocalBackupRestore", "Can't create folder manual or automatic inside COLReminder, aborting backup ...");
                throw new Exception("Can't create folder manual/automatic inside COLReminder on SD-Card, aborting backup/restore!");
            }
        } else {
            DocumentFile type = currentFolder.findFile(backupType == 0 ? "manual" : "automatic");

            if (type != null) {
                currentFolder = type;
            } else {
                currentFolder = currentFolder.createDirectory(backupType == 0 ? "manual" : "automatic");

                if (currentFolder == null) {
                    Logger.error("LocalBackupRestore", "Can't create folder manual or automatic inside COLReminder, aborting backup ...");
                    throw new Exception("Can't create folder manual/automatic inside COLReminder on SD-Card, aborting backup/restore!");
                }
            }
        }
    }

    /**
     * Only creates and never looks for an existing folder, so callers call findFile first; a null
     * from createDirectory becomes an exception.
     */
    private DocumentFile getOrCreateFolder(DocumentFile docDir, String name) throws Exception {
        DocumentFile newFolder = docDir.createDirectory(name);


        if (newFolder == null) {
            Logger.error("LocalBackupRestore", "Can't create folder " + name + " inside " + docDir.getName());

            throw new Exception("Can't create folder " + name + " inside " + docDir.getName());
        } else {
            return newFolder;
        }
    }

    /**
     * Paths that do not exist are skipped and the result of each delete is ignored.
     */
    private void deleteFiles(String[] files) {
        for (String p : files) {
            File f = new File(p);

            if (f.exists()) {
                f.delete();
            }
        }
    }

    /**
     * Tree mode: the canonical cache directory becomes the work area and initBackupFolder sets
     * currentFolder; failures are logged and rethrown to the constructor.
     */
    private void initLocalPath(Context context) throws Exception {
        try {
            backupPath = context.getCacheDir().getCanonicalPath();

            initBackupFolder();
        } catch (Exception e) {

            Logger.error("LocalBackupRestore", e.getMessage());

            throw e;
        }
    }

    /**
     * Walks persisted tree, then COLReminder (or the tree itself when it has that name), then
     * "manual" or "automatic", then data.zip, and returns its lastModified; a missing permission,
     * any missing step or any exception gives 0, so 0 means no backup found.
     */
    public static long getBackupDate(Context context, int type) {
        try {
            FileUtils storage = new FileUtils(context);

            UriPermission uriPermission = storage.getPersistedPermission();

            if (uriPermission == null || uriPermission.getUri() == null) {
                Logger.debug("LocalBackupRestore", "Can't find backup file because backupUriPermission is null.");

                return 0;
            }

            DocumentFile docDir = DocumentFile.fromTreeUri(context, uriPermission.getUri());

            if (docDir == null) {
                Logger.debug("LocalBackupRestore", "Can't find backup file because backupUriPermission URI is null.");

                return 0;
            }

            String dirName = docDir.getName();

            DocumentFile backupDir;

            // A tree without a name throws here and the catch below turns that into 0.
            if (!dirName.equals("COLReminder")) {
                backupDir = docDir.findFile("COLReminder");

                if (backupDir == null) {
                    Logger.debug("LocalBackupRestore", "Can't find backup file because folder name COLReminder does not exist.");

                    return 0;
                }
            } else {
                backupDir = docDir;
            }

            String typeName = type == 0 ? "manual" : "automatic";

            docDir = backupDir.findFile(typeName);

            if (docDir == null) {
                Logger.debug("LocalBackupRestore", "Can't find backup file because folder name " + typeName + " does not exist.");

                return 0;
            }

            docDir = docDir.findFile("data.zip");

            if (docDir == null) {
                Logger.debug("LocalBackupRestore", "Can't find backup file because backup ZIP file does not exist in folder name " + typeName);
                return 0;
            }

            return docDir.lastModified();
        } catch (Exception e) {
            Logger.error("LocalBackupRestore", "Exception on getting backup date for type " + type);
            Logger.error("LocalBackupRestore", Log.getStackTraceString(e));

            return 0;
        }
    }

    /**
     * Moves the cached data.zip into currentFolder. An existing data.zip there is first renamed to
     * backup_data.zip and deleted only after the new copy is written, so a failed copy leaves the
     * previous backup under that name. On failure the working files are deleted and false
     * returned; on success the cached zip is deleted.
     */
    private boolean copyZipToExternal() {
        FileInputStream inputStream = null;

        try {
            inputStream = new FileInputStream(backupPath + File.separator + "data.zip");

            DocumentFile file = currentFolder.findFile("data.zip");

            DocumentFile backupFile;
            if (file != null) {
                file.renameTo("backup_data.zip");
            }

            // "zip" is passed as the MIME type and "data.zip" as the display name.
            backupFile = currentFolder.createFile("zip", "data.zip");

            if (backupFile == null) {
                Logger.error("LocalBackupRestore", "Can create new file on external SD-Card!");
                inputStream.close();

                return false;
            }

            FileUtils.copyStream(inputStream, context.getContentResolver().openOutputStream(backupFile.getUri()));

            if (file != null) {
                file.delete();
            }
        } catch (FileNotFoundException e) {
            Logger.error("LocalBackupRestore", "File not found on copy to external SD-Card!");
            Logger.error("LocalBackupRestore", Log.getStackTraceString(e));

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            deleteFiles(backupFiles);

            return false;
        } catch (IOException e) {
            Logger.error("LocalBackupRestore", "File problems on copy to external SD-Card!");
            Logger.error("LocalBackupRestore", Log.getStackTraceString(e));

            deleteFiles(backupFiles);

            return false;
        }

        File backupFile = new File(backupPath + File.separator + "data.zip");

        if (backupFile.exists()) {
            backupFile.delete();
        }

        return true;
    }

    /**
     * Replaces local media and thumbs with the backup's folders. A missing backup folder is only
     * logged and leaves the local files alone; a present one clears the local directory before
     * copying. Returns false when the media copy or the thumb copy fails.
     */
    private boolean restoreImages() {
        File imagePath = FileUtils.getOrCreateSubdirectory(context, "media");

        DocumentFile mediaFolder = currentFolder.findFile("media");

        boolean mediaSuccess = true;

        if (mediaFolder == null) {
            Logger.error("LocalBackupRestore", "Can't restore images because there is no backup folder named media");
        } else {
            FileUtils.clearDirectory(imagePath);

            if (!FileUtils.copyAllDocumentsToDirectory(context, mediaFolder, imagePath)) {
                mediaSuccess = false;
            }
        }

        File thumbPath = FileUtils.getOrCreateSubdirectory(context, "thumb");

        DocumentFile thumbFolder = currentFolder.findFile("thumb");

        if (thumbFolder == null) {
            Logger.error("LocalBackupRestore", "Can't restore thumb images because there is no backup folder named thumb");
        } else {
            FileUtils.clearDirectory(thumbPath);

            // When the media copy failed, the thumb directory has still been cleared but is not
            // refilled, because the short-circuit skips the copy.
            if (mediaSuccess && !FileUtils.copyAllDocumentsToDirectory(context, thumbFolder, thumbPath)) {
                return false;
            }
        }

        return mediaSuccess;
    }

    /**
     * Runs only with selection "1" and needs both ".media" and ".thumb" in currentFolder;
     * otherwise it logs and returns without changing anything.
     */
    private void restoreLegacyImages() {
        if (!settings.getSdCardSelection().equals("1")) {
            return;
        }

        DocumentFile imageDirectory = currentFolder.findFile(".media");

        if (imageDirectory == null) {
            Logger.error("LocalBackupRestore", "Can't find .media folder on external sd-card!");

            return;
        }

        DocumentFile thumbsDirectory = currentFolder.findFile(".thumb");

        if (thumbsDirectory == null) {
            Logger.error("LocalBackupRestore", "Can't find .thumb folder on external sd-card!");

            return;
        }

        copyImagesFromExternal(FileUtils.listChildrenIfDirectory(imageDirectory), FileUtils.listChildrenIfDirectory(thumbsDirectory));
    }

    /**
     * The persisted tree URI must be set; Uri.EMPTY means no folder permission and raises
     * SecurityException. The folder layout then follows selectBackupFolder above Q and
     * initLegacyFolder at Q and below.
     */
    private void initBackupFolder() throws Exception {
        Uri uri = storage.getPersistedUri(context);

        if (uri.equals(Uri.EMPTY)) {
            Logger.error("LocalBackupRestore", "Uri is empty! No permission given?");
            throw new SecurityException("No permission given for folder access?");
        }

        DocumentFile docDir = DocumentFile.fromTreeUri(context, uri);

        if (docDir == null) {
            Logger.error("LocalBackupRestore", "Backup Dir is null aborting backup/restore!");
            throw new Exception("No backup directory found!");
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            selectBackupFolder(docDir);
        } else {
            initLegacyFolder(docDir);
        }
    }

    /**
     * One-way mirror by file name: each local file missing from the document folder is copied,
     * then each document whose name matches no local file is deleted. Example: local {a.jpg,
     * b.jpg} and folder {b.jpg, c.jpg} copies a.jpg, deletes c.jpg and keeps b.jpg untouched even
     * if its content differs.
     */
    private void syncFolder(File local, DocumentFile serverFiles) {
        File[] localFiles = local.listFiles();

        // Listed before copying, so freshly copied documents are never checked for deletion.
        DocumentFile[] documentFiles = FileUtils.listChildrenIfDirectory(serverFiles);

        for (File f : localFiles) {
            if (serverFiles.findFile(f.getName()) == null) {
                try {
                    FileUtils.copyFileToDocumentIfAbsent(f, serverFiles, context);
                } catch (IOException e) {
                    Logger.error("LocalBackupRestore", "Can' copy file " + f.getName() + " to backup folder!");
                    Logger.error("LocalBackupRestore", Log.getStackTraceString(e));
                }
            }
        }

        String[] localNames = local.list();

        for (DocumentFile file : documentFiles) {
            boolean exists = false;

            for (String name : localNames) {
                if (file.getName().equals(name)) {
                    exists = true;
                }
            }

            if (!exists) {
                file.delete();
            }
        }
    }

    /**
     * Syncs the backup's document images into ".media" and ".thumb" under the external backup
     * directory. An empty local directory receives every document; otherwise filterExistingImages
     * splits the work into documents to copy and local files to delete. Returns false when a
     * directory can't be made or the split returns null; single copy errors are logged and
     * skipped.
     */
    private boolean copyImagesFromExternal(DocumentFile[] imageFiles, DocumentFile[] thumbFiles) {
        // This local backupPath shadows the field and points at the external backup directory, not
        // the work area.
        String backupPath = BackupHelper.getExternalBackupUri().toString();

        String imagePath = backupPath + File.separator + ".media";

        if (!FileUtils.createDirectories(imagePath)) {
            Logger.error("LocalBackupRestore", "Can't create directory on internal SD-Card to copy the images!");

            return false;
        }

        File[] imageFiles2 = FileUtils.listFilesSafely(imagePath);

        if (imageFiles2.length == 0) {
            FileUtils.copyDocumentsToDirectory(imageFiles, imagePath, context);
        } else {
            // index 0 holds the files to copy, index 1 the files to delete
            Object[] syncResult = BackupHelper.filterExistingImages(imageFiles, imageFiles2);

            if (syncResult == null) {
                Logger.error("LocalBackupRestore", "Error on syncing images!");

                return false;
            }

            // Index 0 elements have the type of the first argument, DocumentFile here, and index 1
            // that of the second, File.
            Object[] newFiles = (Object[]) syncResult[0];

            for (Object doc : newFiles) {
                try {
                    FileUtils.copyDocumentToFile((DocumentFile) doc, new File(imagePath + File.separator + ((DocumentFile) doc).getName()), context);
                } catch (IOException e) {
                    Logger.error("LocalBackupRestore", "Error on copy file to removable sd-card!", e);
                    Logger.error("LocalBackupRestore", Log.getStackTraceString(e));
                }
            }

            Object[] deleteFiles = (Object[]) syncResult[1];

            for (Object file : deleteFiles) {
                ((File) file).delete();
            }
        }

        String thumbPath = backupPath + File.separator + ".thumb";

        if (!FileUtils.createDirectories(thumbPath)) {
            Logger.error("LocalBackupRestore", "Can't create directory on internal SD-Card to copy the images!");

            return false;
        }

        File[] existingFiles = FileUtils.listFilesSafely(thumbPath);

        if (existingFiles.length == 0) {
            FileUtils.copyDocumentsToDirectory(thumbFiles, thumbPath, context);
        } else {
            Object[] syncResult = BackupHelper.filterExistingImages(thumbFiles, existingFiles);

            if (syncResult == null) {
                Logger.error("LocalBackupRestore", "Error on syncing images!");

                return false;
            }

            Object[] newFiles = (Object[]) syncResult[0];

            for (Object doc : newFiles) {
                try {
                    FileUtils.copyDocumentToFile((DocumentFile) doc, new File(thumbPath + File.separator + ((DocumentFile) doc).getName()), context);
                } catch (IOException e) {
                    Logger.error("LocalBackupRestore", "Error on copy file to removable sd-card!", e);
                    Logger.error("LocalBackupRestore", Log.getStackTraceString(e));
                }
            }

            Object[] deleteFiles = (Object[]) syncResult[1];

            for (Object file : deleteFiles) {
                ((File) file).delete();
            }
        }

        return true;
    }

    /**
     * Reverse of copyImagesFromExternal: images under the external storage root go into ".media"
     * and ".thumb" under currentFolder, created if absent. An empty target folder receives the
     * passed arrays wholesale; otherwise the source directory is listed again and
     * filterExistingImages yields files to copy and documents to delete.
     */
    private boolean copyImagesToExternal(File[] imageFiles, File[] thumbFiles) {
        String backupPath = Environment.getExternalStorageDirectory().toString() + FileUtils.ROOT_FOLDER;

        DocumentFile imageDir = FileUtils.findOrCreateFolder(currentFolder, ".media");

        if (imageDir == null) {
            return false;
        }

        DocumentFile[] docFiles = FileUtils.listChildrenIfDirectory(imageDir);

        if (docFiles == null || docFiles.length == 0) {
            FileUtils.copyFilesToDocumentFolder(imageFiles, imageDir, context);
        } else {
            // The File array comes first here, so index 0 holds File objects to copy and index 1
            // DocumentFile objects to delete.
            Object[] syncResult = BackupHelper.filterExistingImages(FileUtils.listFilesSafely(backupPath + File.separator + ".media"), docFiles);

            if (syncResult == null) {
                return false;
            }

            Object[] newFiles = (Object[]) syncResult[0];

            for (Object file : newFiles) {
                try {
                    FileUtils.copyFileToDocumentIfAbsent((File) file, imageDir, context);
                } catch (IOException e) {
                    Logger.error("LocalBackupRestore", "Error on copy file to removable sd-card!", e);
                    Logger.error("LocalBackupRestore", Log.getStackTraceString(e));
                }
            }

            Object[] deleteFiles = (Object[]) syncResult[1];

            for (Object file : deleteFiles) {
                ((DocumentFile) file).delete();
            }
        }


        DocumentFile thumbDir = FileUtils.findOrCreateFolder(currentFolder, ".thumb");

        if (thumbDir == null) {
            return false;
        }

        docFiles = FileUtils.listChildrenIfDirectory(thumbDir);

        if (docFiles == null || docFiles.length == 0) {
            FileUtils.copyFilesToDocumentFolder(thumbFiles, thumbDir, context);
        } else {
            Object[] syncResult = BackupHelper.filterExistingImages(FileUtils.listFilesSafely(backupPath + File.separator + ".thumb"), docFiles);

            if (syncResult == null) {
                return false;
            }

            for (Object file : (Object[]) syncResult[0]) {
                try {
                    FileUtils.copyFileToDocumentIfAbsent((File) file, thumbDir, context);
                } catch (IOException e) {
                    Logger.error("LocalBackupRestore", "Error on copy file to removable sd-card!", e);
                    Logger.error("LocalBackupRestore", Log.getStackTraceString(e));

                    // For thumbnails a copy error stops the sync and returns false, whereas for
                    // media it is logged and the loop goes on.
                    return false;
                }
            }

            for (Object file : (Object[]) syncResult[1]) {
                ((DocumentFile) file).delete();
            }
        }

        return true;
    }

    /**
     * Writes data.zip into backupPath, where copyZipToExternal and restore look for it.
     */
    private void zipFiles(String[] files) throws IOException {
        FileUtils.zip(files,
                backupPath + File.separator + "data.zip");
    }

    /**
     * Selection "0" reads the plain file in backupPath at Q and below. Selection "1", and above Q
     * also "0", reads the document in currentFolder. Any other selection, or a missing file,
     * gives 0.
     */
    public long getBackupTimestamp() {
        switch (settings.getSdCardSelection()) {
            case "0":
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    DocumentFile zipDoc = currentFolder.findFile("data.zip");

                    return zipDoc == null ? 0 : zipDoc.lastModified();
                }

                File backupFile = new File(backupPath + File.separator + "data.zip");

                if (backupFile.exists()) {
                    return backupFile.lastModified();
                }
                break;
            case "1":
                DocumentFile docFile = currentFolder.findFile("data.zip");

                if (docFile == null) {
                    return 0;
                } else {
                    return docFile.lastModified();
                }
            default:
                return 0;
        }

        return 0;
    }


    /**
     * Steps run in order and any failure returns false at once: preferences copy, data export into
     * backupPath, zip, images, then moving the zip into the document tree.
     */
    public boolean backup() {
        try {
            copyPreferences();
        } catch (IOException e) {
            Logger.error("LocalBackupRestore", "Can't backup preferences!");
            Logger.error("LocalBackupRestore", Log.getStackTraceString(e));

            return false;
        }

        if (!BackupHelper.exportAll(context, backupPath)) {
            return false;
        }

        try {
            zipFiles(backupFiles);
        } catch (IOException e) {
            Logger.error("LocalBackupRestore", "Exception on zipping files! Backup failed.");
            Logger.error("LocalBackupRestore", Log.getStackTraceString(e));

            return false;
        }

        // Above Q images are mirrored with backupImages; at Q and below only selection "1" copies
        // images from external storage, and selection "0" copies none.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (!backupImages()) {
                return false;
            }
        } else {
            if (settings.getSdCardSelection().equals("1")) {
                String imageRoot = Environment.getExternalStorageDirectory().toString() + FileUtils.ROOT_FOLDER;

                File[] imageFiles = FileUtils.listFilesSafely(imageRoot + File.separator + ".media");
                File[] thumbFiles = FileUtils.listFilesSafely(imageRoot + File.separator + ".thumb");

                if (!copyImagesToExternal(imageFiles, thumbFiles)) {
                    return false;
                }
            }
        }

        // At Q and below with a selection other than "1" the zip already sits in its final plain
        // directory, so no copy is made; otherwise it must reach the document tree first. On this
        // success path the working files are deleted.
        if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && !settings.getSdCardSelection().equals("1")) || copyZipToExternal()) {
            deleteFiles(backupFiles);

            return true;
        }

        return false;
    }

    /**
     * Returns true once data and preferences are restored; image results do not change the
     * outcome.
     */
    public boolean restore() {
        // In tree mode data.zip is first copied from currentFolder into the cache work area; in
        // plain-directory mode it already lies in backupPath.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q || settings.getSdCardSelection().equals("1")) {
            boolean success;
            DocumentFile zipFile = currentFolder.findFile("data.zip");

            if (zipFile == null) {
                Logger.error("LocalBackupRestore", "Data Backup file not found in SD-External!");

                return false;
            }

            try {
                success = FileUtils.copyDocumentToFile(zipFile, new File(backupPath + File.separator + "data.zip"), context);
            } catch (FileNotFoundException e) {
                Logger.error("LocalBackupRestore", "Backup File not found in SD-Card External!");
                Logger.error("LocalBackupRestore", Log.getStackTraceString(e));

                return false;
            } catch (IOException e) {
                Logger.error("LocalBackupRestore", "Exception on copying backup file to cache directory!");
                Logger.error("LocalBackupRestore", Log.getStackTraceString(e));

                return false;
            }

            if (!success) {
                return false;
            }
        }

        String backupFile = backupPath + File.separator + "data.zip";

        try {
            // Unpacks into backupPath, where importDatabase and the preferences read below expect
            // the files.
            FileUtils.unzip(backupFile, backupPath);
        } catch (FileNotFoundException e) {

            Logger.error("LocalBackupRestore", "File data.zip was not found in path " + backupPath, e);
            Logger.error("LocalBackupRestore", Log.getStackTraceString(e));

            return false;

        } catch (IOException e) {

            Logger.error("LocalBackupRestore", "IOException on unzipping data for file data.zip in path " + backupPath, e);
            Logger.error("LocalBackupRestore", Log.getStackTraceString(e));

            return false;
        }

        if (!BackupHelper.importDatabase(context, backupPath)) {
            return false;
        }

        try {
            // Same name copyPreferences used, so this opens the preferences file unpacked from the
            // archive.
            FileInputStream inputStream = new FileInputStream(backupPath + File.separator + backupUri.getLastPathSegment());

            if (!BackupHelper.restorePreferences(context, inputStream)) {
                deleteFiles(backupFiles);

                return false;
            }

        } catch (FileNotFoundException e) {
            Logger.error("LocalBackupRestore", "File " + backupUri.getLastPathSegment() + " was not found!", e);
            Logger.error("LocalBackupRestore", Log.getStackTraceString(e));

            deleteFiles(backupFiles);

            return false;
        }


        // Image restore results are not checked; the method returns true either way.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            restoreImages();
        } else {
            restoreLegacyImages();
        }

        deleteFiles(backupFiles);

        return true;
    }

}
