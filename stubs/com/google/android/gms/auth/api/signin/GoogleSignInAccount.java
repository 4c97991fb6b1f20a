/*
 * Stand-in for Play services' GoogleSignInAccount (not served here). Each sign-in issues an opaque
 * id token kept in this class's registry; forIdToken is how the Firebase Auth stand-in's
 * GoogleAuthProvider finds the account behind a token.
 */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleSignInAccount {
    private static final Map<String, GoogleSignInAccount> TOKENS = new HashMap<>();

    private final String id, idToken, email, displayName, givenName, familyName;
    private final Uri photoUrl;

    private GoogleSignInAccount(String id, String email, String displayName, String givenName,
                                String familyName, Uri photoUrl) {
        this.id = id;
        // Always a made-up opaque token, unlike Play services, which returns a signed JWT only
        // when one was requested.
        this.idToken = "google-" + UUID.randomUUID();
        this.email = email;
        this.displayName = displayName;
        this.givenName = givenName;
        this.familyName = familyName;
        this.photoUrl = photoUrl;
    }

    static synchronized GoogleSignInAccount issue(String id, String email, String displayName, String givenName,
                                                  String familyName, Uri photoUrl) {
        GoogleSignInAccount a = new GoogleSignInAccount(id, email, displayName, givenName, familyName, photoUrl);
        TOKENS.put(a.idToken, a);
        return a;
    }

    /** The account an id token was issued to, or null if this stand-in never issued it. */
    public static synchronized GoogleSignInAccount forIdToken(String idToken) {
        return TOKENS.get(idToken);
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
