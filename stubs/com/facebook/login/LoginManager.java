/*
 * Stand-in for the Facebook SDK's LoginManager (not served here). Facebook's login screen is
 * played by the result Intent that comes back to onActivityResult: logInWithReadPermissions starts
 * an Intent with action LOGIN_ACTION (String list extra "permissions"; nothing answers it) for
 * result with REQUEST_CODE. The result, handed over by CallbackManager.onActivityResult:
 * RESULT_OK with String extras "userId" (required), "firstName", "lastName", "email" logs that
 * account in (new AccessToken, current token and Profile set) and calls onSuccess;
 * RESULT_CANCELED calls onCancel; anything else calls onError.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class LoginManager {
    public static final String LOGIN_ACTION = "com.facebook.login.STAND_IN_LOGIN";
    public static final int REQUEST_CODE = 0xFB01;

    private static final LoginManager INSTANCE = new LoginManager();
    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<>();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Nothing here handles LOGIN_ACTION, unlike the SDK, which opens its own login screen; the
     * login result must be fed back through CallbackManager.onActivityResult.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent i = new Intent(LOGIN_ACTION).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(i, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /** Called by CallbackManager.onActivityResult; false when the result is not a login's. */
    public boolean onActivityResult(CallbackManager manager, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE)
            return false;
        FacebookCallback<LoginResult> callback = callbacks.get(manager);
        String id = data == null ? null : data.getStringExtra("userId");
        if (resultCode == Activity.RESULT_CANCELED) {
            if (callback != null)
                callback.onCancel();
        } else if (resultCode != Activity.RESULT_OK || id == null || id.isEmpty()) {
            if (callback != null)
                callback.onError(new FacebookException("Login failed, no Facebook account came back"));
        } else {
            String first = data.getStringExtra("firstName"), last = data.getStringExtra("lastName");
            String name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("id", id);
            fields.put("name", name.isEmpty() ? null : name);
            fields.put("first_name", first);
            fields.put("last_name", last);
            fields.put("email", data.getStringExtra("email"));
            fields.values().removeIf(v -> v == null);
            AccessToken token = AccessToken.issue(new JSONObject(fields));
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(new Profile(first));
            if (callback != null)
                callback.onSuccess(new LoginResult(token));
        }
        return true;
    }
}
