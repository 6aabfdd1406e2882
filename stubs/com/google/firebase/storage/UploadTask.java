// Stand-in written for this project for Cloud Storage for Firebase's UploadTask (firebase-storage is not served by Maven).
// It only wraps the gms Task of the write.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

public class UploadTask {
    private final Task<Void> task;

    UploadTask(Task<Void> task) {
        this.task = task;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }
}
