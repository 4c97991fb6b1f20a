/*
 * Checks that SharedPreferencesManager keeps a User with nested profile and country beans in its
 * cache and drops it on removeProfile. The test starts and ends with an empty cache, so getProfile
 * must return null at both ends.
 */
package com.welriria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welriria.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesManagerTest {

    @Test
    public void profileComesBackFromTheCacheAndGoesWithRemove() {
        SharedPreferencesManager prefs = new SharedPreferencesManager(RuntimeEnvironment.getApplication());
        // A new manager on the Robolectric application context has no profile stored yet, so null
        // is the starting state.
        assertNull(prefs.getProfile());

        User user = new User();
        user.setDisplayName("luna");
        // Each nested bean has to exist before its setters can be reached, and the cached copy is
        // compared below at every level down to the country name.
        user.setProfile(new User.ProfileBean());
        user.getProfile().setRalvitec_masterID("PP.a1b2c3d4");
        user.getProfile().setCountry(new User.ProfileBean.CountryBean());
        user.getProfile().getCountry().setCountryName(new User.ProfileBean.CountryBean.CountryNameBean());
        user.getProfile().getCountry().getCountryName().setTh("ไทย, [1]");
        prefs.setProfile(user);

        User cached = prefs.getProfile();
        assertEquals("luna", cached.getDisplayName());
        assertEquals("PP.a1b2c3d4", cached.getProfile().getRalvitec_masterID());
        assertEquals("ไทย, [1]", cached.getProfile().getCountry().getCountryName().getTh());

        prefs.removeProfile();
        assertNull(prefs.getProfile());
    }
}
