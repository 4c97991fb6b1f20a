/*
 * Stand-in for Firebase Storage's StorageReference (a server, not served here): a file under
 * the stand-in's local folder.
 */
package com.google.firebase.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StorageReference {

    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        File f = file;
        for (String s : path.split("/"))
            if (!s.isEmpty())
                f = new File(f, s);
        return new StorageReference(f);
    }

    /**
     * Writes synchronously before returning, where Firebase Storage uploads in the background.
     */
    public UploadTask putBytes(byte[] bytes) {
        UploadTask task = new UploadTask();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            task.setResult(new UploadTask.TaskSnapshot(file));
        } catch (IOException e) {
            task.setException(e);
        }
        return task;
    }
}
