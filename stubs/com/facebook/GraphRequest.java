/*
 * Stand-in for the Facebook SDK's GraphRequest (the Graph API server, not served here): a "me"
 * request answers, on the main thread, with the fields asked for (all known ones when no "fields"
 * parameter) of the account the token was issued for; null for a token it never issued.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private String fields;

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        fields = parameters.getString("fields");
    }

    public void executeAsync() {
        // Reads the account recorded when the token was issued instead of calling the Graph API;
        // an unknown token gives a null object.
        JSONObject account = token == null ? null : AccessToken.accountFor(token.getToken());
        final JSONObject me = account == null ? null : new JSONObject();
        if (account != null) {
            String wanted = fields == null ? null : "," + fields.replace(" ", "") + ",";
            for (Iterator<String> keys = account.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (wanted == null || wanted.contains("," + key + ","))
                    try {
                        me.put(key, account.get(key));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }
}
