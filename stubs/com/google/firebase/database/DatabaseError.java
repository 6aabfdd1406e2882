// Stand-in written for this project for Firebase Realtime Database's DatabaseError (firebase-database is not served by Maven).
// The stand-in never cancels a read, so no instance is ever made.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
