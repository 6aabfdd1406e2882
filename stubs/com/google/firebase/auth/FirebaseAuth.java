// Stand-in written for this project for Firebase Authentication (com.google.firebase:firebase-auth),
// which Maven does not serve. Signed out unless the system property "firebase.auth.uid" names a user
// ("firebase.auth.email" gives the e-mail).
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        String uid = getUid();
        return uid == null ? null : new FirebaseUser(uid, System.getProperty("firebase.auth.email"));
    }

    public String getUid() {
        return System.getProperty("firebase.auth.uid");
    }
}
