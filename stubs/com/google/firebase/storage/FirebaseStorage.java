/*
 * Stand-in for Firebase Storage (a server, not served here): files are kept in a local folder,
 * <java.io.tmpdir>/firebase-storage/<bucket>/<path>.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** A "gs://bucket/path" URL. */
    public StorageReference getReferenceFromUrl(String url) {
        return new StorageReference(new File(System.getProperty("java.io.tmpdir"), "firebase-storage"))
                .child(url.replaceFirst("^gs://", ""));
    }
}
