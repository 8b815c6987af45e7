/*
 * Stand-in for com.google.firebase.storage.UploadTask (Firebase Cloud Storage). The upload runs on the
 * main looper after the caller has added its listeners: the bytes are copied into the local bucket
 * folder, the progress listeners hear of it, then the task succeeds with the https download URL of
 * the stored copy (see FirebaseStorage), or fails with the IOException.
 */
package com.google.firebase.storage;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Shares one TaskCompletionSource between the upload Runnable posted to the main looper and the
 * Task methods below, so listeners attached before that Runnable runs are the ones that hear its
 * outcome; unlike a Firebase upload, the bytes only go to a local file and the task cannot be
 * paused or canceled.
 */
public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    private final TaskCompletionSource<TaskSnapshot> mSource = new TaskCompletionSource<>();
    private final Task<TaskSnapshot> mTask = mSource.getTask();
    private final List<OnProgressListener<? super TaskSnapshot>> mProgressListeners = new CopyOnWriteArrayList<>();

    UploadTask(final File source, final File target) {
        // The copy runs on the main thread, unlike Firebase, which uploads in the background, so a
        // large file holds up the UI here.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    copy(source, target);
                    TaskSnapshot snapshot = new TaskSnapshot(Uri.parse(FirebaseStorage.downloadUrl(target)));
                    // Progress is reported once, after the whole copy, with no byte counts,
                    // whereas Firebase reports progress repeatedly during the upload.
                    for (OnProgressListener<? super TaskSnapshot> listener : mProgressListeners) {
                        listener.onProgress(snapshot);
                    }
                    mSource.setResult(snapshot);
                } catch (IOException e) {
                    // The task fails with the plain IOException, where Firebase fails with a
                    // StorageException.
                    mSource.setException(e);
                }
            }
        });
    }

    private static void copy(File source, File target) throws IOException {
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        }
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        mProgressListeners.add(listener);
        return this;
    }

    /**
     * State of the upload; after success it names where the stored copy can be fetched.
     */
    public class TaskSnapshot {
        private final Uri mDownloadUrl;

        TaskSnapshot(Uri downloadUrl) {
            mDownloadUrl = downloadUrl;
        }

        public Uri getDownloadUrl() {
            return mDownloadUrl;
        }
    }

    // The rest is the Task contract, answered by the task of mSource.

    @Override
    public boolean isComplete() {
        return mTask.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return mTask.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return mTask.isCanceled();
    }

    @Override
    public TaskSnapshot getResult() {
        return mTask.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return mTask.getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return mTask.getException();
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        return mTask.addOnSuccessListener(listener);
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        return mTask.addOnSuccessListener(executor, listener);
    }

    @Override
    public Task<TaskSnapshot> addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        return mTask.addOnSuccessListener(activity, listener);
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(OnFailureListener listener) {
        return mTask.addOnFailureListener(listener);
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Executor executor, OnFailureListener listener) {
        return mTask.addOnFailureListener(executor, listener);
    }

    @Override
    public Task<TaskSnapshot> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return mTask.addOnFailureListener(activity, listener);
    }
}
