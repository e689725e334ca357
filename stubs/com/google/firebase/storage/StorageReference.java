package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

/**
 * Stand-in for Firebase Storage's StorageReference: a path in the local store of FirebaseStorage.
 */
public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    /** Copies the content of the given uri to this path. */
    public UploadTask putFile(Uri uri) {
        return new UploadTask(file, uri);
    }
}
