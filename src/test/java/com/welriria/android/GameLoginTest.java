/*
 * Drives the login entry points of WelriRiaUnityBridge and PlayPass.continueWithPlayID under
 * Robolectric, and checks the Unity messages they record in UnityPlayer.messages together with the
 * saved login type and mobile ID. Each test starts a game activity and makes a bridge call such as
 * gameLoginPopup, bindingAccount, gameLogOut or signInWithRalvitecApp. It then drives the screen
 * that call opens and waits for the resulting message. Login state is kept in
 * SharedPreferencesManager and Firebase Auth, so a guest or PlayID login must finish before
 * binding, auto login or logout is tried. Several tests count the messages to prove that a result
 * reaches the game exactly once.
 */
package com.welriria.android;

import static com.welriria.android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.unity3d.player.UnityPlayer;
import com.welriria.playpasssdkinternal.WelriRiaInternal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The jobs a game reaches through WelriRiaUnityBridge, and the Unity messages they send back. */
@RunWith(RobolectricTestRunner.class)
public class GameLoginTest {

    /**
     * Message prefixes for the popup's result; a recorded message reads as GAME, a dot, this
     * prefix, then the payload (the mobile ID on success, the reason on failure).
     */
    private static final String OK = "OnRequestGameLoginPopupSuccess: ";
    private static final String FAILED = "OnRequestGameLoginPopupFailure: ";

    /**
     * Asks the bridge for the login popup as partner "PARTNER", service "200", game "GAME1", and
     * returns the GameLoginPopupActivity that the game started in response.
     */
    private GameLoginPopupActivity popup(WelriRiaUnityBridge game) {
        WelriRiaUnityBridge.gameLoginPopup("PARTNER", "200", "GAME1", game.getPackageName());
        return openNext(game, GameLoginPopupActivity.class);
    }

    /**
     * Reads the mobile ID from a fresh SharedPreferencesManager, so the value is what is stored,
     * not a value cached in the test.
     */
    private String mobileID(WelriRiaUnityBridge game) {
        return new SharedPreferencesManager(game).getGameMobileID();
    }

    @Test
    public void newPlayerLogsInWithPlayIDFromThePopupAndTheGameHearsOnce() throws Exception {
        WelriRiaUnityBridge game = startGame();
        assertFalse(WelriRiaUnityBridge.isLoggedIn());

        loggedInPlayer(game);
        // Exactly one success message, carrying the stored mobile ID. The game is told once, not
        // once per screen of the login flow.
        assertEquals(Collections.singletonList(GAME + "." + OK + mobileID(game)), UnityPlayer.messages);
        assertTrue(mobileID(game).startsWith("MD"));
        assertEquals("EMAIL", WelriRiaUnityBridge.getLogintypeID());
    }

    @Test
    public void guestPlaysFromThePopupThenBindsToAPlayID() throws Exception {
        WelriRiaUnityBridge game = startGame();
        // A guest login needs no account; its success message carries the mobile ID the SDK just
        // stored.
        popup(game).findViewById(R.id.guestBtn).performClick();
        waitFor("guest login", () -> !UnityPlayer.messages.isEmpty());
        String guestID = mobileID(game);
        assertEquals(GAME + "." + OK + guestID, UnityPlayer.messages.get(0));
        assertEquals("GUEST", WelriRiaUnityBridge.getLogintypeID());

        String email = registerVerifiedPlayer("Secret42");
        // Binding is only accepted while the login type is GUEST, which the guest login above has
        // just set.
        WelriRiaUnityBridge.bindingAccount("200", game.getPackageName());
        GameLoginPopupActivity bindPopup = openNext(game, GameLoginPopupActivity.class);
        // In bind mode the popup hides the guest button, because a guest cannot be bound to
        // another guest.
        assertEquals(View.GONE, bindPopup.findViewById(R.id.guestBtn).getVisibility());
        signInWithPlayID(bindPopup, email, "Secret42");

        waitForMessage("OnRequestBindAccountSuccess: Success");
        // Two messages in all: the guest login and the bind. Signing in through the bind popup
        // sends no extra login success.
        assertEquals(2, UnityPlayer.messages.size());
        // The guest's mobile ID is kept through the bind, while the login type switches to EMAIL.
        assertEquals(guestID, mobileID(game));
        assertEquals("EMAIL", WelriRiaUnityBridge.getLogintypeID());
    }

