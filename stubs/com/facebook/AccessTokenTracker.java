/*
 * Stand-in for the Facebook SDK's AccessTokenTracker (not served here): tracks from creation until
 * stopTracking; told by AccessToken.setCurrentAccessToken.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    static final List<AccessTokenTracker> LIVE = new ArrayList<>();

    public AccessTokenTracker() {
        LIVE.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
        LIVE.remove(this);
    }
}
