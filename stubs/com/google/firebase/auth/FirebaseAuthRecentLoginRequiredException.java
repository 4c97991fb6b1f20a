/*
 * Stand-in for Firebase Auth's FirebaseAuthRecentLoginRequiredException (not served here):
 * a sensitive update came more than 5 minutes after the user last signed in.
 */
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthException {
    public FirebaseAuthRecentLoginRequiredException() {
        super("This operation is sensitive and requires a recent sign-in, sign in again first");
    }
}
