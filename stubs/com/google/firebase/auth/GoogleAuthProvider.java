/*
 * Stand-in for Firebase Auth's GoogleAuthProvider (not served here): the id token is resolved
 * to its account through the Google Sign-In stand-in's token registry.
 */
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        GoogleSignInAccount a = GoogleSignInAccount.forIdToken(idToken);
        if (a == null)
            return new AuthCredential("google.com", null, null, null, null, null);
        return new AuthCredential("google.com", a.getId(), a.getEmail(), null, a.getDisplayName(), a.getPhotoUrl());
    }
}
