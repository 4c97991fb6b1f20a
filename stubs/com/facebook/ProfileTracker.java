/*
 * Stand-in for the Facebook SDK's ProfileTracker (not served here): tracks from creation until
 * stopTracking; told by Profile.setCurrentProfile.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class ProfileTracker {
    static final List<ProfileTracker> LIVE = new ArrayList<>();

    public ProfileTracker() {
        LIVE.add(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
        LIVE.remove(this);
    }
}
