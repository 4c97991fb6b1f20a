/*
 * Each test starts a game through startGame, drives the PlayPass instance and records every
 * callback answer as a string in the heard list. Assertions then compare against the last entry or
 * the whole list. waitHeard polls until a running total of answers has arrived, which fixes the
 * order of asynchronous replies within a test. The incentive page tests read the page served at
 * the WebView's loaded URL, follow one of its Book links and replay the call found there on the
 * SDK's JavaScript interface, as the page's script would. Other tests cover the PlayID QR code,
 * the camera-permission QR reader and a password change checked by signing in again with Firebase.
 */
package com.welriria.android;

import static com.welriria.android.TestSupport.*;
import static com.welriria.playpasssdkinternal.PlaypassConstant.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welriria.apistandin.ApiStandInServer;
import com.welriria.models.User;
import com.welriria.playpasssdkinternal.PlaypassJavaScriptInterface;
import com.welriria.playpasssdkinternal.WelriRiaInternal;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Incentive events (new PlayID, new game, daily lucky) with their web page, QR codes, password change. */
@RunWith(RobolectricTestRunner.class)
public class EventsQrTest {

    /**
     * Answers from all callbacks in arrival order. JUnit makes a new instance for each test, so
     * each test starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();
    private final PlayPass playPass = PlayPass.getInstance();

    /** A PlayID player signed in through the game's popup; returns the master id. */
    private String signIn(WelriRiaUnityBridge game) throws Exception {
        loggedInPlayer(game);
        return playPass.getMasterID();
    }

    private void waitHeard(int count) throws Exception {
        // Counts are cumulative over the test, so callers pass the running total: for example,
        // waitHeard(3) after two earlier answers waits for one more.
        waitFor(count + " answers", () -> heard.size() >= count);
    }

    private String last() {
        // Callers wait before calling this, since an empty list would throw.
        return heard.get(heard.size() - 1);
    }

    private WelriRiaInternal.JoinIncentiveCallback join() {
        return new WelriRiaInternal.JoinIncentiveCallback() {
            // Success is recorded as the word joined and failure as the raw message, so a cancel
            // shows up as its own text, such as user cancel.
            public void onSuccess() {
                heard.add("joined");
            }

            public void onFailure(String message) {
                heard.add(message);
            }
        };
    }

    private WelriRiaInternal.GetItemCodeCallback itemCode() {
        return new WelriRiaInternal.GetItemCodeCallback() {
            public void onSuccess(int code, String itemCode, String event, String game, String item) {
                // Fields are joined with bars. Empty strings leave adjacent bars, which is how
                // 2|||| and 1|||| show a refusal with no code; a null field would print as null
                // instead.
                heard.add(code + "|" + itemCode + "|" + event + "|" + game + "|" + item);
            }

            public void onFailure(String message) {
                heard.add("failure " + message);
            }
        };
    }

    private WebView incentivePage(WebViewSelectItemForIncentiveProgramActivity page) throws Exception {
        WebView web = page.findViewById(R.id.web_view);
        // The page loads asynchronously, so the test waits until the WebView's shadow records a
        // loaded URL.
        waitFor("the incentive page", () -> shadowOf(web).getLastLoadedUrl() != null);
        return web;
    }

