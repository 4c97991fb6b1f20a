/*
 * Stand-in for the Facebook SDK's AccessToken (not served here). Tokens are opaque strings kept in
 * this class's registry with the account they were issued for (Graph "me" fields: id, name,
 * first_name, last_name, email); accountFor is how GraphRequest and the Firebase Auth stand-in's
 * FacebookAuthProvider look a token up. issue and setCurrentAccessToken are used by LoginManager.
 */
package com.facebook;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AccessToken {
    private static final Map<String, JSONObject> ACCOUNTS = new HashMap<>();
    private static AccessToken current;

    private final String token, userId;

    private AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static synchronized AccessToken issue(JSONObject account) {
        AccessToken t = new AccessToken("facebook-" + UUID.randomUUID(), account.optString("id"));
        ACCOUNTS.put(t.token, account);
        return t;
    }

    /** The account a token was issued for, or null if this stand-in never issued it. */
    public static synchronized JSONObject accountFor(String token) {
        return ACCOUNTS.get(token);
    }

    /**
     * The token lives only in memory for the process, unlike the Facebook SDK, which caches it
     * across launches.
     */
    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        current = token;
        if (old != token)
            for (AccessTokenTracker t : new ArrayList<>(AccessTokenTracker.LIVE))
                t.onCurrentAccessTokenChanged(old, token);
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + userId + "}";
    }
}
