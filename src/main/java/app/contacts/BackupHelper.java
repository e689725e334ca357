/*
 * Gathers the backup and restore steps for the app's data. exportAll writes a version file and
 * then calls four data-access objects with the directory in turn. importDatabase reads that
 * version back with readDatabaseVersion and hands it to the same four objects inside one SQLite
 * transaction. Both delete the eight files from getBackupFilePaths when a step reports failure.
 * Preferences travel separately: copyPreferences copies out the raw XML file and
 * restorePreferences reads it back key by key, while createDriveService and filterExistingImages
 * support cloud targets.
 */
package app.contacts;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.dropbox.core.v2.files.Metadata;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import app.backup.DriveBackupManager;
import app.common.ReminderNotifier;
import app.reminder.database.LabelDao;
import app.reminder.database.LastLocationDao;
import app.reminder.database.PreAlarmDao;
import app.reminder.database.ReminderDatabase;
import app.reminder.database.ReminderDatabase2;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import logging.Logger;

public abstract class BackupHelper {
    private static final List SCOPES = Collections.singletonList("https://www.googleapis.com/auth/drive.appdata");

    private static final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

    /**
     * Runs the steps in a fixed order: version file, ReminderDatabase, LabelDao, PreAlarmDao,
     * LastLocationDao, each given the directory path. The first step that returns false stops the
     * chain and deletes all eight backup paths, including files that earlier steps produced, and
     * the method returns false. An IOException, such as one from writeVersionFile, is logged and
     * gives false without deleting anything.
     */
    public static boolean exportAll(Context context, String path) {
        try {
            writeVersionFile(path);
            ReminderDatabase database = new ReminderDatabase(context);
            if(!database.importCsvFiles(path)) {
                FileUtils.deleteFiles(getBackupFilePaths(context, path));
                return false;
            }
            LabelDao dao = new LabelDao(context);
            if(!dao.importFromDir(path)) {
                FileUtils.deleteFiles(getBackupFilePaths(context, path));
                return false;
            }
            PreAlarmDao pao = new PreAlarmDao(context);
            if(!pao.importFromDir(path)) {
                FileUtils.deleteFiles(getBackupFilePaths(context, path));
                return false;
            }
            LastLocationDao lao = new LastLocationDao(context);
            if(!lao.importFromDir(path)) {
                FileUtils.deleteFiles(getBackupFilePaths(context, path));
                return false;
            }
            return true;
        } catch (IOException e) {
            Logger.error("COLBackupHelper","Problem on exporting Database!");
            return false;
        }
    }

    public static void writeVersionFile(String path) throws IOException {
        File v = new File(path, "version.csv");
        Writer writer = new FileWriter(path + File.separator + "version.csv");
        try {
            writer.write("DatabaseVersion;AppVersion;AndroidVersion;Model");
            writer.write(System.lineSeparator());
            writer.write("12;3.7.7.6(694);" + Build.VERSION.SDK_INT + ";" + Build.BRAND.toLowerCase() + "/" + Build.MANUFACTURER.toLowerCase());
        } finally {
            writer.close();
        }
    }

    /**
     * Copies the preferences XML byte for byte into the directory under its own file name, the
     * name getBackupFilePaths lists at index 3. The URI's string form can be opened as a file path
     * because getPreferencesUri parses a plain path with no scheme. Errors reach the caller, and
     * the nested finally blocks close both streams.
     */
    public static void copyPreferences(Context context, String path) throws IOException {
        Uri u = getPreferencesUri(context);
        FileInputStream inStream = new FileInputStream(u.toString());
        try {
            FileOutputStream outStream = new FileOutputStream(path + File.separator + u.getLastPathSegment());
            try {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream, which ends the loop; each chunk is written
                // with its real length, so a partly filled last buffer adds no stray bytes.
                while ((length = inStream.read(buffer)) > 0){
                    outStream.write(buffer, 0, length);
                }
                outStream.flush();
            } finally {
                outStream.close();
            }
        } finally {
            inStream.close();
        }
    }