    /** The player picks the item at index on the page; the page's script answers through the SDK's interface. */
    private String choose(WebView web, int index) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        // Group 1 is the relative href starting with Book, and group 2 is the link text used as
        // the item name.
        Matcher link = Pattern.compile("href=\"(Book[^\"]*)\">([^<]*)<").matcher(read(new URL(url).openStream()));
        // Advances the matcher index + 1 times so it rests on the link at that position: index 1
        // skips the first link and stops on the second.
        for (int i = 0; i <= index; i++)
            assertTrue("item " + i + " on the page", link.find());
        // Resolves the href against the page URL, fetches the booking page and extracts the quoted
        // argument of its bookingItemcodeNewPlayID call.
        String booked = read(new URL(new URL(url), link.group(1)).openStream());
        Matcher call = Pattern.compile("bookingItemcodeNewPlayID\\('([^']*)'\\)").matcher(booked);
        assertTrue(call.find());
        ((PlaypassJavaScriptInterface) shadowOf(web).getJavascriptInterface(JS_INTERFACE_NAME)).bookingItemcodeNewPlayID(call.group(1));
        // The link text is returned so tests can compare it with the item name the server later
        // reports.
        return link.group(2);
    }

    private WelriRiaInternal.CheckEventNewPlayIDCallback newPlayIDCheck() {
        return new WelriRiaInternal.CheckEventNewPlayIDCallback() {
            public void onSuccess(int code) {
                // The tests expect open 0 while the event is available and refused 1 once a reward
                // has been issued.
                heard.add("open " + code);
            }

            public void onFailure(String message) {
                heard.add("refused " + message);
            }
        };
    }

    @Test
    public void newPlayIDRewardIsChosenOnThePageIssuedOnceAndListed() throws Exception {
        WelriRiaUnityBridge game = startGame();
        String master = signIn(game);
        // Before any reward, the check succeeds with code 0.
        playPass.checkEventNewPlayID(game, newPlayIDCheck());
        waitHeard(1);
        assertEquals("open 0", last());

        playPass.joinEventNewPlayID(game, "200", join());
        WebViewSelectItemForIncentiveProgramActivity page = openNext(game, WebViewSelectItemForIncentiveProgramActivity.class);
        WebView web = incentivePage(page);
        String uuid = WelriRiaInternal.getInstance().getDeviceUID(game);
        // The device UID must be the first query parameter, with more parameters after it.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("?" + EVENT_NEW_PLAYID_UUID + "=" + uuid + "&"));
        // Choosing the second item books it; the join callback then reports joined and the page
        // finishes.
        String item = choose(web, 1);
        assertEquals("joined", last());
        assertTrue(page.isFinishing());

        playPass.getItemCodeEventNewPlayID(game, "200", master, itemCode());
        // Third answer overall: the check, the join, then this item code.
        waitHeard(3);
        String[] issued = last().split("\\|");
        // Field 1, the item code itself, is only checked to be non-empty, since its value comes
        // from the server.
        assertEquals(Arrays.asList("0", "New PlayID", "Game 200", item), Arrays.asList(issued[0], issued[2], issued[3], issued[4]));
        assertFalse(issued[1].isEmpty());

        playPass.checkEventNewPlayID(game, newPlayIDCheck());
        waitHeard(4);
        assertEquals("refused 1", last());

        // Slot 0 holds the signed-in player's history and slot 1 that of a freshly made unknown
        // id.
        final JsonObject[] history = new JsonObject[2];
        playPass.getIncentiveHistory(game, "200", master, new WelriRiaInternal.GetIncentiveHistoryCallback() {
            public void onSuccess(int code, JsonObject list) {
                history[0] = list;
            }
        });
        playPass.getIncentiveHistory(game, "200", unique("PP."), new WelriRiaInternal.GetIncentiveHistoryCallback() {
            public void onSuccess(int code, JsonObject list) {
                history[1] = list;
            }
        });
        waitFor("both histories", () -> history[0] != null && history[1] != null);
        // History is a JSON object keyed by item code. The player has exactly the one issued code,
        // and the unknown id gets an empty object.
        assertEquals(Collections.singleton(issued[1]), history[0].keySet());
        assertEquals(item, history[0].getAsJsonObject(issued[1]).get("ItemName").getAsString());
        assertEquals(new JsonObject(), history[1]);
    }

    @Test
    public void closingTheIncentivePageAnyWayReportsACancelOnce() throws Exception {
        WelriRiaUnityBridge game = startGame();
        List<WebViewSelectItemForIncentiveProgramActivity> pages = new ArrayList<>();
        // Way 0 uses the close button, way 1 the back key and way 2 the page script's
        // closeWebView.
        for (int way = 0; way < 3; way++) {
            playPass.joinEventNewPlayID(game, "200", join());
            WebViewSelectItemForIncentiveProgramActivity page = openNext(game, WebViewSelectItemForIncentiveProgramActivity.class);
            WebView web = incentivePage(page);
            if (way == 0)
                page.findViewById(R.id.close_button).performClick();
            else if (way == 1)
                page.onBackPressed();
            else
                ((PlaypassJavaScriptInterface) shadowOf(web).getJavascriptInterface(JS_INTERFACE_NAME)).closeWebView();
            pages.add(page);
        }
        // Runs pending main-looper tasks so every cancel callback has been delivered before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        // Button and back key report user cancel, while the script path reports User cancelled.
        // Each close adds exactly one entry.
        assertEquals(Arrays.asList("user cancel", "user cancel", "User cancelled"), heard);
        for (WebViewSelectItemForIncentiveProgramActivity page : pages)
            assertTrue(page.isFinishing());
    }

    @Test
    public void newGameRewardIsRefusedUntilBookedThenIssued() throws Exception {
        WelriRiaUnityBridge game = startGame();
        String master = signIn(game);
        playPass.checkEventNewGame(new WelriRiaInternal.CheckEventNewGameCallback() {
            public void onSuccess(int code) {
                heard.add("open " + code);
            }
        });
        WelriRiaInternal.CheckMobileIDCallback mobileID = new WelriRiaInternal.CheckMobileIDCallback() {
            public void onSuccess(int code) {
                heard.add("mobile id " + code);
            }
        };
        playPass.checkMobileID(game, "300", master, mobileID);
        waitHeard(2);
        // containsAll is used because the two callbacks may arrive in either order.
        assertTrue(heard.containsAll(Arrays.asList("open 0", "mobile id 0")));

        playPass.getItemCodeEventNewGame(game, "300", master, itemCode());
        waitHeard(3);
        // Before joining, the item-code request is refused with code 2 and empty fields.
        assertEquals("2||||", last());

        playPass.joinEventNewGame(game, "300", master, join());
        // Built by hand from the next started intent so the activity can be recreated.
        // onPageStarted gives the first WebView a load in progress, whose timeout is checked at
        // the end.
        ActivityController<WebViewSelectItemForIncentiveProgramActivity> page = Robolectric.buildActivity(WebViewSelectItemForIncentiveProgramActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        WebView first = page.get().findViewById(R.id.web_view);
        shadowOf(first).getWebViewClient().onPageStarted(first, "about:blank", null);
        WebView web = incentivePage(page.recreate().get()); // the player turns the phone while the page loads
        String url = shadowOf(web).getLastLoadedUrl();
        // The new-game page passes the event type and master id as query parameters, each followed
        // by another.
        assertTrue(url.contains(EVENT_NEW_PLAYID_TYPE + "=" + EVENT_TYPE_NEW_GAME + "&"));
        assertTrue(url.contains(EVENT_NEW_PLAYID_MASTER_ID + "=" + master + "&"));
        String item = choose(web, 0);
        assertEquals("joined", last());

        playPass.getItemCodeEventNewGame(game, "300", master, itemCode());
        waitHeard(5);
        // The item code must be word characters. The item name is quoted because link text may
        // hold regex metacharacters.
        assertTrue(last(), last().matches("0\\|\\w+\\|New Game\\|Game 300\\|" + Pattern.quote(item)));
        playPass.checkMobileID(game, "300", master, mobileID);
        waitHeard(6);
        // After the reward has been issued, checkMobileID answers code 1.
        assertEquals("mobile id 1", last());

        Thread.sleep(REQUEST_TIME_OUT + 1000); // the first page's load timeout is long past
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // its progress dialog, no "Failed to load"
    }

    @Test
    public void incentivePageWithoutTheServerReportsTheFailureAndCloses() throws Exception {
        WelriRiaUnityBridge game = startGame();
        // Stopping the ApiStandInServer makes the page's request fail to connect; finally restarts
        // it for the tests that follow.
        ApiStandInServer.stop();
        try {
            playPass.joinEventNewPlayID(game, "200", join());
            WebViewSelectItemForIncentiveProgramActivity page = openNext(game, WebViewSelectItemForIncentiveProgramActivity.class);
            waitHeard(1);
            // The failure message is a fixed sentence followed by details after the colon.
            assertTrue(last(), last().startsWith("Could not connect to the server. Please try again. : "));
            assertTrue(page.isFinishing());
        } finally {
            ApiStandInServer.start();
        }
    }

    @Test
    public void dailyLuckyGivesOneItemCodeADay() throws Exception {
        WelriRiaUnityBridge game = startGame();
        String master = signIn(game);
        // A fresh event id each run, so no earlier claim exists for it.
        String eventID = unique("lucky");
        playPass.checkEventDailyLucky(eventID, new WelriRiaInternal.CheckEventDailyLuckyCallback() {
            public void onSuccess(int code) {
                heard.add("open " + code);
            }
        });
        waitHeard(1);
        assertEquals("open 0", last());

        playPass.getItemCodeEventDailyLucky(game, master, eventID, itemCode());
        waitHeard(2);
        // The event name embeds the event id, and the game field reads PlayPass.
        assertTrue(last(), last().matches("0\\|\\w+\\|Daily Lucky " + eventID + "\\|PlayPass\\|.+"));
        playPass.getItemCodeEventDailyLucky(game, master, eventID, itemCode());
        waitHeard(3);
        // A second claim on the same day is refused with code 1 and empty fields.
        assertEquals("1||||", last());
    }

    @Test
    public void playIDQRCodeCarriesTheRalvitecLinkAndNeedsAPlayID() throws Exception {
        WelriRiaUnityBridge game = startGame();
        User user = new User();
        user.setDisplayName(unique("hero"));
        // The QR code is generated from this profile's display name.
        new SharedPreferencesManager(game).setProfile(user);

        Bitmap qr = playPass.qrcodeGenerateFromPlayId(game, 240, 240);
        int w = qr.getWidth(), h = qr.getHeight();
        int[] pixels = new int[w * h];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        // Reads the bitmap's ARGB pixels and decodes them with ZXing to recover the encoded text.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
        assertEquals("ralvitec://" + user.getDisplayName(), text);
        assertTrue(playPass.checkPlayID(game));

        // With a profile that has no display name, no bitmap is made and checkPlayID is false.
        new SharedPreferencesManager(game).setProfile(new User());
        assertNull(playPass.qrcodeGenerateFromPlayId(game, 240, 240));
        assertFalse(playPass.checkPlayID(game));
    }

    @Test
    public void qrReaderPassesTheReadTextOnlyWithCameraPermission() throws Exception {
        WelriRiaUnityBridge game = startGame();
        WelriRiaInternal.QRCodeReaderCallback callback = new WelriRiaInternal.QRCodeReaderCallback() {
            public void onSuccess(String text) {
                heard.add(text);
            }
        };
        playPass.qrcodeReader(game, callback);
        QRCodeReaderActivity denied = openNext(game, QRCodeReaderActivity.class);
        // The request code is kept to answer the permission prompt and to compare with the second
        // request.
        int request = shadowOf(denied).getLastRequestedPermission().requestCode;
        denied.onRequestPermissionsResult(request, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        // A denied camera permission closes the reader without any callback.
        assertTrue(denied.isFinishing());
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        playPass.qrcodeReader(game, callback); // refused once: asked again
        assertEquals(request, shadowOf(openNext(game, QRCodeReaderActivity.class)).getLastRequestedPermission().requestCode);

        // Once permission is granted, the reader view is shown instead of a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        playPass.qrcodeReader(game, callback);
        QRCodeReaderActivity reader = openNext(game, QRCodeReaderActivity.class);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.qrdecoderview).getVisibility());
        assertTrue(heard.isEmpty());
        // Simulates a scan: the callback gets the text unchanged and the activity finishes.
        reader.onQRCodeRead("ralvitec://friend", new PointF[0]);
        assertEquals(Collections.singletonList("ralvitec://friend"), heard);
        assertTrue(reader.isFinishing());
    }

    @Test
    public void emailPlayerChangesThePasswordAndOnlyTheNewOneSignsIn() throws Exception {
        WelriRiaUnityBridge game = startGame();
        String master = signIn(game);
        // signIn leaves an email login, which is what setUserPassword changes.
        assertEquals("EMAIL", new SharedPreferencesManager(game).getUserLogIn());
        String email = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        // The old password is taken as the text after the first dot of the master id.
        String oldPassword = master.substring(master.indexOf('.') + 1);

        playPass.setUserPassword(game, "NewSecret77", () -> heard.add("changed"));
        waitHeard(1);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Signing out first means each sign-in below starts with no current user.
        auth.signOut();
        auth.signInWithEmailAndPassword(email, oldPassword).addOnCompleteListener(t -> heard.add("old " + t.isSuccessful()));
        waitHeard(2);
        auth.signInWithEmailAndPassword(email, "NewSecret77").addOnCompleteListener(t -> heard.add("new " + t.isSuccessful()));
        waitHeard(3);
        // The old password fails and the new one succeeds, in that order.
        assertEquals(Arrays.asList("changed", "old false", "new true"), heard);
        assertEquals(email, auth.getCurrentUser().getEmail());
    }
}