    @Test
    public void bindingIsRefusedToAPlayerWhoIsNotAGuestOrWhoCancelsTheLogin() throws Exception {
        WelriRiaUnityBridge game = startGame();
        // The login type is written straight into preferences, so the refusal is tested without a
        // real login.
        new SharedPreferencesManager(game).setUserLogIn("EMAIL");
        WelriRiaUnityBridge.bindingAccount("200", game.getPackageName());
        // An EMAIL player is refused at once; no popup is opened, only the failure message is
        // sent.
        waitForMessage("OnRequestBindAccountFailure: You are not GUEST !!");

        new SharedPreferencesManager(game).setUserLogIn("GUEST");
        WelriRiaUnityBridge.bindingAccount("200", game.getPackageName());
        GameLoginPopupActivity bindPopup = openNext(game, GameLoginPopupActivity.class);
        bindPopup.findViewById(R.id.loginPlayIDBtn).performClick();
        // Backing out of the PlayID sign-in screen counts as the user cancelling the bind.
        openNext(bindPopup, SignInActivity.class).onBackPressed();

        waitForMessage("OnRequestBindAccountFailure: User Cancel");
        // A cancelled bind leaves the player a guest.
        assertEquals("GUEST", WelriRiaUnityBridge.getLogintypeID());
    }

    @Test
    public void popupOffersTheAppAndReportsACloseOnce() throws Exception {
        WelriRiaUnityBridge game = startGame();
        // The flag is turned off only while the popup opens, and is restored straight after for
        // later tests. The hidden guest button proves the popup reads the flag when it is created.
        WelriRiaUnityBridge.setGuestIDEnable(false);
        GameLoginPopupActivity popup = popup(game);
        WelriRiaUnityBridge.setGuestIDEnable(true);
        assertEquals(View.GONE, popup.findViewById(R.id.guestBtn).getVisibility());

        popup.findViewById(R.id.downloadBtn).performClick();
        RequireAppActivity requireApp = openNext(popup, RequireAppActivity.class);
        requireApp.findViewById(R.id.downloadBtn).performClick();
        // The require-app screen's download button opens an app link that ends with the game ID
        // passed to gameLoginPopup ("GAME1").
        assertEquals("https://app-link.example/GAME1", shadowOf(requireApp).getNextStartedActivity().getDataString());

        popup.findViewById(R.id.close_button).performClick();
        // Both the close button and Back are pressed, yet only one "User Cancel" failure may be
        // recorded.
        popup.onBackPressed();
        waitFor("close", () -> popup.isFinishing());
        assertEquals(Collections.singletonList(GAME + "." + FAILED + "User Cancel"), UnityPlayer.messages);
        assertFalse(WelriRiaUnityBridge.isLoggedIn());
    }

    @Test
    public void loggedInPlayerIsLoggedInAgainWithoutPopupAndLogsOut() throws Exception {
        WelriRiaUnityBridge game = startGame();
        popup(game).findViewById(R.id.guestBtn).performClick();
        waitFor("guest login", () -> !UnityPlayer.messages.isEmpty());
        String guestID = mobileID(game);

        // A second popup request after a stored guest login is answered by auto login. A second
        // success with the same guest ID arrives, and no activity is started.
        WelriRiaUnityBridge.gameLoginPopup("PARTNER", "200", "GAME1", game.getPackageName());
        waitFor("auto login", () -> UnityPlayer.messages.size() == 2);
        assertEquals(GAME + "." + OK + guestID, UnityPlayer.messages.get(1));
        assertNull(shadowOf(game).getNextStartedActivity());

        WelriRiaUnityBridge.gameLogOut();
        // Logout reports through the success prefix, then clears both the bridge's login state and
        // the Firebase user.
        waitForMessage(OK + "Log out Success!!!");
        assertFalse(WelriRiaUnityBridge.isLoggedIn());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Logout also starts SignOutGoogleActivity, which finishes by itself.
        SignOutGoogleActivity googleSignOut = openNext(game, SignOutGoogleActivity.class);
        waitFor("Google sign-out", googleSignOut::isFinishing);
    }

