package app.contacts;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import app.common.ReminderPreferences;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVWriterBuilder;
import com.opencsv.ICSVWriter;
import logging.Logger;

/**
 * Class collection to work with files, folders and ZIP archives.
 */
public class FileUtils {
	
	private Context context;
	
	/**
	 * Leading separator: "/COLReminder", so MEDIA_FOLDER is "/COLReminder/.media".
	 */
	public static final String ROOT_FOLDER = File.separator + "COLReminder";
	public static final String MEDIA_FOLDER = ROOT_FOLDER + "/.media";
	public static final String THUMB_FOLDER = ROOT_FOLDER + "/.thumb";
	
	
	// Special characters for writing and reading from CSV files.
	private final char DELIMITER = ';';
	/**
	 * openCsvReader and openCsvWriter both take these characters, so changing them makes earlier
	 * backup files parse differently.
	 */
	private final char QUOTE = '\'';
	private final char ESCAPE = '\\';
	private final String LINE_END = "\r\n";
	
	
	public FileUtils(){}
	
	/**
	 * persistUri, getPersistedPermission and releasePermission use this field, so they need this
	 * constructor. getPersistedUri and hasPersistedPermission take their own Context.
	 */
	public FileUtils(Context c){
		context = c;
	}
	
	/**************************************************************************/ 
	/* Zip Helper Functions */
	/**************************************************************************/
	/**
	 * Unpacks a ZIP Archive.
	 * @param zipPath Path to the ZIP File that shall be unpacked.
	 * @param unzipPath Path to unpack archive to.
	 * @throws IOException 
	 */
	public static void unzip(String zipPath, String unzipPath) throws IOException {
		final int BUFFER = 1024;
		
		byte[] buffer = new byte[BUFFER];
		int count;
		
		ZipInputStream zipStream = new ZipInputStream(
			new FileInputStream(zipPath));
		
		// Entries must stay inside the canonical target directory.
		String unzipRoot = new File(unzipPath).getCanonicalPath() + File.separator;
		
		ZipEntry entry;
		
		while ((entry = zipStream.getNextEntry()) != null){
			File destination = new File(unzipPath, entry.getName());
			
			String canonicalPath = destination.getCanonicalPath();
			// The trailing separator on unzipRoot matters here: with root "/data/x/", an entry
			// "../y" resolves to "/data/y" and a sibling "/data/xy/z" is also rejected, though
			// both would pass a check against "/data/x". Canonical paths resolve ".." and symbolic
			// links before the comparison.
			if (!canonicalPath.startsWith(unzipRoot)) {
				Logger.error("COLFiles", "ZIP Vulnerability problem!");
				throw new SecurityException("ZIP Vulnerability - CanonicalPath " + canonicalPath +
											", UnzipPath " + unzipPath);
			}
			
			FileOutputStream fout = new FileOutputStream(destination);
			
			while ((count = zipStream.read(buffer)) > 0){
				fout.write(buffer, 0, count);
			}
			fout.close();
		}
		
		zipStream.closeEntry();
		zipStream.close();
	}
	
	
	/**
	 * Packs a arbitrarily number of files in a ZIP archive.
	 * @param filenames Array of filenames that are to pack.
	 * @param zipName Path to store the ZIP archive in.
	 * @throws IOException Thrown if any kind of I/O exception happens. 
	 */
	public static void zip(String[] filenames, String zipName) throws IOException {
		int BUFFER = 2048;
		
		FileOutputStream fileOutputStream = new FileOutputStream(zipName);
		ZipOutputStream zipOutputStream = 
			new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
		byte[] data = new byte[BUFFER];
		
		for (String filepath : filenames){
			Log.v("Compress", "Adding: " + filepath);
			FileInputStream fileInputStream = new FileInputStream(filepath);
			BufferedInputStream origin = new BufferedInputStream(fileInputStream, BUFFER);
			
			// Only the part after the last "/" becomes the entry name, so two inputs with the same
			// file name in different folders give duplicate entry names, and ZipOutputStream
			// throws ZipException on the second putNextEntry.
			ZipEntry entry = new ZipEntry(filepath.substring(filepath.lastIndexOf("/") + 1));
			zipOutputStream.putNextEntry(entry);
			
			int count;
			while((count = origin.read(data, 0, BUFFER)) != -1){
				zipOutputStream.write(data, 0, count);
			}
			origin.close();
		}
		// Closing writes the archive's central directory and also closes fileOutputStream.
		zipOutputStream.close();	
	}
	
