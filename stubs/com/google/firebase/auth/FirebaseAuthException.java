/*
 * Stand-in for Firebase Auth's FirebaseAuthException (not served here): why an auth task failed.
 */
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    /**
     * Firebase's also carries an error code, which this lacks.
     */
    public FirebaseAuthException(String message) {
        super(message);
    }
}