    @Test
    public void refusedAutoLoginLogsThePlayerOutAndTellsTheGame() throws Exception {
        WelriRiaUnityBridge game = startGame();
        popup(game).findViewById(R.id.guestBtn).performClick();
        waitFor("guest login", () -> !UnityPlayer.messages.isEmpty());
        // Replacing the stored mobile ID with one the backend does not know makes the next auto
        // login fail.
        new SharedPreferencesManager(game).setGameMobileID("MD-unknown");

        WelriRiaUnityBridge.gameLoginPopup("PARTNER", "200", "GAME1", game.getPackageName());
        // A refused auto login does not fall back to the popup: the player is logged out and the
        // failure names the forced logout.
        waitForMessage(FAILED + "Auto Login failure - Force Logout");
        assertFalse(WelriRiaUnityBridge.isLoggedIn());
    }

    @Test
    public void companionAppIsAskedWhenInstalledAndARefusedAnswerFailsOnce() throws Exception {
        WelriRiaUnityBridge game = startGame();
        WelriRiaUnityBridge.signInWithRalvitecApp("PARTNER", "200", "GAME1", game.getPackageName());
        // With no companion app installed, signing in through it falls back to the game's own
        // login popup.
        openNext(game, GameLoginPopupActivity.class);

        ComponentName app = new ComponentName(PlayPass.RALVITEC_APP_PACKAGENAME, PlayPass.RALVITEC_APP_PACKAGENAME + ".Main");
        // Registers a launchable activity for the companion package under the MAIN/LAUNCHER
        // filter, so the SDK now finds the app installed.
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(app, launcher);
        WelriRiaUnityBridge.signInWithRalvitecApp("PARTNER", "200", "GAME1", game.getPackageName());
        Intent asked = shadowOf(game).getNextStartedActivity();
        // With the app present, the SDK asks it to log in with ACTION_SEND sent straight to its
        // component. The extras carry the game's package name and a login-request flag.
        assertEquals(app, asked.getComponent());
        assertEquals(Intent.ACTION_SEND, asked.getAction());
        assertEquals(game.getPackageName(), asked.getStringExtra(PlayPass.GAMEPACKAGENAME_KEY));
        assertTrue(asked.getBooleanExtra(PlayPass.GAMEREQUESTLOGIN_KEY, false));

        // The companion app answers with a player whose password Firebase refuses.
        String email = unique("firebase") + "@players.example";
        // Creates a Firebase account with a known password and then signs out. The companion's
        // answer below can then name a real email with a wrong password.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "abcdef12");
        waitFor("account", () -> FirebaseAuth.getInstance().getCurrentUser() != null);
        FirebaseAuth.getInstance().signOut();
        final List<String> failures = new ArrayList<>();
        // Collects the failures reported to the internal sign-in callback, so the test can count
        // them.
        WelriRiaInternal.getInstance().setPlaypassSignInCallback(new WelriRiaInternal.PlaypassSignInCallback() {
            @Override
            public void onSuccess(String mobileID, String message) {
            }

            @Override
            public void onFailure(String message) {
                failures.add(message);
            }
        });
        // An answer without the packageName extra is ignored; idling the main looper delivers it
        // before the real answer is sent.
        game.sendBroadcast(new Intent(PlayPass.RALVITEC_APP_PACKAGENAME).setPackage(game.getPackageName())); // no packageName
        shadowOf(Looper.getMainLooper()).idle();
        // The companion claims success, but the SDK still signs in to Firebase with the email and
        // password it sends. "wrong-password" turns that claim into a failure.
        Intent answer = new Intent(PlayPass.RALVITEC_APP_PACKAGENAME).setPackage(game.getPackageName())
                .putExtra("packageName", PlayPass.RALVITEC_APP_PACKAGENAME).putExtra("isSuccess", true)
                .putExtra("mobileID", "MD0123").putExtra("message", "Login Successful").putExtra("masterID", "PP.0123456789")
                .putExtra("userLogin", "EMAIL").putExtra("userEmail", email).putExtra("userPassword", "wrong-password");
        game.sendBroadcast(answer);
        waitFor("refusal", () -> !failures.isEmpty());
        // The looper is idled again after the first failure, so a duplicate report would be
        // counted before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, failures.size());
        assertFalse(WelriRiaUnityBridge.isLoggedIn());
    }

