/*
 * Stand-in for OneSignal (a push service, not served here). idsAvailable answers on the main
 * thread with this device's id (a random UUID made once per process) and a null registration id.
 * postNotification keeps each JSON sent in `sentNotifications`; `subscribed` holds the last
 * setSubscription value. The project passes no response handler.
 */
package com.onesignal;

import android.os.Handler;
import android.os.Looper;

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

    public static void postNotification(JSONObject json, PostNotificationResponseHandler handler) {
        sentNotifications.add(json);
    }
}
