/*
 * Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Authentication): one in-memory account.
 */
package com.google.firebase.auth;

/**
 * Holds only a uid and email in this stub, unlike Firebase's abstract FirebaseUser.
 */
public class FirebaseUser {

    private final String mUid;
    private final String mEmail;

    FirebaseUser(String uid, String email) {
        mUid = uid;
        mEmail = email;
    }

    public String getUid() {
        return mUid;
    }

    public String getEmail() {
        return mEmail;
    }
}