    @Test
    public void companionSignedInOnItsOwnServiceLogsInAGameOfAnotherService() throws Exception {
        WelriRiaUnityBridge game = startGame();
        String email = registerVerifiedPlayer("Secret42");
        // Logs the player in on service "100" as partner "PARTNER-M", the side that plays the
        // companion app here.
        WelriRiaUnityBridge.gameLoginPopup("PARTNER-M", "100", "APP", game.getPackageName());
        signInWithPlayID(openNext(game, GameLoginPopupActivity.class), email, "Secret42");
        waitFor("companion login", () -> !UnityPlayer.messages.isEmpty());
        String companionID = mobileID(game);
        UnityPlayer.messages.clear();

        Activity companion = Robolectric.buildActivity(Activity.class).setup().get();
        // Asks for the same player's login on service "240" on behalf of the companion activity.
        // The game must get a login message and the companion must be finished.
        PlayPass.getInstance().continueWithPlayID(game, "PARTNER-M", "240", companion, game.getPackageName());
        waitFor("the game's login", () -> !UnityPlayer.messages.isEmpty());
        // Strips GAME, the dot and the success prefix from the message, leaving only the mobile
        // ID.
        String gameID = UnityPlayer.messages.get(0).substring((GAME + "." + OK).length());
        // The mobile ID on service "240" differs from the companion's ID on service "100", but it
        // also starts with "MD".
        assertNotEquals(companionID, gameID);
        assertTrue(gameID.startsWith("MD"));
        assertTrue(companion.isFinishing());

        WelriRiaUnityBridge.gameLogOut();
        waitForMessage(OK + "Log out Success!!!");
        WelriRiaUnityBridge.gameLoginPopup("PARTNER", "240", "GAME2", game.getPackageName());
        signInWithPlayID(openNext(game, GameLoginPopupActivity.class), email, "Secret42");
        // After logout, the same player logging in to another game of service "240" receives the
        // mobile ID that continueWithPlayID produced there.
        waitForMessage(OK + gameID);
    }

    @Test
    public void refusedCompanionLoginReachesTheGameOnce() throws Exception {
        WelriRiaUnityBridge game = startGame();
        popup(game).findViewById(R.id.guestBtn).performClick();
        waitFor("guest login", () -> !UnityPlayer.messages.isEmpty());
        UnityPlayer.messages.clear();

        Activity companion = Robolectric.buildActivity(Activity.class).setup().get();
        // The game is logged in as a guest, not with a PlayID, and this request is refused.
        PlayPass.getInstance().continueWithPlayID(game, "PARTNER-M", "240", companion, game.getPackageName());
        waitForMessage(FAILED + "User cancel");
        // Idles the looper after the failure arrives, so a second report would appear in the list
        // compared below. The lowercase "cancel" differs from the popup's "User Cancel".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(GAME + "." + FAILED + "User cancel"), UnityPlayer.messages);
        assertTrue(companion.isFinishing());
    }
}
