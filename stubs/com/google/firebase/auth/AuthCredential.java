/*
 * Stand-in for Firebase Auth's AuthCredential (not served here): a provider account as the
 * provider vouched for it. accountId is null when the provider did not know the token.
 */
package com.google.firebase.auth;

import android.net.Uri;

public class AuthCredential {
    final String provider, accountId, email, password, name;
    final Uri photo;

    AuthCredential(String provider, String accountId, String email, String password, String name, Uri photo) {
        this.provider = provider;
        this.accountId = accountId;
        this.email = email;
        this.password = password;
        this.name = name;
        this.photo = photo;
    }
}
