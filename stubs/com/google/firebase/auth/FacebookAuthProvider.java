/*
 * Stand-in for Firebase Auth's FacebookAuthProvider (not served here): the access token is
 * resolved to its account through the Facebook stand-in's token registry.
 */
package com.google.firebase.auth;

import com.facebook.AccessToken;

import org.json.JSONObject;

public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        JSONObject a = AccessToken.accountFor(accessToken);
        if (a == null)
            return new AuthCredential("facebook.com", null, null, null, null, null);
        return new AuthCredential("facebook.com", a.optString("id"), a.optString("email", null),
                null, a.optString("name", null), null);
    }
}
