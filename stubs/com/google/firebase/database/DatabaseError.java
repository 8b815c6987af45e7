/*
 * Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database). The
 * in-memory tree never cancels a listener, so none is ever made; the app only names the type.
 */
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
