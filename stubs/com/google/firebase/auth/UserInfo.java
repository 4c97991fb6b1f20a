/*
 * Stand-in for Firebase Auth's UserInfo (not served here): one sign-in provider linked to a user.
 */
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();

    String getUid();

    String getEmail();
}
