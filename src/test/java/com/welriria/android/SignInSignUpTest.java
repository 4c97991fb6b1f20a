/*
 * Drives the PlayID screens under Robolectric against the server that TestSupport starts. Each
 * test starts a game and walks through sign-in, sign-up, password reset, email verification,
 * account binding or the host screens by clicking views and feeding activity results. It then
 * checks what the shared callback heard and what SharedPreferencesManager stored. Replies arrive
 * off the main thread, so results are polled with waitFor rather than asserted right after a
 * click. The screen helpers clear heard before each flow, because a leftover value would let the
 * next waitFor pass at once.
 */
package com.welriria.android;

import static com.welriria.android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.welriria.android.Utils.PhoneRegisterActivity;
import com.welriria.playpasssdkinternal.PlaypassConstant;
import com.welriria.playpasssdkinternal.WelriRiaInternal;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The PlayID sign-in and sign-up screens, email verification, and the small screens a host opens. */
@RunWith(RobolectricTestRunner.class)
public class SignInSignUpTest {

    /** What the sign-in callback heard: [0] the mobile id of a success, [1] the message of a failure. */
    private final String[] heard = new String[2];
    /**
     * Writes into heard so the tests can poll it; onSuccess keeps only the mobile id, and
     * onFailure keeps only the message.
     */
    private final WelriRiaInternal.PlaypassSignInCallback callback = new WelriRiaInternal.PlaypassSignInCallback() {
        @Override
        public void onSuccess(String mobileID, String message) {
            heard[0] = mobileID;
        }

        @Override
        public void onFailure(String message) {
            heard[1] = message;
        }
    };

    /**
     * Clears heard, then calls the public PlayID entry with fixed partner and service codes and
     * builds the SignInActivity it started. openNext fails the test if any other screen was
     * started.
     */
    private SignInActivity signInScreen(WelriRiaUnityBridge game) {
        Arrays.fill(heard, null);
        PlayPass.getInstance().signInWithPlayID(game, "PARTNER", "200", game.getPackageName(), callback);
        return openNext(game, SignInActivity.class);
    }

    /**
     * Opens BindingAccountActivity directly rather than through PlayPass, so the callback has to
     * be registered on WelriRiaInternal by hand. The game's package name travels under
     * PlayPass.GAMEPACKAGENAME_KEY.
     */
    private BindingAccountActivity bindingScreen(WelriRiaUnityBridge game) {
        Arrays.fill(heard, null);
        WelriRiaInternal.getInstance().setPlaypassSignInCallback(callback);
        Intent i = new Intent(game, BindingAccountActivity.class).putExtra(PlayPass.GAMEPACKAGENAME_KEY, game.getPackageName());
        return Robolectric.buildActivity(BindingAccountActivity.class, i).setup().get();
    }

    /**
     * Taps the sign-up link on an open sign-in screen. Tests call this twice on the same sign-in
     * screen to try an address or number a second time.
     */
    private static SignUpActivity signUpScreen(SignInActivity signIn) {
        click(signIn, R.id.textSignUp);
        return openNext(signIn, SignUpActivity.class);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /**
     * The field and button ids are the same on SignInActivity and BindingAccountActivity, so this
     * works on both screens.
     */
    private static void logIn(Activity screen, String id, String password) {
        type(screen, R.id.txtID, id);
        type(screen, R.id.txtPass, password);
        click(screen, R.id.loginPlayIDBtn);
    }

    /**
     * Matches only when the newest dialog has a message view whose text equals the given string
     * exactly. The dialog is null before any dialog appears, and a dialog without
     * android.R.id.message never matches.
     */
    private static void waitForDialog(String text) throws Exception {
        waitFor("dialog " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView message = d == null ? null : d.findViewById(android.R.id.message);
            return message != null && text.contentEquals(message.getText());
        });
    }

    /**
     * Reads the mobile id the SDK stored; after each successful sign-in it must equal the id the
     * callback received.
     */
    private static String mobileID(WelriRiaUnityBridge game) {
        return new SharedPreferencesManager(game).getGameMobileID();
    }