    /**
     * Lists the eight files a backup directory may hold; exportAll and importDatabase use it to
     * delete a failed backup. The paths are only joined strings, and nothing here checks that they
     * exist.
     */
    public static String[] getBackupFilePaths(Context context, String path) {
        String[] strings = new String[8];
        strings[0] = path + File.separator + "tableReminder.csv";
        strings[1] = path + File.separator + "tableIds.csv";
        strings[2] = path + File.separator + "tableLabels.csv";
        strings[3] = path + File.separator + getPreferencesUri(context).getLastPathSegment();
        strings[4] = path + File.separator + "version.csv";
        strings[5] = path + File.separator + "tableReminderLabelIds.csv";
        strings[6] = path + File.separator + "tableLastLocations.csv";
        strings[7] = path + File.separator + "tablePreAlarms.csv";
        return strings;
    }

    /**
     * Returns the first column of the row read from version.csv. It returns "-1" when the file is
     * missing or unreadable, or when the row does not have exactly four columns. The reader comes
     * from FileUtils.openCsvReader with the argument 1, and try-with-resources closes it before
     * the row is checked.
     */
    public static String readDatabaseVersion(String path) {
        String filePath = path + File.separator + "version.csv";
        try {
            File f = new File(filePath);
            String [] ordner;
            try (CSVReader reader = FileUtils.openCsvReader(f, 1)) {
                ordner = reader.readNextSilently();
            }
            if(ordner.length != 4) {
                Logger.error("COLBackupHelper", "Database version file is corrupt! Not 4 columns!");
                return "-1";
            }
            return ordner[0];
        } catch (FileNotFoundException e) {
            Logger.exception("COLBackupHelper", "File " + filePath + " not found!",e);
            Logger.error("COLBackupHelper", Log.getStackTraceString(e));
            return "-1";
        } catch (IOException e) {
            Logger.exception("COLBackupHelper", "IOException on reading CSV file " + filePath,e);
            Logger.error("COLBackupHelper", Log.getStackTraceString(e));
            return "-1";
        }
    }

