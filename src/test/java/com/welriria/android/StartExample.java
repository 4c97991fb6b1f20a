/*
 * Runs the startup path a Unity game takes and mostly prints what happens instead of asserting it.
 * The server starts, the bridge activity is built with a fixed ANDROID_ID, init and initPlayPass
 * run, and gameLoginPopup asks for the login popup. After the looper is idled, the started intent
 * is built into GameLoginPopupActivity. The visible buttons next to the PlayID button are then
 * printed, together with the messages UnityPlayer recorded. Only the class of the started screen
 * is asserted.
 */
package com.welriria.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;
import com.welriria.apistandin.ApiStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays Unity's part, and no more, with the API stand-in running. The game's activity
 * starts, its script calls the bridge, and this prints what opened and what the game received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void gameStartsAndAsksForLogin() {
        ApiStandInServer.start();
        WelriRiaUnityBridge game = Robolectric.buildActivity(WelriRiaUnityBridge.class).setup().get();
        // the id that a real device has
        Settings.System.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");

        WelriRiaUnityBridge.init("GameManager");
        WelriRiaUnityBridge.initPlayPass();
        // The login state is printed before any login, straight after init.
        System.out.println("isLoggedIn() -> " + WelriRiaUnityBridge.isLoggedIn());
        WelriRiaUnityBridge.gameLoginPopup("PARTNER01", "200", "GAME01", game.getPackageName());
        // Idling runs the posted work that starts the popup, so the intent is queued when it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(game).getNextStartedActivity();
        GameLoginPopupActivity popup = Robolectric.buildActivity(GameLoginPopupActivity.class, opened).setup().get();
        System.out.println("Screen opened: " + opened.getComponent().getShortClassName() + " " + opened.getExtras());
        // The login choices are taken to be the siblings of the PlayID button in a single
        // LinearLayout, and hidden buttons are left out of the printout.
        LinearLayout choices = (LinearLayout) popup.findViewById(R.id.loginPlayIDBtn).getParent();
        for (int i = 0; i < choices.getChildCount(); i++) {
            View v = choices.getChildAt(i);
            if (v instanceof Button && v.getVisibility() == View.VISIBLE)
                System.out.println("  offers: " + ((Button) v).getText());
        }
        System.out.println("Unity messages received: " + UnityPlayer.messages);
        assertEquals(GameLoginPopupActivity.class.getName(), opened.getComponent().getClassName());
    }
}
