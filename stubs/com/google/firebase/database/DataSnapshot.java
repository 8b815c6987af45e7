/*
 * Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database): a copy of one
 * node of the in-memory tree, read back into the app's model classes with Gson.
 */
package com.google.firebase.database;

import com.google.gson.JsonElement;

public class DataSnapshot {

    private final FirebaseDatabase mDatabase;
    private final String mKey;
    private final JsonElement mValue;

    DataSnapshot(FirebaseDatabase database, String key, JsonElement value) {
        mDatabase = database;
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public <T> T getValue(Class<T> valueType) {
        return mValue == null ? null : mDatabase.mGson.fromJson(mValue, valueType);
    }
}