    /**
     * Builds a Drive client for the Firebase user who is signed in, or returns null when no one
     * is. The user's email names the account for an OAuth2 credential limited to the app-data
     * scope. A failure to create the HTTP transport is rethrown as an unchecked RuntimeException.
     */
    public static DriveBackupManager createDriveService(Context context) {
        // Use the authenticated account to sign in to the Drive service.
        FirebaseUser account = FirebaseAuth.getInstance().getCurrentUser();
        if(account == null) {
            Logger.error("COLBackupHelper", "Can't create Google Drive Service Helper because user is not signed in.");
            return null;
        }
        Logger.debug("COLBackupHelper","Google Sign In Account used: " + account.getEmail());
        List<String> scopes = new ArrayList<String>(2);
        scopes.add("https://www.googleapis.com/auth/drive.appdata");
        GoogleAccountCredential credential = null;
        credential = GoogleAccountCredential.usingOAuth2(context, scopes);
        credential.setSelectedAccountName(account.getEmail());
        credential.setSelectedAccount(new Account(account.getEmail(),"com.google"));
        try {
            HttpTransport transport = GoogleNetHttpTransport.newTrustedTransport();
            // The root URL comes from the driveServer preference and falls back to the standard
            // Drive address when that key is absent; restorePreferences never takes this key from
            // a backup.
            Drive googleDriveService =
                    new Drive.Builder(transport, new GsonFactory(), credential)
                            .setApplicationName("Example Planner")
                            // debug setting: the address of a local replacement of the Drive server
                            .setRootUrl(PreferenceManager.getDefaultSharedPreferences(context).getString("driveServer", Drive.DEFAULT_ROOT_URL))
                            .build();
            return new DriveBackupManager(googleDriveService);
        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Path of the database file named data, parsed as a URI without a scheme so its string form
     * stays a plain file path.
     */
    public static Uri getDatabaseUri(Context context) {
        File f = context.getDatabasePath("data");
        return Uri.parse(f.getPath());
    }

    public static Uri getExternalBackupUri() {
        return Uri.parse(Environment.getExternalStorageDirectory().toString() + FileUtils.ROOT_FOLDER);
    }

    /**
     * Type 0 picks the manual subfolder and any other value the automatic one, both under the
     * external storage root joined with FileUtils.ROOT_FOLDER.
     */
    public static Uri getBackupUri(int backupType) {
        return backupType == 0 ? Uri.withAppendedPath(Uri.parse(Environment.getExternalStorageDirectory().toString() + FileUtils.ROOT_FOLDER), "manual") : Uri.withAppendedPath(Uri.parse(Environment.getExternalStorageDirectory().toString() + FileUtils.ROOT_FOLDER), "automatic");
    }

    /**
     * Derives the preferences path from the database path by text replacement. For example, <app
     * dir>/databases/data first becomes <app dir>/shared_prefs/data, and then the last segment is
     * swapped for the fixed preferences XML name.
     */
    public static Uri getPreferencesUri(Context context) {
        Uri preferenceUri = getDatabaseUri(context);
        String urlString = preferenceUri.toString();
        urlString = urlString.replace("databases", "shared_prefs"); //$NON-NLS-1$//$NON-NLS-2$
        urlString = urlString.replace("shared_prefs/data", "shared_prefs/com.obvero.reminder_preferences.xml"); //$NON-NLS-1$//$NON-NLS-2$
        preferenceUri = Uri.parse(urlString);
        return preferenceUri;
    }

    /**
     * Restores the four stores inside one transaction on the shared ReminderDatabase2 connection,
     * passing each the version string, which is "-1" when the version file is unusable. The
     * transaction is marked successful only after all four steps return true, so endTransaction
     * rolls back every change when a step fails or throws. A step returning false also deletes the
     * backup files; an exception only logs and returns false.
     */
    public static boolean importDatabase(Context context, String path) {
        boolean result = true;

        String dbVersion = readDatabaseVersion(path);
        SQLiteDatabase database = ReminderDatabase2.getInstance(context).getReadableDatabase();
        database.beginTransaction();
        try {
            ReminderDatabase db = new ReminderDatabase(context);
            if(!db.importDatabaseVersion(path, dbVersion,database)) {
                FileUtils.deleteFiles(getBackupFilePaths(context, path));
                // Returning from inside try still runs the finally block, so the transaction ends
                // without being marked successful.
                return false;
            }
            LabelDao dao = new LabelDao(context);
            if(!dao.importForVersion(path,dbVersion,database)) {
                FileUtils.deleteFiles(getBackupFilePaths(context, path));
                return false;
            }
            PreAlarmDao pao = new PreAlarmDao(context);
            if(!pao.importForVersion(path, dbVersion, database)) {
                FileUtils.deleteFiles(getBackupFilePaths(context, path));
                return false;
            }
            LastLocationDao lao = new LastLocationDao(context);
            if(!lao.importForVersion(path, dbVersion, database)) {
                FileUtils.deleteFiles(getBackupFilePaths(context, path));
                return false;
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.exception("COLBackupHelper", "Exception on import of database!", e);
            result = false;
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * Reads the standard shared preferences XML layout: the root's children are elements typed by
     * tag name, with a "name" attribute. Only string, boolean, int and long are restored; other
     * tags are ignored. Existing keys not in the file are kept. The stream is closed.
     */
    public static boolean restorePreferences(Context context, InputStream stream) {
        // try-with-resources closes the caller's stream on every exit path.
        try (InputStream in = stream) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

            Document dom=null;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // External DTDs and entities read as empty, so the file can't pull in other files or hosts.
            db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

            //parse using builder to get DOM representation of the XML file
            dom = db.parse(in);
            Element e = (Element) dom.getDocumentElement();
            //walk the children of the root element
            Node n = e.getFirstChild();
            while(n != null) {
                // Text nodes, such as the whitespace between entries, are skipped so that only
                // elements are read.
                if(n.getNodeType() != Node.ELEMENT_NODE) {
                    n = n.getNextSibling();
                    continue;
                }
                Element elem = (Element) n;
                // The tag name gives the value type and the name attribute gives the key; a
                // missing name attribute yields an empty key.
                String empName= elem.getNodeName();
                String name = elem.getAttribute("name");
                // The Drive and Dropbox server addresses are local debug settings and are not taken
                // from a backup.
                if(name.equals("driveServer") || name.equals("dropboxServer")) {
                    n = n.getNextSibling();
                    continue;
                }
                switch(empName) {
                    case "string":
                        // String entries keep their value as element text, while the other types
                        // below carry it in a value attribute.
                        editor.putString(name,elem.getTextContent());
                        break;
                    case "boolean":
                        // Only the exact text true gives true; anything else, including a missing
                        // attribute, stores false.
                        boolean bool = elem.getAttribute("value").equals("true");
                        editor.putBoolean(name,bool);
                        break;
                    case "int":
                        // A missing or non-numeric value makes valueOf throw
                        // NumberFormatException, which none of the catch clauses handle, so the
                        // method exits before apply and nothing from the file is saved.
                        int value = Integer.valueOf(elem.getAttribute("value"));
                        editor.putInt(name,value);
                        break;
                    case "long":
                        long longValue = Long.valueOf(elem.getAttribute("value"));
                        editor.putLong(name,longValue);
                        break;
                }
                n = n.getNextSibling();
            }
            // All puts go into one editor that is applied once here, so a parse exception earlier
            // leaves the stored preferences untouched.
            editor.apply();

            // The four channels are recreated only after apply, so anything they read from
            // preferences already sees the restored values.
            ReminderNotifier notifier = new ReminderNotifier(context);
            notifier.recreateChannel(0);
            notifier.recreateChannel(1);
            notifier.recreateChannel(2);
            notifier.recreateChannel(3);
            return true;
        } catch (FileNotFoundException e) {
            Logger.exception("COLBackupHelper", "Preference File not found!",e);
        } catch (ParserConfigurationException | SAXException e) {
            Logger.exception("COLBackupHelper", "Parser Exception on restore of preferences!",e);
        } catch (IOException e) {
            Logger.exception("COLBackupHelper","IO Exception on restore of preferences!",e);
        }
        Logger.error("COLBackupHelper", "Failed to restore user prefs");
        return false;
    }

    /** Removes images whose names exist in both source and target **/
    public static Object[] filterExistingImages(Object[] source, Object[] target) {
        // Works on list copies of both arrays, so the caller's arrays stay unchanged, and the
        // outer loop walks the original source array while the lists shrink.
        ArrayList<Object> sourceList = new ArrayList<>(Arrays.asList(source));
        ArrayList<Object> targetList = new ArrayList<>(Arrays.asList(target));
        for(Object sourceObject : source) {
            String sourceName = null;
            // A name is read from a local File, a DocumentFile, a Drive file or a Dropbox entry;
            // any other type aborts the whole call with null.
            if(sourceObject instanceof File) sourceName = ((File)sourceObject).getName();
            else if (sourceObject instanceof DocumentFile) sourceName = ((DocumentFile) sourceObject).getName();
            else if (sourceObject instanceof com.google.api.services.drive.model.File) sourceName = ((com.google.api.services.drive.model.File)sourceObject).getName();
            else if (sourceObject instanceof Metadata) sourceName = ((Metadata) sourceObject).getName();
            else {
                Logger.error("COLBackupHelper", "Image Source is not a know type, aborting!");
                return null;
            }
            if(sourceName == null) {
                Logger.error("COLBackupHelper", "Image Source was null, aborting!");
                return null;
            }
            // Each source is matched with at most one target: on the first equal name both are
            // removed, and the break leaves the loop before the changed targetList is iterated
            // again. A target with a null name never matches.
            for(Object targetObject : targetList) {
                String targetName = null;
                if(targetObject instanceof File) targetName = ((File)targetObject).getName();
                else if (targetObject instanceof DocumentFile) targetName = ((DocumentFile) targetObject).getName();
                else if (targetObject instanceof com.google.api.services.drive.model.File) targetName = ((com.google.api.services.drive.model.File)targetObject).getName();
                else if (targetObject instanceof Metadata) targetName = ((Metadata) targetObject).getName();
                else {
                    Logger.error("COLBackupHelper", "Image Target is not a know type, aborting!");
                    return null;
                }
                if(sourceName.equals(targetName)) {
                    targetList.remove(targetObject);
                    sourceList.remove(sourceObject);
                    break;
                }
            }
        }
        // Index 0 holds the unmatched sources and index 1 the unmatched targets. For sources
        // a.jpg, b.jpg and targets b.jpg, c.jpg, the result is {[a.jpg], [c.jpg]}.
        return new Object[]{sourceList.toArray(), targetList.toArray()};
    }

}
