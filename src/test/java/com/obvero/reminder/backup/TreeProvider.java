/*
 * Serves a local directory under the external storage documents authority, so code that opens a
 * document tree Uri reads and writes real files during a test. install builds Files, a
 * FileSystemProvider over the directory, and attaches it. It then registers TreeProvider and the
 * MediaScanner stub with Robolectric. TreeProvider forwards query, call, openFile and getType to
 * that one static Files. Document ids are "primary:" plus the path relative to the root, and Files
 * converts between ids and files both ways. install must run before anything resolves the
 * authority, and each call replaces the directory served.
 */
package com.obvero.reminder.backup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;

import com.android.internal.content.FileSystemProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The system's external storage documents provider, which the folder picker hands trees of: a folder
 * of this machine served through Android's own FileSystemProvider. Robolectric's resolver asks
 * providers in the pre-O query form, which DocumentsProvider refuses, so this provider passes each
 * call on to it in the form it takes.
 */
public class TreeProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Shared by every TreeProvider instance that Robolectric creates, and set only by install.
     */
    private static Files files;

    /** Serves dir and returns the tree Uri of it, as the folder picker gives it. */
    public static Uri install(File dir) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // DocumentsProvider's attachInfo rejects provider info that is not exported, does not
        // grant Uri permissions, or is not guarded by MANAGE_DOCUMENTS for both reading and
        // writing.
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        files = new Files(dir);
        // attachInfo also runs Files.onCreate, so the default projection is in place before the
        // first query arrives.
        files.attachInfo(RuntimeEnvironment.getApplication(), info);
        Robolectric.setupContentProvider(TreeProvider.class, AUTHORITY);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:");
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Passing a null Bundle picks the query overload that DocumentsProvider accepts. The selection
     * and sort order given here are not passed on.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return files.query(uri, projection, (Bundle) null, null); }
    @Override public Bundle call(String authority, String method, String arg, Bundle extras) { return files.call(authority, method, arg, extras); }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { return files.openFile(uri, mode); }
    @Override public String getType(Uri uri) { return files.getType(uri); }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

    static class Files extends FileSystemProvider {
        private final File root;
        Files(File root) { this.root = root; }
        @Override public boolean onCreate() {
            // These columns are what a query gets when it names none.
            super.onCreate(new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE});
            return true;
        }
        /**
         * Takes the part after the first colon: "primary:Backups" gives root/Backups, and
         * "primary:" gives the root itself.
         */
        @Override protected File getFileForDocId(String docId, boolean visible) { return new File(root, docId.substring(docId.indexOf(':') + 1)); }
        /**
         * A directory's URI ends in a slash, so relativizing root/Backups yields "Backups/". The
         * slash is cut to give "primary:Backups", and the root itself gives "primary:".
         */
        @Override protected String getDocIdForFile(File file) { return "primary:" + root.toURI().relativize(file.toURI()).getPath().replaceAll("/$", ""); }
        @Override protected Uri buildNotificationUri(String docId) { return DocumentsContract.buildDocumentUri(AUTHORITY, docId); }
        /**
         * Returns an empty cursor with the requested columns, so no roots are listed.
         */
        @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(projection); }
    }

    /** The media scanner that FileSystemProvider tells of new files. */
    public static class MediaScanner extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every call with an empty Bundle, so the notice FileSystemProvider sends about a
         * new file gets a reply.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
