/*
 * Stand-in for com.google.firebase.auth.FirebaseAuthInvalidUserException (Firebase Authentication):
 * the sign-in named an account that does not exist.
 */
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {

    public FirebaseAuthInvalidUserException(String detailMessage) {
        super(detailMessage);
    }
}
