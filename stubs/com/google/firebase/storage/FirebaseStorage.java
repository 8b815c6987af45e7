/*
 * Stand-in for com.google.firebase.storage.FirebaseStorage (Firebase Cloud Storage), which no registry
 * serves in a form that joins this support-library code. The bucket is a local folder,
 * <java.io.tmpdir>/firebase-storage (on Android java.io.tmpdir is the app's cache folder).
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage sInstance;

    private final File mRoot = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseStorage();
        }
        return sInstance;
    }

    public StorageReference getReference(String location) {
        return new StorageReference(new File(mRoot, location));
    }
}
