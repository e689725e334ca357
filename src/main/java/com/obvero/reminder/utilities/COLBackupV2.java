/*
 * Copies the app's database, default preferences file and picture folders into a backup folder and
 * back, either on internal storage or on an external SD card chosen by the SD-card preference. The
 * constructor resolves the source paths and the backup location. For the external card on API 21+,
 * the backup side is reached through a DocumentFile tree; everywhere else it is reached through
 * plain File paths. backupAll and restoreAll handle database, then preferences, then images,
 * stopping at the first failure. Every single item goes through backupStart, which opens a source
 * and a target stream and copies bytes. The exception is a preference restore, which parses the
 * XML into SharedPreferences instead. The fields uriImage and documentFileImagePathAndName carry
 * the current picture from the image loops into the stream helpers, and errorMessage keeps the
 * latest failure text for getErrorMessage.
 */
package com.obvero.reminder.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.obvero.reminder.helper.BackupPathHelper;
import com.obvero.reminder.helper.COLFiles;
import com.obvero.reminder.helper.COLTools;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class COLBackupV2 {
    private final String TAG         = "COLBackup";

    /**
     * Backup module for application. Saves and restores the database and the preferences in
     * shared pref xml. Also backups and restores all pictures.
     */
    public static final int BACKUP_AUTOMATIC = 0;
    public static final int BACKUP_MANUALLY = 1;
    public static final int RESTORE_AUTOMATIC = 2;
    public static final int RESTORE_MANUALLY = 3;

    /**
     * Prefixes matched with startsWith when listing or deleting database backups. "backupAuto_..."
     * names do not start with "backup_", so the manual and automatic sets never match each other's
     * pattern.
     */
    private final String            DB_NAME_BACKUP_PREFIX            = "backup_";
    private final String            DB_NAME_BACKUP_AUTOMATIC_PREFIX  = "backupAuto_";

    /**
     * Kinds of item routed by backupStart; FILE_TYPE_IMAGES also makes the stream helpers take
     * their paths from uriImage or documentFileImagePathAndName.
     */
    private static final int FILE_TYPE_DB = 0;
    private static final int FILE_TYPE_PREF = 1;
    private static final int FILE_TYPE_IMAGES = 2;

    /**
     * All conversions take the single Date argument and produce two-digit year, month, day, hour,
     * minute and second. That gives 12 digits after the prefix, the same shape getBackupDate
     * parses with yyMMddHHmmss.
     */
    private static final String DB_NAME_BACKUP  = "backup_%1$ty%1$tm%1$td%1$tH%1$tM%1$tS";
    private static final String DB_NAME_BACKUP_AUTOMATIC = "backupAuto_%1$ty%1$tm%1$td%1$tH%1$tM%1$tS";
    private static final String DB_EXT          = ".db";
    /**
     * PREF_NAME is the app's default preferences file name. The two backup names below are the
     * fixed names the preference copy is written under and later looked up by.
     */
    private static final String PREF_NAME = "com.obvero.reminder_preferences.xml";
    private static final String PREF_NAME_BACKUP = "reminder_prefer.xml";
    private static final String PREF_NAME_BACKUP_AUTOMATIC = "reminder_prefer_auto.xml";

    private final COLPreferences pref;
    private final COLLog         log;
    private final COLFiles       files;

    private final Context        context;

    /**
     * Plain file paths supplied by BackupPathHelper and used through toString(), so they are only
     * valid as File paths, not as content Uris.
     */
    private Uri                  uriDB;
    /**
     * Used only when restoring images, to create the .thumb and .media folders before a picture is
     * written.
     */
    private Uri uriInternalSDCard;
    /**
     * A plain folder path for the internal card and for the external card below API 21. On API 21+
     * with the external card, it is the granted tree Uri from getExternalSDCardPath. It is
     * Uri.EMPTY when no external card or permission was found.
     */
    private Uri uriBackup;

    private Uri                  uriPreference;
    /**
     * Path of the picture currently being processed. The image loops set it before each
     * backupStart, and the stream helpers and getBackupName read it back.
     */
    private Uri                  uriImage;
    /**
     * Set per file by restoreImagesAPI21. getInputStreamLollipop opens it as the source, and once
     * it is non-null getBackupName takes the picture name from it.
     */
    private DocumentFile documentFileImagePathAndName;
    /**
     * The COLReminder folder inside the granted SD-card tree. Only setExternalUriBackup assigns
     * it, and only on API 21+. A null value makes backupAll and restoreAll abort on that path.
     */
    private DocumentFile documentFileCOLReminderFolder;

    /**
     * Text of the most recent failure. Each failure overwrites it and success never clears it.
     */
    private String errorMessage;

    /**
     * Lets the void sync methods report a failed picture copy back to backupImages.
     */
    private boolean imageBackupFailed;

    /**
     * Constructor.
     * Sets context, log and pref attributes. Also sets db and preference path.
     *
     * @param context Application Context.
     */
    public COLBackupV2 (Context context){
        this.context = context;
        log = new COLLog(context);
        files = new COLFiles(context);
        pref  = new COLPreferences(context);

        BackupPathHelper bkPathHelper = new BackupPathHelper(context);

        // The source paths are fetched once here. Later methods re-read the SD-card selection on
        // every call but reuse these Uris.
        uriDB = bkPathHelper.getUriDB();
        uriPreference = bkPathHelper.getUriPreference();
        uriInternalSDCard = bkPathHelper.getUriInternalSDCard();

        String selectedSDCard = pref.getSDCardSelection();

        // "0" = internal SD card, "1" = external SD card
        switch (selectedSDCard){
            case "0":
                // Internal choice: the backup folder is COLReminder directly under the external
                // storage directory, handled as a plain path.
                uriBackup = Uri.parse(Environment.getExternalStorageDirectory().toString() + "/COLReminder");
                break;
            case "1":
                // On failure, uriBackup is Uri.EMPTY or the bare tree Uri and
                // documentFileCOLReminderFolder stays null. On API 21+ that null later stops
                // backupAll and restoreAll before any copy.
                if (!setExternalUriBackup(context)) {
                    log.e(TAG, "Error on setExternalUriBackup!!");
                }
                break;
        }

        log.i(TAG, "Backup Path is: " + uriBackup.toString());

    }

    /**
     * Start and prepare back up of database. Calls backupStart for that.
     *
     * @param typeOfBackup Type of backup.
     * @return True, if backup was successful, else false.
     */
    private boolean backupDatabase(int typeOfBackup){
        return backupStart(FILE_TYPE_DB, typeOfBackup, null);
    }

    /**
     * Start and prepare back up of preferences. Calls backupStart for that.
     *
     * @param typeOfBackup Type of backup.
     * @return True, if backup was successful, else false.
     */
    private boolean backupPreferences (int typeOfBackup){
      return backupStart(FILE_TYPE_PREF, typeOfBackup, null);
    }

    /**
     * Start and prepare back up of pictures. Starts backupStart for each picture
     * not yet found in the backup folder.
     *
     * @param typeOfBackup Type of backup.
     * @return True, if backup was successful, else false.
     */
    private boolean backupImages (int typeOfBackup){
        // Reset here so a failure left over from an earlier run does not mark this run as failed.
        imageBackupFailed = false;

        // With the internal card selected, no pictures are copied and the method reports success.
        if (pref.getSDCardSelection().equals("0")) {

        } else {
            HashMap<String, File> listImages = new HashMap<>();
            // The maps returned for the arguments 1 and 0 are paired below with the .thumb and
            // .media folders. Their keys are used as file names to compare against the backup
            // folder and to build source paths.
            listImages = files.getAndAddPictures(listImages, 1);
            HashMap<String, File> listImages2 = new HashMap<>();
            listImages2 = files.getAndAddPictures(listImages2, 0);

            // API 21+ reaches the card through DocumentFile; older versions write to the card path
            // with plain File calls.
            if (pref.getSDCardSelection().equals("1") && android.os
                    .Build.VERSION.SDK_INT >= 21) {
                syncImagesAPI21(typeOfBackup, listImages, ".thumb");
                syncImagesAPI21(typeOfBackup, listImages2, ".media");
            } else if (pref.getSDCardSelection().equals("1")) {
                syncImagesAPI18(typeOfBackup, listImages, ".thumb");
                syncImagesAPI18(typeOfBackup, listImages2, ".media");
            }
        }

        return !imageBackupFailed;
    }

    /**
     * The argument is the restore type (RESTORE_AUTOMATIC or RESTORE_MANUALLY). The internal card
     * restores no pictures and returns true. Otherwise .thumb is restored first, and && skips
     * .media when .thumb fails.
     */
    private boolean restoreImages(int typeOfImage) {
        if (pref.getSDCardSelection().equals("0")) {
            return true;
        } else {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                return restoreImagesAPI21(typeOfImage,  ".thumb")
                        && restoreImagesAPI21(typeOfImage,  ".media");
            } else {
                return restoreImagesAPI18(typeOfImage,  ".thumb")
                        && restoreImagesAPI18(typeOfImage,  ".media");
            }
        }
    }

    /**
     * Lists the backup subfolder as plain files. For each one, uriImage is set to the destination
     * under external storage COLReminder/<directory>/<name>, and backupStart derives the source
     * from that same path. For example, a.jpg in .thumb is read from <uriBackup>/.thumb/a.jpg and
     * written to <external storage>/COLReminder/.thumb/a.jpg.
     */
    private boolean restoreImagesAPI18(int typeOfImage, String directory) {
        Uri uriThumb = Uri.withAppendedPath(uriBackup, directory);

        File file = new File (uriThumb.toString());
        if (!file.isDirectory()) {
            errorMessage = "Folder " + directory + " not found in " + uriBackup.toString();
            log.e(TAG, "Folder " + directory + " not found in " + uriBackup.toString());
            return false;
        } else {
            File[] files = file.listFiles();
            boolean result = true;
            // A failed picture does not stop the loop; the remaining files are still restored, and
            // result remembers that one failed.
            for (File mFile : files) {
                uriImage = Uri.parse(Environment.getExternalStorageDirectory().toString()
                        + "/COLReminder/" + directory + "/" + mFile.getName());

                if (!backupStart(FILE_TYPE_IMAGES, typeOfImage, directory)) {
                    result = false;
                }
            }

            return result;
        }
    }

    /**
     * The source is the backup DocumentFile itself, stored in documentFileImagePathAndName for
     * getInputStreamLollipop. uriImage only supplies the destination path used by getOutputStream.
     * This relies on restoreAll having already checked that documentFileCOLReminderFolder is not
     * null.
     */
    private boolean restoreImagesAPI21(int typeOfImage, String directory) {

        DocumentFile docFile = documentFileCOLReminderFolder.findFile(directory);

        if (docFile == null) {
            errorMessage = "Folder " + directory
                    + " not found in Backup folder! Can't restore.";
            log.e(TAG, "Folder " + directory + " not found in Backup folder! Can't restore.");
            return false;
        } else {
            DocumentFile[] files = docFile.listFiles();
            boolean result = true;
            for (DocumentFile mFile : files) {
                documentFileImagePathAndName = mFile;
                uriImage = Uri.parse(Environment.getExternalStorageDirectory().toString()
                        + "/COLReminder/" + directory + "/" + documentFileImagePathAndName.getName());
                if (!backupStart(FILE_TYPE_IMAGES, typeOfImage, directory)) {
                    result = false;
                }
            }

            return result;
        }

    }

    /**
     * Copies only pictures whose name is missing from the backup subfolder. Pictures already
     * present by name are neither compared nor replaced.
     */
    private void syncImagesAPI21(int typeOfBackup, HashMap<String,
            File> listImages, String directory) {
        // Synchronize list of backup pictures and current and send a backup of current file, if
        // differences are found.
        DocumentFile docFile = documentFileCOLReminderFolder.findFile(directory);

        if (docFile == null) {
            // createDirectory's result is discarded and the folder is looked up again, so docFile
            // is the handle that findFile returns.
            documentFileCOLReminderFolder.createDirectory(directory);
            docFile = documentFileCOLReminderFolder.findFile(directory);
        }

        Uri myPictures = Uri.parse(Environment.getExternalStorageDirectory().toString() + "/COLReminder/" + directory);

        for (Map.Entry<String, File> entry : listImages.entrySet()) {
            if (docFile.findFile(entry.getKey()) == null) {
                // File doesn't exist in bkup folder, so backup it...
                uriImage = Uri.withAppendedPath(myPictures, entry.getKey());
                // saveLocation = directory makes getOutputStreamLollipop write into this
                // subfolder. getBackupName takes the file name from uriImage while
                // documentFileImagePathAndName is null.
                if (backupStart(FILE_TYPE_IMAGES, typeOfBackup, directory)) {
                    log.i(TAG, "File copied succesfully: " + uriImage.getLastPathSegment());
                } else {
                    imageBackupFailed = true;
                }
            }
        }
    }

    /**
     * Same name-based sync as the API 21 variant, using plain File calls on the backup path.
     */
    private void syncImagesAPI18(int typeOfBackup, HashMap<String, File> listImages, String directory) {
        // Synchronize list of backup pictures and current and send a backup of current file, if
        // differences are found.
        File file = new File(uriBackup.toString() + "/" + directory);

        if (!file.isDirectory()) {
            // mkdir creates only this last level. It relies on the COLReminder folder already
            // existing, which the database backup that backupAll runs first makes sure of.
            if (!file.mkdir()) {
                errorMessage = "Directory " + directory + " can't be created!";
                log.e(TAG, "syncImagesAPI18: Directory " + directory + " can't be created!");
                imageBackupFailed = true;
                return;
            }
        }

        // Names only, compared exactly; a picture counts as backed up as soon as a file of the
        // same name exists.
        List<String> backupFileList = Arrays.asList(file.list());

        for (Map.Entry<String, File> entry : listImages.entrySet()) {
            if (!backupFileList.contains(entry.getKey())) {
                uriImage = Uri.parse(Environment.getExternalStorageDirectory().toString()
                        + "/COLReminder/" + directory + "/" + entry.getKey());
                if (!backupStart(FILE_TYPE_IMAGES, typeOfBackup, directory)) {
                    imageBackupFailed = true;
                }
            }

        }
    }

    /**
     * Calls backupDatabase, backupPreferences and backupImages.
     *
     * @param typeOfBackup Type of backup.
     * @return True, if backup was successful, else false. Returns also false,
     * if no access to the external SD card folder is available.
     */
    public boolean backupAll(int typeOfBackup) {

        // On API 21+ with the external card, everything on the backup side goes through
        // documentFileCOLReminderFolder, so without it nothing can be written.
        if (pref.getSDCardSelection().equals("1")) {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                // Check if DocumentFile was created
                if (documentFileCOLReminderFolder == null) {
                    // No permission given, abort backup
                    errorMessage = "Aborting backup, DocumentFile is null! No permission given?";
                    log.e(TAG, "Aborting backup, DocumentFile is null! No permission given?");
                    return false;
                }
            }
        }

        // The order matters. On the plain-file path, the database backup's getOutputStream creates
        // the backup folder that syncImagesAPI18 needs. && stops at the first step that fails,
        // leaving later items untouched.
        return backupDatabase(typeOfBackup) && backupPreferences(typeOfBackup) && backupImages
                (typeOfBackup);

    }

    public boolean restoreAll(int typeOfBackup) {

        if (pref.getSDCardSelection().equals("1")) {
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                // Check if DocumentFile was created
                if (documentFileCOLReminderFolder == null) {
                    // No permission given, abort restore
                    errorMessage = "Aborting restore, DocumentFile is null! No permission given?";
                    log.e(TAG, "Aborting backup, DocumentFile is null! No permission given?");
                    return false;
                }
            }
        }

        // Uses backupStart directly with the restore type: the database file, then the preferences
        // (parsed, not copied), then the pictures, stopping at the first failure.
        return backupStart(FILE_TYPE_DB, typeOfBackup, null)
                && backupStart(FILE_TYPE_PREF, typeOfBackup, null)
                && restoreImages(typeOfBackup);

    }

    /**
     * General backup method. Depending on typeOfFile, backupDatabase, backupPreference or
     * backupImages will create a fileInputStream and fileOutputStream and copy this stuff to a
     * new outputstream file. Called by backupDatabase, backupPreference & backupImages.
     *
     * @param typeOfFile   Type of file.
     * @param backUpType   Automatic or manual backup.
     * @param saveLocation Location to save.
     * @return True, if backup was successful, else false.
     */
    private boolean backupStart(int typeOfFile, int backUpType, String saveLocation) {

        InputStream in;
        // A DocumentFile source is used only when reading a restore from the SD-card tree on API
        // 21+. Backups read the app's own files, and restores elsewhere read plain backup paths.
        if (pref.getSDCardSelection().equals("1") && android.os.Build
                .VERSION.SDK_INT >= 21 && (backUpType == RESTORE_AUTOMATIC || backUpType ==
                RESTORE_MANUALLY)) {
            in = getInputStreamLollipop(backUpType, typeOfFile);
        } else {
            in = getInputStream(backUpType, typeOfFile);
        }

        // null means the source could not be opened or no backup file was found, so nothing is
        // written.
        if (in == null) {
            return false;
        }

        // A preference restore never copies bytes over the preferences file. The XML is parsed
        // into SharedPreferences and the method returns here, skipping naming, output and cleanup.
        if (backUpType == RESTORE_AUTOMATIC || backUpType == RESTORE_MANUALLY) {
            if (typeOfFile == FILE_TYPE_PREF) {
                boolean restored = restoreSharedPref(in);
                closeQuietly(in);
                return restored;
            }
        }

        // The target name is a timestamped name for database backups, a fixed name for preference
        // backups, the picture name for images, and the database file name for a database restore.
        String backupName = getBackupName(typeOfFile, backUpType);

        OutputStream out;
        try {
            // Writes to the SD-card tree on API 21+ go through DocumentFile; every other target is
            // a FileOutputStream.
            if (pref.getSDCardSelection().equals("1") && android.os
                    .Build.VERSION.SDK_INT >= 21 && (backUpType == BACKUP_MANUALLY ||
                    backUpType == BACKUP_AUTOMATIC)) {
                out = getOutputStreamLollipop(backupName, saveLocation);
            } else {
                out = getOutputStream(backUpType, typeOfFile, backupName);
            }
        } catch (FileNotFoundException e) {
            errorMessage = "Output File not found in path " + uriBackup.toString();
            log.e(TAG, "Output File not found in path " + uriBackup.toString(), e);
            closeQuietly(in);
            return false;
        }

        if (out == null) {
            errorMessage = "Output stream is null!";
            log.e(TAG, "Output Stream is null!");
            closeQuietly(in);
            return false;
        }

        try {
            // Copies in 1024-byte chunks. read returns -1 at end of stream, which ends the loop.
            byte[] buffer = new byte[1024];
            int len = in.read(buffer);

            while (len > 0) {
                out.write(buffer, 0, len);
                len = in.read(buffer);
            }

            // Both streams are closed on success here. On an IOException the catch closes them
            // quietly instead, so a close error cannot replace the copy error.
            out.flush();
            out.close();

            in.close();

            log.i(TAG, "File copied succesfully: " + backupName);

        } catch (IOException e) {
            errorMessage = "IO Error on output file " + backupName;
            log.e(TAG, "IO Error on Output File " + backupName, e);
            closeQuietly(out);
            closeQuietly(in);
            return false;
        }

        // Only after a database backup has been fully written are older backups of the same kind
        // removed, so a failed copy never costs the previous backup. Preferences and pictures
        // reuse fixed names and need no cleanup. Delete errors only set errorMessage; the backup
        // still reports success.
        if ((backUpType == BACKUP_MANUALLY || backUpType == BACKUP_AUTOMATIC) && typeOfFile ==
                FILE_TYPE_DB) {
            dltOldBackups(backUpType, backupName);

        }

        return true;

    }

    /**
     * For the database and preferences, the file is found by name in the COLReminder folder. For
     * images, the DocumentFile set by restoreImagesAPI21 is opened directly, and the name serves
     * only for messages.
     */
    private InputStream getInputStreamLollipop(int backUpType, int typeOfFile) {
        String currentBackupFileName = getCurrentBackupFileName(backUpType, typeOfFile);
        InputStream in = null;
        if (currentBackupFileName == null) {
            errorMessage = "No current Backup name found in path " + uriBackup.toString();
            log.e(TAG, "No current Backup name found in path " + uriBackup.toString());
            return null;
        }

        DocumentFile docFile;
        if (typeOfFile == FILE_TYPE_IMAGES) {
            docFile = documentFileImagePathAndName;
        } else {
            docFile = documentFileCOLReminderFolder.findFile(currentBackupFileName);
        }

        if (docFile == null) {
            errorMessage = "Backup File " + currentBackupFileName + " not found!";
            log.e(TAG, "Backup File " + currentBackupFileName + " not found!");
        } else {
            try {
                in = context.getContentResolver().openInputStream(docFile.getUri());
            } catch (FileNotFoundException e) {
                errorMessage = "File not found " + currentBackupFileName;
                log.e(TAG, "File not found " + currentBackupFileName, e);
            }
        }

        return in;
    }

    /**
     * Creates a Inputstream by deciding if it is a DB, Preference or Image.
     *
     * @param backUpType Backup type.
     * @param typeOfFile Type of file.
     * @return InputStream.
     */
    private InputStream getInputStream(int backUpType, int typeOfFile) {

        // The backup branch reads the app's live files; the restore branch reads from the backup
        // folder.
        InputStream in = null;
        switch (backUpType) {
            case BACKUP_MANUALLY:
            case BACKUP_AUTOMATIC:

                Uri backupPath = null;

                switch (typeOfFile) {
                    case FILE_TYPE_DB:
                        backupPath = uriDB;
                        break;
                    case FILE_TYPE_PREF:
                        backupPath = uriPreference;
                        break;
                    case FILE_TYPE_IMAGES:
                        backupPath = uriImage;
                        break;
                    default:
                        // Any other typeOfFile value falls back to the database path.
                        backupPath = uriDB;
                        break;
                }

                try {
                    in = new FileInputStream(backupPath.toString());
                } catch (FileNotFoundException e) {
                    errorMessage = "File not found " + backupPath.toString();
                    log.e(TAG, "File not found " + backupPath.toString(), e);
                }

                break;
            case RESTORE_MANUALLY:
            case RESTORE_AUTOMATIC:

                String currentBackupFileName = getCurrentBackupFileName(backUpType, typeOfFile);

                if (currentBackupFileName == null) {
                    errorMessage = "No current Backup name found in path " + uriBackup;
                    log.e(TAG, "No current Backup name found in path " + uriBackup);
                    return null;
                }

                if (typeOfFile == FILE_TYPE_IMAGES) {
                    // Pictures sit in a subfolder named after the parent folder of uriImage. For
                    // example, .../COLReminder/.media/b.jpg turns the name b.jpg into .media/b.jpg
                    // under uriBackup.
                    currentBackupFileName = new File(uriImage.toString()).getParentFile().getName()
                            + "/" + currentBackupFileName;
                }

                String currentBackupName = Uri.withAppendedPath(uriBackup, currentBackupFileName).toString();

                try {
                    in = new FileInputStream(currentBackupName);
                } catch (FileNotFoundException e) {
                    errorMessage = "File not found " + currentBackupName;
                    log.e(TAG, "File not found " + currentBackupName, e);
                }
                break;
        }


        return in;
    }

    /**
     * With saveLocation null (database and preferences), the file goes into COLReminder itself.
     * Otherwise it goes into the named subfolder, which is created on demand.
     */
    private OutputStream getOutputStreamLollipop(String backupName, String saveLocation) throws FileNotFoundException {

        DocumentFile backupFile;
        DocumentFile saveLoactionDf;

        if (saveLocation != null) {
            saveLoactionDf = documentFileCOLReminderFolder.findFile(saveLocation);
            if (saveLoactionDf == null) {
                saveLoactionDf = documentFileCOLReminderFolder.createDirectory(saveLocation);
                if (saveLoactionDf == null) {
                    // No location found and it also can't be created, so leave backup.
                    errorMessage = "Can't create folder " + saveLocation + " inside COLReminder, aborting backup...";
                    log.e(TAG, "Can't create folder " + saveLocation + " inside COLReminder, " +
                            "aborting backup...");
                    return null;
                }
            }
            backupFile = saveLoactionDf.findFile(backupName);

        } else {
            backupFile = documentFileCOLReminderFolder.findFile(backupName);
            saveLoactionDf = documentFileCOLReminderFolder;
        }

        // Any older copy with the same name is deleted first, so the new file replaces it rather
        // than sitting beside it.
        if (backupFile != null) {
            backupFile.delete();
        }

        try {
            backupFile = saveLoactionDf.createFile("", backupName);
            if (backupFile == null) {
                errorMessage = "BackupFile was null for " + backupName;
                log.e(TAG, "BackupFile was null for " + backupName);
                return null;
            }
        } catch (UnsupportedOperationException e) {
            errorMessage = "Error creating file for backupfile " + backupName + "!";
            log.e(TAG, "Error creating file for backupfile " + backupName + "!", e);
            return null;
        }
        OutputStream out;
        try {
            out = context.getContentResolver().openOutputStream(backupFile.getUri());
            if (out == null) {
                errorMessage = "OutPutStream was null for " + backupFile.toString();
                log.e(TAG, "OutPutStream was null for " + backupFile.toString());
                return null;
            }
        } catch (FileNotFoundException e) {
            errorMessage = "Error File Not Found " + backupFile.getName();
            log.e(TAG, "Error File Not Found " + backupFile.getName());
            return null;
        }

        return out;
    }

    private OutputStream getOutputStream(int backUpType, int typeOfFile, String backupName) throws
            FileNotFoundException {
        OutputStream out;
        //create output stream
        switch (backUpType) {
            // Preference restores never reach this switch because backupStart returns before it.
            // So on restore, everything that is not a picture is written over the database file at
            // uriDB.
            case RESTORE_MANUALLY:
            case RESTORE_AUTOMATIC:

                switch (typeOfFile) {
                    case FILE_TYPE_IMAGES:
                        // Make sure directory is created if not exists yet
                        File file = new File (uriInternalSDCard + "//.thumb");
                        file.mkdirs();
                        File file1 = new File (uriInternalSDCard + "//.media");
                        file1.mkdirs();
                        out = new FileOutputStream(uriImage.toString());
                        break;
                    default:
                        // DB
                        out = new FileOutputStream(uriDB.toString());
                        break;
                }

                break;
            case BACKUP_AUTOMATIC:
            case BACKUP_MANUALLY:

                File directory = new File(uriBackup.toString());
                // mkdir also returns false when the folder already exists, so this is logged
                // rather than treated as an error.
                if (!directory.mkdir()){
                    log.i(TAG, "Backup Directory is already created?");
                }

                if (typeOfFile == FILE_TYPE_IMAGES) {
                    // Images go into their .thumb or .media folder, where sync and restore look.
                    out = new FileOutputStream(uriBackup.toString() + "/"
                            + new File(uriImage.toString()).getParentFile().getName() + "/" + backupName);
                } else {
                    out = new FileOutputStream(uriBackup.toString() + "/" + backupName);
                }

                break;
            // Unknown backup types give a null stream, which backupStart reports as a failure.
            default:
                out = null;
                break;
        }

        return out;
    }

    private String getBackupName(int typeOfFile, int backUpType) {

        Date   now      = new Date();
        String backupName = "";
        switch (typeOfFile){
            case FILE_TYPE_DB:
                switch (backUpType){

                    case BACKUP_AUTOMATIC:
                        // Formatted with the device locale; the 12 digits must stay in
                        // yyMMddHHmmss order for getBackupDate to read them back.
                        backupName = String.format(COLTools.DeviceLocale, DB_NAME_BACKUP_AUTOMATIC, now)  + DB_EXT;
                        break;
                    case BACKUP_MANUALLY:
                        backupName = String.format(COLTools.DeviceLocale, DB_NAME_BACKUP, now) + DB_EXT;
                        break;
                    case RESTORE_AUTOMATIC:
                    case RESTORE_MANUALLY:
                        // The name is used only in log and error text, because the restore branch
                        // of getOutputStream writes to uriDB regardless of backupName.
                        backupName = context.getDatabasePath("data").getName();
                        break;
                }
                break;
            case FILE_TYPE_PREF:
                switch (backUpType){

                    case BACKUP_AUTOMATIC:
                        backupName = PREF_NAME_BACKUP_AUTOMATIC;
                        break;
                    case BACKUP_MANUALLY:
                        backupName = PREF_NAME_BACKUP;
                        break;
                    case RESTORE_AUTOMATIC:
                    case RESTORE_MANUALLY:
                        backupName = PREF_NAME;
                        break;
                }
                break;
            case FILE_TYPE_IMAGES:
                // The DocumentFile's name is preferred once restoreImagesAPI21 has set it;
                // otherwise the last segment of uriImage is used.
                if (documentFileImagePathAndName == null) {
                    backupName = uriImage.getLastPathSegment();
                } else {
                    backupName = documentFileImagePathAndName.getName();
                }

                break;
        }

        return backupName;
    }

    private void dltOldBackups(int typeOfBackup, String actualBackup){

        String backupPattern = "";

        switch (typeOfBackup){

            case BACKUP_AUTOMATIC:
                backupPattern = DB_NAME_BACKUP_AUTOMATIC_PREFIX;
                break;
            case BACKUP_MANUALLY:
                backupPattern = DB_NAME_BACKUP_PREFIX;
                break;
            default:
                break;
        }


        // Uses the same API 21+ SD-card split as the streams, so the deletion happens in the
        // folder the backup was just written to.
        if (pref.getSDCardSelection().equals("1") && android.os.Build
                .VERSION.SDK_INT >= 21) {

            DocumentFile directoryReminder = documentFileCOLReminderFolder;

            DocumentFile files[] = directoryReminder.listFiles();
            for (DocumentFile file : files) {
                // For example, after backup_ plus 12 digits plus .db is written, every other entry
                // in COLReminder whose name starts with backup_ is deleted. Automatic backups are
                // untouched.
                if (file.getName().startsWith(backupPattern) && !file.getName().equals(actualBackup)) {
                   if (!file.delete()) {
                       errorMessage = "Can't delete file " + file.getName();
                       log.e(TAG, "Can't delete file " + file.getName());
                   }
                }
            }

        } else {
            ArrayList<String> filesToDelete = files.getFilesFromFolder(uriBackup.toString(),
                    backupPattern);
            // remove the current backup
            filesToDelete.remove(actualBackup);
            // delete all other backups except actual one
            if (filesToDelete.size() > 0) {
                files.deleteFiles(filesToDelete, uriBackup.toString());
                log.i(TAG, "Deleted old backup file " + uriBackup.getLastPathSegment());
            }
        }
    }

    /**
     * Sets the external SD card path Uri.
     * On API 21+ uses the granted SD card Uri and makes sure the COLReminder folder exists,
     * below 21 uses the first found SD card path.
     *
     * @return True, if the backup Uri was set, else false.
     */
    private boolean setExternalUriBackup(Context context) {

        // API 21+ needs a granted tree Uri and a COLReminder folder inside it. Older versions use
        // a plain path on the card.
        if (android.os.Build.VERSION.SDK_INT >= 21) {

            uriBackup = files.getExternalSDCardPath(context);

            // Uri.EMPTY from getExternalSDCardPath is treated as "no tree granted".
            if (uriBackup.equals(Uri.EMPTY)) {
                log.e(TAG, "Uri is empty! No permission given?");
                errorMessage = "No permission given for external SD-Card access?";
                return false;
            }

            DocumentFile pickedDir = DocumentFile.fromTreeUri(context, uriBackup);

            // Check if COLReminder folder already exists, if not create it
            documentFileCOLReminderFolder = pickedDir.findFile("COLReminder");
            // The folder is created once if missing; the resulting handle is what every later SAF
            // read and write uses.
            if (documentFileCOLReminderFolder == null) {
                log.e(TAG, "COLReminder folder was not created, will now create it...");
                documentFileCOLReminderFolder = pickedDir.createDirectory("COLReminder");
                if (documentFileCOLReminderFolder == null) {
                    // No location found and it also can't be created, so leave backup.
                    log.e(TAG, "Can't create folder COLReminder, aborting backup ...");
                    errorMessage = "Can't create folder COLReminder on SD-Card, aborting " +
                            "backup/restore!";
                    return false;
                }
            }
        } else {
            List<String> sdPaths = COLTools.getSdCardPaths(context, false);
            if (sdPaths == null) {
                uriBackup = Uri.EMPTY;
                log.e(TAG, "No externalSDCardPath available!");
                errorMessage = "No external SD-Card available!";
                return false;
            }

            // Takes the first path returned by getSdCardPaths and puts the COLReminder folder
            // under it.
            uriBackup = Uri.withAppendedPath(Uri.parse(sdPaths.get(0)), "/COLReminder");
        }
        return true;
    }

    /**
     * Returns -1 when the SD-card folder handle is missing, 0 when no database backup exists or
     * its name cannot be parsed, and otherwise the backup time in milliseconds read from the file
     * name.
     */
    public long getBackupDate(int typeOfBackup) {

        long date = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.US);

        String backupName = getCurrentBackupFileName(typeOfBackup, FILE_TYPE_DB);

        if (backupName.equals("-1")) {
            log.e(TAG, "No permission to get backup file name for type " + typeOfBackup);
            return -1;
        } else if (backupName.equals("")) {
            log.i(TAG, "No backup available for type " + typeOfBackup);
            return 0;
        }

        // For example, backupAuto_ plus 12 digits plus .db: everything after the first underscore
        // keeps the digits and .db, and removing .db leaves the 12 digits for yyMMddHHmmss.
        String dateString = backupName.substring(backupName.indexOf("_")+1);
        dateString = dateString.replace(DB_EXT, "");
        try {
            Date dateResult = sdf.parse(dateString);
            date = dateResult.getTime();
        } catch (ParseException e) {
            log.e(TAG, "Parse Error of backup date of type " + typeOfBackup + ": " + dateString);

        }

        return date;
    }

    public String getBackupDirectory () {
        // On API 21+ with the external card this is the tree Uri string, not a file path.
        return uriBackup.toString();
    }

    /**
     * Preferences and images get their fixed or current name without listing the folder. For the
     * database, files matching the prefix are listed and the first is returned. The result is ""
     * when none match and "-1" when the SD-card folder handle is missing.
     */
    private String getCurrentBackupFileName(int typeOfBackup, int typeOfFile) {

        COLFiles files = new COLFiles(context);

        String backupPattern = "";
        ArrayList<String> listOfBackups = new ArrayList<>();

        switch (typeOfBackup){
            case BACKUP_AUTOMATIC:
            case RESTORE_AUTOMATIC:
                if (typeOfFile == FILE_TYPE_DB) {
                    backupPattern = DB_NAME_BACKUP_AUTOMATIC_PREFIX;
                } else if (typeOfFile == FILE_TYPE_PREF) {
                    return PREF_NAME_BACKUP_AUTOMATIC;
                } else if (typeOfFile == FILE_TYPE_IMAGES) {
                    return uriImage.getLastPathSegment();
                }
                break;
            case BACKUP_MANUALLY:
            case RESTORE_MANUALLY:
                if (typeOfFile == FILE_TYPE_DB) {
                    backupPattern = DB_NAME_BACKUP_PREFIX;
                } else if (typeOfFile == FILE_TYPE_PREF) {
                    return PREF_NAME_BACKUP;
                } else if (typeOfFile == FILE_TYPE_IMAGES) {
                    return uriImage.getLastPathSegment();
                }
                break;
        }

        if (pref.getSDCardSelection().equals("1") && android.os.Build
                .VERSION.SDK_INT >= 21) {

            if (documentFileCOLReminderFolder == null) {
                log.e(TAG, "documentFileCOLReminderFolder was null - no permission given?");
                return "-1";
            }

            DocumentFile directoryReminder = documentFileCOLReminderFolder;

            DocumentFile docFiles[] = directoryReminder.listFiles();
            for (DocumentFile file : docFiles) {
                // Subfolders such as .thumb and .media are skipped, so only files can match.
                if (!file.isDirectory()) {
                    if (file.getName().startsWith(backupPattern)) {
                        listOfBackups.add(file.getName());
                    }
                }
            }

        } else {
            listOfBackups = files.getFilesFromFolder(uriBackup.toString(), backupPattern);
        }

        // Returning the first match is enough when dltOldBackups has left just one backup of each
        // kind.
        if (listOfBackups.size() == 0) {
            return "";
        } else {
            return listOfBackups.get(0);
        }
    }

    /**
     * Reads a SharedPreferences-style XML file. Each child element of the root gives one key from
     * its name attribute. string takes its text content; boolean, int and long take their value
     * attribute. Other element types are ignored. Keys already stored but absent from the file are
     * kept, because the editor is never cleared.
     */
    public boolean restoreSharedPref(InputStream in) {

        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();

            //<?xml version='1.0' encoding='utf-8' standalone='yes' ?>

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // External DTDs and entities read as empty, so the file can't pull in other files or hosts.
            dBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

            Document doc = dBuilder.parse(in);

            Element elementRoot = doc.getDocumentElement();

            Element myReminders;
            String nodeName;
            String nodeValue;

            for (Node node = elementRoot.getFirstChild(); node != null; node = node.getNextSibling
                    ()) {
                // Text and whitespace nodes between the entries are skipped.
                if (node.getNodeType() == Node.ELEMENT_NODE) {

                    myReminders = (Element) node;

                    nodeName = myReminders.getNodeName();
                    nodeValue = myReminders.getAttribute("name");

                    switch (nodeName) {

                        case "string":
                            editor.putString(nodeValue, myReminders.getTextContent());
                            break;
                        case "boolean":
                            String boolValue = myReminders.getAttribute("value");
                            boolean bValue = false;
                            // Any value other than exactly "true" is stored as false.
                            if (boolValue.equals("true")) {
                                bValue = true;
                            }
                            editor.putBoolean(nodeValue, bValue);
                            break;
                        case "int":
                            editor.putInt(nodeValue, Integer.valueOf(myReminders.getAttribute("value")));
                            break;
                        case "long":
                            editor.putLong(nodeValue, Long.valueOf(myReminders.getAttribute("value")));
                            break;
                    }

                }
            }

            // All puts are applied together here. apply writes to disk in the background, and the
            // method does not wait for it.
            editor.apply();
            return true;

        } catch (FileNotFoundException e) {
            log.e(TAG, "Preference File not found!", e);
            // Only a missing file shows a toast; the other failures are just logged before false
            // is returned.
            Toast.makeText(context, "Can't find a backup file of preferences!", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            log.e(TAG, "IO Exception on restore of preferences!", e);
        } catch (ParserConfigurationException e) {
            log.e(TAG, "Parser Exception on restore of preferences!", e);
        } catch (SAXException e) {
            log.e(TAG, "Parser Exception on restore of preferences!", e);
        }

        log.e(TAG, "Failed to restore user prefs");
        return false;
    }

    /**
     * Null is ignored and close errors are only logged, so cleanup after a failure never throws
     * over the original error.
     */
    private void closeQuietly(Closeable stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            log.e(TAG, "Error closing stream", e);
        }
    }

    public String getErrorMessage(){
        // Returns "" instead of null when nothing has failed yet.
        if (errorMessage == null) {
            return "";
        } else {
            return errorMessage;
        }
    }

}
