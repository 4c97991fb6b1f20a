/*
 * Holds the helpers the tests build on. startGame resets the SDK, preferences and recorded Unity
 * messages, then returns a fresh game activity. The register helpers create accounts by calling
 * the registration API and, when verification is wanted, by fetching the link from the server's
 * mailbox. waitFor joins the SDK's background requests with Robolectric's paused main looper. The
 * sign-in helpers chain openNext from screen to screen, so each click must have started the
 * expected activity before the next step.
 */
package com.welriria.android;

import static com.welriria.playpasssdkinternal.PlaypassConstant.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;
import com.welriria.models.User;
import com.welriria.apistandin.ApiStandInServer;
import com.welriria.playpasssdkinternal.RalvitecHttpRequest;
import com.welriria.playpasssdkinternal.WelriRiaInternal;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/** What the tests share: the API stand-in, the game's start, waiting for the SDK's async work. */
final class TestSupport {

    /**
     * This object name is passed to init, and waitForMessage expects it as the prefix of each
     * Unity message.
     */
    static final String GAME = "GameManager";
    /**
     * Appended after the time part so that two calls with the same time remainder still differ; it
     * is never reset between tests.
     */
    static int counter;

    private TestSupport() {
    }

    /**
     * For example, with nanoTime ending in 123456789 and counter at 4, unique("player") gives
     * player1234567894. The remainder keeps at most nine digits.
     */
    static String unique(String prefix) {
        return prefix + System.nanoTime() % 1000000000L + (counter++);
    }

    /** Starts the game as Unity does: its activity, init and initPlayPass, with nobody logged in. */
    static WelriRiaUnityBridge startGame() {
        // The server starts before the activity and init, so any request made during start-up has
        // something to answer it. Signing out of FirebaseAuth drops a user left over from an
        // earlier test.
        ApiStandInServer.start();
        FirebaseAuth.getInstance().signOut();
        WelriRiaUnityBridge game = Robolectric.buildActivity(WelriRiaUnityBridge.class).setup().get();
        // A new ANDROID_ID for each game gives every test its own device identity.
        Settings.System.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, unique("device"));
        WelriRiaUnityBridge.init(GAME);
        WelriRiaUnityBridge.initPlayPass();
        // Preferences are cleared after initPlayPass, so each test begins with no cached profile
        // or choices. Clearing the messages means waitForMessage sees only this test's messages.
        new SharedPreferencesManager(game).clearSharedPreferences();
        UnityPlayer.messages.clear();
        return game;
    }

    /** Runs the main looper until the condition holds, while the SDK's requests go on in the background. */
    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // At most 1000 rounds with a 20 ms sleep gives about 20 seconds before failing. Each round
        // first runs the work posted to the main thread, then checks the condition.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call())
                return;
            Thread.sleep(20);
        }
        // Fails with the name of what was awaited.
        assertTrue("timed out waiting for " + what, false);
    }

    static void waitForMessage(String message) throws Exception {
        waitFor(message, () -> UnityPlayer.messages.contains(GAME + "." + message));
    }

    /** Opens the screen the activity started last. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T openNext(Activity from, Class<T> screen) {
        // Takes and removes the newest started intent and checks its class. It then builds the
        // activity from that intent with setup, so the activity receives the extras.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no " + screen.getSimpleName() + " started", next != null && next.getComponent().getClassName().equals(screen.getName()));
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Logs the player in on the sign-in screen that the popup's PlayID choice opens. */
    static void signInWithPlayID(GameLoginPopupActivity popup, String email, String password) {
        // The popup and the sign-in screen use the same loginPlayIDBtn id for their PlayID
        // buttons.
        popup.findViewById(R.id.loginPlayIDBtn).performClick();
        SignInActivity signIn = openNext(popup, SignInActivity.class);
        type(signIn, R.id.txtID, email);
        type(signIn, R.id.txtPass, password);
        signIn.findViewById(R.id.loginPlayIDBtn).performClick();
    }

    /** A new PlayID player logs in from the game's popup; returns once the profile is cached. */
    static String loggedInPlayer(WelriRiaUnityBridge game) throws Exception {
        String email = registerVerifiedPlayer("Secret42");
        WelriRiaUnityBridge.gameLoginPopup("PARTNER", "200", "GAME1", game.getPackageName());
        signInWithPlayID(openNext(game, GameLoginPopupActivity.class), email, "Secret42");
        // The callback isn't watched here, so a cached profile with a PlayIDEmail is taken as the
        // sign that sign-in has finished.
        waitFor("the player's profile", () -> {
            User user = new SharedPreferencesManager(game).getProfile();
            return user != null && user.getProfile() != null && user.getProfile().getPlayIDEmail() != null;
        });
        return email;
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** A PlayID account registered by email, whose mail link the player has opened. */
    static String registerVerifiedPlayer(String password) throws Exception {
        String email = registerPlayer(password);
        openMailLink(email);
        return email;
    }

    /** A PlayID account registered by email, not verified yet. */
    static String registerPlayer(String password) throws Exception {
        // The form uses a LinkedHashMap, which keeps the fields in insertion order. KEY is
        // computed from the map while it holds the other eight fields, and it is put in last, so
        // it is not part of its own input.
        String email = unique("player") + "@mail.example";
        WelriRiaInternal sdk = WelriRiaInternal.getInstance();
        LinkedHashMap<String, String> f = new LinkedHashMap<>();
        f.put(EMAIL_PARAMNAME, email);
        f.put(COUNTYCODE_PARAMNAME, "0");
        // The form carries ralvitec_MD5 of the password, while the screens are later given the
        // plain text.
        f.put(PASSWORD_PARAMNAME, sdk.ralvitec_MD5(password));
        f.put(APPKEY_PARAMNAME, "device");
        f.put(PARTNERCODE_PARAMNAME, PLAYPASS_PARTNERCODE);
        f.put(DATE_PARAMNAME, sdk.getDateTime());
        f.put(SERVICEID_PARAMNAME, PLAYPASS_SERVICE_ID);
        f.put(SIGNATURE_PARAMNAME, MIS_API_SIGNATURE);
        f.put(KEY_PARAMNAME, sdk.ralvitec_MD5(sdk.createRalvitecAPIKey(f)));
        final boolean[] registered = {false};
        // The reply arrives asynchronously. Success sets a one-element array that the waitFor
        // lambda can read, and failure throws AssertionError from inside the callback.
        sdk.getRalvitecHttpRequest().sendRequest(MIS_API_REGISTER_LIVE_URL + MIS_API_REGISTERBYEMAIL_API,
                sdk.convertHashmapToListNameValuePair(f), new RalvitecHttpRequest.HttpRequestCallback() {
                    @Override
                    public void onSuccess(JsonObject response) {
                        registered[0] = true;
                    }

                    @Override
                    public void onFailure(String error) {
                        throw new AssertionError(error);
                    }
                });
        waitFor("registration", () -> registered[0]);
        return email;
    }

    static void openMailLink(String email) throws Exception {
        // Asks the Mailbox endpoint for the mail sent to the URL-encoded address, then fetches its
        // link field. Reading the whole body waits for each response before the method returns.
        JsonObject mail = JsonParser.parseString(read(new URL(API_URL + "/mis/Mailbox?email=" + URLEncoder.encode(email, "UTF-8")).openStream())).getAsJsonObject();
        read(new URL(mail.get("link").getAsString()).openStream());
    }

    static String read(InputStream in) throws Exception {
        // try-with-resources closes the given stream even if reading fails. All of its bytes are
        // decoded as UTF-8.
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
