/*
 * Stand-in for Firebase Auth's EmailAuthProvider (not served here).
 */
package com.google.firebase.auth;

public class EmailAuthProvider {
    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(FirebaseAuth.PASSWORD, email, email, password, null, null);
    }
}
