/*
 * Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database): a path
 * into the in-memory tree that FirebaseDatabase keeps for the process.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long sLastPushTime;
    private static long sPushCounter;

    private final FirebaseDatabase mDatabase;
    private final List<String> mPath;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        mDatabase = database;
        mPath = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> path = new ArrayList<>(mPath);
        path.addAll(FirebaseDatabase.split(pathString));
        return new DatabaseReference(mDatabase, path);
    }

    /**
     * A new child with a unique key: 8 characters of the time in milliseconds, then 12 of a
     * counter, in an alphabet that sorts as ASCII, so later keys sort after earlier ones.
     */
    public DatabaseReference push() {
        StringBuilder key = new StringBuilder();
        synchronized (DatabaseReference.class) {
            long now = Math.max(System.currentTimeMillis(), sLastPushTime);
            sPushCounter = now == sLastPushTime ? sPushCounter + 1 : 0;
            sLastPushTime = now;
            append(key, now, 8);
            append(key, sPushCounter, 12);
        }
        return child(key.toString());
    }

    private static void append(StringBuilder key, long value, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (value % 64));
            value /= 64;
        }
        key.append(chars);
    }

    /**
     * Stores value here: primitives as they are, the app's model objects as the JSON of their
     * fields; null deletes the node. The write is local, so the task succeeds at once.
     */
    public Task<Void> setValue(Object value) {
        mDatabase.write(mPath, value == null ? null : mDatabase.mGson.toJsonTree(value));
        return Tasks.forResult(null);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        mDatabase.postValue(listener, getKey(), mDatabase.read(mPath));
    }

    /**
     * Reports every existing child as added, then each later change under this location.
     */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        mDatabase.addChildListener(mPath, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        mDatabase.removeChildListener(mPath, listener);
    }

    public String getKey() {
        return mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
    }
}
