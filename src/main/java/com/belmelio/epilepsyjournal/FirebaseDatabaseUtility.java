/*
 * Hands out one shared FirebaseDatabase, created lazily on the first call with disk persistence
 * turned on, and holds the child key names used to build database paths. The top-level keys name
 * the journal sections, and the keto keys name sub-nodes of the keto section.
 */
package com.belmelio.epilepsyjournal;

import com.google.firebase.database.FirebaseDatabase;

public class FirebaseDatabaseUtility {

    public static final String FIREBASE_CHILD_KETO = "keto";
    public static final String FIREBASE_CHILD_SEIZURES = "records";
    public static final String FIREBASE_CHILD_NOTES = "notes";
    public static final String FIREBASE_CHILD_MEDICATIONS = "medications";

    /**
     * Child names under the keto node rather than at the database root.
     */
    public static final String FIREBASE_CHILD_KETO_DIET = "diet";
    public static final String FIREBASE_CHILD_KETO_KETONES = "ketones";
    public static final String FIREBASE_CHILD_KETO_UNITS = "units";
    public static final String FIREBASE_CHILD_KETO_REMINDERS = "reminders";

    /**
     * Cached instance; null until the first getFirebaseDatabase call creates it.
     */
    private static FirebaseDatabase mFirebaseDatabase;

    /**
     * Singleton pattern implementation for database access
     * <p>
     * @return the Firebase Database
     */
    public static FirebaseDatabase getFirebaseDatabase() {
        // Persistence is only set here, when the instance is first created, because Firebase
        // requires it to be enabled before the database is used.
        if (mFirebaseDatabase == null) {
            mFirebaseDatabase = FirebaseDatabase.getInstance();

            // Enable disk persistence
            mFirebaseDatabase.setPersistenceEnabled(true);

        }
        return mFirebaseDatabase;
    }
}
