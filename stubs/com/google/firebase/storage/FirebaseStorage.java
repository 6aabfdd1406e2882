// Stand-in written for this project for Cloud Storage for Firebase (com.google.firebase:firebase-storage),
// which Maven does not serve. Objects are files under filesDir/firebase-storage/<bucket>/<path>; the work
// runs on one background thread, and the returned gms Tasks complete there.
package com.google.firebase.storage;

import android.content.Context;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    static final Executor IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "firebase-storage");
        t.setDaemon(true);
        return t;
    });

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** "gs://bucket/optional/path". */
    public StorageReference getReferenceFromUrl(String url) {
        Context context;
        try {
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new StorageReference(new File(new File(context.getFilesDir(), "firebase-storage"), url.substring(url.indexOf("://") + 3)));
    }
}
