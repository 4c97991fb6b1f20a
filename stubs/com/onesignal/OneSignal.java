/*
 * Stand-in for OneSignal (a push service, not served here). idsAvailable answers on the main
 * thread with this device's id (a random UUID made once per process) and a null registration id.
 * postNotification keeps each JSON sent in `sentNotifications`; `subscribed` holds the last
 * setSubscription value.
 */
package com.onesignal;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class OneSignal {

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public interface PostNotificationResponseHandler {
        void onSuccess(JSONObject response);

        void onFailure(JSONObject response);
    }

    public static final String deviceId = UUID.randomUUID().toString();
    public static final List<JSONObject> sentNotifications = Collections.synchronizedList(new ArrayList<JSONObject>());
    public static volatile boolean subscribed = true;

    public static void idsAvailable(final IdsAvailableHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.idsAvailable(deviceId, null);
            }
        });
    }

    public static void setSubscription(boolean enable) {
        subscribed = enable;
    }

    public static void postNotification(JSONObject json, final PostNotificationResponseHandler handler) {
        sentNotifications.add(json);
        if (handler == null)
            return;
        JSONArray ids = json.optJSONArray("include_player_ids");
        final JSONObject response = new JSONObject();
        try {
            response.put("id", UUID.randomUUID().toString());
            response.put("recipients", ids == null ? 0 : ids.length());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onSuccess(response);
            }
        });
    }
}
