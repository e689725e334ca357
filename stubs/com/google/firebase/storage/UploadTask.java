/*
 * Copies the file at the uri's path on a new thread; a content uri, which Firebase reads through
 * the content resolver, fails here.
 */
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for Firebase Storage's UploadTask: copies the file on a worker thread and reports to
 * its listeners on the main thread.
 */
public class UploadTask {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnSuccessListener<? super TaskSnapshot> successListener;
    private OnFailureListener failureListener;

    UploadTask(File target, Uri source) {
        new Thread(() -> {
            try {
                copy(new File(source.getPath()), target);
                TaskSnapshot snapshot = new TaskSnapshot();
                mainHandler.post(() -> {
                    if (successListener != null) successListener.onSuccess(snapshot);
                });
            } catch (IOException e) {
                mainHandler.post(() -> {
                    if (failureListener != null) failureListener.onFailure(e);
                });
            }
        }).start();
    }

    private static void copy(File source, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Can't create " + parent);
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        // Replaces the earlier listener and misses an upload that has already finished, where
        // Firebase keeps every listener and calls late ones at once.
        this.successListener = listener;
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        this.failureListener = listener;
        return this;
    }

    /** The state of a finished upload. */
    public class TaskSnapshot {
    }
}
