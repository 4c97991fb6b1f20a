package com.welriria.android;

import static com.welriria.android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameLoginTest {

    @Test
    public void newPlayerLogsInWithPlayIDFromThePopup() throws Exception {
        WelriRiaUnityBridge game = startGame();
        String email = registerVerifiedPlayer("Secret42");

        WelriRiaUnityBridge.gameLoginPopup("PARTNER", "200", "GAME1", game.getPackageName());
        GameLoginPopupActivity popup = openNext(game, GameLoginPopupActivity.class);
        popup.findViewById(R.id.loginPlayIDBtn).performClick();
        SignInActivity signIn = openNext(popup, SignInActivity.class);
        type(signIn, R.id.txtID, email);
        type(signIn, R.id.txtPass, "Secret42");
        signIn.findViewById(R.id.loginPlayIDBtn).performClick();

        waitFor("login", () -> !UnityPlayer.messages.isEmpty());
        System.out.println(UnityPlayer.messages);
        assertTrue(WelriRiaUnityBridge.isLoggedIn());
        assertEquals("EMAIL", WelriRiaUnityBridge.getLogintypeID());
    }
}
