// Stand-in written for this project for Cloud Storage for Firebase's StorageReference (firebase-storage is not served by Maven).
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(new File(file, pathString));
    }

    public UploadTask putBytes(final byte[] bytes) {
        return new UploadTask(Tasks.call(FirebaseStorage.IO, () -> {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return null;
        }));
    }

    /** Fails with FileNotFoundException when there is no such object. */
    public Task<byte[]> getBytes(final long maxDownloadSizeBytes) {
        return Tasks.call(FirebaseStorage.IO, () -> {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                if (file.length() > maxDownloadSizeBytes) throw new IOException("Object is larger than " + maxDownloadSizeBytes + " bytes");
                byte[] bytes = new byte[(int) file.length()];
                in.readFully(bytes);
                return bytes;
            }
        });
    }

    public Task<Void> delete() {
        return Tasks.call(FirebaseStorage.IO, () -> {
            // A missing object fails with FileNotFoundException here, whereas the real delete
            // fails with a StorageException whose code is object-not-found.
            if (!file.delete()) throw new FileNotFoundException(file.getPath());
            return null;
        });
    }
}
