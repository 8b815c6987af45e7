/*
 * Stand-in for com.google.firebase.storage.StorageReference (Firebase Cloud Storage): one object path,
 * kept as a file under the local bucket folder.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {

    private final File mFile;

    StorageReference(File file) {
        mFile = file;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(new File(mFile, pathString));
    }

    /**
     * Copies the local file that the Uri names to this path; see UploadTask.
     */
    public UploadTask putFile(Uri uri) {
        return new UploadTask(new File(uri.getPath()), mFile);
    }

    public Task<Void> delete() {
        if (mFile.isFile() && mFile.delete()) {
            return Tasks.forResult(null);
        }
        return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + mFile));
    }
}
