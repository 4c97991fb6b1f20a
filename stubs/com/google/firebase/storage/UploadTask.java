/*
 * Stand-in for Firebase Storage's UploadTask (a server, not served here).
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {

    public static class TaskSnapshot {

        private final File file;

        TaskSnapshot(File file) {
            this.file = file;
        }

        /** A file: URI that java.net.URL can open. */
        public Uri getDownloadUrl() {
            return Uri.fromFile(file);
        }
    }
}
