/*
 * Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication): the result of a
 * successful sign-in or account creation.
 */
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
