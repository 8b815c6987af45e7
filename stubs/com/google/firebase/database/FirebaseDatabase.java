/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database), which no
 * registry serves in a form that joins this support-library code. One in-memory JSON tree for the
 * whole process replaces the server: writes change the tree at once and the child listeners
 * registered at or around the written path hear about it on the main looper, as with the real SDK.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase sInstance;

    final Gson mGson = new Gson();
    private JsonObject mRoot = new JsonObject();
    private final List<Registration> mRegistrations = new ArrayList<>();
    private Handler mMainHandler;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        // Only splits on "/" and drops empty segments, so "a//b" is a/b; Firebase also refuses
        // paths holding ".", "#", "$", "[" or "]", which pass here.
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    /**
     * Child listener attached at one location; removing it stops events that are still queued.
     */
    static class Registration {
        final List<String> mPath;
        final ChildEventListener mListener;
        volatile boolean mActive = true;

        Registration(List<String> path, ChildEventListener listener) {
            mPath = path;
            mListener = listener;
        }
    }

    /**
     * Writes value (already converted to JSON, null to delete) at path and reports the child
     * changes to every listener whose location is at, above or below the path.
     */
    synchronized void write(List<String> path, JsonElement value) {
        List<Registration> related = new ArrayList<>();
        List<JsonElement> before = new ArrayList<>();
        for (Registration registration : mRegistrations) {
            if (startsWith(path, registration.mPath) || startsWith(registration.mPath, path)) {
                related.add(registration);
                before.add(read(registration.mPath));
            }
        }
        if (value == null || value.isJsonNull() || (value.isJsonObject() && value.getAsJsonObject().size() == 0)) {
            remove(path);
        } else if (path.isEmpty()) {
            // A root value that is not a JSON object leaves an empty tree in this stub, while
            // Firebase stores such a primitive at the root.
            mRoot = value.isJsonObject() ? value.getAsJsonObject().deepCopy() : new JsonObject();
        } else {
            JsonObject parent = mRoot;
            for (String segment : path.subList(0, path.size() - 1)) {
                JsonElement next = parent.get(segment);
                if (next == null || !next.isJsonObject()) {
                    next = new JsonObject();
                    parent.add(segment, next);
                }
                parent = next.getAsJsonObject();
            }
            parent.add(path.get(path.size() - 1), value.deepCopy());
        }
        for (int i = 0; i < related.size(); i++) {
            dispatchChanges(related.get(i), before.get(i), read(related.get(i).mPath));
        }
    }

    private void remove(List<String> path) {
        if (path.isEmpty()) {
            mRoot = new JsonObject();
            return;
        }
        List<JsonObject> parents = new ArrayList<>();
        JsonObject node = mRoot;
        for (String segment : path.subList(0, path.size() - 1)) {
            parents.add(node);
            JsonElement next = node.get(segment);
            if (next == null || !next.isJsonObject()) {
                return;
            }
            node = next.getAsJsonObject();
        }
        node.remove(path.get(path.size() - 1));
        // Firebase keeps no empty nodes, so emptied parents go as well.
        for (int i = parents.size() - 1; i >= 0 && node.size() == 0; i--) {
            parents.get(i).remove(path.get(i));
            node = parents.get(i);
        }
    }

    /**
     * Returns a copy of the node at path, or null when nothing is stored there.
     */
    synchronized JsonElement read(List<String> path) {
        JsonElement node = mRoot;
        for (String segment : path) {
            if (!node.isJsonObject()) {
                return null;
            }
            node = node.getAsJsonObject().get(segment);
            if (node == null) {
                return null;
            }
        }
        return node == mRoot && mRoot.size() == 0 ? null : node.deepCopy();
    }

    synchronized void addChildListener(List<String> path, ChildEventListener listener) {
        Registration registration = new Registration(path, listener);
        mRegistrations.add(registration);
        dispatchChanges(registration, null, read(path));
    }

    synchronized void removeChildListener(List<String> path, ChildEventListener listener) {
        for (int i = mRegistrations.size() - 1; i >= 0; i--) {
            Registration registration = mRegistrations.get(i);
            if (registration.mListener == listener && registration.mPath.equals(path)) {
                registration.mActive = false;
                mRegistrations.remove(i);
            }
        }
    }

    void postValue(final ValueEventListener listener, final String key, final JsonElement value) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(FirebaseDatabase.this, key, value));
            }
        });
    }

    /**
     * Compares the children before and after a write, in key order (push keys sort by time), and
     * posts removed, added and changed events.
     */
    private void dispatchChanges(final Registration registration, JsonElement before, JsonElement after) {
        Map<String, JsonElement> oldChildren = children(before);
        Map<String, JsonElement> newChildren = children(after);
        for (final Map.Entry<String, JsonElement> entry : oldChildren.entrySet()) {
            if (!newChildren.containsKey(entry.getKey())) {
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        registration.mListener.onChildRemoved(snapshot(entry));
                    }
                });
            }
        }
        String previous = null;
        for (final Map.Entry<String, JsonElement> entry : newChildren.entrySet()) {
            final String previousKey = previous;
            final JsonElement old = oldChildren.get(entry.getKey());
            if (old == null) {
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        registration.mListener.onChildAdded(snapshot(entry), previousKey);
                    }
                });
            } else if (!old.equals(entry.getValue())) {
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        registration.mListener.onChildChanged(snapshot(entry), previousKey);
                    }
                });
            }
            previous = entry.getKey();
        }
    }

    private DataSnapshot snapshot(Map.Entry<String, JsonElement> entry) {
        return new DataSnapshot(this, entry.getKey(), entry.getValue());
    }

    private static Map<String, JsonElement> children(JsonElement node) {
        // Orders keys as plain strings, so "10" comes before "9"; Firebase puts keys that parse as
        // 32-bit integers first, in numeric order, which changes previousChildName and the order
        // of events.
        Map<String, JsonElement> children = new TreeMap<>();
        if (node != null && node.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : node.getAsJsonObject().entrySet()) {
                children.put(entry.getKey(), entry.getValue());
            }
        }
        return children;
    }

    private static boolean startsWith(List<String> path, List<String> prefix) {
        return path.size() >= prefix.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    private void post(final Registration registration, final Runnable event) {
        post(new Runnable() {
            @Override
            public void run() {
                if (registration.mActive) {
                    event.run();
                }
            }
        });
    }

    private synchronized void post(Runnable event) {
        if (mMainHandler == null) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }
        mMainHandler.post(event);
    }
}