	/**************************************************************************/
	/* Move/Copy Files with DocumentFiles */
	/**************************************************************************/
	
	/**
     * Uses ContentResolver to copy the given file to a DocumentFile folder.
     * @param file File that should be copied.
     * @param destination DocumentFile folder where file should be copied to.
     * @param context Context needed for accessing content resolver
	 * @throws IOException Thrown on I/O problems. 
     */
	public static void copyFileToDocumentIfAbsent(File file, DocumentFile destination,
												  Context context) throws IOException {
		// An existing document with the same name is left as it is. Nothing is overwritten, and
		// the caller still sees success.
		DocumentFile newFile = destination.findFile(file.getName());
		if (newFile == null){
			DocumentFile child = destination.createFile("", file.getName());
			Uri newFileUri = child.getUri();
			ContentResolver resolver = context.getContentResolver();
			FileInputStream is = new FileInputStream(file);
			OutputStream os = resolver.openOutputStream(newFileUri);
			copyStream(is, os);
		}
	}
	
	/**
	 * Copies the input stream to the output stream and closes both streams.
	 */
	public static void copyStream(InputStream is, OutputStream os) 
		throws IOException {
		try {
			try {
				byte[] buf = new byte[1024];
				int len;
				while((len = is.read(buf)) > 0){
					os.write(buf, 0, len);
				}
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
	}
	
	/**
     * Copies the given DocumentFile to a specific file in local memory.
     * @param document DocumentFile that should be copied.
     * @param file File to copy to.
     * @param context Context needed for accessing content resolver
	 * @throws IOException Thrown on I/O problems. 
	 * @return True if copy was successful, else false. 
     */
	public static boolean copyDocumentToFile(DocumentFile document, File file, 
											 Context context) throws IOException {
		ContentResolver r = context.getContentResolver();
		InputStream is = r.openInputStream(document.getUri());
		// A null stream is the only case that returns false; an unopenable Uri throws
		// FileNotFoundException instead.
		if (is == null){
			Logger.error("COLFiles", "InputStream was null, can't copy file " 
					+ document.getName());
			return false;
		}
		OutputStream os = new FileOutputStream(file);
		
		copyStream(is, os);
		return true;
	}
	
	/**
	 * Copies file from given content Uri to a new image file in the app's media dir.
	 * @param c Context to access content
	 * @param uri File Uri where to copy file from. 
	 * @return Returns the copied File in the local media dir or null on error.
	 */
	public static File copyUriToTempFile(Context c, Uri uri){
		File newTempFile = createImageFile(c);
		
		try {
			InputStream is = c.getContentResolver().openInputStream(uri);
			OutputStream os = new FileOutputStream(newTempFile);
			copyStream(is, os);			
		} catch (Exception ex){
			Logger.error("COLFiles", "Gallery file " + uri.getPath() + " not found, "
					+ "can't copy file.");
			Logger.error("COLFiles", Log.getStackTraceString(ex));
			return null;
		}
		
		return newTempFile;
	}
	
	/**
	 * @param c Context of application
	 * @param documentDir Document directory that you want to copy
	 * @param destDir Local directory to where to copy to
	 * @return Always true; failed copies are only logged.
	 */
	public static boolean copyAllDocumentsToDirectory(Context c, DocumentFile documentDir, 
													  File destDir){
		DocumentFile[] files = documentDir.listFiles();
		for (DocumentFile file : files){
			try {
				copyDocumentToFile(file, new File(destDir, file.getName()), c);
			} catch (IOException ex){
				Logger.error("COLFiles", "Can't copy file " + file.getName() + " to destination "
					+ "directory " + destDir.getName());
			}
		}
		// Per-file results are not reflected. This always returns true.
		return true;
	}
	
	/**
	 * Copies the given DocumentFiles to the given local directory path.
	 * @param documents DocumentFiles which should be copied to local directory.
	 * @param directory Destination directory in local storage. 
	 * @param c Context needed for accessing content resolver
	 * @return True if each file was successfully copied, else false. 
	 */
	public static boolean copyDocumentsToDirectory(DocumentFile[] documents, 
												   String directory, Context c){
		boolean result = true;
		
		for (DocumentFile file : documents){
			File destination = new File(directory + File.separator + file.getName());
			try {
				copyDocumentToFile(file, destination, c);
			} catch (FileNotFoundException ex){
				Logger.error("COLFiles", "File " + file.getName() + " was not found!");
				Logger.error("COLFiles", Log.getStackTraceString(ex));
				result = false;
			} catch (IOException ex){
				Logger.error("COLFiles", "File " + file.getName() + " has thrown IOException!");
				Logger.error("COLFiles", Log.getStackTraceString(ex));
				result = false;
			}
		}
		return result;
	}
	
	public static boolean copyFilesToDocumentFolder(File[] files, DocumentFile documentFile,
													Context context){
		boolean result = true;
		// Failures are logged and the loop continues with the next file. Any exception makes the
		// overall result false.
		for (File file : files){
			try {
				copyFileToDocumentIfAbsent(file, documentFile, context);
			} catch (FileNotFoundException ex){
				Logger.error("COLFiles", "File not found!");
				Logger.error("COLFiles", Log.getStackTraceString(ex));
				result = false;
			} catch (IOException e){
				Logger.error("COLFiles", "Problem on copying the file: " 
	        			+ file.getName());
				Logger.error("COLFiles", Log.getStackTraceString(e));
				result = false;
			}
		}
		return result;
	}
	
	/**************************************************************************/
	/* Helper Functions */
	/**************************************************************************/
	/**
	 * Tries to find the given folder. If it does not exist creates it.
	 */
	public static DocumentFile findOrCreateFolder(DocumentFile reminderFiles, 
										   String searchFolderName){
		DocumentFile foundFolder = reminderFiles.findFile(searchFolderName);
		if (foundFolder == null){
			foundFolder = reminderFiles.createDirectory(searchFolderName);
			// Null is returned to the caller when creation fails, so callers must check before
			// using the folder.
			if (foundFolder == null){
				Logger.error("COLFiles", "Can't create " + searchFolderName 
						+ " folder on removable storage!");
			}
		}
		return foundFolder;
	}
	
	/**
	 * Creates a folder incl. sub folders.
	 * @param fullPath Full path of folder to create.
	 * @return True on success otherwise false on error. 
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static boolean createDirectories(String fullPath){
		File folder = new File(fullPath);
		
		try {
			Files.createDirectories(folder.toPath());
		} catch (FileAlreadyExistsException ex){
			Logger.warn("COLFiles", "Directory already exists. No directory created!");
			return true;
		} catch (IOException ex){
			Logger.logException("COLFiles", "Can't create directory " + fullPath, ex);
			Logger.error("COLFiles", Log.getStackTraceString(ex));
			return false;
		} catch (NoSuchMethodError err){
			// mkdirs only returns true if all directories incl. subdirs are created.
			try {
				boolean result = folder.mkdirs();
				Logger.info("COLFiles", "All directories created: " + result);
				// Returns true even when mkdirs reports false, for example when the folder already
				// existed.
				return true;
			} catch (SecurityException se) {
				Logger.error("COLFiles", "Security Exception on creating directory!");
				Logger.error("COLFiles", Log.getStackTraceString(se));
				return false;
			}
		}
		return true;
	}
    
    /**
     * Creates an image file in the app's media dir incl. timestamp to prevent duplicates.
     * @return Image file or null on error.
     */
    public static File createImageFile(Context context){
	    // Second resolution, e.g. "IMG__yyyyMMdd_HHmmss.jpg" with the current time filled in; a
	    // name already taken in the same second gets a counter, "IMG__yyyyMMdd_HHmmss_1.jpg".
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(
	    		Calendar.getInstance().getTime());
	    File mediaDir = new File(context.getFilesDir(), "media");
	    if (!mediaDir.exists()){
	    	if (!mediaDir.mkdirs()){
	    		Logger.error("COLFiles", "Can't create directory media");
	    		return null;
	    	}
	    }
	    String filename = "IMG__" + timeStamp + ".jpg";
	    File imageFile = new File(mediaDir, filename);
	    try {
	    	for (int i = 1; !imageFile.createNewFile(); i++) {
	    		imageFile = new File(mediaDir, "IMG__" + timeStamp + "_" + i + ".jpg");
	    	}
	    	return imageFile;
	    } catch(Exception e){
	    	Logger.error("COLFiles", "Cannot create file in createImageFile()");
	    	Logger.error("COLFiles", Log.getStackTraceString(e));
	    	return null;
	    }
    }
    
    /**
     * Creates sub directory in the app's files directory if it does not yet exist.
     * @param context Context needed for creating folder
     * @param subDirName The name of the new sub directory
     * @return Returns the newly created sub directory or null on error.
     */
    public static File getOrCreateSubdirectory(Context context, String subDirName){
    	File dir = new File(context.getFilesDir(), subDirName);
    	if (!dir.exists()){
    		if (!dir.mkdirs()) {
    			Logger.error("COLFiles", "Can't create directory " + subDirName);
    			return null;
    		}
    	}
    	return dir;
    }
    
    /**
     * Deletes all files in input directory.
     */
    public static void clearDirectory(File dir){
    	// dir must be an existing, readable directory, since listFiles returns null otherwise.
    	// Subdirectories are only removed when they are already empty, because File.delete fails
    	// on non-empty directories.
    	File[] filesToDelete = dir.listFiles();
    	
    	for (File file : filesToDelete){
    		file.delete();
    	}
    }
    
    /**
     * Deletes all files in given directory with given filenames(path included in
     * filename).
     * @param filenames
     */
    public static void deleteFiles(String[] filenames){
    	for (String filename : filenames){
			File file = new File(filename);
			// Missing paths are skipped and failed deletes are ignored.
			if(file.exists()){
				file.delete();
			}
		}
    }
    
    public static void deleteMediaAndThumb(Uri uri){
    	// On API level 29 and lower, this also removes the copy from removable storage. The local
    	// file is deleted there too, so the exists check below is then false.
    	if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q){
    		deleteFromSdCard(uri);
    	}
    	
    	String filename = uri.getPath();
    	
		File file = new File(filename);
		if (file.exists()){
			if (!file.delete()){
				Logger.warn("COLFiles", "Can't delete given file " + filename);
			}
		}

    	// Also delete the matching thumb/media counterpart
    	String additionalFilename;
    	String separator = File.separator;
    	// The first matching folder decides the direction: ".../media/a.jpg" pairs with
    	// ".../thumb/a.jpg" and the reverse. replace swaps every occurrence in the path. If the
    	// path contains neither folder, the counterpart is the same path, which was already
    	// deleted above, so nothing more happens.
    	if (filename.contains(separator + "media" + separator)){
    		additionalFilename = filename.replace(separator + "media" + separator, 
    											separator + "thumb" + separator);
    	} else {
    		additionalFilename = filename.replace(separator + "thumb" + separator, 
    											separator + "media" + separator);
    	}
    	
		file = new File(additionalFilename);
		if (file.exists()){
			if (!file.delete()){
				Logger.warn("COLFiles", "Can't delete given file " + additionalFilename);
			}
		}
	}
    
    private static void deleteFromSdCard(Uri uri){
    	ReminderTools tools = new ReminderTools();
		File copiedFile = new File(uri.getPath());
		if (!copiedFile.delete()){
			Logger.error("COLFiles", "File " + copiedFile.getName() + "could not "
					+ "be deleted!");
		}
		// Try to delete file on sdcard.
		if (tools.getRemovableStorageDir(1) != null) {
			// Get the location on the SD Card.
			try {
				// File(File, String) throws NullPointerException when the Uri has no last path
				// segment, which the catch below handles.
				File sdCardFile = new File(tools.getRemovableStorageDir(1), uri.getLastPathSegment());
				if (!sdCardFile.delete()){
					Logger.error("COLFiles", "File " + sdCardFile.getName() + "could not "
							+ "be deleted!");					
				}
			} catch (NullPointerException e) {
				Logger.logException("COLFiles", "File " + uri.getLastPathSegment() + "could not "
						+ "be deleted!", e);
			}
		} else {
			Logger.error("COLFiles", "SD-Card not mounted in deleteFiles()?");
		}
    }
    
    /**
     * Converts all the rows of input database to CSV representation and 
     * then writes it to CSV file.
     * Note: The writer gets closed if all data was written to CSV.
     *
     * @param writer CsvWriter to write each row to file. 
     * @param db SQLiteDatabase with specific tablename and schema.
     * @param tablename Specific tablename to backup.
     * @return Returns true on success, otherwise false is returned.
     * @throws IOException Thrown on I/O problems while writing to csv file. 
     */
    public static boolean backupTable(ICSVWriter writer, SQLiteDatabase db,
								  String tablename) throws IOException{
	    
		// A table name can't be bound as a "?" argument, so tablename goes into the SQL text as
		// given and must be a real table name.
		String query = "select * from " + tablename;
		Cursor cursor = db.rawQuery(query, null);
		// An empty table returns true without writing a header or closing the writer, so the
		// caller still owns the writer in that case.
		if (cursor == null || cursor.getCount() == 0){
			Logger.info("COLFiles", "No data to backup in database " + tablename);
			if (cursor != null) cursor.close();
			return true;
		}
		
		Logger.info("COLFiles", "Writing Header of database " + tablename);
		String[] columnNames = cursor.getColumnNames();
		Logger.info("COLFiles", "Column Names: " + Arrays.asList(columnNames));
		// The header row is always the first CSV line, before any data rows.
		writer.writeNext(columnNames);
	    
	    Logger.info("COLFiles", "Writing Rows of table " + tablename);
	    int rowCount = 0;
	    while(cursor.moveToNext()){
    		String[] rowValues = readRowValues(cursor);
    		writer.writeNext(rowValues);
    		rowCount++;
	    }
	    writer.close();
	    cursor.close();
	    Logger.info("COLFiles", rowCount + " rows are written!");
	    return true;
    }
    
    /**
     * Extracts a whole row out of the current state of the cursor.
     * @param cursor Database cursor pointing to current row.
     * @return Returns a String array with values of current row.
     */
    private static String[] readRowValues(Cursor cursor){
    	int colCount = cursor.getColumnCount();
    	String[] rowValues = new String[colCount];
    	for (int i=0; i<colCount; i++){
    		// SQL NULL gives a null entry, and numeric columns come back as their text form.
    		rowValues[i] = cursor.getString(i);
    	}
    	return rowValues;
    }
    
    /********************************************************/
    /* Create/Open Files */
    /********************************************************/
    
    public static CSVReader openCsvReader(File file, int offset) throws FileNotFoundException {
    	// Define CSV settings
    	FileUtils dummy = new FileUtils();
    	
    	CSVParserBuilder settings = new CSVParserBuilder();
    	settings.withSeparator(dummy.DELIMITER);
    	settings.withQuoteChar(dummy.QUOTE);
    	settings.withEscapeChar(dummy.ESCAPE);
    	
    	// Create CSV reader incl. settings and get reader object
    	CSVReaderBuilder reader = new CSVReaderBuilder(new FileReader(file));
    	// offset is the number of leading lines skipped, which includes the header line that
    	// backupTable writes.
    	reader.withSkipLines(offset);
    	reader.withCSVParser(settings.build());
    	return reader.build();
    }
    
    public static ICSVWriter openCsvWriter(File file) throws IOException {        
        // Define CSV settings
        FileUtils dummy = new FileUtils();
        
        CSVWriterBuilder writer = new CSVWriterBuilder(new FileWriter(file));
        writer.withSeparator(dummy.DELIMITER);
        writer.withQuoteChar(dummy.QUOTE);
        writer.withEscapeChar(dummy.ESCAPE);
        // Lines end with CR LF, and the separator, quote and escape characters match
        // openCsvReader.
        writer.withLineEnd(dummy.LINE_END);
        
        return (ICSVWriter)writer.build();
    }
    
    /**************************************************************************/
    /* Map Files */
    /**************************************************************************/
    public static HashMap mapFilesByName(String directory){
    	
    	HashMap<String, File> fileHashMap = new HashMap();
    	File dir = new File(directory);
    	
    	// The directory must exist, since listFiles returns null otherwise. Subdirectories are
    	// left out, and names map one to one.
    	for(File child : dir.listFiles()) {
    		if (!child.isDirectory()) {
    			fileHashMap.put(child.getName(), child);
    		}
    	}
    	
    	return fileHashMap;
    }
    
    /**
     * Returns an array of all children, or null if the given file is not a directory.
     */
    public static DocumentFile[] listChildrenIfDirectory(DocumentFile directory){
    	if (!directory.isDirectory()) {
    		// Return null if file is not a directory.
    		return null;
    	}
    	return directory.listFiles();
    }
    
    /**
     * Try to read the given folder safely and don't throw any exceptions.
     * @param folderPath Full path of folder.
     * @return Returns an array of Files. If any exception is thrown on reading
     * 		   folder an empty array is returned. 
     */
    public static File[] listFilesSafely(String folderPath){
    	File folder = new File(folderPath);
    	if (!folder.exists()) {
    		Logger.warn("COLFiles", "Folder " + folderPath + " does not exist.");
    		return new File[0];
    	}
    	try {
    		File[] files = folder.listFiles();
    		// listFiles returns null for I/O errors or a non-directory. This method never returns
    		// null.
    		if (files == null){
    			return new File[0];
    		} else {
    			return files;
    		}
    	} catch (SecurityException ex){
    		Logger.error("COLFiles", "Security Problem on getting files in folder "
					+ folderPath);
    		Logger.error("COLFiles", Log.getStackTraceString(ex));
			return new File[0];
    	}
    }
    
    
    /**************************************************************************/
    /* SD Card Permission  */
    /**************************************************************************/
    @TargetApi (Build.VERSION_CODES.KITKAT)
    public void persistUri(Uri uri){
    	UriPermission currentPermission = getPersistedPermission();
    	if (currentPermission != null && currentPermission.getUri().equals(uri)) {
    		Logger.info("COLFiles", "Current Uri is the same as new uri");
    		return;
    	}
    	
    	// Only the first persisted permission is compared and released. An identical Uri returns
    	// early above, so its grant is kept.
    	releasePermission(currentPermission);
    	
    	DocumentFile root = DocumentFile.fromTreeUri(context, uri);
		// Check if "COLReminder" exists in persisted directory.
		// if not, create the folder.
    	if (!root.getName().equals("COLReminder")){
			if (root.findFile("COLReminder") == null){
				// Create new folder
				root.createDirectory("COLReminder");
			}
		}
		try {
			ContentResolver resolver = context.getContentResolver();
		    // Save the Uri of the selected directory so that it can be used later
		    resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
		            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} catch (SecurityException ex){
			Logger.logException("COLFiles", "Security Exception on takePersistableUriPermission!", ex);
		}
		
		// Save new Uri in global ReminderPreferences
		ReminderPreferences preferences = new ReminderPreferences(context);
		// The Uri is saved even when takePersistableUriPermission threw, and it is stored decoded.
		preferences.setSdCardPath(Uri.decode(root.getUri().toString()));
	}
		
    @TargetApi (Build.VERSION_CODES.KITKAT)
	public boolean writeBitmapToFile(Bitmap bitmap, Uri filename){
		FileOutputStream fileOutStream;
		
		if (filename.getPath() == null){
			return false;
		}
		
		// getPath is used as a local file path, so only file-path Uris can be written.
		File file = new File(filename.getPath());
		
		try {
			fileOutStream = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			Log.e("COLFiles", "WriteBitmapToFile failed", e);
			Log.e("COLFiles", "File Uri: " + filename);
			return false;
		}
		// JPEG at quality 100. The result is false if compression or closing the file fails.
		boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutStream);
		try {
			fileOutStream.close();
		} catch (IOException e) {
			Log.e("COLFiles", "WriteBitmapToFile failed", e);
			return false;
		}
		return written;
	}
    
