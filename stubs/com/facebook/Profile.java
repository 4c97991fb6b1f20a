/*
 * Stand-in for the Facebook SDK's Profile (not served here): the logged-in user's public profile,
 * set by LoginManager.
 */
package com.facebook;

import java.util.ArrayList;

public class Profile {
    private static Profile current;

    private final String firstName;

    public Profile(String firstName) {
        this.firstName = firstName;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        if (old != profile)
            for (ProfileTracker t : new ArrayList<>(ProfileTracker.LIVE))
                t.onCurrentProfileChanged(old, profile);
    }

    public String getFirstName() {
        return firstName;
    }
}
