/*
 * Stand-in for com.google.firebase.auth.FirebaseAuthException (Firebase Authentication): a refused
 * sign-in or account creation.
 */
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {

    public FirebaseAuthException(String detailMessage) {
        super(detailMessage);
    }
}
