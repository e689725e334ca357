package com.google.firebase.storage;

import java.io.File;

/**
 * Stand-in for Firebase Storage (not served): a local store that keeps each uploaded file under
 * the process's temporary folder ("firebase-storage"), at the path of its reference.
 */
public class FirebaseStorage {
    private static FirebaseStorage instance;
    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage(new File(System.getProperty("java.io.tmpdir"), "firebase-storage"));
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(root);
    }
}