    @Test
    public void signInWithPlayIDOpensTheSignInScreenAndAnswersTheGivenCallback() throws Exception {
        WelriRiaUnityBridge game = startGame();
        String email = registerVerifiedPlayer("Secret42");
        // This calls the entry directly, not through signInScreen, so the extras of the started
        // intent can be checked before the screen is built.
        PlayPass.getInstance().signInWithPlayID(game, "PARTNER", "200", game.getPackageName(), callback);
        // peekNextStartedActivity leaves the intent queued, so openNext can still take it
        // afterwards.
        Intent asked = shadowOf(game).peekNextStartedActivity();
        // The uid extra must equal what getDeviceUID returns for the same game context.
        assertEquals(Arrays.asList("PARTNER", "200", game.getPackageName(), WelriRiaInternal.getInstance().getDeviceUID(game)),
                Arrays.asList(asked.getStringExtra("partnerCode"), asked.getStringExtra("serviceID"),
                        asked.getStringExtra(PlayPass.GAMEPACKAGENAME_KEY), asked.getStringExtra("uid")));

        logIn(openNext(game, SignInActivity.class), email, "Secret42");
        waitFor("sign-in", () -> heard[0] != null);
        String mobileID = heard[0];
        // A successful login's mobile id is expected to begin with the MD prefix and to be the
        // value saved in preferences.
        assertTrue(mobileID.startsWith("MD"));
        assertEquals(mobileID, mobileID(game));
        assertEquals("EMAIL", PlayPass.getInstance().getIDType());

        // Only the success slot is cleared, so the second call must deliver a new id. With the
        // player already signed in, the callback answers without any screen being started, and the
        // final null check confirms that.
        heard[0] = null;
        PlayPass.getInstance().signInWithPlayID(game, "PARTNER", "200", game.getPackageName(), callback);
        waitFor("auto login", () -> heard[0] != null);
        assertEquals(mobileID, heard[0]);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void signInScreenRefusesWrongPasswordUnknownIdUnverifiedEmailAndEmptyFieldsAndReportsBack() throws Exception {
        WelriRiaUnityBridge game = startGame();
        String verified = registerVerifiedPlayer("Secret42"), unverified = registerPlayer("Secret42");
        SignInActivity signIn = signInScreen(game);

        // With both fields empty, the login is refused on the spot with a toast, before any
        // request is sent.
        click(signIn, R.id.loginPlayIDBtn);
        assertEquals("Please fill required area.", ShadowToast.getTextOfLatestToast());
        // A wrong password and an unknown address each come back as an error dialog that shows the
        // matching string resource.
        logIn(signIn, verified, "Wrong42");
        waitForDialog(game.getString(R.string.ralvitec_error_20004));
        logIn(signIn, unique("nobody") + "@mail.example", "Secret42");
        waitForDialog(game.getString(R.string.ralvitec_error_20003));
        // An account that has not opened its mail link is not signed in. Instead, the screen
        // starts VerifyEmailActivity and passes it the address.
        logIn(signIn, unverified, "Secret42");
        waitFor("verify screen", () -> shadowOf(signIn).peekNextStartedActivity() != null);
        Intent verify = shadowOf(signIn).getNextStartedActivity();
        assertEquals(VerifyEmailActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals(unverified, verify.getStringExtra("email"));

        // Backing out reports a failure with the message User Cancel and no success, and the game
        // stays signed out.
        signIn.onBackPressed();
        assertEquals(Arrays.asList(null, "User Cancel"), Arrays.asList(heard));
        assertFalse(PlayPass.getInstance().isLoggedIn(game));
    }

    /**
     * Runs one social button end to end. The click must start an activity for result with the
     * given request code, and the test answers it with RESULT_OK and an Intent carrying the
     * account fields. The test then waits for the callback and checks the stored id type and
     * master id. Each call starts a new game, so two calls in one test share no login state.
     */
    private void socialSignIn(int button, int requestCode, Intent account, String type, String masterID) throws Exception {
        WelriRiaUnityBridge game = startGame();
        SignInActivity signIn = signInScreen(game);
        click(signIn, button);
        IntentForResult asked = shadowOf(signIn).getNextStartedActivityForResult();
        assertEquals(requestCode, asked.requestCode);
        // receiveResult hands the Intent to the screen's onActivityResult under the request code
        // of the intent it started.
        shadowOf(signIn).receiveResult(asked.intent, Activity.RESULT_OK, account);

        waitFor(type + " sign-in", () -> heard[0] != null);
        assertTrue(heard[0].startsWith("MD"));
        assertEquals(heard[0], mobileID(game));
        assertEquals(type, PlayPass.getInstance().getIDType());
        assertEquals(masterID, PlayPass.getInstance().getMasterID());
    }

    @Test
    public void googleAndFacebookButtonsSignInThroughTheCompanyApi() throws Exception {
        // The test uses one unique suffix for both accounts, prefixed g or f. For example, the
        // suffix 1234567890 gives the Google id g1234567890 and the expected master id
        // PlaypassConstant.INGG followed by g1234567890.
        String id = unique("");
        socialSignIn(R.id.sign_in_button, 9001, new Intent().putExtra("googleId", "g" + id)
                .putExtra("email", id + "@gmail.example").putExtra("displayName", "Gina"), "GOOGLE", PlaypassConstant.INGG + "g" + id);
        socialSignIn(R.id.login_button, LoginManager.REQUEST_CODE, new Intent().putExtra("userId", "f" + id)
                .putExtra("firstName", "Fred").putExtra("email", id + "@fb.example"), "FACEBOOK", PlaypassConstant.INFB + "f" + id);
    }

    @Test
    public void forgotPasswordSendsTheResetMailOnlyToAKnownEmail() throws Exception {
        WelriRiaUnityBridge game = startGame();
        String email = unique("reset") + "@mail.example";
        // The account is created straight in FirebaseAuth and then signed out, so no current user
        // is present when the screens open.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "abcdef12");
        FirebaseAuth.getInstance().signOut();
        SignInActivity signIn = signInScreen(game);
        click(signIn, R.id.textForgotPassword);
        ForgotPasswordActivity forgot = openNext(signIn, ForgotPasswordActivity.class);

        // An unknown address gets a toast containing no user and the screen stays open.
        // String.valueOf turns a missing toast into the text null, so the check doesn't throw
        // while waiting.
        type(forgot, R.id.textEmail, unique("nobody") + "@mail.example");
        click(forgot, R.id.resetPasswordBtn);
        waitFor("failure toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("no user"));
        assertFalse(forgot.isFinishing());
        // A known address closes the screen once the mail is sent, and the success toast is
        // checked after that.
        type(forgot, R.id.textEmail, email);
        click(forgot, R.id.resetPasswordBtn);
        waitFor("reset mail", forgot::isFinishing);
        assertEquals("Password reset email sent.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signUpByEmailRefusesAWeakPasswordRegistersAFreshEmailAndRefusesATakenOne() throws Exception {
        WelriRiaUnityBridge game = startGame();
        SignInActivity signIn = signInScreen(game);
        SignUpActivity signUp = signUpScreen(signIn);
        String email = unique("new") + "@mail.example";
        type(signUp, R.id.textID, email);
        // Sec42 has five characters, one short of the six the rule asks for, so the toast refuses
        // it before any request is made.
        type(signUp, R.id.textPass, "Sec42");
        click(signUp, R.id.createPlayIDBtn);
        assertEquals("Password should be at less 6 characters, contains [A-Z], [a-z], [0,9]", ShadowToast.getTextOfLatestToast());

        // Secret42 has eight characters and includes upper case, lower case and digits, so the
        // account is created. The screen then finishes, starts VerifyEmailActivity with the
        // address and saves the address as the email waiting for verification.
        type(signUp, R.id.textPass, "Secret42");
        click(signUp, R.id.createPlayIDBtn);
        waitFor("registration", signUp::isFinishing);
        Intent verify = shadowOf(signUp).getNextStartedActivity();
        assertEquals(VerifyEmailActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals(email, verify.getStringExtra("email"));
        assertEquals(email, new SharedPreferencesManager(game).getEmailWaittingForVerify());

        // A second sign-up with the same address, from the same sign-in screen, is refused with
        // the taken-email dialog.
        SignUpActivity again = signUpScreen(signIn);
        type(again, R.id.textID, email);
        type(again, R.id.textPass, "Secret42");
        click(again, R.id.createPlayIDBtn);
        waitForDialog(game.getString(R.string.ralvitec_error_14002));
    }

    @Test
    public void signUpByPhoneTakesTheVerifiedNumberAndAPasswordAndRefusesATakenNumber() throws Exception {
        WelriRiaUnityBridge game = startGame();
        SignInActivity signIn = signInScreen(game);
        SignUpActivity signUp = signUpScreen(signIn);
        // unique with the prefix 66 gives a digit string, for example 66 followed by the time
        // remainder and the counter. The phone screen must return it with a leading plus.
        String digits = unique("66");
        click(signUp, R.id.createPlayIDByPhoneBtn);
        IntentForResult askPhone = shadowOf(signUp).getNextStartedActivityForResult();
        assertEquals(1112, askPhone.requestCode);
        // PhoneRegisterActivity is built from the intent the sign-up screen asked for. It shows an
        // AlertDialog whose view is an EditText, and the test fills it and confirms it.
        PhoneRegisterActivity phone = Robolectric.buildActivity(PhoneRegisterActivity.class, askPhone.intent).setup().get();
        AlertDialog digitsDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(digitsDialog).getView()).setText(digits);
        digitsDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the positive button's posted work finish before the result
        // code is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(phone).getResultCode());
        assertEquals("+" + digits, shadowOf(phone).getResultIntent().getStringExtra("phoneNumber"));

        // Handing the phone result back makes the sign-up screen check the number and then start
        // SetPasswordForRegisterWithPhoneActivity for result. That step follows a request, so the
        // test polls with peek to keep the intent queued.
        shadowOf(signUp).receiveResult(askPhone.intent, Activity.RESULT_OK, shadowOf(phone).getResultIntent());
        waitFor("password screen", () -> {
            IntentForResult next = shadowOf(signUp).peekNextStartedActivityForResult();
            return next != null && next.intent.getComponent().getClassName().equals(SetPasswordForRegisterWithPhoneActivity.class.getName());
        });
        IntentForResult askPassword = shadowOf(signUp).getNextStartedActivityForResult();
        SetPasswordForRegisterWithPhoneActivity setPassword = Robolectric.buildActivity(
                SetPasswordForRegisterWithPhoneActivity.class, askPassword.intent).setup().get();
        type(setPassword, R.id.password_edittext, "Secret42");
        click(setPassword, R.id.registerBtn);
        // The password screen's result code and intent are copied into the sign-up screen by hand.
        // Registration then finishes sign-up and shows the success toast.
        shadowOf(signUp).receiveResult(askPassword.intent, shadowOf(setPassword).getResultCode(), shadowOf(setPassword).getResultIntent());
        waitFor("registration", signUp::isFinishing);
        assertEquals(game.getString(R.string.ralvitec_error_12000), ShadowToast.getTextOfLatestToast());

        // The second attempt skips the phone screen and answers at once with the same number,
        // which brings up the taken-number dialog.
        SignUpActivity again = signUpScreen(signIn);
        click(again, R.id.createPlayIDByPhoneBtn);
        Intent phoneAgain = shadowOf(again).getNextStartedActivityForResult().intent;
        shadowOf(again).receiveResult(phoneAgain, Activity.RESULT_OK, new Intent().putExtra("phoneNumber", "+" + digits));
        waitForDialog(game.getString(R.string.ralvitec_error_13001));
    }

    @Test
    public void pendingEmailOpensTheVerifyScreenWhichResendsAndConfirmsTheMailLink() throws Exception {
        WelriRiaUnityBridge game = startGame();
        String email = registerPlayer("Secret42");
        SharedPreferencesManager prefs = new SharedPreferencesManager(game);
        // The pending address is stored in preferences, where checkEmailWaittingForVerify reads
        // it.
        prefs.setEmailWaittingForVerify(email);
        PlayPass.getInstance().checkEmailWaittingForVerify(game);
        waitFor("verify screen", () -> shadowOf(game).peekNextStartedActivity() != null);
        VerifyEmailActivity verify = openNext(game, VerifyEmailActivity.class);
        assertEquals(email, ((TextView) verify.findViewById(R.id.emailText)).getText().toString());

        // Moves the main looper's clock sixty seconds forward, running any delayed posts due by
        // then, before resend is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        click(verify, R.id.resendText);
        waitForDialog(verify.getString(R.string.ralvitec_sent_verify_email_complete));

        // Once the link is opened, verify shows the complete dialog. Its positive button then
        // finishes the screen with RESULT_OK.
        openMailLink(email);
        click(verify, R.id.verifyBtn);
        waitForDialog(verify.getString(R.string.ralvitec_verify_email_complete));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(verify.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());

        // With the address verified, a second check removes the pending entry and starts no
        // screen.
        PlayPass.getInstance().checkEmailWaittingForVerify(game);
        waitFor("pending email removed", () -> !prefs.haveEmailWaittingForVerify());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void bindingScreenSignsInWithPlayIDOrFacebookAndGivesTheMobileID() throws Exception {
        WelriRiaUnityBridge game = startGame();
        String email = registerVerifiedPlayer("Secret42");
        // bindingScreen registers the shared callback, so this PlayID login reports into heard
        // just as the sign-in screen does.
        logIn(bindingScreen(game), email, "Secret42");
        waitFor("PlayID sign-in", () -> heard[0] != null);
        assertTrue(heard[0].startsWith("MD"));
        assertEquals(heard[0], mobileID(game));

        // A fresh binding screen clears heard again before the Facebook round trip.
        BindingAccountActivity binding = bindingScreen(game);
        click(binding, R.id.login_button);
        IntentForResult asked = shadowOf(binding).getNextStartedActivityForResult();
        String id = unique("f");
        shadowOf(binding).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra("userId", id).putExtra("firstName", "Fay").putExtra("email", id + "@fb.example"));
        waitFor("Facebook sign-in", () -> heard[0] != null);
        assertTrue(heard[0].startsWith("MD"));
        assertEquals(heard[0], mobileID(game));
        assertEquals("FACEBOOK", PlayPass.getInstance().getIDType());
    }

    /**
     * Idles first so the RecyclerView has bound its rows, because findViewHolderForAdapterPosition
     * returns null for a row that is not bound. Picking any row is expected to close the list
     * screen.
     */
    private static void pickRow(Activity screen, int row) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.recycler1);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void languageAndCountryChoicesAreStoredAndTheHostScreensOpenAndClose() throws Exception {
        WelriRiaUnityBridge game = startGame();
        SignInActivity signIn = signInScreen(game);
        // The selectCountryRow id opens LanguageActivity from the sign-in screen but
        // CountrySelectActivity from the binding screen.
        click(signIn, R.id.selectCountryRow);
        LanguageActivity chinese = openNext(signIn, LanguageActivity.class);
        pickRow(chinese, 1);
        // After row 1 is picked, a library string resource comes back translated, which shows that
        // the choice changed the resources the activity reads.
        assertEquals("完成", chinese.getString(R.string.abc_action_mode_done));
        click(signIn, R.id.selectCountryRow);
        // Row 0 is the last language choice, so it is the one whose stored id is checked below.
        pickRow(openNext(signIn, LanguageActivity.class), 0);
        BindingAccountActivity binding = bindingScreen(game);
        click(binding, R.id.selectCountryRow);
        pickRow(openNext(binding, CountrySelectActivity.class), 2);
        SharedPreferencesManager prefs = new SharedPreferencesManager(game);
        // The stored ids come from row 0 of the language list and row 2 of the country list.
        assertEquals(Arrays.asList("62", "15"), Arrays.asList(prefs.getLanguageSelectedID(), prefs.getCountrySelectedID()));

        // Both host screens are built without an intent. The check reads the first child of the
        // layout set under the content view.
        SSOActivity sso = Robolectric.buildActivity(SSOActivity.class).setup().get();
        ViewGroup ssoLayout = (ViewGroup) ((ViewGroup) sso.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("PlayPass", ((TextView) ssoLayout.getChildAt(0)).getText().toString());
        RequireAppActivity requireApp = Robolectric.buildActivity(RequireAppActivity.class).setup().get();
        click(requireApp, R.id.textRemindLater);
        assertTrue(requireApp.isFinishing());
    }
}