    public Uri getPersistedUri(Context context){
		List<UriPermission> permissionAll = 
				context.getContentResolver().getPersistedUriPermissions();
		if (permissionAll.size() > 0){
			return permissionAll.get(0).getUri();
		} else {
			// Never null. Uri.EMPTY means no permission is persisted, otherwise the first one is
			// returned.
			return Uri.EMPTY;
		}
	}
    
    @TargetApi (Build.VERSION_CODES.KITKAT)
	public UriPermission getPersistedPermission(){
    	List<UriPermission> permissionAll = 
				context.getContentResolver().getPersistedUriPermissions();
		if (permissionAll.size() > 0) {
			return permissionAll.get(0);
		} else {
			return null;
		}
	}
    
    @TargetApi (Build.VERSION_CODES.KITKAT)
    public boolean hasPersistedPermission(Context context){
    	List<UriPermission> permissionAll = 
    			context.getContentResolver().getPersistedUriPermissions();
    	// True for any persisted tree permission of the app, not for a specific Uri.
    	return permissionAll.size() != 0;
    }
    
    @TargetApi (Build.VERSION_CODES.KITKAT)
    public void releasepersistedPermission() {
    	UriPermission persistedPermission = getPersistedPermission();
    	if (persistedPermission == null){
    		Logger.info("COLFiles", "No Uri Permission available, can't release!");
    		return;
    	}
    	releasePermission(persistedPermission);
    }
    
    @TargetApi (Build.VERSION_CODES.KITKAT)
    public void releasePermission(UriPermission permission){
    	if (permission == null) return;
    	
    	try {
			Logger.info("COLFiles", "Releasing uri " + permission.getUri());
			this.context.getContentResolver().releasePersistableUriPermission(
        		permission.getUri(), 
        		Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    	} catch (SecurityException se){
    		Logger.logException("COLFiles", "ReleasePersistableUriPermission()", se);
    	}
    }
}
