/*
 * Gathers a game-facing sign-in, account binding, incentive-event HTTP calls and a Firebase
 * Realtime Database friend list and chat behind one shared instance from getInstance. initPlayPass
 * must run before the other instance methods, because it sets the database root, the auth object
 * and the preference manager that they use without null checks. Several flows start an activity
 * and leave their callback in WelriRiaInternal; the result comes back later through that stored
 * callback, for example when gameSignInWithCredential handles the login broadcast. Login state is
 * only a stored game mobile ID, and gameLogOut clears it. Friend data lives under
 * users/<uid>/friends/<otherUid>, with paired status, block, badge and chatId entries written on
 * both sides in multi-path updates.
 */
package com.welriria.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.onesignal.OneSignal;
import com.welriria.models.FriendFromDB;
import com.welriria.models.FriendUser;
import com.welriria.models.MessageObject;
import com.welriria.models.User;
import com.welriria.playpasssdkinternal.RalvitecHttpRequest;
import com.welriria.playpasssdkinternal.PlaypassConstant;
import com.welriria.playpasssdkinternal.WelriRiaInternal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.glxn.qrgen.android.QRCode;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one object exists, handed out by getInstance. The database references, listener objects and
 * friend lists below are instance state that one call leaves behind for the next. mAuth and
 * mProgressDialog are public statics, so any code in the package can read or replace them.
 */
public class PlayPass {

    /**
     * getInstance creates this on first use with no locking. Until initPlayPass has run on it, its
     * database and preference fields are null.
     */
    private static PlayPass instance;

    /**
     * These action tags go to UpdateFriendRequestCallback. addListenerForFriendRequestList sends
     * ADD_FRIEND with each request or invited entry that appears, and REMOVE_FRIEND with each
     * entry that is deleted.
     */
    public static final String ADD_FRIEND = "ADDFRIEND";
    public static final String REMOVE_FRIEND = "REMOVEFRIEND";
    public static final String UPDATE_FRIEND = "UPDATEFRIEND";

    /**
     * These are the values of the "type" key in push notification data. addFriendFromSearch sends
     * the request value, acceptFriendRequest the accept value and sendMessage the chat value, so a
     * receiver can route on them.
     */
    public static final String TYPE_NOTI_FRIEND_REQUEST = "add";
    public static final String TYPE_NOTI_FRIEND_ACCEPT = "accept";
    public static final String TYPE_NOTI_CHAT = "chat";
    public static final String TYPE_NOTI_NORMAL = "3";

    /**
     * initPlayPass sets this. gameSignInWithCredential, updateUserDataInSharedperference and
     * signInWithGuestID rebuild it from FirebaseAuth.getInstance() when it is still null, so those
     * paths also work in a process where initPlayPass has not run.
     */
    public static FirebaseAuth mAuth;
    public static ProgressDialog mProgressDialog;

    private static final int REQUEST_CODE_WELRIRIA_SIGNIN = 9001;
    /**
     * These are the login-type values stored with setUserLogIn. sentLoginResultBackToGame and
     * gameSignInWithCredential switch on them to pick how a credential is carried and rebuilt,
     * with every value other than FACEBOOK and GOOGLE taking the email path. setUserPassword
     * compares against EMAIL_LOGIN to choose between the password dialog and a token.
     */
    private static final String FACEBOOK_LOGIN = "FACEBOOK";
    private static final String GOOGLE_LOGIN = "GOOGLE";
    private static final String EMAIL_LOGIN = "EMAIL";
    private static final String GUEST_LOGIN = "GUEST";

    /**
     * This is the root database reference set by initPlayPass. Every friend, device and chat
     * method builds its paths from it, so those methods need initPlayPass to have run first.
     */
    DatabaseReference mDatabase;
    /**
     * This caches the signed-in Firebase user, and each call to getCurrentUser refreshes it.
     * searchFriendByPlayID, recursiveGetFriend, getFriendList and the chat listener read this
     * field directly, so they see whichever user the last refresh found.
     */
    FirebaseUser user;
    /**
     * searchFriendByPlayID sets this to the uid of the user it found, or resets it to empty when
     * nothing matched. addFriendFromSearch falls back to it when called with an empty uuid, so in
     * that case a successful search has to come first.
     */
    private String friendUID = "";
    /**
     * This holds accepted friends across calls. getFriendList clears and refills it,
     * recursiveGetFriend replaces it, and the listener from addListenerForFriendListUpdate edits
     * it in place. Callers get this same object back, so a list they kept changes under them.
     */
    private ArrayList<FriendUser> friendList = new ArrayList<>();
    /**
     * getBlockFriendList clears and fills this on each call. It reports the list once the number
     * of loaded users matches the number of blocked uids.
     */
    private ArrayList<FriendUser> blockFriendList = new ArrayList<>();
    /**
     * initPlayPass creates this manager. It holds the login type, the game mobile ID, the stored
     * profile and the email waiting for verification that the sign-in and logout paths read and
     * write.
     */
    SharedPreferencesManager mSharedPreference;
    private User friendUser;
    /**
     * The add-listener methods attach to these references. They are kept so that the matching
     * remove methods can detach the exact listener objects stored in the fields on the next line.
     */
    DatabaseReference mFriendsRef, mFriendRequestRef, mFriendInvitedRef, mChatMessageRef, mTypingRef;
    private ChildEventListener friendAddEvent, friendRequestEvent, friendInvitedEvent, chatMessageEvent;
    private ValueEventListener typingEvent;

    /**
     * This is the package name of the companion app. It is used to test whether that app is
     * installed, to build its launch intent, and as the broadcast action and packageName extra in
     * sentLoginResultBackToGame.
     */
    public static final String RALVITEC_APP_PACKAGENAME = "com.ralvitec.mobileapp";
    /**
     * These are intent extra keys shared between the intents built here and the activities or app
     * that read them. Both sides must use the same strings, so a change here has to be made on the
     * receiving side too.
     */
    public static String GAMEPARTNERCODE_KEY = "GamePartnerCode";
    public static String GAMESERVICE_ID_KEY = "serviceID";
    public static String DEVICE_ID_KEY = "deviceID";
    public static String GAMEREQUESTLOGIN_KEY = "isGameRequestLogin";
    public static String GAMEPACKAGENAME_KEY = "GamePackageName";

    /**
     * gameLoginPopup passes this value to GameLoginPopupActivity. setGuestIDEnable changes it only
     * for popups opened afterwards.
     */
    private boolean isGuestIDEnable = true;
    public static String IS_GUEST_ID_ENABLE_KEY = "isGuestIDEnable";

    /**
     * This is copied once from PlaypassConstant when the class loads. True selects LINK_TRUE and
     * the shared request object from WelriRiaInternal. False selects LINK_TEST and a fresh
     * RalvitecHttpRequest(false) for each event call.
     */
    private static boolean SERVER_TRUE_OR_TEST = PlaypassConstant.SERVER_TRUE_OR_TEST;

    /**
     * The constructor is private so that the only instance comes from getInstance.
     */
    private PlayPass() {

    }

    /**
     * Returns the single instance. The instance is not ready for database, preference or login
     * work until initPlayPass has been called on it.
     */
    public static PlayPass getInstance() {

        if (instance == null) {
            instance = new PlayPass();
        }
        return instance;
    }

    /**
     * This has to run before any other instance method. It sets mAuth, mDatabase, user and
     * mSharedPreference, which the rest of the class uses without null checks.
     */
    public void initPlayPass(Context context) {

        Contextor.getInstance().init(context);

        // Firebase only accepts the persistence setting before any other use of the
        // FirebaseDatabase instance, which is why this call comes ahead of getReference below.
        // With persistence on, writes made offline are queued on disk and sent later.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);

        mAuth = FirebaseAuth.getInstance();

        mDatabase = FirebaseDatabase.getInstance().getReference();

        // This is null when nobody is signed in to Firebase yet. Most later methods call
        // getCurrentUser again rather than trusting this early value.
        user = getCurrentUser();

        // The Facebook SDK is initialised here so that the LoginManager and AccessToken calls
        // elsewhere in the class can run.
        FacebookSdk.sdkInitialize(context);
        mSharedPreference = new SharedPreferencesManager(context);
    }

    /**
     * Opens the PlayID sign-in page when not logged in, otherwise logs in automatically.
     */
    public void signInWithPlayID(Context context, String gamePartnerCode, String gameServiceID, String gamePackageName, WelriRiaInternal.PlaypassSignInCallback callback) {

        // Only the automatic-login branch uses this device ID; firstimeLogin fetches it again for
        // its own intent.
        String deviceID = WelriRiaInternal.getInstance().getDeviceUID(context);

        // Being logged in means only that a game mobile ID is stored, as isLoggedIn checks. With
        // one stored, the session is checked again with the auto-login API; with none, the sign-in
        // screen opens.
        if(!isLoggedIn(context)) {
            firstimeLogin(context, gamePartnerCode, gameServiceID, gamePackageName, callback);
        }else {
            autologinwithRalvitecAPI(context, gamePartnerCode, gameServiceID, deviceID, callback);
        }
    }

    /**
     * Opens the PlayID sign-in page; the result is delivered through the stored sign-in callback.
     */
    public void firstimeLogin(Context context, String gamePartnerCode, String gameServiceID, String gamePackageName, WelriRiaInternal.PlaypassSignInCallback callback) {

        // The callback is stored rather than passed along, so the result can be delivered after
        // SignInActivity is done. Any later method that stores a sign-in callback replaces this
        // one before it fires.
        WelriRiaInternal.getInstance().setPlaypassSignInCallback(callback);

        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an activity,
        // such as the application context.
        Intent i = new Intent(context, SignInActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        i.putExtra("partnerCode", gamePartnerCode);
        i.putExtra("serviceID", gameServiceID);
        i.putExtra(PlayPass.GAMEPACKAGENAME_KEY, gamePackageName);
        i.putExtra("uid", WelriRiaInternal.getInstance().getDeviceUID(context));

        context.startActivity(i);
    }

    /**
     * Checks a stored session again with the auto-login endpoint. With a stored profile it sends
     * that profile's master ID. With no profile but a stored mobile ID, as after guest login, it
     * sends an empty master ID. With neither, no request is made and the callback is never called.
     * A non-zero error_code, a transport failure or a parse error all log the user out through
     * gameLogOut before the failure is reported, so the next call starts from the not-logged-in
     * path.
     */
    private void autologinwithRalvitecAPI(final Context context, String gamePartnerCode, String gameServiceID, String deviceUID, final WelriRiaInternal.PlaypassSignInCallback callback) {

        // Reads through a manager built from the given context. The log lines below still use the
        // mSharedPreference field, which initPlayPass must have set.
        final SharedPreferencesManager mSharedPreferencesManager = new SharedPreferencesManager(context);
        User user = mSharedPreferencesManager.getProfile();

        if(user != null) {

            Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "I'm Auto login method by : " + mSharedPreference.getUserLogIn());

            // A LinkedHashMap keeps the parameters in the order they are put, and
            // createRalvitecAPIKey and the converted request list both see that order.
            LinkedHashMap<String, String> linkedHashTreeMap = new LinkedHashMap<>();
            linkedHashTreeMap.put(PlaypassConstant.MASTERID_PARAMNAME, user.getProfile().getRalvitec_masterID());
            linkedHashTreeMap.put(PlaypassConstant.INMD_PARAMNAME, mSharedPreferencesManager.getGameMobileID());
            linkedHashTreeMap.put(PlaypassConstant.APPKEY_PARAMNAME, deviceUID);
            linkedHashTreeMap.put(PlaypassConstant.PARTNERCODE_PARAMNAME, gamePartnerCode);
            linkedHashTreeMap.put(PlaypassConstant.SERVICEID_PARAMNAME, gameServiceID);
            linkedHashTreeMap.put(PlaypassConstant.DATE_PARAMNAME, WelriRiaInternal.getInstance().getDateTime());

            // The signing text is built from every parameter above, date included, so a change to
            // any value before sending would invalidate the key.
            String key_plaintext = WelriRiaInternal.getInstance().createRalvitecAPIKey(linkedHashTreeMap);

            // The MD5 of the signing text is added last under KEY_PARAMNAME. It is therefore not
            // part of its own input, and any parameter put after this line would go out unsigned.
            linkedHashTreeMap.put(PlaypassConstant.KEY_PARAMNAME, WelriRiaInternal.getInstance().ralvitec_MD5(key_plaintext));

            List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);

            // MIS_API_LIVE_ZONE picks between the live and test login hosts; the auto-login path
            // is the same on both.
            String url = PlaypassConstant.MIS_API_LIVE_ZONE ? PlaypassConstant.MIS_API_LOGIN_LIVE_URL + PlaypassConstant.MIS_API_AUTOLOGIN_API : PlaypassConstant.MIS_API_LOGIN_TEST_URL + PlaypassConstant.MIS_API_AUTOLOGIN_API;

            WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
                @Override
                public void onSuccess(JsonObject response) {

                    Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Auto Login with : " + response.toString());

                    try {
                        // An error_code of 0 is the only success. If error_code is missing, get
                        // returns null, and the exception from getAsInt lands in the catch below,
                        // which reports failure without logging out.
                        if(response.get("error_code").getAsInt() == 0) {
                            // The inmd value from the response becomes the mobile ID handed to the
                            // game. It is not written back to preferences here; the stored ID
                            // stays as it was.
                            String mobileID = response.get("inmd").getAsString();

                            String message = "Login Successful";
                            callback.onSuccess(mobileID, message);
                        }else {
                            // A rejected session is treated as stale. gameLogOut clears
                            // preferences and signs out before the failure is reported, so
                            // isLoggedIn returns false on the next call.
                            gameLogOut(context, new WelriRiaInternal.OnlineStatusCallback() {
                                @Override
                                public void onSuccess() {
                                    // Force logout and clear shared preference storage
                                    Toast.makeText(context, "Force Logout", Toast.LENGTH_SHORT).show();
                                    // The same failure text is used whether the forced logout came
                                    // from an error code or from a transport failure, so callers
                                    // cannot tell the two apart from this message.
                                    callback.onFailure("Auto Login failure - Force Logout");
                                }

                                @Override
                                public void onFailure(String error) {
                                    super.onFailure(error);
                                    callback.onFailure("Auto Login failure - Logout - Failure : " + error);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A parse error reports failure but skips the logout, so the stored mobile
                        // ID survives and the next call tries the automatic login again.
                        callback.onFailure("Auto Login failure - Logout - Failure : " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(String error) {
                    Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Auto Login (onFailure) with : " + error);
                    super.onFailure(error);
                    // A transport failure takes the same forced-logout path as a rejected session,
                    // so preferences are cleared even when the server was never reached.
                    gameLogOut(context, new WelriRiaInternal.OnlineStatusCallback() {
                        @Override
                        public void onSuccess() {
                            // Force logout and clear shared preference storage
                            Toast.makeText(context, "Force Logout", Toast.LENGTH_SHORT).show();
                            callback.onFailure("Auto Login failure - Force Logout");
                        }

                        @Override
                        public void onFailure(String error) {
                            super.onFailure(error);
                            callback.onFailure("Auto Login failure - Logout - Failure : " + error);
                        }
                    });
                }
            });
        }else {
            // This branch handles sessions where a mobile ID was stored without a profile, which
            // is what guestloginwithRalvitecAPI leaves behind.
            if(user == null && mSharedPreferencesManager.getGameMobileID() != null) {

                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "I'm Auto login method by : " + mSharedPreference.getUserLogIn());

                LinkedHashMap<String, String> linkedHashTreeMap = new LinkedHashMap<>();
                // The master ID goes out as an empty string. It still takes part in the signature,
                // so the server receives the same six parameters as in the profile branch.
                linkedHashTreeMap.put(PlaypassConstant.MASTERID_PARAMNAME, "");
                linkedHashTreeMap.put(PlaypassConstant.INMD_PARAMNAME, mSharedPreferencesManager.getGameMobileID());
                linkedHashTreeMap.put(PlaypassConstant.APPKEY_PARAMNAME, deviceUID);
                linkedHashTreeMap.put(PlaypassConstant.PARTNERCODE_PARAMNAME, gamePartnerCode);
                linkedHashTreeMap.put(PlaypassConstant.SERVICEID_PARAMNAME, gameServiceID);
                linkedHashTreeMap.put(PlaypassConstant.DATE_PARAMNAME, WelriRiaInternal.getInstance().getDateTime());

                String key_plaintext = WelriRiaInternal.getInstance().createRalvitecAPIKey(linkedHashTreeMap);

                linkedHashTreeMap.put(PlaypassConstant.KEY_PARAMNAME, WelriRiaInternal.getInstance().ralvitec_MD5(key_plaintext));

                List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);

                String url = PlaypassConstant.MIS_API_LIVE_ZONE ? PlaypassConstant.MIS_API_LOGIN_LIVE_URL + PlaypassConstant.MIS_API_AUTOLOGIN_API : PlaypassConstant.MIS_API_LOGIN_TEST_URL + PlaypassConstant.MIS_API_AUTOLOGIN_API;

                // The response is handled the same way as in the profile branch: success passes
                // inmd to the callback, and anything else logs out first.
                WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
                    @Override
                    public void onSuccess(JsonObject response) {

                        Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Auto Login with : " + response.toString());

                        try {
                            if(response.get("error_code").getAsInt() == 0) {
                                String mobileID = response.get("inmd").getAsString();

                                String message = "Login Successful";
                                callback.onSuccess(mobileID, message);
                            }else {
                                gameLogOut(context, new WelriRiaInternal.OnlineStatusCallback() {
                                    @Override
                                    public void onSuccess() {
                                        // Force logout and clear shared preference storage
                                        Toast.makeText(context, "Force Logout", Toast.LENGTH_SHORT).show();
                                        callback.onFailure("Auto Login failure - Force Logout");
                                    }

                                    @Override
                                    public void onFailure(String error) {
                                        super.onFailure(error);
                                        callback.onFailure("Auto Login failure - Logout - Failure : " + error);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onFailure("Auto Login failure - Logout - Failure : " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Auto Login (onFailure) with : " + error);
                        super.onFailure(error);
                        gameLogOut(context, new WelriRiaInternal.OnlineStatusCallback() {
                            @Override
                            public void onSuccess() {
                                // Force logout and clear shared preference storage
                                Toast.makeText(context, "Force Logout", Toast.LENGTH_SHORT).show();
                                callback.onFailure("Auto Login failure - Force Logout");
                            }

                            @Override
                            public void onFailure(String error) {
                                super.onFailure(error);
                                callback.onFailure("Auto Login failure - Logout - Failure : " + error);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Asks the login endpoint for a guest mobile ID, after signInWithGuestID has signed in
     * anonymously to Firebase. On success it stores the ID and the GUEST login type, which
     * isLoggedIn and bindingAccount check later. No profile is stored, so getMasterID has nothing
     * to read for a guest.
     */
    private void guestloginwithRalvitecAPI(Context context, String gamePartnerCode, String gameServiceID, String deviceUID, final WelriRiaInternal.PlaypassSignInCallback callback) {

        Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "I'm guest login method");

        LinkedHashMap<String, String> linkedHashTreeMap = new LinkedHashMap<>();
        // The id and token are empty for a guest, but both still enter the signing text in this
        // position, ahead of the app key.
        linkedHashTreeMap.put(PlaypassConstant.ID_PARAMNAME, "");
        linkedHashTreeMap.put(PlaypassConstant.TOKEN_PARAMNAME, "");
        linkedHashTreeMap.put(PlaypassConstant.APPKEY_PARAMNAME, deviceUID);
        linkedHashTreeMap.put(PlaypassConstant.PARTNERCODE_PARAMNAME, gamePartnerCode);
        linkedHashTreeMap.put(PlaypassConstant.SERVICEID_PARAMNAME, gameServiceID);
        linkedHashTreeMap.put(PlaypassConstant.DATE_PARAMNAME, WelriRiaInternal.getInstance().getDateTime());

        String key_plaintext = WelriRiaInternal.getInstance().createRalvitecAPIKey(linkedHashTreeMap);

        linkedHashTreeMap.put(PlaypassConstant.KEY_PARAMNAME, WelriRiaInternal.getInstance().ralvitec_MD5(key_plaintext));

        List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);

        // This uses the plain login endpoint, not the auto-login one, on the live or test host
        // chosen by MIS_API_LIVE_ZONE.
        String url = PlaypassConstant.MIS_API_LIVE_ZONE ? PlaypassConstant.MIS_API_LOGIN_LIVE_URL + PlaypassConstant.MIS_API_LOGIN_API : PlaypassConstant.MIS_API_LOGIN_TEST_URL + PlaypassConstant.MIS_API_LOGIN_API;

        WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
            @Override
            public void onSuccess(JsonObject response) {

                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Login with : " + response.toString());

                try {

                    // An error_code of 0 is the only success. The code is read again for each
                    // comparison below, so a missing error_code throws here and reaches the catch.
                    if (response.get("error_code").getAsInt() == 0) {
                        // successful
                        String mobileID = response.get("inmd").getAsString();
                        // Storing the ID here is what makes the device count as logged in from now
                        // on. Storing GUEST_LOGIN is what lets bindingAccount proceed later.
                        mSharedPreference.setGameMobileID(mobileID);
                        mSharedPreference.setUserLogIn(GUEST_LOGIN);

                        callback.onSuccess(mobileID, "Login Success");
                    } else if (response.get("error_code").getAsInt() == 10003 ||
                            response.get("error_code").getAsInt() == 20003 ||
                            response.get("error_code").getAsInt() == 20004 ||
                            response.get("error_code").getAsInt() == 20008 ||
                            response.get("error_code").getAsInt() == 20009 ||
                            response.get("error_code").getAsInt() == 30001) {

                        // For the listed codes the caller gets the bare code as text, for example
                        // 20004 arrives as "20004", so the game can act on the exact code. Any
                        // other non-zero code gets one fixed message.
                        callback.onFailure(response.get("error_code").getAsString());
                    } else {
                        callback.onFailure("Login Failute");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse or cast error is reported with the exception message added to the
                    // fixed text.
                    callback.onFailure("Login Failute : " + e.getMessage());
                }
            }

            @Override
            public void onFailure(String error) {
                super.onFailure(error);
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Login(Failure) with : " + error);
                // A transport failure passes the request's own error text through unchanged;
                // nothing stored is touched.
                callback.onFailure(error);
            }
        });
    }

    /**
     * Lets a guest attach a full account. It opens GameLoginPopupActivity in bind mode with the
     * fixed partner code and service ID from PlaypassConstant rather than the game's. When that
     * login succeeds, it binds the new master ID to the stored guest mobile ID through
     * bindAccountWithRalvitecAPI. Any other login type gets an immediate failure and no activity
     * opens.
     */
    public void bindingAccount(final Context context, final String gameServiceID, String gamePackageName, final WelriRiaInternal.PlaypassBindAccountCallback bindAcc_callback) {

        // The bind callback is stored because bindAccountWithRalvitecAPI takes no callback
        // parameter and fetches it from WelriRiaInternal instead.
        WelriRiaInternal.getInstance().setPlaypassBindAccountCallback(bindAcc_callback);

        // The stored login type must be exactly GUEST. Once a bind has succeeded, or after any
        // other login, this branch no longer runs.
        if(mSharedPreference.getUserLogIn().equals(GUEST_LOGIN)) {

            // This sign-in callback is built here and stored below, so the popup's login result
            // reaches the bind flow instead of whatever sign-in callback the game stored earlier.
            WelriRiaInternal.PlaypassSignInCallback login_callback = new WelriRiaInternal.PlaypassSignInCallback() {
                @Override
                public void onSuccess(String mobileID, String message) {

                    // The master ID is read from the profile stored by the login that just
                    // finished. gameSignInWithCredential writes a profile holding the master ID
                    // synchronously, before its asynchronous sign-in completes, so the profile is
                    // present by the time this runs through that path.
                    String masterID = mSharedPreference.getProfile().getProfile().getRalvitec_masterID();

                    bindAccountWithRalvitecAPI(context, masterID, gameServiceID);
                }

                @Override
                public void onFailure(String error) {
                    super.onFailure(error);
                    // When the login fails, the type is set back to GUEST and any profile the
                    // attempt stored is dropped. The guest mobile ID is left in place, so the
                    // device is still logged in as the guest.
                    mSharedPreference.setUserLogIn(GUEST_LOGIN);
                    mSharedPreference.removeProfile();

                    // This is checked against the stored value rather than bindAcc_callback,
                    // because another call may have replaced the stored callback meanwhile.
                    if(WelriRiaInternal.getInstance().getPlaypassBindAccountCallback() != null) {
                        WelriRiaInternal.getInstance().getPlaypassBindAccountCallback().onFailure (error);
                    }
                }
            };

            // This overwrites the game's stored sign-in callback; after a bind attempt, the game
            // has to store its own callback again for its next sign-in.
            WelriRiaInternal.getInstance().setPlaypassSignInCallback(login_callback);

            // There is no NEW_TASK flag here, so on Android the given context has to be an
            // activity for startActivity to work.
            Intent i = new Intent(context, GameLoginPopupActivity.class);

            // The popup logs in with the fixed partner code and service ID from PlaypassConstant;
            // the game's service ID is used only by the bind request afterwards.
            i.putExtra(GAMEPARTNERCODE_KEY, PlaypassConstant.PLAYPASS_PARTNERCODE);
            i.putExtra(GAMESERVICE_ID_KEY, PlaypassConstant.PLAYPASS_SERVICE_ID);
            i.putExtra(GAMEPACKAGENAME_KEY, gamePackageName);
            i.putExtra(DEVICE_ID_KEY, WelriRiaInternal.getInstance().getDeviceUID(context));
            // This extra starts the popup in bind mode instead of a plain game login.
            i.putExtra("isBindAcc", true);

            context.startActivity(i);

        }else {

            // A non-guest hears about the failure at once. The bind callback stored above stays in
            // WelriRiaInternal but is never used by this call.
            bindAcc_callback.onFailure("You are not GUEST !!");
            Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "I'm binding Account method : You are not GUEST !!");
        }
    }

    /**
     * Sends the master ID, the stored guest mobile ID and the service ID to the bind endpoint. On
     * success it reports to the stored bind callback. On any failure it resets to guest state,
     * signs out of Facebook and Google, and reports the error code, exception message or transport
     * error.
     */
    private void bindAccountWithRalvitecAPI(final Context context, String masterID, String gameServiceID) {
        // This is the guest mobile ID stored by guestloginwithRalvitecAPI; the bind joins it to
        // the new master ID.
        String mobileID = mSharedPreference.getGameMobileID();

        Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "I'm binding Account method with MasterID : " + masterID + " INMD : " + mobileID);

        // Unlike the login calls, this request has no date parameter, so the signature covers the
        // master ID, the mobile ID and the service ID only.
        LinkedHashMap<String, String> linkedHashTreeMap = new LinkedHashMap<>();
        linkedHashTreeMap.put(PlaypassConstant.MASTERID_PARAMNAME, masterID);
        linkedHashTreeMap.put(PlaypassConstant.INMD_PARAMNAME, mobileID);
        linkedHashTreeMap.put(PlaypassConstant.SERVICEID_PARAMNAME, gameServiceID);

        String key_plaintext = WelriRiaInternal.getInstance().createRalvitecAPIKey(linkedHashTreeMap);

        linkedHashTreeMap.put(PlaypassConstant.KEY_PARAMNAME, WelriRiaInternal.getInstance().ralvitec_MD5(key_plaintext));

        List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);

        // The bind endpoint lives on the same live or test login host as the other login calls.
        String url = PlaypassConstant.MIS_API_LIVE_ZONE ? PlaypassConstant.MIS_API_LOGIN_LIVE_URL + PlaypassConstant.MIS_API_BIND_ACCOUNT_API : PlaypassConstant.MIS_API_LOGIN_TEST_URL + PlaypassConstant.MIS_API_BIND_ACCOUNT_API;

        WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
            @Override
            public void onSuccess(JsonObject response) {

                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Login with : " + response.toString());

                try {

                    // An error_code of 0 means the master ID and the mobile ID are now bound. The
                    // stored login type still reads whatever the popup's login stored, not GUEST.
                    if (response.get("error_code").getAsInt() == 0) {
                        // successful

                        if (WelriRiaInternal.getInstance().getPlaypassBindAccountCallback() != null) {
                            WelriRiaInternal.getInstance().getPlaypassBindAccountCallback().onSuccess("Success");
                        }
                    } else {

                        // Resetting to GUEST while leaving the mobile ID in place means a failed
                        // bind leaves the device logged in as the same guest as before.
                        mSharedPreference.setUserLogIn(GUEST_LOGIN);
                        mSharedPreference.removeProfile();

                        // The external sign-ins made for the bind attempt are undone.
                        // signoutGoogle does this by starting an activity, so it finishes after
                        // this method returns.
                        signoutFacebook();
                        signoutGoogle(context);


                        // A non-zero error_code goes back as its bare text, for example "20003".
                        WelriRiaInternal.getInstance().getPlaypassBindAccountCallback().onFailure(response.get("error_code").getAsString());

                    }

                } catch (Exception e) {

                    mSharedPreference.setUserLogIn(GUEST_LOGIN);
                    mSharedPreference.removeProfile();

                    signoutFacebook();
                    signoutGoogle(context);

                    WelriRiaInternal.getInstance().getPlaypassBindAccountCallback().onFailure(e.getMessage());
                }
            }

            @Override
            public void onFailure(String error) {
                super.onFailure(error);
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Login(Failure) with : " + error);

                // A transport failure rolls back the same way as a rejected bind, so the guest
                // state survives a network error.
                mSharedPreference.setUserLogIn(GUEST_LOGIN);
                mSharedPreference.removeProfile();

                signoutFacebook();
                signoutGoogle(context);

                WelriRiaInternal.getInstance().getPlaypassBindAccountCallback().onFailure(error);
            }
        });
    }

    /**
     * Opens the profile screen. NEW_TASK allows starting it from a context that is not an
     * activity.
     */
    public void goProfile(Context context) {

        Intent i = new Intent(context, ProfileActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(i);
    }

    /**
     * Stores the callback for CountryActivity and passes the default country to it. There is no
     * NEW_TASK flag, so the context must be an activity.
     */
    public void changeCountry(Context context, final String defaultCountry, final WelriRiaInternal.ChangeCountryCallback changeCountryCallback) {
        WelriRiaInternal.getInstance().setChangeCountryCallback(changeCountryCallback);

        Intent i = new Intent(context, CountryActivity.class);
        i.putExtra("defaultCountry", defaultCountry);
        context.startActivity(i);
    }

    /**
     * Same split as signInWithPlayID: with a stored mobile ID it runs the automatic login, and
     * without one it opens GameLoginPopupActivity. The popup also gets the game code, the device
     * ID and the current guest-option flag.
     */
    public void gameLoginPopup(final Context context, String gamePartnerCode, String gameServiceID, String gameCode, String gamePackageName, final WelriRiaInternal.PlaypassSignInCallback callback) {

        final String deviceID = WelriRiaInternal.getInstance().getDeviceUID(context);

        // Only the popup path stores the callback. On the automatic-login path the callback is
        // passed straight to autologinwithRalvitecAPI.
        if (!isLoggedIn(context)) {
            WelriRiaInternal.getInstance().setPlaypassSignInCallback(callback);

            Intent i = new Intent(context, GameLoginPopupActivity.class);
            i.putExtra("gameCode", gameCode);
            i.putExtra(PlayPass.GAMEPARTNERCODE_KEY, gamePartnerCode);
            i.putExtra(PlayPass.GAMESERVICE_ID_KEY, gameServiceID);
            i.putExtra(PlayPass.GAMEPACKAGENAME_KEY, gamePackageName);
            // The flag is read at each call, so setGuestIDEnable only affects popups opened after
            // it runs.
            i.putExtra(PlayPass.IS_GUEST_ID_ENABLE_KEY, isGuestIDEnable);
            i.putExtra(PlayPass.DEVICE_ID_KEY, WelriRiaInternal.getInstance().getDeviceUID(context));

            context.startActivity(i);
        } else {
            autologinwithRalvitecAPI(context, gamePartnerCode, gameServiceID, deviceID, callback);
        }
    }

    /**
     * Logs the user out fully. setUserOfflineStatus clears local preferences first and then marks
     * the user offline in the database. Firebase and Facebook are signed out only when that write
     * succeeds, while Google sign-out runs on both outcomes.
     */
    public void gameLogOut(final Context context, final WelriRiaInternal.OnlineStatusCallback callback) {

        // The caller's callback is also stored in WelriRiaInternal, so code that only has access
        // to the stored value can reach it.
        WelriRiaInternal.getInstance().setOnlineStatusCallback(callback);

        // The offline write needs the Firebase user that setUserOfflineStatus gets from
        // getCurrentUser. That is why the Firebase sign-out comes after it; signing out first
        // would turn the write into a "User is null" failure.
        setUserOfflineStatus(context, new WelriRiaInternal.OnlineStatusCallback() {

            @Override
            public void onSuccess() {
                // Signing out of Firebase after the offline write leaves lastActiveDate recorded
                // under the user's own uid.
                FirebaseAuth.getInstance().signOut();
                LoginManager.getInstance().logOut();
                signoutGoogle(context);
                callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                super.onFailure(error);

                // On failure only Google is signed out and the Firebase and Facebook sessions
                // stay, but local preferences were already cleared, so isLoggedIn is still false.
                signoutGoogle(context);
                callback.onFailure(error);
            }
        });
    }

    /**
     * Returns the stored login type: FACEBOOK, GOOGLE, EMAIL, GUEST or whatever else the sign-in
     * activities stored. Returns nothing stored after a logout has cleared preferences.
     */
    public String getIDType() {
        return mSharedPreference.getUserLogIn();
    }

    /**
     * Reads the master ID from the stored profile. The guest login path does not write a profile,
     * and gameSignInWithCredential stores one that holds only the master ID.
     */
    public String getMasterID() {

        return mSharedPreference.getProfile().getProfile().getRalvitec_masterID();
    }

    /**
     * Google sign-out is handed to SignOutGoogleActivity. NEW_TASK allows starting it from a
     * context that is not an activity, such as the one gameLogOut receives.
     */
    private void signoutGoogle(Context context) {
        Intent i = new Intent(context, SignOutGoogleActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Clears the Facebook login held by LoginManager; the Firebase session is not touched.
     */
    private void signoutFacebook() {
        LoginManager.getInstance().logOut();
    }

    /*
    QRCODE READER and GENERATE
     */

    public void qrcodeReader(Context context, final WelriRiaInternal.QRCodeReaderCallback qrcodeReaderCallback) {
        // The callback is stored for QRCodeReaderActivity to use when it has scanned something; a
        // second call replaces it.
        WelriRiaInternal.getInstance().setQRCodeReaderCallback(qrcodeReaderCallback);

        Intent i = new Intent(context, QRCodeReaderActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(i);
    }

    /**
     * Encodes the stored profile's displayName, prefixed with the app's URI scheme, into a QR
     * bitmap of the requested pixel size. Returns null when the profile has no display name. The
     * profile itself has to exist, so this is only for users who have one stored.
     */
    public Bitmap qrcodeGenerateFromPlayId(Context context, int width, int height) {

        SharedPreferencesManager mSharedPreferencesManager = new SharedPreferencesManager(context);
        User profile = mSharedPreferencesManager.getProfile();

        String playId = profile.getDisplayName();
        // A display name that is null, as in a profile stored by gameSignInWithCredential before
        // the full record is fetched, yields null instead of a code.
        if (playId != null) {

            String qrccodeString = "ralvitec://" + playId;

            // width and height go straight to the QR library as the output bitmap size in pixels.
            return QRCode.from(qrccodeString).withSize(width, height).bitmap();
        } else {
            return null;
        }
    }

    /**
     * Returns true when the stored profile has a display name. An empty name still counts as
     * present, because only null is tested.
     */
    public boolean checkPlayID(Context context) {
        SharedPreferencesManager mSharedPreferencesManager = new SharedPreferencesManager(context);
        User profile = mSharedPreferencesManager.getProfile();

        String playId = profile.getDisplayName();
        if (playId != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs the automatic login and sends its result by broadcast to appPackageName through
     * sentLoginResultBackToGame, which then finishes the given activity. If neither a profile nor
     * a mobile ID is stored, autologinwithRalvitecAPI makes no request, so no broadcast is sent
     * and the activity stays open.
     */
    public void continueWithPlayID(final Context context, String partnerCode, String gameServiceID, final Activity activity, final String appPackageName) {

        String deviceID = WelriRiaInternal.getInstance().getDeviceUID(context);

        // The device ID comes from this device, so the session is checked for the device running
        // this code, not for the requesting game.
        autologinwithRalvitecAPI(context, partnerCode, gameServiceID, deviceID, new WelriRiaInternal.PlaypassSignInCallback() {

            @Override
            public void onSuccess(String uid, String message) {
                sentLoginResultBackToGame(context, true, uid, message, activity, appPackageName);
            }

            @Override
            public void onFailure(String error) {
                super.onFailure(error);
                // On failure the mobile ID goes out empty and the error text becomes the message.
                sentLoginResultBackToGame(context, false, "", error, activity, appPackageName);
            }
        });
    }

    /**
     * Builds a broadcast aimed only at appPackageName. It carries the outcome, the mobile ID and
     * message, the master ID, the login type, and whatever the receiver needs to rebuild a
     * Firebase credential: a Facebook token, a Google ID token, or the stored email and password.
     * The receiving gameSignInWithCredential reads these same keys. Each branch sends the
     * broadcast and finishes the activity itself, because the Google branch completes
     * asynchronously.
     */
    private void sentLoginResultBackToGame(final Context context, boolean isSuccess, String uid, String message, final Activity activity, final String appPackageName) {

        Intent intent = new Intent();
        // The action string is the companion app's package name, so the receiver must register for
        // that exact action.
        intent.setAction(PlayPass.RALVITEC_APP_PACKAGENAME);
        // setPackage limits delivery to receivers in appPackageName; other installed apps do not
        // get the credential extras.
        intent.setPackage(appPackageName);
        intent.putExtra("packageName", PlayPass.RALVITEC_APP_PACKAGENAME);
        intent.putExtra("isSuccess", isSuccess);
        intent.putExtra("mobileID", uid);
        intent.putExtra("message", message);

        // This manager is built from the given context because this path runs without the
        // mSharedPreference field being needed.
        SharedPreferencesManager mSharedPreferencesManager = new SharedPreferencesManager(context);

        String userLogin = mSharedPreferencesManager.getUserLogIn();

        Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "sentLoginResultBackToGame - userLogin : " + userLogin);

        User profile = mSharedPreferencesManager.getProfile(); // none left after a forced logout
        intent.putExtra("masterID", profile == null ? "" : profile.getProfile().getRalvitec_masterID());
        intent.putExtra("userLogin", userLogin);

        // The login type stored by the earlier sign-in decides which credential goes into the
        // broadcast. FACEBOOK and GOOGLE have branches of their own, and every other value takes
        // the default branch.
        switch (userLogin) {
            case PlayPass.FACEBOOK_LOGIN:
                // The SDK is initialised before the current access token is read. The token used
                // is whatever LoginManager has cached for this app.
                FacebookSdk.sdkInitialize(context);
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                intent.putExtra("facebookToken", accessToken.getToken());
                context.sendBroadcast(intent);
                activity.finish();
                break;

            case PlayPass.GOOGLE_LOGIN:
                // A Google ID token needs a silent sign-in that may complete later, so the
                // broadcast and finish happen inside the listener rather than after the switch.
                // The cast requires the activity to be an AppCompatActivity, because
                // getGoogleToken binds its API client to it.
                getGoogleToken(context, (AppCompatActivity) activity, new OnGetTokenListener() {
                    @Override
                    public void onSuccess(String token) {
                        intent.putExtra("googleToken", token);
                        context.sendBroadcast(intent);
                        activity.finish();
                    }

                    @Override
                    public void onFailure(String error) {
                        // If the token cannot be had, the broadcast still goes out, with isSuccess
                        // set to false and the error as the message, so the receiver is never left
                        // waiting.
                        intent.putExtra("isSuccess", false);
                        intent.putExtra("message", error);
                        context.sendBroadcast(intent);
                        activity.finish();
                    }
                });
                break;

            // EMAIL, GUEST and any other type carry the stored email and password. The receiver
            // turns them into an email credential.
            default:
                String email = mSharedPreferencesManager.getUserEmail();
                String pass = mSharedPreferencesManager.getUserPassword();
                intent.putExtra("userEmail", email);
                intent.putExtra("userPassword", pass);

                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Before boardcast (Login by email)");
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "With Extra in intent : " + intent.getExtras().keySet().toString());

                context.sendBroadcast(intent);
                activity.finish();
                break;
        }
    }

    /**
     * Receives the login broadcast. It rebuilds a Firebase credential from the extras, signs in to
     * Firebase and reports to the stored sign-in callback. The mobile ID, the login type and a
     * profile holding only the master ID are written synchronously right after the sign-in starts,
     * so they are in place before the completion listener runs. A failed sign-in removes the
     * mobile ID again, so isLoggedIn goes back to false.
     */
    public void gameSignInWithCredential(Intent intent, Context context) {

        // This is the callback stored by whichever sign-in method ran last, for example
        // gameLoginPopup or the login callback built in bindingAccount.
        final WelriRiaInternal.PlaypassSignInCallback callback = WelriRiaInternal.getInstance().getPlaypassSignInCallback();

        // A broadcast without an isSuccess extra counts as a cancel, because getBooleanExtra
        // defaults to false.
        if (intent.getBooleanExtra("isSuccess", false)) {

            AuthCredential credential = null;
            String userLogin = intent.getStringExtra("userLogin");
            final String mobileID = intent.getStringExtra("mobileID");
            final String messge = intent.getStringExtra("message");
            final String masterID = intent.getStringExtra("masterID");

            // The userLogin extra is set by sentLoginResultBackToGame from the sender's stored
            // type, so both ends switch on the same constants.
            switch (userLogin) {
                case PlayPass.FACEBOOK_LOGIN:
                    credential = FacebookAuthProvider.getCredential(intent.getStringExtra("facebookToken"));
                    break;

                case PlayPass.GOOGLE_LOGIN:
                    // A Google credential is built from the ID token alone, with a null access
                    // token.
                    credential = GoogleAuthProvider.getCredential(intent.getStringExtra("googleToken"), null);
                    break;

                default:
                    // This branch covers EMAIL, GUEST and any unrecognised type. It needs the
                    // userEmail and userPassword extras that the sender's default branch adds.
                    credential = EmailAuthProvider.getCredential(intent.getStringExtra("userEmail"), intent.getStringExtra("userPassword"));
                    break;
            }

            // The static auth object may still be null if this runs in a process where
            // initPlayPass never ran.
            if (PlayPass.mAuth == null) {
                PlayPass.mAuth = FirebaseAuth.getInstance();
            }

            try {
                // Firebase completes the sign-in asynchronously. The lines after this try block
                // run first, which is the order the existing comment inside the listener relies
                // on.
                PlayPass.mAuth.signInWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                        if (!task.isSuccessful()) {
                            new SharedPreferencesManager(context).removeGameMobileID(); // stored below before this answer came
                            callback.onFailure(task.getException().getMessage());
                        } else {

                            // A missing or empty master ID means the broadcast carried no profile
                            // data. The full profile is then fetched from the database into
                            // preferences, and the callback below does not wait for that fetch.
                            if(masterID == null || masterID.equals("")) {
                                updateUserDataInSharedperference(context);
                            }
                            // The mobile ID and message reported here are the ones from the
                            // broadcast, not anything Firebase returned.
                            callback.onSuccess(mobileID, messge);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                callback.onFailure(e.getMessage());
            }

            // These writes run before the sign-in result is known. The failure branch in the
            // listener removes the mobile ID, while the login type and profile stay as written.
            SharedPreferencesManager preferencesManager = new SharedPreferencesManager(context);

            preferencesManager.setGameMobileID(mobileID);
            preferencesManager.setUserLogIn(userLogin);

            // The stored profile holds only the master ID, and updateUserDataInSharedperference
            // may replace it with the full database record.
            User user = new User();
            User.ProfileBean profileBean = new User.ProfileBean();
            profileBean.setRalvitec_masterID(masterID);
            user.setProfile(profileBean);
            preferencesManager.setProfile(user);

        } else {
            // Nothing stored is changed on a cancel; the previous login state, if any, remains.
            callback.onFailure("User cancel");
        }
    }

    /**
     * Copies users/<uid> from the database into the stored profile with one single read. Errors
     * are ignored and leave the earlier profile in place. It needs a signed-in Firebase user and
     * the mDatabase reference set by initPlayPass.
     */
    private void updateUserDataInSharedperference(final Context context) {

        if (PlayPass.mAuth == null) {
            PlayPass.mAuth = FirebaseAuth.getInstance();
        }

        // getCurrentUser() is null when nobody is signed in to Firebase, so this must only run
        // after a successful sign-in, as it does from gameSignInWithCredential.
        String userUID = PlayPass.mAuth.getCurrentUser().getUid();

        // A single-value read returns the current data once; with persistence on, it may come from
        // the local cache.
        mDatabase.child("users").child(userUID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User profile = dataSnapshot.getValue(User.class);
                SharedPreferencesManager preferencesManager = new SharedPreferencesManager(context);
                preferencesManager.setProfile(profile);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * When not logged in, launches the Ralvitec app with the login request if it is installed,
     * otherwise falls back to gameLoginPopup. When logged in, logs in automatically.
     */
    public void signInWithRalvitecApp(Context context, String gamePartnerCode, String gameServiceID, String gameCode, String gamePackageName, WelriRiaInternal.PlaypassSignInCallback callback) {

        // The callback is stored on every path, not only when the companion app is launched.
        // gameLoginPopup stores the same callback again on its own path.
        WelriRiaInternal.getInstance().setPlaypassSignInCallback(callback);

        // The check happens before the login test, but its result only matters when no mobile ID
        // is stored.
        boolean appInstalled = appInstalledOrNot(context, PlayPass.RALVITEC_APP_PACKAGENAME);
        String deviceID = WelriRiaInternal.getInstance().getDeviceUID(context);

        // A stored mobile ID skips the app and the popup entirely and goes to the automatic login.
        if (!isLoggedIn(context)) {

            if (appInstalled) {
                // Launch the installed Ralvitec app
                Intent LaunchIntent = context.getPackageManager()
                        .getLaunchIntentForPackage(PlayPass.RALVITEC_APP_PACKAGENAME);

                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "DeviceID : " + deviceID);
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "partnerCode : " + gamePartnerCode);
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "serviceID : " + gameServiceID);
                Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "gamePackageName : " + gamePackageName);

                // NEW_TASK is needed to launch another app from any context. CLEAR_TOP removes
                // activities above the companion app's launch activity if it is already running,
                // so the request arrives at that activity.
                LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                // ACTION_SEND with the text/plain type set below turns the launch intent into a
                // request that carries the game's extras.
                LaunchIntent.setAction(Intent.ACTION_SEND);
                LaunchIntent.putExtra(PlayPass.GAMEPARTNERCODE_KEY, gamePartnerCode);
                LaunchIntent.putExtra(PlayPass.GAMESERVICE_ID_KEY, gameServiceID);
                LaunchIntent.putExtra(PlayPass.DEVICE_ID_KEY, deviceID);
                // This flag, together with the game's package name below, lets the companion app
                // answer with sentLoginResultBackToGame instead of opening normally.
                LaunchIntent.putExtra(PlayPass.GAMEREQUESTLOGIN_KEY, true);
                LaunchIntent.putExtra(PlayPass.GAMEPACKAGENAME_KEY, gamePackageName);

                LaunchIntent.setType("text/plain");
                context.startActivity(LaunchIntent);
                Log.d("test", "App is already installed on your phone");

            } else {
                Log.d("test", "App is not currently installed on your phone");

                // Without the companion app, the in-process login popup is used with the same
                // partner, service, game and package values.
                gameLoginPopup(context, gamePartnerCode, gameServiceID, gameCode, gamePackageName, callback);
            }
        } else {
            // The callback goes straight to the automatic login on this path; the stored copy is
            // not used.
            autologinwithRalvitecAPI(context, gamePartnerCode, gameServiceID, deviceID, callback);
        }
    }

    /**
     * This takes effect on the next gameLoginPopup call; a popup that is already open keeps the
     * value it was given.
     */
    public void setGuestIDEnable(boolean guestIDEnable) {
        isGuestIDEnable = guestIDEnable;
    }

    /**
     * Treats a package as installed exactly when getPackageInfo finds it. NameNotFoundException is
     * the only signal used, and the returned package info is not read.
     */
    private boolean appInstalledOrNot(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Refreshes the cached user field on each call, so methods that read the field directly see
     * the latest auth state after any call to this.
     */
    public FirebaseUser getCurrentUser() {
        user = FirebaseAuth.getInstance().getCurrentUser();

        return user;
    }

    /**
     * This is the only login test in the class. Any stored game mobile ID counts as logged in, an
     * empty string included, and the Firebase auth state is not consulted.
     */
    public boolean isLoggedIn(Context context) {

        SharedPreferencesManager preferencesManager = new SharedPreferencesManager(context);

        if (preferencesManager.getGameMobileID() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the device's last-active time, model name, type and device ID under
     * users/<uid>/devices/<deviceID> in one multi-path update, so all four fields change together
     * or none does. It needs a signed-in Firebase user.
     */
    public void recordDevice(Context context, final OnRecordDeviceListener callback) {
        FirebaseUser user = getCurrentUser();
        String uid = WelriRiaInternal.getInstance().getDeviceUID(context);
        // The time is in seconds since the epoch, because getCurrentDateTimeInMillisecond divides
        // by 1000.
        long lastActiveDate = PlayPass.getInstance().getCurrentDateTimeInMillisecond();
        // Build.MODEL is the device model reported by Android, stored as the device's display
        // name.
        String name = Build.MODEL;
        String type = "Android";

        // Each key is a full path from the root, so updateChildren sets only these leaves and
        // leaves any other fields under the device node alone.
        Map<String, Object> updateDevices = new HashMap<>();
        updateDevices.put("users/" + user.getUid() + "/devices/" + uid + "/lastActiveDate/", lastActiveDate);
        updateDevices.put("users/" + user.getUid() + "/devices/" + uid + "/name/", name);
        updateDevices.put("users/" + user.getUid() + "/devices/" + uid + "/type/", type);
        updateDevices.put("users/" + user.getUid() + "/devices/" + uid + "/udid/", uid);

        // The listener is called once with either an error or null; only the error's message
        // reaches the caller.
        mDatabase.updateChildren(updateDevices, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    Log.d("test", databaseError.getMessage());
                    callback.onFailure(databaseError.getMessage());
                } else {
                    Log.d("test", "Record Device Success!!");
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * recordDevice reports its outcome through this interface: onSuccess when the write is done,
     * onFailure with the database error message.
     */
    public interface OnRecordDeviceListener {
        void onSuccess();

        void onFailure(String error);
    }


    //////////////////////// VERIFY EMAIL ////////////////////////
    public void resendVerifyEmail(final VerifyEmail.VerifyEmailResendCallback callback) {
        VerifyEmail.getInstance().resendVerifyEmail(callback);
    }

    /**
     * Hands the check to the VerifyEmail singleton; the callback gets its answer from there.
     */
    public void checkVerifyEmail(final VerifyEmail.CheckVerifyEmailCallback callbackCheckVerifyEmail) {
        VerifyEmail.getInstance().checkVerifyEmail(callbackCheckVerifyEmail);
    }
    //////////////////////// VERIFY EMAIL END ////////////////////////

    //////////////////////// START NEW PLAYID EVENT ////////////////////////

    public void checkEventNewPlayID(final Context context, final WelriRiaInternal.CheckEventNewPlayIDCallback callback) {

        // Works in two steps: first it fetches the IP address reported by MIS_API_GET_IP_URL, then
        // it calls checkEventNewPlayIDCallService with the device UID and that IP. A response
        // without an IP key, or a failed lookup, ends in callback.onFailure with the localised
        // 40000 message added in front.
        final String uuid = WelriRiaInternal.getInstance().getDeviceUID(context);
        // The IP lookup uses its own RalvitecHttpRequest built with false, not the shared request
        // object from WelriRiaInternal.
        final RalvitecHttpRequest httpRequestForGetIP = new RalvitecHttpRequest(false);
        httpRequestForGetIP.sendRequest(PlaypassConstant.MIS_API_GET_IP_URL, null, new RalvitecHttpRequest.HttpRequestCallback() {
            @Override
            public void onSuccess(JsonObject response) {
                // The IP is read from the "IP" key of the lookup response; any other shape counts
                // as a failure.
                if(response.has("IP")) {
                    String ip = response.get("IP").getAsString();

                    checkEventNewPlayIDCallService(uuid, ip, callback);
                }else {
                    // Calling this callback's own onFailure sends a response without an IP key
                    // down the same error path, with the whole response text as the error.
                    onFailure(response.toString());
                }
            }

            @Override
            public void onFailure(String error) {
                super.onFailure(error);
                // The message is looked up by resource name: the error prefix string plus "40000",
                // then a colon and the raw error.
                callback.onFailure(WelriRiaInternal.getInstance().getStringFromname(context, context.getString(R.string.ralvitec_error_prefix) + "40000") + " : " + error);
            }
        });
    }

    /**
     * Signs the device UID and IP and asks whether the new-ID event applies. In live mode,
     * onSuccess fires only when Result equals EVENT_NEW_PLAYID_CHECK_MISSION_SUCCESS, and any
     * other Result goes to onFailure as text. In test mode, any Result goes to onSuccess, so
     * callers must compare the code themselves.
     */
    private void checkEventNewPlayIDCallService (final String uuid, final String ip, final WelriRiaInternal.CheckEventNewPlayIDCallback callback) {
        LinkedHashMap<String, String> linkedHashTreeMap = new LinkedHashMap<>();
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_UUID, uuid);
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_IPADDRESS, ip);

        // Only the UUID and IP are signed; the event key is then added under EVENT_NEW_PLAYID_KEY
        // rather than the login API's key name.
        String key_plaintext = WelriRiaInternal.getInstance().createRalvitecAPIKey(linkedHashTreeMap);
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_KEY, WelriRiaInternal.getInstance().ralvitec_MD5(key_plaintext));

        List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);

        // The same path constant is appended in both modes; only the base link differs.
        String url = (SERVER_TRUE_OR_TEST ? PlaypassConstant.LINK_TRUE : PlaypassConstant.LINK_TEST) + PlaypassConstant.EVENT_NEW_PLAYID_CHECK_MISSION_TEST;

        // Live mode reuses the shared request object, while test mode builds a new
        // RalvitecHttpRequest(false) for this one call.
        if(SERVER_TRUE_OR_TEST) {
            WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
                @Override
                public void onSuccess(JsonObject response) {
                    if(response.has("Result")) {
                        try {
                            int result = response.get("Result").getAsInt();

                            if(result == PlaypassConstant.EVENT_NEW_PLAYID_CHECK_MISSION_SUCCESS) {
                                callback.onSuccess(result);
                            }else {
                                // A Result of 3, for example, becomes onFailure("3"), so the
                                // failure text can be a bare code.
                                callback.onFailure(String.valueOf(result));
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                            callback.onFailure(e.getMessage());
                        }
                    }else {
                        callback.onFailure("no Result");
                    }
                }

                @Override
                public void onFailure(String error) {
                    callback.onFailure(error);
                }
            });
        }else {

            final RalvitecHttpRequest testZoneRequest = new RalvitecHttpRequest(false);
            testZoneRequest.sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
                @Override
                public void onSuccess(JsonObject response) {
                    Log.d("test", "sss");

                    try {
                        if(response.has("Result")) {
                            int result = response.get("Result").getAsInt();
                            // Test mode passes every Result through as success, including codes
                            // the live branch would treat as failure.
                            callback.onSuccess(result);
                        }else {
                            callback.onFailure("no Result");
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure(e.getMessage());
                    }
                }

                @Override
                public void onFailure(String error) {
                    super.onFailure(error);

                    callback.onFailure(error);
                }
            });
        }
    }

    /**
     * Opens the web view for choosing an incentive item, tagged as the new-ID event. The join
     * result goes to the stored JoinIncentiveCallback, so a second call replaces the first one's
     * callback.
     */
    public void joinEventNewPlayID(Context context, String gameServiceID, final WelriRiaInternal.JoinIncentiveCallback callback) {
        WelriRiaInternal.getInstance().setJoinIncentiveCallback(callback);

        Intent i = new Intent(context, WebViewSelectItemForIncentiveProgramActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The event type tells the shared web view activity which event's page to show;
        // joinEventNewGame sends EVENT_TYPE_NEW_GAME to the same activity.
        i.putExtra("eventtype", PlaypassConstant.EVENT_TYPE_NEW_PLAYID);
        i.putExtra("gameServiceID", gameServiceID);

        context.startActivity(i);
    }

    /**
     * Fetches the IP first, as checkEventNewPlayID does, then requests the item code through
     * getItemCodeCallService. A lookup failure gets the same localised 40000 message in front.
     */
    public void getItemCodeEventNewPlayID(final Context context, final String gameServiceID, final String masterID, final WelriRiaInternal.GetItemCodeCallback callback) {

        final RalvitecHttpRequest httpRequestForGetIP = new RalvitecHttpRequest(false);
        httpRequestForGetIP.sendRequest(PlaypassConstant.MIS_API_GET_IP_URL, null, new RalvitecHttpRequest.HttpRequestCallback() {
            @Override
            public void onSuccess(JsonObject response) {

                if(response.has("IP")) {
                    String ip = response.get("IP").getAsString();

                    // The IP passes straight into the signed request, so it must be the value from
                    // this lookup.
                    getItemCodeCallService(context, gameServiceID, masterID, ip, callback);
                }else {
                    onFailure(response.toString());
                }

            }

            @Override
            public void onFailure(String error) {
                super.onFailure(error);

                callback.onFailure(WelriRiaInternal.getInstance().getStringFromname(context, context.getString(R.string.ralvitec_error_prefix) + "40000") + " : " + error);
            }
        });
    }

    /**
     * Signs the device UID, master ID, IP and service ID and asks for the new-ID item code. Both
     * modes report Result with the item details, and a missing EventName, GameName or ItemName
     * becomes an empty string. Live mode also turns a missing Itemcode into an empty string, while
     * test mode requires Itemcode and reports its absence through the catch as onFailure.
     */
    public void getItemCodeCallService (final Context context, final String gameServiceID, final String masterID, String IP, final WelriRiaInternal.GetItemCodeCallback callback) {

        String uuid = WelriRiaInternal.getInstance().getDeviceUID(context);


        LinkedHashMap<String, String> linkedHashTreeMap = new LinkedHashMap<>();
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_UUID, uuid);
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_MASTER_ID, masterID);
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_IPADDRESS, IP);
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_GAME_SERVICE_ID, gameServiceID);

        String key_plaintext = WelriRiaInternal.getInstance().createRalvitecAPIKey(linkedHashTreeMap);
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_KEY, WelriRiaInternal.getInstance().ralvitec_MD5(key_plaintext));

        List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);

        // EVENT_GET_ITEM_CODE_TEST is appended to both the live and the test base link.
        String url = (SERVER_TRUE_OR_TEST ? PlaypassConstant.LINK_TRUE : PlaypassConstant.LINK_TEST) + PlaypassConstant.EVENT_GET_ITEM_CODE_TEST;

        if(SERVER_TRUE_OR_TEST) {

            WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
                @Override
                public void onSuccess(JsonObject response) {
                    try {
                        // Result is read without a has() check, so a response without it throws
                        // and ends in onFailure with the exception message.
                        callback.onSuccess(response.get("Result").getAsInt(),
                                response.has("Itemcode") ? response.get("Itemcode").getAsString() : "",
                                response.has("EventName") ? response.get("EventName").getAsString() : "",
                                response.has("GameName") ? response.get("GameName").getAsString() : "",
                                response.has("ItemName") ? response.get("ItemName").getAsString() : "");
                    }catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure(e.getMessage());
                    }
                }

                @Override
                public void onFailure(String error) {
                    callback.onFailure(error);
                }
            });

        }else {

            final RalvitecHttpRequest testZoneRequest = new RalvitecHttpRequest(false);
            testZoneRequest.sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
                @Override
                public void onSuccess(JsonObject response) {

                    Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Get ItemCode - Success : " + response.toString());

                    try {
                        // In test mode Itemcode is read without a has() check, unlike the three
                        // fields after it.
                        callback.onSuccess(response.get("Result").getAsInt(),
                                response.get("Itemcode").getAsString(),
                                response.has("EventName") ? response.get("EventName").getAsString() : "",
                                response.has("GameName") ? response.get("GameName").getAsString() : "",
                                response.has("ItemName") ? response.get("ItemName").getAsString() : "");
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure(e.getMessage());
                    }
                }

                @Override
                public void onFailure(String error) {
                    super.onFailure(error);

                    Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Get ItemCode - Failure : " + error);
                    callback.onFailure(error);
                }
            });
        }
    }

    /**
     * Fetches the incentive history for this device UID and master ID. No IP lookup and no date
     * parameter are involved, so only those two values are signed.
     */
    public void getIncentiveHistory(Context context, final String gameServiceID, final String masterID, final WelriRiaInternal.GetIncentiveHistoryCallback callback) {

        String uuid = WelriRiaInternal.getInstance().getDeviceUID(context);

        LinkedHashMap<String, String> linkedHashTreeMap = new LinkedHashMap<>();
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_UUID, uuid);
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_MASTER_ID, masterID);

        String key_plaintext = WelriRiaInternal.getInstance().createRalvitecAPIKey(linkedHashTreeMap);
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_KEY, WelriRiaInternal.getInstance().ralvitec_MD5(key_plaintext));

        List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);

        // EVENT_SHOW_HISTORY_TEST is appended to whichever base link the mode selects.
        String url = (SERVER_TRUE_OR_TEST ? PlaypassConstant.LINK_TRUE : PlaypassConstant.LINK_TEST) + PlaypassConstant.EVENT_SHOW_HISTORY_TEST;

        if(SERVER_TRUE_OR_TEST) {

            WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
                @Override
                public void onSuccess(JsonObject response) {
                    try {
                        // ListShowHistory can come back as an object or as a non-object value. An
                        // object is passed on as is, and a value whose string form is exactly
                        // "null" becomes an empty JsonObject. For example {"a":1} reaches the
                        // callback unchanged, and "null" gives {}.
                        JsonElement e = response.get("ListShowHistory");
                        // A missing key is swapped for an empty object so that the isJsonObject
                        // check below has something to test.
                        if (e == null) {
                            e = new JsonObject();
                        }

                        String historyText = "";
                        // historyText stays empty for objects and for JSON null; only another
                        // non-object value has its string read.
                        if (!e.isJsonObject()) {
                            if (e instanceof JsonNull) {
                                historyText = "";
                            } else {
                                historyText = e.getAsString();
                            }
                        }

                        // The object handed on is read from the response again, not from e, so a
                        // replacement made above does not become the result.
                        callback.onSuccess(response.get("Result").getAsInt(), historyText.equals("null") ?
                                new JsonObject() : response.get("ListShowHistory").getAsJsonObject());
                    }catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure(e.getMessage());
                    }
                }

                @Override
                public void onFailure(String error) {
                    callback.onFailure(error);
                }
            });

        }else {

            final RalvitecHttpRequest testZoneRequest = new RalvitecHttpRequest(false);
            testZoneRequest.sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
                @Override
                public void onSuccess(JsonObject response) {

                    try {
                        Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Get Incentive History - Success : " + response.toString());
                        JsonElement e = response.get("ListShowHistory");
                        String historyText = "";
                        // Unlike the live branch, no empty-object replacement is made here, so a
                        // missing ListShowHistory throws and is reported through the catch.
                        if (!e.isJsonObject()) {
                            if (e instanceof JsonNull) {
                                historyText = "";
                            } else {
                                historyText = e.getAsString();
                            }
                        }
                        callback.onSuccess(response.get("Result").getAsInt(), historyText.equals("null") ?
                                new JsonObject() : response.get("ListShowHistory").getAsJsonObject());
                    }catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure(e.getMessage());
                    }
                }

                @Override
                public void onFailure(String error) {
                    super.onFailure(error);

                    Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Get Incentive History : " + error);
                    callback.onFailure(error);
                }
            });
        }
    }

    //////////////////////// END NEW EVENT ////////////////////////

    //////////////////////// START NEW GAME EVENT ////////////////////////

    public void checkEventNewGame(final WelriRiaInternal.CheckEventNewGameCallback callback) {
        // Asks whether the new-game event applies, with no parameters and no signature. Both modes
        // pass any Result to onSuccess, and a response without Result gives onFailure("no
        // Result").
        String url = (SERVER_TRUE_OR_TEST ? PlaypassConstant.LINK_TRUE : PlaypassConstant.LINK_TEST) + PlaypassConstant.EVENT_NEW_GAME_CHECK_MISSION_TEST;

        if(SERVER_TRUE_OR_TEST) {

            // Live mode posts an empty parameter list, while test mode passes null to its own
            // request object.
            List<NameValuePair> nameValuePairs = new ArrayList<>();

            WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
                @Override
                public void onSuccess(JsonObject response) {

                    try {
                        if(response.has("Result")) {
                            int result = response.get("Result").getAsInt();

                            callback.onSuccess(result);
                        }else {
                            callback.onFailure("no Result");
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure(e.getMessage());
                    }
                }

                @Override
                public void onFailure(String error) {
                    callback.onFailure(error);
                }
            });

        }else {

            final RalvitecHttpRequest testZoneRequest = new RalvitecHttpRequest(false);
            testZoneRequest.sendRequest(url, null, new RalvitecHttpRequest.HttpRequestCallback() {
                @Override
                public void onSuccess(JsonObject response) {
                    try {
                        if(response.has("Result")) {
                            int result = response.get("Result").getAsInt();
                            callback.onSuccess(result);
                        }else {
                            callback.onFailure("no Result");
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure(e.getMessage());
                    }
                }

                @Override
                public void onFailure(String error) {
                    super.onFailure(error);
                    callback.onFailure(error);
                }
            });
        }
    }

    /**
     * Opens the same incentive web view as joinEventNewPlayID, tagged as the new-game event and
     * given the master ID as well. The result goes to the stored JoinIncentiveCallback.
     */
    public void joinEventNewGame(Context context, String gameServiceID, String masterID, final WelriRiaInternal.JoinIncentiveCallback callback) {
        WelriRiaInternal.getInstance().setJoinIncentiveCallback(callback);

        Intent i = new Intent(context, WebViewSelectItemForIncentiveProgramActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        i.putExtra("eventtype", PlaypassConstant.EVENT_TYPE_NEW_GAME);
        i.putExtra("gameServiceID", gameServiceID);
        // Only the new-game flow passes a master ID to the web view; the new-ID flow sends none.
        i.putExtra("masterID", masterID);

        context.startActivity(i);
    }

    /**
     * Fetches the IP, then requests the new-game item code through getItemCodeNewGameCallService.
     * A lookup failure is reported with the localised 40000 message in front.
     */
    public void getItemCodeEventNewGame(final Context context, final String gameServiceID, final String masterID, final WelriRiaInternal.GetItemCodeCallback callback) {

        final RalvitecHttpRequest httpRequestForGetIP = new RalvitecHttpRequest(false);
        httpRequestForGetIP.sendRequest(PlaypassConstant.MIS_API_GET_IP_URL, null, new RalvitecHttpRequest.HttpRequestCallback() {
            @Override
            public void onSuccess(JsonObject response) {

                if(response.has("IP")) {
                    String ip = response.get("IP").getAsString();

                    getItemCodeNewGameCallService(context, gameServiceID, masterID, ip, callback);
                }else {
                    onFailure(response.toString());
                }
            }

            @Override
            public void onFailure(String error) {
                super.onFailure(error);

                callback.onFailure(WelriRiaInternal.getInstance().getStringFromname(context, context.getString(R.string.ralvitec_error_prefix) + "40000") + " : " + error);
            }
        });
    }

    /**
     * Signs the master ID, service ID, device UUID and date, in that order, and passes Result
     * straight to onSuccess in both modes. A response without Result reaches onFailure through the
     * catch.
     */
    public void checkMobileID(final Context context, String gameServiceID, String masterID, final WelriRiaInternal.CheckMobileIDCallback callback) {

        String uuid = WelriRiaInternal.getInstance().getDeviceUID(context);

        String date = WelriRiaInternal.getInstance().getDateTime();

        LinkedHashMap<String, String> linkedHashTreeMap = new LinkedHashMap<>();
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_MASTER_ID, masterID);
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_GAME_SERVICE_ID, gameServiceID);
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_UUID, uuid);
        // The date comes from WelriRiaInternal, the same source the login calls use.
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_DATE, date);

        String key_plaintext = WelriRiaInternal.getInstance().createRalvitecAPIKey(linkedHashTreeMap);
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_KEY, WelriRiaInternal.getInstance().ralvitec_MD5(key_plaintext));

        List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);

        String url = (SERVER_TRUE_OR_TEST ? PlaypassConstant.LINK_TRUE : PlaypassConstant.LINK_TEST) + PlaypassConstant.EVENT_NEW_GAME_CHECK_MOBILE_ID_TEST;

        if(SERVER_TRUE_OR_TEST) {

            WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
                @Override
                public void onSuccess(JsonObject response) {
                    try {
                        // Any integer Result counts as success here; the caller has to read the
                        // code to know what it means.
                        callback.onSuccess(response.get("Result").getAsInt());
                    }catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure(e.getMessage());
                    }
                }

                @Override
                public void onFailure(String error) {
                    callback.onFailure(error);
                }
            });

        }else {

            final RalvitecHttpRequest testZoneRequest = new RalvitecHttpRequest(false);
            testZoneRequest.sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
                @Override
                public void onSuccess(JsonObject response) {

                    Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Check mobile ID Success : " + response.toString());

                    try {
                        callback.onSuccess(response.get("Result").getAsInt());
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure(e.getMessage());
                    }
                }

                @Override
                public void onFailure(String error) {
                    super.onFailure(error);

                    Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Check mobile ID Failure : " + error);
                    callback.onFailure(error);
                }
            });
        }
    }

    /**
     * Same request as getItemCodeCallService with the same four signed values, sent to the
     * new-game item path. Live mode tolerates a missing Itemcode, while test mode turns its
     * absence into onFailure.
     */
    public void getItemCodeNewGameCallService (final Context context, final String gameServiceID, String masterID, String IP, final WelriRiaInternal.GetItemCodeCallback callback) {

        String uuid = WelriRiaInternal.getInstance().getDeviceUID(context);

        LinkedHashMap<String, String> linkedHashTreeMap = new LinkedHashMap<>();
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_UUID, uuid);
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_MASTER_ID, masterID);
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_IPADDRESS, IP);
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_GAME_SERVICE_ID, gameServiceID);

        String key_plaintext = WelriRiaInternal.getInstance().createRalvitecAPIKey(linkedHashTreeMap);
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_KEY, WelriRiaInternal.getInstance().ralvitec_MD5(key_plaintext));

        List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);

        String url = (SERVER_TRUE_OR_TEST ? PlaypassConstant.LINK_TRUE : PlaypassConstant.LINK_TEST) + PlaypassConstant.EVENT_GET_ITEM_CODE_NEW_GAME_TEST;

        if(SERVER_TRUE_OR_TEST) {

            WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
                @Override
                public void onSuccess(JsonObject response) {
                    try {
                        callback.onSuccess(response.get("Result").getAsInt(),
                                response.has("Itemcode") ? response.get("Itemcode").getAsString() : "",
                                response.has("EventName") ? response.get("EventName").getAsString() : "",
                                response.has("GameName") ? response.get("GameName").getAsString() : "",
                                response.has("ItemName") ? response.get("ItemName").getAsString() : "");
                    }catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure(e.getMessage());
                    }
                }

                @Override
                public void onFailure(String error) {
                    callback.onFailure(error);
                }
            });

        }else {

            final RalvitecHttpRequest testZoneRequest = new RalvitecHttpRequest(false);
            testZoneRequest.sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
                @Override
                public void onSuccess(JsonObject response) {

                    Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Get ItemCode - Success : " + response.toString());

                    try {
                        // Here too the test branch reads Itemcode without a has() check.
                        callback.onSuccess(response.get("Result").getAsInt(),
                                response.get("Itemcode").getAsString(),
                                response.has("EventName") ? response.get("EventName").getAsString() : "",
                                response.has("GameName") ? response.get("GameName").getAsString() : "",
                                response.has("ItemName") ? response.get("ItemName").getAsString() : "");
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure(e.getMessage());
                    }
                }

                @Override
                public void onFailure(String error) {
                    super.onFailure(error);

                    Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Get ItemCode - Failure : " + error);
                    callback.onFailure(error);
                }
            });
        }
    }

    /**
     * Signs only the event ID and asks whether the daily event applies. Both modes pass any Result
     * to onSuccess, and a response without Result gives onFailure("no Result").
     */
    public void checkEventDailyLucky(String eventID, final WelriRiaInternal.CheckEventDailyLuckyCallback callback) {

        LinkedHashMap<String, String> linkedHashTreeMap = new LinkedHashMap<>();

        // The event ID is stored under the key constant also used by the new-ID calls, so the
        // server sees the same parameter name.
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_EVENT_ID, eventID);

        String key_plaintext = WelriRiaInternal.getInstance().createRalvitecAPIKey(linkedHashTreeMap);
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_KEY, WelriRiaInternal.getInstance().ralvitec_MD5(key_plaintext));

        List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);

        String url = (SERVER_TRUE_OR_TEST ? PlaypassConstant.LINK_TRUE : PlaypassConstant.LINK_TEST) + PlaypassConstant.EVENT_DAILY_LUCKY_CHECK_MISSION_TEST;

        if(SERVER_TRUE_OR_TEST) {

            WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
                @Override
                public void onSuccess(JsonObject response) {
                    try {
                        if(response.has("Result")) {
                            int result = response.get("Result").getAsInt();

                            callback.onSuccess(result);
                        }else {
                            callback.onFailure("no Result");
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure(e.getMessage());
                    }
                }

                @Override
                public void onFailure(String error) {
                    callback.onFailure(error);
                }
            });

        }else {

            final RalvitecHttpRequest testZoneRequest = new RalvitecHttpRequest(false);
            testZoneRequest.sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
                @Override
                public void onSuccess(JsonObject response) {
                    try {
                        if(response.has("Result")) {
                            int result = response.get("Result").getAsInt();

                            callback.onSuccess(result);
                        }else {
                            callback.onFailure("no Result");
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure(e.getMessage());
                    }
                }

                @Override
                public void onFailure(String error) {
                    super.onFailure(error);
                    callback.onFailure(error);
                }
            });
        }
    }

    /**
     * Fetches the IP, then requests the daily-event item code with the master ID and event ID. A
     * failed lookup gets the localised 40000 message in front.
     */
    public void getItemCodeEventDailyLucky(final Context context, final String masterID, final String eventID, final WelriRiaInternal.GetItemCodeCallback callback) {

        final RalvitecHttpRequest httpRequestForGetIP = new RalvitecHttpRequest(false);
        httpRequestForGetIP.sendRequest(PlaypassConstant.MIS_API_GET_IP_URL, null, new RalvitecHttpRequest.HttpRequestCallback() {
            @Override
            public void onSuccess(JsonObject response) {

                if(response.has("IP")) {
                    String ip = response.get("IP").getAsString();

                    // The IP is passed before the event ID here, matching the parameter order of
                    // getItemCodeDailyLuckyCallService.
                    getItemCodeDailyLuckyCallService(context, masterID, ip, eventID, callback);
                }else {
                    onFailure(response.toString());
                }
            }

            @Override
            public void onFailure(String error) {
                super.onFailure(error);

                callback.onFailure(WelriRiaInternal.getInstance().getStringFromname(context, context.getString(R.string.ralvitec_error_prefix) + "40000") + " : " + error);
            }
        });
    }

    /**
     * Signs the device UUID, master ID, IP and event ID. Unlike the other item-code calls, both
     * modes here fill a missing Itemcode, EventName, GameName or ItemName with an empty string.
     */
    public void getItemCodeDailyLuckyCallService (final Context context, String masterID, String IP, final String eventID, final WelriRiaInternal.GetItemCodeCallback callback) {

        String uuid = WelriRiaInternal.getInstance().getDeviceUID(context);

        LinkedHashMap<String, String> linkedHashTreeMap = new LinkedHashMap<>();
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_UUID, uuid);
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_MASTER_ID, masterID);
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_IPADDRESS, IP);
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_EVENT_ID, eventID);

        String key_plaintext = WelriRiaInternal.getInstance().createRalvitecAPIKey(linkedHashTreeMap);
        linkedHashTreeMap.put(PlaypassConstant.EVENT_NEW_PLAYID_KEY, WelriRiaInternal.getInstance().ralvitec_MD5(key_plaintext));

        List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);

        // EVENT_GET_ITEM_CODE_DAILY_LUCKY_TEST is appended to whichever base link the mode
        // selects.
        String url = (SERVER_TRUE_OR_TEST ? PlaypassConstant.LINK_TRUE : PlaypassConstant.LINK_TEST) + PlaypassConstant.EVENT_GET_ITEM_CODE_DAILY_LUCKY_TEST;

        if(SERVER_TRUE_OR_TEST) {

            WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
                @Override
                public void onSuccess(JsonObject response) {
                    try {
                        callback.onSuccess(response.get("Result").getAsInt(),
                                response.has("Itemcode") ? response.get("Itemcode").getAsString() : "",
                                response.has("EventName") ? response.get("EventName").getAsString() : "",
                                response.has("GameName") ? response.get("GameName").getAsString() : "",
                                response.has("ItemName") ? response.get("ItemName").getAsString() : "");
                    }catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure(e.getMessage());
                    }
                }

                @Override
                public void onFailure(String error) {
                    callback.onFailure(error);
                }
            });

        }else {

            final RalvitecHttpRequest testZoneRequest = new RalvitecHttpRequest(false);
            testZoneRequest.sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
                @Override
                public void onSuccess(JsonObject response) {

                    Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Get ItemCode - Success : " + response.toString());

                    try {
                        callback.onSuccess(response.get("Result").getAsInt(),
                                response.has("Itemcode") ? response.get("Itemcode").getAsString() : "",
                                response.has("EventName") ? response.get("EventName").getAsString() : "",
                                response.has("GameName") ? response.get("GameName").getAsString() : "",
                                response.has("ItemName") ? response.get("ItemName").getAsString() : "");
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure(e.getMessage());
                    }
                }

                @Override
                public void onFailure(String error) {
                    super.onFailure(error);

                    Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Get ItemCode - Failure : " + error);
                    callback.onFailure(error);
                }
            });
        }
    }

    public String getIncentiveMessage(String reason, int resultCode) {
        return "";
    }
    //////////////////////// END NEW GAME EVENT ////////////////////////

    //////////////////////// FRIEND LIST MAIN FUNCTION ////////////////////////
    public void searchFriendByPlayID(String playID, final WelriRiaInternal.SearchFriendByPlayIDCallback callback) {

        // Finds users whose displayName equals playID exactly. It rejects the current user and any
        // user already linked to the current user in any status, with that status as the failure
        // text. Otherwise it succeeds only when the current user's own friends map has no entry
        // for the found uid. friendUID is set as a side effect for addFriendFromSearch.
        Query query = mDatabase.child("users").orderByChild("displayName").equalTo(playID);
        // keepSynced keeps this query's data cached and updated locally, so later reads can be
        // answered from the cache.
        query.keepSynced(true);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                if (snapshot.exists()) {
                    Log.d("test", "PlayID Found.");
                    // equalTo can match several users; only the first child in the result is used.
                    DataSnapshot data = snapshot.getChildren().iterator().next();

                    friendUID = data.getKey();

                    boolean canAddFriend = true;
                    final FriendUser friendUser = data.getValue(FriendUser.class);

                    friendUser.setUid(data.getKey());

                    // The comparison uses the cached user field, so a user must be signed in and
                    // cached by an earlier getCurrentUser call.
                    if (friendUID.equals(user.getUid())) {
                        callback.onFailure("You cannot add yourself as a friend.");
                        canAddFriend = false;
                    } else {
                        // Walks the found user's friends map for an entry keyed by the current
                        // uid. Its status becomes the failure text: "invited" or "request" while a
                        // request is pending, or "accept" when the two are already friends.
                        for (DataSnapshot ds : data.getChildren()) {
                            if (ds.getKey().equals("friends")) {
                                for (DataSnapshot dsChild : ds.getChildren()) {
                                    if (dsChild.getKey().equals(user.getUid())) {
                                        for (DataSnapshot dsChild2 : dsChild.getChildren()) {
                                            if (dsChild2.getKey().equals("status")) {
                                                if (!dsChild2.getValue(String.class).equals("accept")) {
                                                    callback.onFailure(dsChild2.getValue(String.class));
                                                    canAddFriend = false;
                                                } else {
                                                    callback.onFailure("accept");
                                                    canAddFriend = false;
                                                }
                                                // Only the status child matters, so the loop stops
                                                // at the first one found.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (canAddFriend) {
                        // check block friend list
                        mDatabase.keepSynced(true);
                        // The found user is checked from the current user's side. A block of
                        // "blocked" in that entry means the found user blocked the current user,
                        // and the result is reported as not found.
                        mDatabase.child("users").child(user.getUid()).child("friends").child(friendUID).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {

                                if (snapshot.exists()) {
                                    for (DataSnapshot data2 : snapshot.getChildren()) {

                                        if (data2.getKey().equals("block")) {

                                            if (data2.getValue(String.class).equals("blocked")) {
                                                callback.onFailure("PlayID Not Found.");
                                            }
                                            break;
                                        }
                                    }
                                } else {
                                    // The user counts as addable only when the current user has no
                                    // entry for them at all.
                                    callback.onSuccess(friendUser);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                callback.onFailure(databaseError.getMessage());
                            }
                        });
                    }
                } else {
                    // Resetting the uid keeps a later addFriendFromSearch with an empty uuid from
                    // reusing the previous search's uid.
                    friendUID = "";

                    callback.onFailure("PlayID Not Found.");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onFailure(databaseError.getMessage());
            }
        });
    }

    /**
     * Sends a friend request. One multi-path update writes "invited" on the sender's entry and
     * "request" on the receiver's entry, then a push notification goes to the receiver's devices.
     * An empty uuid falls back to friendUID from the last search; if both are empty, only a log
     * line is written and the callback is never called.
     */
    public void addFriendFromSearch(String uuid, final String notificationIconName, final WelriRiaInternal.AddFriendCallback callback) {

        final FirebaseUser user = getCurrentUser();

        // A non-empty uuid also overwrites friendUID, so a later call with an empty uuid targets
        // this user.
        if (!uuid.equals("")) {
            friendUID = uuid;
        }

        if (!friendUID.equals("")) {

            mDatabase.keepSynced(true);
            mDatabase.child("users").child(friendUID).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    // The friend's record supplies the online flag and push IDs; the sender's own
                    // record is read next for the notification text.
                    final User friend = snapshot.getValue(User.class);

                    mDatabase.keepSynced(true);
                    mDatabase.child("users").child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {

                            final User sender = snapshot.getValue(User.class);
                            final FriendUser senderAsFriend = snapshot.getValue(FriendUser.class);
                            senderAsFriend.setUid(user.getUid());

                            Map<String, Object> updateUserData = new HashMap<>();

                            // The sender's entry says "invited" and the receiver's says "request".
                            // getFriendRequestList and getFriendInvitedList rely on this pairing:
                            // a user whose entry about me says "invited" has sent me a request.
                            updateUserData.put("users/" + user.getUid() + "/friends/" + friendUID + "/status/", "invited");
                            updateUserData.put("users/" + user.getUid() + "/friends/" + friendUID + "/uid/", friendUID);
                            updateUserData.put("users/" + user.getUid() + "/friends/" + friendUID + "/block/", "unblock");
                            // The sender's entry copies the friend's current online flag, while
                            // the friend's entry about the sender is written as online true.
                            updateUserData.put("users/" + user.getUid() + "/friends/" + friendUID + "/online/", friend.isOnline());

                            updateUserData.put("users/" + friendUID + "/friends/" + user.getUid() + "/status/", "request");
                            updateUserData.put("users/" + friendUID + "/friends/" + user.getUid() + "/uid/", user.getUid());
                            updateUserData.put("users/" + friendUID + "/friends/" + user.getUid() + "/block/", "unblock");
                            updateUserData.put("users/" + friendUID + "/friends/" + user.getUid() + "/online/", true);

                            // This multi-path update is atomic, so both sides get their entries or
                            // neither does.
                            mDatabase.updateChildren(updateUserData, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    if (databaseError != null) {
                                        callback.onFailure(databaseError.getMessage());
                                    } else {

                                        String onesignalId = "";

                                        ArrayList<String> listOfFriendId = new ArrayList<>();
                                        // The receiver's push IDs, one per device, become the
                                        // notification's target list.
                                        if (friend.getOnesignalId() != null) {
                                            for (String deviceUID : friend.getOnesignalId().keySet()) {
                                                listOfFriendId.add(friend.getOnesignalId().get(deviceUID));
                                            }
                                        }

                                        // The sender's own push IDs are joined with commas in map
                                        // order, so {d1:a, d2:b} gives "a,b". They travel in the
                                        // data as pushNotificationId.
                                        if (sender.getOnesignalId() != null) {
                                            for (String deviceUID : sender.getOnesignalId().keySet()) {
                                                onesignalId = onesignalId + sender.getOnesignalId().get(deviceUID) + ",";
                                            }
                                        }
                                        // The trailing comma from the join is dropped; with no IDs
                                        // the string stays empty.
                                        if (onesignalId.length() > 0 && onesignalId.charAt(onesignalId.length() - 1) == ',') {
                                            onesignalId = onesignalId.substring(0, onesignalId.length() - 1);
                                        }

                                        Map<String, String> map = new HashMap<>();
                                        map.put("friendUid", friendUID);
                                        map.put("friendAvatarUrl", senderAsFriend.getPhotoURL());
                                        map.put("chatId", "");
                                        map.put("senderUid", senderAsFriend.getUid());
                                        map.put("senderName", sender.getProfile().getName());
                                        map.put("messageId", "");
                                        map.put("pushNotificationId", onesignalId);
                                        map.put("type", TYPE_NOTI_FRIEND_REQUEST);

                                        map.put("playId", sender.getDisplayName());
                                        map.put("lastActiveDate", String.valueOf(sender.getLastActiveDate()));
                                        map.put("statusMessage", sender.getProfile().getStatusMessage());
                                        map.put("phone", sender.getProfile().getPhone());

                                        try {
                                            // The payload is built as text. The message is escaped
                                            // with JSONObject.quote, the data map is rendered by
                                            // new JSONObject(map), and the ID list comes from
                                            // ArrayList.toString, which writes the IDs unquoted as
                                            // [a, b]. org.json reads single quotes and unquoted
                                            // values leniently.
                                            OneSignal.postNotification(new JSONObject("{'contents': {'en':" + JSONObject.quote(sender.getProfile().getName() + " has requested you as friend.") + "}, " +
                                                            "'small_icon': '" + notificationIconName + "', " +
                                                            "'data': " + new JSONObject(map) + ", " +
                                                            "'content_available': true, " +
                                                            "'include_player_ids': " + listOfFriendId + "}"),
                                                    null);
                                        } catch (JSONException e) {
                                            // A failure to build the notification is only printed;
                                            // the request itself was already written, so onSuccess
                                            // still follows.
                                            e.printStackTrace();
                                        }

                                        callback.onSuccess();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            callback.onFailure(databaseError.getMessage());
                        }
                    });
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    callback.onFailure(databaseError.getMessage());
                }
            });
        } else {
            Log.d("test", "not found friend PlayID, search again.");
        }
    }

    /**
     * Returns incoming requests: every user whose friends/<me>/status is "invited", each marked
     * with status "invited". An empty match still calls onSuccess with an empty list.
     */
    public void getFriendRequestList(final WelriRiaInternal.GetFriendListCallback callback) {

        final ArrayList<FriendUser> friendList = new ArrayList<>();
        friendList.clear();
        FirebaseUser user = getCurrentUser();

        Query getFriendRequestList = mDatabase
                .child("users")
                .orderByChild("friends/" + user.getUid() + "/status")
                .equalTo("invited");

        getFriendRequestList.keepSynced(true);
        getFriendRequestList.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    FriendUser friendUser = data.getValue(FriendUser.class);
                    friendUser.setUid(data.getKey());
                    friendUser.setStatus("invited");

                    friendList.add(friendUser);
                }
                callback.onSuccess(friendList);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onFailure(databaseError.getMessage());
            }
        });
    }

    /**
     * Loads each uid in list order, one read after another, tags each user with friendListType and
     * skips uids with no record. onSuccess fires once after the index passes the end. The first
     * cancelled read calls onFailure and stops the chain. For example, ["a","b"] with b missing
     * gives [a].
     */
    private void recursiveGetFriendRequestOrInvited(final String friendListType, final List<String> listFriendUID, final int index, final ArrayList<FriendUser> friendList, final WelriRiaInternal.GetFriendListCallback callback) {

        if (index >= listFriendUID.size()) {
            callback.onSuccess(friendList);
        } else {
            final int nextIndex = index + 1;

            DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("users");

            databaseReference.child(listFriendUID.get(index)).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot.exists()) {

                        FriendUser friendUser = dataSnapshot.getValue(FriendUser.class);
                        friendUser.setUid(dataSnapshot.getKey());
                        friendUser.setStatus(friendListType);

                        friendList.add(friendUser);

                        recursiveGetFriendRequestOrInvited(friendListType, listFriendUID, nextIndex, friendList, callback);
                    } else {
                        recursiveGetFriendRequestOrInvited(friendListType, listFriendUID, nextIndex, friendList, callback);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    callback.onFailure(databaseError.getMessage());
                }
            });
        }
    }

    /**
     * Returns outgoing requests: every user whose friends/<me>/status is "request", that is, users
     * the current user has sent a request to.
     */
    public void getFriendInvitedList(final WelriRiaInternal.GetFriendListCallback callback) {

        final ArrayList<FriendUser> friendList = new ArrayList<>();
        friendList.clear();
        FirebaseUser user = getCurrentUser();

        Query getFriendInvitedList = mDatabase
                .child("users")
                .orderByChild("friends/" + user.getUid() + "/status")
                .equalTo("request");

        getFriendInvitedList.keepSynced(true);
        getFriendInvitedList.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    FriendUser friendUser = data.getValue(FriendUser.class);
                    friendUser.setUid(data.getKey());
                    friendUser.setStatus("request");

                    friendList.add(friendUser);
                }
                callback.onSuccess(friendList);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onFailure(databaseError.getMessage());
            }
        });
    }

    /**
     * Takes the 20 users that come last in displayName order (limitToLast). It then drops those
     * without a display name, the current user, and anyone whose friends map already holds an
     * entry for the current user in any status. The result can therefore hold fewer than 20.
     */
    public void getFriendRecommended(final WelriRiaInternal.GetFriendListCallback callback) {
        final ArrayList<FriendUser> friendList = new ArrayList<>();
        friendList.clear();
        final FirebaseUser user = getCurrentUser();

        Query getFriendRecommendedList = mDatabase.child("users").orderByChild("displayName").limitToLast(20);
        getFriendRecommendedList.keepSynced(true);
        getFriendRecommendedList.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    boolean canAdd = true;

                    User tempUser = data.getValue(User.class);
                    // A null and an empty display name are both excluded, so only users with a
                    // play ID are recommended.
                    if (tempUser.getDisplayName() == null) {
                        canAdd = false;
                    } else if (tempUser.getDisplayName().equals("")) {
                        canAdd = false;
                    } else {
                        if (data.getKey().equals(user.getUid())) {
                            canAdd = false;
                        } else {
                            for (DataSnapshot dataChild : data.getChildren()) {
                                if (dataChild.getKey().equals("friends")) {
                                    // Any entry for the current user counts, whether pending,
                                    // accepted or blocked, so such users are never recommended.
                                    for (DataSnapshot dataChild2 : dataChild.getChildren()) {
                                        if (dataChild2.getKey().equals(user.getUid())) {
                                            canAdd = false;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (canAdd) {
                        FriendUser friendUser = data.getValue(FriendUser.class);
                        friendUser.setUid(data.getKey());
                        friendUser.setStatus("recommended");

                        friendList.add(friendUser);
                    }
                }

                callback.onSuccess(friendList);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onFailure(databaseError.getMessage());
            }
        });
    }

    // Get My Friend List
    private void recursiveGetFriend(final List<String> listFriendUID, final int index, final ArrayList<FriendUser> friendList, final WelriRiaInternal.GetFriendListCallback callback) {

        // At the end of the uid list, sorts the collected friends newest chatUpdate first, stores
        // them as the friendList field and reports them. Each earlier step reads one user and
        // keeps them when their friends map holds an accepted entry for the current user.
        if (index >= listFriendUID.size()) {

            // The comparator returns 1 when m2 is later, so later chatUpdate values sort first.
            // For example 100 and 200 end up as [200, 100], and equal values keep their relative
            // order.
            Collections.sort(friendList, new Comparator<FriendUser>() {
                @Override
                public int compare(FriendUser m1, FriendUser m2) {
                    Date date1 = new Date(m1.getChatUpdate());
                    Date date2 = new Date(m2.getChatUpdate());
                    int result = 0;
                    if (date2.after(date1)) {
                        result = 1;
                    } else if (date2.before(date1)) {
                        result = -1;
                    }
                    return result;
                }
            });

            this.friendList = friendList;
            callback.onSuccess(friendList);
        } else {
            final int nextIndex = index + 1;

            mDatabase.child("users").child(listFriendUID.get(index)).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot.exists()) {
                        FriendUser friendUser = dataSnapshot.getValue(FriendUser.class);
                        friendUser.setUid(dataSnapshot.getKey());

                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            if (ds.getKey().equals("friends")) {
                                try {

                                    // The friends value from the snapshot is a Map. Its toString
                                    // form, with = between keys and values, is read again by
                                    // org.json, which accepts = as a separator.
                                    String friendsData = ds.getValue().toString();
                                    JSONObject dataJSONObj = new JSONObject(friendsData);

                                    Iterator iteratorObj = dataJSONObj.keys();

                                    String friendKey = "";

                                    while (iteratorObj.hasNext()) {
                                        friendKey = (String) iteratorObj.next();

                                        JSONObject friendEntry = dataJSONObj.getJSONObject(friendKey);

                                        // The entry whose uid is the current user and whose status
                                        // is accept describes the friendship from the friend's
                                        // side.
                                        if(friendEntry.getString("uid").equals(user.getUid()) && friendEntry.getString("status").equals("accept")) {
                                            friendUser.setStatus(friendEntry.getString("status"));

                                            if (friendEntry.has("chatId")) {
                                                friendUser.setChatId(friendEntry.getString("chatId"));
                                            }

                                            if (friendEntry.has("badge")) {
                                                friendUser.setBadge(friendEntry.getString("badge"));
                                            } else {
                                                friendUser.setBadge("0");
                                            }
                                            if (friendEntry.has("friendBadge")) {
                                                friendUser.setFriendBadge(friendEntry.getString("friendBadge"));
                                            } else {
                                                friendUser.setFriendBadge("0");
                                            }
                                            if (friendEntry.has("block")) {
                                                friendUser.setBlock(friendEntry.getString("block"));
                                            } else {
                                                friendUser.setBlock("unblock");
                                            }
                                            if (friendEntry.has("chatUpdate")) {
                                                friendUser.setChatUpdate(friendEntry.getLong("chatUpdate"));
                                            } else {
                                                friendUser.setChatUpdate(0);
                                            }

                                            // The badge values were stored on the friend's side,
                                            // so they are swapped to present them from the current
                                            // user's side.
                                            String tempBadge = friendUser.getBadge();
                                            String tempFriendBadge = friendUser.getFriendBadge();
                                            friendUser.setBadge(tempFriendBadge);
                                            friendUser.setFriendBadge(tempBadge);

                                            // Add firend user to friend list
                                            friendList.add(friendUser);
                                            recursiveGetFriend(listFriendUID, nextIndex, friendList, callback);
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        recursiveGetFriend(listFriendUID, nextIndex, friendList, callback);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    callback.onFailure(databaseError.getMessage());
                }
            });
        }
    }

    /**
     * Rebuilds the friendList field from every user whose friends/<me>/status is accept. It keeps
     * only users with a display name whose entry about me has block "unblock", so a block by
     * either side excludes the friend. The result is sorted newest chatUpdate first. An empty
     * result still reports the cleared list.
     */
    public void getFriendList(final WelriRiaInternal.GetFriendListCallback callback) {

        final FirebaseUser user = getCurrentUser();
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference("users");

        Query getFriendList = databaseReference.orderByChild("friends/" + user.getUid() + "/status").equalTo("accept");
        getFriendList.keepSynced(true);
        getFriendList.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                Log.d("test", "test");
                // The list is cleared at the start of each result and the same list object is
                // returned every time, so a caller holding it sees it change.
                PlayPass.this.friendList.clear();

                if (dataSnapshot.getValue() != null) {

                    for (DataSnapshot data : dataSnapshot.getChildren()) {
                        for (DataSnapshot ds : data.getChildren()) {
                            if (ds.getKey().equals("friends")) {

                                String friendsData = ds.getValue().toString();
                                try {
                                    JSONObject dataJSONObj = new JSONObject(friendsData);
                                    Iterator iteratorObj = dataJSONObj.keys();
                                    String friendKey = "";
                                    while (iteratorObj.hasNext()) {
                                        friendKey = (String) iteratorObj.next();

                                        JSONObject friendEntry = dataJSONObj.getJSONObject(friendKey);

                                        // The friend's entry that names the current user holds the
                                        // chat data; blockFriend writes "block" there if the
                                        // friend blocked and "blocked" if the current user did.
                                        if(friendEntry.getString("uid").equals(user.getUid()) && friendEntry.getString("status").equals("accept")) {

                                            boolean canAddFriend = true;

                                            FriendUser friendUser = data.getValue(FriendUser.class);

                                            // Users without a display name are skipped, and their
                                            // remaining fields are left unset.
                                            if(friendUser.getDisplayName() == null) {
                                                canAddFriend = false;
                                            }else {
                                                friendUser.setUid(data.getKey());
                                                friendUser.setStatus(friendEntry.getString("status"));

                                                if (friendEntry.has("chatId")) {
                                                    friendUser.setChatId(friendEntry.getString("chatId"));
                                                }

                                                if (friendEntry.has("badge")) {
                                                    friendUser.setBadge(friendEntry.getString("badge"));
                                                } else {
                                                    friendUser.setBadge("0");
                                                }
                                                if (friendEntry.has("friendBadge")) {
                                                    friendUser.setFriendBadge(friendEntry.getString("friendBadge"));
                                                } else {
                                                    friendUser.setFriendBadge("0");
                                                }
                                                if (friendEntry.has("block")) {
                                                    friendUser.setBlock(friendEntry.getString("block"));
                                                } else {
                                                    friendUser.setBlock("unblock");
                                                }
                                                if (friendEntry.has("chatUpdate")) {
                                                    friendUser.setChatUpdate(friendEntry.getLong("chatUpdate"));
                                                } else {
                                                    friendUser.setChatUpdate(0);
                                                }
                                            }

                                            // canAddFriend is tested first, so getBlock is never
                                            // read for a skipped user whose block was not filled
                                            // in.
                                            if (canAddFriend && friendUser.getBlock().equals("unblock")) {

                                                String tempBadge = friendUser.getBadge();
                                                String tempFriendBadge = friendUser.getFriendBadge();
                                                friendUser.setBadge(tempFriendBadge);
                                                friendUser.setFriendBadge(tempBadge);

                                                // Add firend user to friend list
                                                PlayPass.this.friendList.add(friendUser);
                                            }
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }

                    Collections.sort(PlayPass.this.friendList, new Comparator<FriendUser>() {
                        @Override
                        public int compare(FriendUser m1, FriendUser m2) {
                            Date date1 = new Date(m1.getChatUpdate());
                            Date date2 = new Date(m2.getChatUpdate());
                            int result = 0;
                            if (date2.after(date1)) {
                                result = 1;
                            } else if (date2.before(date1)) {
                                result = -1;
                            }
                            return result;
                        }
                    });

                    callback.onSuccess(PlayPass.this.friendList);

                } else {
                    // With no accepted friends, the cleared field list is reported instead of a
                    // new list.
                    callback.onSuccess(PlayPass.this.friendList);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onFailure(databaseError.getMessage());
            }
        });
    }

    /**
     * Finds entries in the current user's friends map whose block is "block", meaning users the
     * current user has blocked, then loads each of those users. onSuccess fires when the list size
     * reaches the number of uids, so with three blocked users it fires after the third read.
     */
    public void getBlockFriendList(final WelriRiaInternal.GetFriendListCallback callback) {

        // The shared field is cleared at the start, so a call still in progress would see its list
        // emptied.
        this.blockFriendList.clear();
        FirebaseUser user = getCurrentUser();

        Query getBlockFriendList = mDatabase
                .child("users")
                .child(user.getUid())
                .child("friends")
                .orderByChild("block")
                .equalTo("block");

        getBlockFriendList.keepSynced(true);
        getBlockFriendList.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                if (snapshot.exists()) {
                    final ArrayList<String> listFriendUID = new ArrayList<>();

                    for (DataSnapshot data : snapshot.getChildren()) {
                        // Each friend entry stores the other user's uid in its uid child, which is
                        // what the loads below use.
                        FriendFromDB friend = data.getValue(FriendFromDB.class);
                        listFriendUID.add(friend.getUid());
                    }

                    for (int i = 0; i < listFriendUID.size(); i++) {

                        mDatabase.keepSynced(true);
                        mDatabase.child("users").child(listFriendUID.get(i)).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {

                                FriendUser friendUser = snapshot.getValue(FriendUser.class);
                                friendUser.setUid(snapshot.getKey());

                                blockFriendList.add(friendUser);

                                if (blockFriendList.size() == listFriendUID.size()) {
                                    callback.onSuccess(blockFriendList);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                callback.onFailure(databaseError.getMessage());
                            }
                        });
                    }

                } else {
                    callback.onSuccess(blockFriendList);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onFailure(databaseError.getMessage());
            }
        });
    }

    /**
     * Accepts a request. One multi-path update sets both entries to accept, gives them one new
     * chatId and sets all four badges to "0". After success it reports at once, attaches the
     * friend-list listener if none was attached, and then sends the accept notification.
     */
    public void acceptFriendRequest(final String notiIconName, final String friendRequestUid, final WelriRiaInternal.AddFriendCallback callback) {

        final FirebaseUser user = getCurrentUser();
        final String type = TYPE_NOTI_FRIEND_ACCEPT;

        // This is recorded before the write, so the listener is attached only when none had been
        // attached when this call began.
        boolean isFriendList = mFriendsRef != null;

        // push().getKey() makes a unique key locally without writing anything. Both sides share it
        // as the chat room ID under message/ and typing/.
        final String chatId = mDatabase.push().getKey();

        Map<String, Object> updateUserData = new HashMap<>();
        updateUserData.put("users/" + friendRequestUid + "/friends/" + user.getUid() + "/status/", "accept");
        updateUserData.put("users/" + user.getUid() + "/friends/" + friendRequestUid + "/status/", "accept");

        updateUserData.put("users/" + friendRequestUid + "/friends/" + user.getUid() + "/chatId/", chatId);
        updateUserData.put("users/" + user.getUid() + "/friends/" + friendRequestUid + "/chatId/", chatId);

        // Both entries start with "0" badges, so the new chat opens with no unread count on either
        // side.
        updateUserData.put("users/" + friendRequestUid + "/friends/" + user.getUid() + "/badge/", "0");
        updateUserData.put("users/" + friendRequestUid + "/friends/" + user.getUid() + "/friendBadge/", "0");

        updateUserData.put("users/" + user.getUid() + "/friends/" + friendRequestUid + "/badge/", "0");
        updateUserData.put("users/" + user.getUid() + "/friends/" + friendRequestUid + "/friendBadge/", "0");

        final boolean finalIsFriendList = isFriendList;

        mDatabase.updateChildren(updateUserData, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    callback.onFailure(databaseError.getMessage());
                } else {
                    // Success is reported before the notification reads. If those reads are
                    // cancelled, onFailure follows the earlier onSuccess.
                    callback.onSuccess();

                    // The listener object made by an earlier add-listener call is reused. The
                    // remove methods leave mFriendsRef set, so a removed listener is not
                    // reattached here.
                    if (!finalIsFriendList && friendAddEvent != null) {
                        mFriendsRef = mDatabase.child("users").child(user.getUid()).child("friends");
                        mFriendsRef.addChildEventListener(friendAddEvent);
                    }

                    mDatabase.keepSynced(true);
                    mDatabase.child("users").child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            final User sender = snapshot.getValue(User.class);
                            FriendUser senderAsFriend = snapshot.getValue(FriendUser.class);
                            senderAsFriend.setUid(user.getUid());

                            mDatabase.keepSynced(true);
                            mDatabase.child("users").child(friendRequestUid).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {
                                    // The accepted friend's push IDs become the notification's
                                    // targets.
                                    FriendUser friend = snapshot.getValue(FriendUser.class);

                                    String onesignalId = "";

                                    ArrayList<String> listOfFriendId = new ArrayList<>();
                                    if (friend.getOnesignalId() != null) {
                                        for (String deviceUID : friend.getOnesignalId().keySet()) {
                                            listOfFriendId.add(friend.getOnesignalId().get(deviceUID));
                                        }
                                    }

                                    if (sender.getOnesignalId() != null) {
                                        for (String deviceUID : sender.getOnesignalId().keySet()) {
                                            onesignalId = onesignalId + sender.getOnesignalId().get(deviceUID) + ",";
                                        }
                                    }
                                    if (onesignalId.length() > 0 && onesignalId.charAt(onesignalId.length() - 1) == ',') {
                                        onesignalId = onesignalId.substring(0, onesignalId.length() - 1);
                                    }

                                    Map<String, String> map = new HashMap<>();
                                    map.put("friendUid", friendRequestUid);
                                    map.put("friendAvatarUrl", sender.getPhotoURL());
                                    map.put("chatId", chatId);
                                    map.put("senderUid", user.getUid());
                                    map.put("senderName", sender.getProfile().getName());
                                    map.put("messageId", "");
                                    map.put("pushNotificationId", onesignalId);
                                    map.put("type", type);
                                    map.put("playId", sender.getDisplayName());
                                    map.put("lastActiveDate", String.valueOf(sender.getLastActiveDate()));
                                    map.put("statusMessage", sender.getProfile().getStatusMessage());
                                    map.put("phone", sender.getProfile().getPhone());

                                    try {
                                        OneSignal.postNotification(new JSONObject("{'contents': {'en':" + JSONObject.quote(sender.getProfile().getName() + " accepted your friend request.") + "}, " +
                                                        "'small_icon': '" + notiIconName + "', " +
                                                        "'data': " + new JSONObject(map) + ", " +
                                                        "'content_available': true,  " +
                                                        "'include_player_ids': " + listOfFriendId + "}"),
                                                null);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    callback.onFailure(databaseError.getMessage());
                                }
                            });

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            callback.onFailure(databaseError.getMessage());
                        }
                    });
                }
            }
        });
    }

    // cancel when friend request is sent and incoming
    public void cancelFriendInvitedOrRequest(String friendUID, final WelriRiaInternal.AddFriendCallback callback) {

        // Gets the current user, which must be signed in.
        FirebaseUser user = getCurrentUser();

        Map<String, Object> updateUserData = new HashMap<>();
        updateUserData.put("users/" + friendUID + "/friends/" + user.getUid(), null);
        updateUserData.put("users/" + user.getUid() + "/friends/" + friendUID, null);

        mDatabase.updateChildren(updateUserData, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    callback.onFailure(databaseError.getMessage());
                } else {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Removes both friend entries, plus the message and typing nodes for the pair's chatId, in one
     * atomic update; writing null deletes each node.
     */
    public void deleteFriend(FriendUser friendUser, final WelriRiaInternal.DeleteFriendCallback callback) {

        FirebaseUser user = getCurrentUser();

        Map<String, Object> removeFriend = new HashMap<>();

        removeFriend.put("users/" + user.getUid() + "/friends/" + friendUser.getUid(), null);
        removeFriend.put("users/" + friendUser.getUid() + "/friends/" + user.getUid(), null);

        removeFriend.put("message/" + friendUser.getChatId(), null);
        removeFriend.put("typing/" + friendUser.getChatId(), null);

        mDatabase.updateChildren(removeFriend, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    callback.onFailure(databaseError.getMessage());
                } else {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Sets block on both sides in one atomic update. The blocker's entry gets "block" and the
     * other side's entry gets "blocked", so each side can tell who blocked whom. Unblocking sets
     * both back to "unblock".
     */
    public void blockFriend(FriendUser friendUser, boolean isBlock, final WelriRiaInternal.DeleteFriendCallback callback) {

        FirebaseUser user = getCurrentUser();

        Map<String, Object> blockFriend = new HashMap<>();
        blockFriend.put("users/" + user.getUid() + "/friends/" + friendUser.getUid() + "/block/", isBlock ? "block" : "unblock");
        blockFriend.put("users/" + friendUser.getUid() + "/friends/" + user.getUid() + "/block/", isBlock ? "blocked" : "unblock");

        mDatabase.updateChildren(blockFriend, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    callback.onFailure(databaseError.getMessage());
                } else {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Attaches a child listener to the current user's friends map and keeps the friendList field
     * in step with it. When an entry changes while accepted, that user is reloaded and then
     * replaced, removed when blocked either way, or added. A removed entry drops the user. Each
     * change reports the whole sorted list, while new entries are only logged.
     */
    public void addListenerForFriendListUpdate(final WelriRiaInternal.GetFriendListCallback callback) {

        final FirebaseUser user = getCurrentUser();

        mFriendsRef = mDatabase.child("users").child(user.getUid()).child("friends");

        friendAddEvent = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.d("test", "debug");
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                boolean haveStatusAccept = false;
                String uid = "";
                String chatId = "";
                String badge = "0";
                String friendBadge = "0";
                String block = "unblock";
                long chatUpdate = 0;

                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    // A snapshot's children come sorted by key, so "status" is read before "uid"
                    // and haveStatusAccept is already set when uid is reached.
                    if (data.getKey().equals("status") && data.getValue().equals("accept")) {
                        haveStatusAccept = true;
                    } else if (data.getKey().equals("uid") && haveStatusAccept) {
                        uid = data.getValue(String.class);
                    } else if (data.getKey().equals("chatId")) {
                        chatId = data.getValue(String.class);
                    } else if (data.getKey().equals("badge")) {
                        badge = data.getValue(String.class);
                    } else if (data.getKey().equals("friendBadge")) {
                        friendBadge = data.getValue(String.class);
                    } else if (data.getKey().equals("block")) {
                        block = data.getValue(String.class);
                    } else if (data.getKey().equals("chatUpdate")) {
                        chatUpdate = data.getValue(long.class);
                    }
                }

                // An empty uid means the entry is not accepted, so changes to pending or rejected
                // entries are ignored.
                if (!uid.equals("")) {

                    // Copies are made because the inner listener can only capture effectively
                    // final variables, and these were reassigned in the loop.
                    String finalChatId = chatId;
                    String finalFriendBadge = friendBadge;
                    String finalBadge = badge;
                    String finalBlock = block;
                    long finalChatUpdate = chatUpdate;
                    mDatabase.keepSynced(true);
                    mDatabase.child("users").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            FriendUser friendUser = dataSnapshot.getValue(FriendUser.class);
                            friendUser.setUid(dataSnapshot.getKey());
                            friendUser.setStatus("accept");
                            friendUser.setChatId(finalChatId);
                            friendUser.setBadge(finalBadge);
                            friendUser.setFriendBadge(finalFriendBadge);
                            friendUser.setBlock(finalBlock);
                            friendUser.setChatUpdate(finalChatUpdate);

                            boolean canAddFriend = true;

                            for (int i = 0; i < friendList.size(); i++) {
                                if (friendList.get(i).getUid().equals(friendUser.getUid())) {
                                    // Here the block value comes from the current user's own
                                    // entry, so both "block" and "blocked" take the user out of
                                    // the list.
                                    if (friendUser.getBlock().equals("block") || friendUser.getBlock().equals("blocked")) {
                                        canAddFriend = false;
                                        friendList.remove(i);
                                    } else {
                                        canAddFriend = false;
                                        friendList.set(i, friendUser);
                                    }
                                    break;
                                }
                            }

                            // A user who is not yet in the list is added only when unblocked, so a
                            // block change never adds a blocked friend.
                            if (canAddFriend && friendUser.getBlock().equals("unblock")) {
                                friendList.add(friendUser);
                            }

                            Collections.sort(friendList, new Comparator<FriendUser>() {
                                @Override
                                public int compare(FriendUser m1, FriendUser m2) {
                                    Date date1 = new Date(m1.getChatUpdate());
                                    Date date2 = new Date(m2.getChatUpdate());
                                    int result = 0;
                                    if (date2.after(date1)) {
                                        result = 1;
                                    } else if (date2.before(date1)) {
                                        result = -1;
                                    }
                                    return result;
                                }
                            });
                            callback.onSuccess(friendList);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            callback.onFailure(databaseError.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

                // The key of a removed entry is the friend's uid.
                String uid = dataSnapshot.getKey();
                mDatabase.keepSynced(true);
                mDatabase.child("users").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        FriendUser friendUser = dataSnapshot.getValue(FriendUser.class);
                        friendUser.setUid(dataSnapshot.getKey());

                        for (int i = 0; i < friendList.size(); i++) {
                            if (friendList.get(i).getUid().equals(friendUser.getUid())) {
                                friendList.remove(i);
                                break;
                            }
                        }

                        callback.onSuccess(friendList);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        callback.onFailure(databaseError.getMessage());
                    }
                });
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                Log.d("test", "debug");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onFailure(databaseError.getMessage());
            }
        };
        mFriendsRef.addChildEventListener(friendAddEvent);
    }

    /**
     * A simpler variant that reports single users: onSuccess for an entry that changes while
     * accepted, and onRemove for a removed entry. It keeps no list. It shares mFriendsRef and
     * friendAddEvent with addListenerForFriendListUpdate, so the last one attached replaces the
     * fields, and removeListenerForFriendUpdate detaches only that one.
     */
    public void addListenerForFriendList(final WelriRiaInternal.UpdateFriendCallback callback) {

        final FirebaseUser user = getCurrentUser();

        mFriendsRef = mDatabase.child("users").child(user.getUid()).child("friends");

        friendAddEvent = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.d("test", "debug");
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                boolean haveStatusAccept = false;
                String uid = "";
                // The status check and the uid read use two separate loops, so this works whatever
                // order the children come in.
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    if (data.getKey().equals("status")) {
                        if (data.getValue().equals("accept")) {
                            haveStatusAccept = true;
                        }
                    }
                }

                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    if (data.getKey().equals("uid") && haveStatusAccept) {
                        uid = data.getValue(String.class);
                    }
                }

                if (!uid.equals("")) {
                    mDatabase.keepSynced(true);
                    mDatabase.child("users").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            FriendUser friendUser = dataSnapshot.getValue(FriendUser.class);
                            friendUser.setUid(dataSnapshot.getKey());
                            friendUser.setStatus("accept");

                            callback.onSuccess(friendUser);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            callback.onFailure(databaseError.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

                String uid = dataSnapshot.getKey();
                mDatabase.keepSynced(true);
                mDatabase.child("users").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        FriendUser friendUser = dataSnapshot.getValue(FriendUser.class);
                        friendUser.setUid(dataSnapshot.getKey());
                        callback.onRemove(friendUser);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        callback.onFailure(databaseError.getMessage());
                    }
                });
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                Log.d("test", "debug");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onFailure(databaseError.getMessage());
            }
        };
        mFriendsRef.addChildEventListener(friendAddEvent);
    }

    /**
     * Keeps two lists that belong to this listener. The request list holds incoming requests, from
     * the current user's entries with status "request". The invited list holds outgoing ones, from
     * entries with status "invited". Firebase calls onChildAdded once for each existing child when
     * the listener attaches, so both lists first fill from current data.
     */
    public void addListenerForFriendRequestOrInvitedList(final WelriRiaInternal.ListenerFriendRequestOrInvitedCallback callback) {

        final ArrayList<FriendUser> friendRequestList = new ArrayList<>();
        final ArrayList<FriendUser> friendInvitedList = new ArrayList<>();

        FirebaseUser user = getCurrentUser();
        mFriendRequestRef = mDatabase.child("users").child(user.getUid()).child("friends");
        friendRequestEvent = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                // The child's key is the other user's uid, which is loaded to build the list item.
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    if (data.getKey().equals("status") && data.getValue().equals("request")) {

                        mDatabase.keepSynced(true);
                        mDatabase.child("users").child(dataSnapshot.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                FriendUser friendUser = dataSnapshot.getValue(FriendUser.class);
                                friendUser.setUid(dataSnapshot.getKey());
                                friendUser.setStatus("request");

                                boolean canAddFriend = true;

                                // Only the request list is checked for duplicates before adding.
                                for (int i = 0; i < friendRequestList.size(); i++) {
                                    if (friendRequestList.get(i).getUid().equals(friendUser.getUid())) {
                                        canAddFriend = false;
                                        break;
                                    }
                                }
                                if (canAddFriend) {
                                    friendRequestList.add(friendUser);
                                }
                                callback.onSuccessFriendRequest(friendRequestList);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                callback.onFailure(databaseError.getMessage());
                            }
                        });
                    } else if (data.getKey().equals("status") && data.getValue().equals("invited")) {

                        mDatabase.keepSynced(true);
                        mDatabase.child("users").child(dataSnapshot.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                FriendUser friendUser = dataSnapshot.getValue(FriendUser.class);
                                friendUser.setUid(dataSnapshot.getKey());
                                friendUser.setStatus("invited");

                                friendInvitedList.add(friendUser);
                                callback.onSuccessFriendInvited(friendInvitedList);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                callback.onFailure(databaseError.getMessage());
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    // When an entry turns accept, that user leaves whichever list holds them and
                    // the changed list is reported.
                    if (data.getKey().equals("status") && data
                            .getValue().equals("accept")) {

                        mDatabase.keepSynced(true);
                        mDatabase.child("users").child(dataSnapshot.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                for (int i = 0; i < friendRequestList.size(); i++) {
                                    if (friendRequestList.get(i).getUid().equals(dataSnapshot.getKey())) {
                                        friendRequestList.remove(i);
                                        callback.onSuccessFriendRequest(friendRequestList);
                                    }
                                }
                                for (int i = 0; i < friendInvitedList.size(); i++) {
                                    if (friendInvitedList.get(i).getUid().equals(dataSnapshot.getKey())) {
                                        friendInvitedList.remove(i);
                                        callback.onSuccessFriendInvited(friendInvitedList);
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                callback.onFailure(databaseError.getMessage());
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.d("test", "debug");

                String uid = dataSnapshot.getKey();
                // The removed entry's status decides the list. "invited" means an outgoing
                // request; anything else, accept included, is treated as an incoming request.
                boolean isFriendRequest = true;

                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    if (data.getKey().equals("status")) {
                        if (data.getValue().equals("invited")) {
                            isFriendRequest = false;
                            break;
                        }
                    }
                }

                if (isFriendRequest) {
                    mDatabase.keepSynced(true);
                    mDatabase.child("users").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            FriendUser friendUser = dataSnapshot.getValue(FriendUser.class);
                            friendUser.setUid(dataSnapshot.getKey());

                            for (int i = 0; i < friendRequestList.size(); i++) {
                                if (friendRequestList.get(i).getUid().equals(friendUser.getUid())) {
                                    friendRequestList.remove(i);
                                    break;
                                }
                            }

                            callback.onSuccessFriendRequest(friendRequestList);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            callback.onFailure(databaseError.getMessage());
                        }
                    });

                } else {
                    mDatabase.keepSynced(true);
                    mDatabase.child("users").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            FriendUser friendUser = dataSnapshot.getValue(FriendUser.class);
                            friendUser.setUid(dataSnapshot.getKey());

                            for (int i = 0; i < friendInvitedList.size(); i++) {
                                if (friendInvitedList.get(i).getUid().equals(friendUser.getUid())) {
                                    friendInvitedList.remove(i);
                                    break;
                                }
                            }

                            callback.onSuccessFriendInvited(friendInvitedList);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            callback.onFailure(databaseError.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onFailure(databaseError.getMessage());
            }
        };
        mFriendRequestRef.addChildEventListener(friendRequestEvent);
    }

    /**
     * An event-style variant. It sends ADD_FRIEND with the user for each "request" or "invited"
     * entry that appears, and REMOVE_FRIEND through onSuccessFriendInvited for any removed entry,
     * whatever its status. It uses the same fields as addListenerForFriendRequestOrInvitedList, so
     * the last one attached replaces the other.
     */
    public void addListenerForFriendRequestList(final WelriRiaInternal.UpdateFriendRequestCallback callback) {

        FirebaseUser user = getCurrentUser();
        mFriendRequestRef = mDatabase.child("users").child(user.getUid()).child("friends");
        friendRequestEvent = new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    if (data.getKey().equals("status") && data.getValue().equals("request")) {

                        mDatabase.keepSynced(true);
                        mDatabase.child("users").child(dataSnapshot.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                FriendUser friendUser = dataSnapshot.getValue(FriendUser.class);
                                friendUser.setUid(dataSnapshot.getKey());
                                friendUser.setStatus("request");

                                callback.onSuccessFriendRequest(ADD_FRIEND, friendUser);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                callback.onFailure(databaseError.getMessage());
                            }
                        });
                    } else if (data.getKey().equals("status") && data.getValue().equals("invited")) {

                        mDatabase.keepSynced(true);
                        mDatabase.child("users").child(dataSnapshot.getKey()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                FriendUser friendUser = dataSnapshot.getValue(FriendUser.class);
                                friendUser.setUid(dataSnapshot.getKey());
                                friendUser.setStatus("invited");

                                callback.onSuccessFriendInvited(ADD_FRIEND, friendUser);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                callback.onFailure(databaseError.getMessage());
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.d("test", "debug");

                String uid = dataSnapshot.getKey();

                mDatabase.keepSynced(true);
                mDatabase.child("users").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        FriendUser friendUser = dataSnapshot.getValue(FriendUser.class);
                        friendUser.setUid(dataSnapshot.getKey());

                        callback.onSuccessFriendInvited(REMOVE_FRIEND, friendUser);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        callback.onFailure(databaseError.getMessage());
                    }
                });
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onFailure(databaseError.getMessage());
            }
        };
        mFriendRequestRef.addChildEventListener(friendRequestEvent);
    }

    /**
     * Detaches the listener held in friendRequestEvent. The reference is kept, so calling this
     * twice does nothing more.
     */
    public void removeListenerForFriendRequestList() {
        if (mFriendRequestRef != null) {
            mFriendRequestRef.removeEventListener(friendRequestEvent);
        }
    }

    /**
     * Detaches the friend listener last stored in friendAddEvent; either add-listener method may
     * have stored it.
     */
    public void removeListenerForFriendUpdate() {
        if (mFriendsRef != null) {
            mFriendsRef.removeEventListener(friendAddEvent);
        }
    }

    /**
     * Marks the current user online and updates lastActiveDate in seconds, in one update. With no
     * signed-in user it does nothing, and write errors are only logged.
     */
    public void setUserOnlineStatus() {

        FirebaseUser user = getCurrentUser();
        ArrayList<FriendUser> friendList = new ArrayList<>();

        if (user != null) {

            Map<String, Object> setUserOnline = new HashMap<>();
            setUserOnline.put("users/" + user.getUid() + "/online/", true);
            setUserOnline.put("users/" + user.getUid() + "/lastActiveDate/", getCurrentDateTimeInMillisecond());

            mDatabase.updateChildren(setUserOnline, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError != null) {
                        Log.d("test", databaseError.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Marks the user offline and updates lastActiveDate, in one update. It leaves preferences and
     * push IDs alone, unlike the Context overload below.
     */
    public void setUserOfflineStatus() {

        FirebaseUser user = getCurrentUser();
        ArrayList<FriendUser> friendList = new ArrayList<>();

        if (user != null) {

            Map<String, Object> setUserOnline = new HashMap<>();
            setUserOnline.put("users/" + user.getUid() + "/online/", false);
            setUserOnline.put("users/" + user.getUid() + "/lastActiveDate/", getCurrentDateTimeInMillisecond());

            mDatabase.updateChildren(setUserOnline, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError != null) {
                        Log.d("test", databaseError.getMessage());
                    }
                }
            });
        }
    }


    public void testConnectHttps() {

    }

    /**
     * This is the core of logout. It clears the stored mobile ID, the profile and all preferences
     * first, so the device is logged out locally even when the database write below fails or no
     * Firebase user exists. It then marks the user offline, updates lastActiveDate and deletes
     * this device's entry under onesignalId.
     */
    public void setUserOfflineStatus(Context context, final WelriRiaInternal.OnlineStatusCallback callbackOnline) {

        SharedPreferencesManager mySharedPreferencesManager = new SharedPreferencesManager(context);
        mySharedPreferencesManager.removeGameMobileID();
        mySharedPreferencesManager.removeProfile();
        mySharedPreferencesManager.clearSharedPreferences();

        FirebaseUser user = getCurrentUser();
        ArrayList<FriendUser> friendList = new ArrayList<>();
        String android_id = Settings.System.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        if (user != null) {
            Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "I'm setUserOfflineStatus and User not null with udid ; " + android_id);

            Map<String, Object> setUserOnline = new HashMap<>();
            setUserOnline.put("users/" + user.getUid() + "/online/", false);
            setUserOnline.put("users/" + user.getUid() + "/lastActiveDate/", getCurrentDateTimeInMillisecond());
            // Writing null deletes onesignalId/<android_id>, so pushes stop going to the push ID
            // stored under that key.
            setUserOnline.put("users/" + user.getUid() + "/onesignalId/" + android_id, null);

            mDatabase.updateChildren(setUserOnline, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError != null) {
                        callbackOnline.onFailure(databaseError.getMessage());
                    } else {

                        callbackOnline.onSuccess();
                    }
                }
            });
        } else {
            Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "I'm setUserOfflineStatus and User is null ");
            // With no Firebase user, preferences are still cleared, but the caller gets a failure,
            // and gameLogOut then signs out of Google only.
            callbackOnline.onFailure("User is null");
        }
    }

    /**
     * Reads the friend's full record and blanks onesignalId before returning it, so push IDs are
     * not handed to the caller.
     */
    public void getFriendProfile(FriendUser friendUser, final WelriRiaInternal.FriendProfileCallback callback) {

        mDatabase.keepSynced(true);
        mDatabase.child("users").child(friendUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User profile = dataSnapshot.getValue(User.class);
                profile.setOnesignalId(null);

                callback.onSuccess(profile);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onFailure(databaseError.getMessage());
            }
        });
    }

    /**
     * Reads the current user's profile name first, then writes the message and both sides' chat
     * counters in one update. Only after that succeeds does it push a notification to the friend's
     * devices. Nothing is reported back to the caller, and failures are silent.
     */
    public void sendMessage(final String message, final String notificationIconName, final FriendUser friendUser) {

        FirebaseUser user = getCurrentUser();
        final String type = TYPE_NOTI_CHAT;

        // The message key is made locally before the name is read, so the notification can send
        // the same messageId.
        final String messageId = mDatabase.child("message").child(friendUser.getChatId()).push().getKey();

        // The time is in seconds; it becomes createDate, updateDate and chatUpdate on both sides.
        long createDate = getCurrentDateTimeInMillisecond();

        mDatabase.keepSynced(true);
        mDatabase.child("users").child(user.getUid()).child("profile").child("name").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                final String name = snapshot.getValue(String.class);

                Map<String, Object> updateMessageData = new HashMap<>();

                updateMessageData.put("message/" + friendUser.getChatId() + "/" + messageId + "/chatId/", friendUser.getChatId());
                updateMessageData.put("message/" + friendUser.getChatId() + "/" + messageId + "/createDate/", createDate);
                updateMessageData.put("message/" + friendUser.getChatId() + "/" + messageId + "/message/", message);
                updateMessageData.put("message/" + friendUser.getChatId() + "/" + messageId + "/senderId", user.getUid());
                updateMessageData.put("message/" + friendUser.getChatId() + "/" + messageId + "/senderName/", name);
                // New messages start with status "Send"; the reader's side changes it to "Read".
                updateMessageData.put("message/" + friendUser.getChatId() + "/" + messageId + "/status/", "Send");
                updateMessageData.put("message/" + friendUser.getChatId() + "/" + messageId + "/updateDate/", createDate);

                // Both sides' counters for this chat take the caller-supplied
                // friendUser.getBadge(). chatUpdate on both entries becomes createDate, which
                // moves this chat to the top of the newest-first sort.
                updateMessageData.put("users/" + user.getUid() + "/friends/" + friendUser.getUid() + "/badge/", friendUser.getBadge());
                updateMessageData.put("users/" + user.getUid() + "/friends/" + friendUser.getUid() + "/chatUpdate/", createDate);

                updateMessageData.put("users/" + friendUser.getUid() + "/friends/" + user.getUid() + "/friendBadge/", friendUser.getBadge());
                updateMessageData.put("users/" + friendUser.getUid() + "/friends/" + user.getUid() + "/chatUpdate/", createDate);


                mDatabase.updateChildren(updateMessageData, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if (databaseError == null) {
                            mDatabase.keepSynced(true);
                            mDatabase.child("users").child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {

                                    final User sender = snapshot.getValue(User.class);

                                    String onesignalId = "";

                                    ArrayList<String> listOfFriendId = new ArrayList<>();
                                    // The targets come from the friendUser that was passed in, not
                                    // from a fresh read. A FriendUser with no onesignalId gives an
                                    // empty target list.
                                    if (friendUser.getOnesignalId() != null) {
                                        for (String deviceUID : friendUser.getOnesignalId().keySet()) {
                                            listOfFriendId.add(friendUser.getOnesignalId().get(deviceUID));
                                        }
                                    }

                                    if (sender.getOnesignalId() != null) {
                                        for (String deviceUID : sender.getOnesignalId().keySet()) {
                                            onesignalId = onesignalId + sender.getOnesignalId().get(deviceUID) + ",";
                                        }
                                    }
                                    if (onesignalId.length() > 0 && onesignalId.charAt(onesignalId.length() - 1) == ',') {
                                        onesignalId = onesignalId.substring(0, onesignalId.length() - 1);
                                    }

                                    Map<String, String> map = new HashMap<>();
                                    map.put("friendUid", friendUser.getUid());
                                    map.put("friendAvatarUrl", sender.getPhotoURL());
                                    map.put("chatId", friendUser.getChatId());
                                    map.put("senderUid", snapshot.getKey());
                                    map.put("senderName", sender.getProfile().getName());
                                    map.put("messageId", messageId);
                                    map.put("pushNotificationId", onesignalId);
                                    map.put("type", type);
                                    map.put("playId", sender.getDisplayName());
                                    map.put("lastActiveDate", String.valueOf(sender.getLastActiveDate()));
                                    map.put("statusMessage", sender.getProfile().getStatusMessage());
                                    map.put("phone", sender.getProfile().getPhone());

                                    try {
                                        // The message text becomes the notification body and the
                                        // sender's name its heading; both are escaped with
                                        // JSONObject.quote.
                                        OneSignal.postNotification(new JSONObject("{'contents': {'en':" + JSONObject.quote(message) + "}, " +
                                                        "'headings': {'en':" + JSONObject.quote(name) + "}, " +
                                                        "'small_icon': '" + notificationIconName + "', " +
                                                        "'data': " + new JSONObject(map) + ", " +
                                                        "'content_available': true,  " +
                                                        "'include_player_ids': " + listOfFriendId + "}"),
                                                null);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    //////////////////////// FRIEND LIST MAIN FUNCTION ////////////////////////

    //////////////////////// CHAT MESSAGE MAIN FUNCTION ////////////////////////
    public void deleteMessage(FriendUser friendUser, String messageId) {

        // Setting null deletes the message. Listeners added by addListenerForChatUpdate then get
        // onDelete for it.
        mDatabase.child("message").child(friendUser.getChatId()).child(messageId).setValue(null);
    }

    /**
     * Reads the whole chat once in key order, which for push keys is creation order. It marks each
     * message from the friend that is not yet Read as Read, with separate writes that are not
     * awaited, and returns all messages. The returned objects still hold their old status.
     */
    public void getChatMessasge(final FriendUser friendUser, final WelriRiaInternal.GetChatMessageCallback callback) {

        final ArrayList<MessageObject> arrayMessageDB = new ArrayList<>();

        mDatabase.keepSynced(true);
        mDatabase.child("message").child(friendUser.getChatId()).addListenerForSingleValueEvent(new ValueEventListener() {
            // For Get Message History

            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {

                Log.d("test", "debug");

                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    MessageObject messageObject = data.getValue(MessageObject.class);

                    messageObject.setMessageId(data.getKey());

                    // Only the friend's messages are marked Read; the current user's own messages
                    // are left for the friend's side to mark.
                    if (messageObject.getSenderId().equals(friendUser.getUid())) {
                        if (!messageObject.getStatus().equals("Read")) {
                            mDatabase.child("message").child(friendUser.getChatId()).child(messageObject.getMessageId()).child("status").setValue("Read");
                        }
                    }

                    arrayMessageDB.add(messageObject);
                }
                callback.onSuccess(arrayMessageDB);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onFailure(databaseError.getMessage());
            }
        });
    }

    /**
     * Attaches to message/<chatId>. onChildAdded also fires once for each existing message when
     * the listener attaches, so existing messages are reported too, and those from the friend are
     * marked Read with the badges reset. Status changes report through onRead and deletions
     * through onDelete. The user field must already hold the signed-in user.
     */
    public void addListenerForChatUpdate(final FriendUser friendUser, final WelriRiaInternal.ListenerChatUpdateCallback callback) {

        mChatMessageRef = mDatabase.child("message").child(friendUser.getChatId());
        chatMessageEvent = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot data, String s) {

                MessageObject messageObject = data.getValue(MessageObject.class);
                messageObject.setMessageId(data.getKey());

                if (messageObject.getSenderId().equals(friendUser.getUid())) {

                    // Every new message from the friend is marked Read as soon as it arrives,
                    // since this listener only runs while the chat is open.
                    mDatabase.child("message").child(friendUser.getChatId()).child(messageObject.getMessageId()).child("status").setValue("Read");
                    // The counter pair for this chat is reset: friendBadge on the current user's
                    // entry and badge on the friend's entry.
                    mDatabase.child("users").child(user.getUid()).child("friends").child(friendUser.getUid()).child("friendBadge").setValue("0");
                    mDatabase.child("users").child(friendUser.getUid()).child("friends").child(user.getUid()).child("badge").setValue("0");

                }

                callback.onSuccess(messageObject);
            }

            @Override
            public void onChildChanged(DataSnapshot data, String s) {

                MessageObject messageObject = data.getValue(MessageObject.class);
                messageObject.setMessageId(data.getKey());

                callback.onRead(messageObject);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                MessageObject messageObject = dataSnapshot.getValue(MessageObject.class);
                messageObject.setMessageId(dataSnapshot.getKey());

                callback.onDelete(messageObject);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onFailure(databaseError.getMessage());
            }
        };
        mChatMessageRef.addChildEventListener(chatMessageEvent);
    }

    /**
     * Writes true or false at typing/<chatId>/<myUid>. Success and failure are only logged.
     */
    public void setTypingEvent(final FriendUser friendUser, boolean isTyping) {

        FirebaseUser user = getCurrentUser();

        mDatabase
                .child("typing")
                .child(friendUser.getChatId())
                .child(user.getUid())
                .setValue(isTyping)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d("test", e.toString());
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Log.d("test", "debug");
                    }
                });
    }

    /**
     * Listens only to the friend's flag under typing/<chatId>/<friendUid>. A deleted or never-set
     * flag reads as null and is not reported.
     */
    public void addListenerForFriendTyping(final FriendUser friendUser, final WelriRiaInternal.ListenerFriendTypingCallback callback) {

        mTypingRef = mDatabase.child("typing").child(friendUser.getChatId()).child(friendUser.getUid());
        typingEvent = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getKey().equals(friendUser.getUid())) {
                    if (dataSnapshot.getValue(boolean.class) != null) {
                        callback.onSuccess(dataSnapshot.getValue(boolean.class));
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onFailure(databaseError.getMessage());
            }
        };
        // A value listener keeps firing on every change until RemoveListenerForFriendTyping
        // detaches it.
        mTypingRef.addValueEventListener(typingEvent);
    }

    /**
     * Detaches the last chat listener. mChatMessageRef keeps pointing at the old chat afterwards.
     */
    public void RemoveListenerForChatUpdate() {
        if (mChatMessageRef != null) {
            mChatMessageRef.removeEventListener(chatMessageEvent);
        }
    }

    /**
     * Detaches the last typing listener; only the one most recently stored in typingEvent is
     * removed.
     */
    public void RemoveListenerForFriendTyping() {
        if (mTypingRef != null) {
            mTypingRef.removeEventListener(typingEvent);
        }
    }

    //////////////////////// CHAT MESSAGE MAIN FUNCTION ////////////////////////

    public void signInWithGuestID(final Activity activity, String gamePartnerCode, String gameServiceID, final WelriRiaInternal.PlaypassSignInCallback callback) {

        // Signs in anonymously to Firebase, then requests a guest mobile ID through
        // guestloginwithRalvitecAPI. The completion listener is bound to the activity, so Firebase
        // drops it if the activity stops before the sign-in completes.
        try {
            if (mAuth == null) {
                mAuth = FirebaseAuth.getInstance();
            }

            mAuth.signInAnonymously().addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    Log.d("test", "signInAnonymously:onComplete:" + task.isSuccessful());

                    if (!task.isSuccessful()) {
                        Log.w(PlaypassConstant.WELRIRIA_LOGTAG, "Firebase - signInAnonymously (Failure)", task.getException());
                        Toast.makeText(activity, "Authentication failed. Please try agian.", Toast.LENGTH_SHORT).show();
                        // A failed anonymous sign-in never reaches the guest login API, so no
                        // mobile ID is stored.
                        callback.onFailure(task.getException().getMessage());
                    } else {

                        String deviceUID = WelriRiaInternal.getInstance().getDeviceUID(activity);
                        guestloginwithRalvitecAPI(activity, gamePartnerCode, gameServiceID, deviceUID, callback);
                    }
                }
            });

        } catch (Exception e) {

            e.printStackTrace();
            Toast.makeText(activity, "Authentication failed. Please try agian.", Toast.LENGTH_SHORT).show();
            callback.onFailure(e.getMessage());
        }

    }

    public interface OnGuestLoginListener {
        void onSuccess(String mobileID);

        void onFailure(String error);
    }

    /**
     * Changes the Firebase password. When Firebase requires a recent login, it re-authenticates,
     * through a sign-in dialog for EMAIL logins or a Facebook or Google token for other types, and
     * then calls itself again. The listener only hears about success; other failures are logged.
     */
    public void setUserPassword(final Activity context, final String pass, final OnSetUserPasswordListener listener) {

        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        if (user != null) {
            user.updatePassword(pass).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        Log.d("test", "User password updated.");
                        listener.onSuccess();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {

                    // Only the recent-login error starts re-authentication. Any other exception
                    // just falls through to the log line below.
                    if (e instanceof FirebaseAuthRecentLoginRequiredException) {

                        String userLogin = mSharedPreference.getUserLogIn();


                        // The login type stored at sign-in decides how to re-authenticate; EMAIL
                        // asks the user for credentials again.
                        if (userLogin.equals(EMAIL_LOGIN)) {
                            showSignInDialog(context, new OnShowSignInDialogListener() {
                                @Override
                                public void onSignIn(String username, String password) {
                                    AuthCredential credential = EmailAuthProvider.getCredential(username, password);

                                    user.reauthenticate(credential).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            Log.d("test", "User re-authenticated.");

                                            // After re-authentication the whole update is tried
                                            // again, which calls the listener on success.
                                            setUserPassword(context, pass, listener);
                                        }
                                    });
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                        } else {
                            getCredential(context, userLogin, new OnGetCredentialListener() {
                                @Override
                                public void onSuccess(final AuthCredential credential) {

                                    user.reauthenticate(credential).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            Log.d("test", "User re-authenticated.");

                                            setUserPassword(context, pass, listener);
                                        }
                                    });
                                }
                            });
                        }
                    }
                    Log.d("test", e.toString());
                }
            });
        } else {
            Log.d("test", "No user is signed in");
        }
    }

    public interface OnSetUserPasswordListener {
        void onSuccess();
    }

    /**
     * Builds a Facebook credential for FACEBOOK and a Google one for any other type. The context
     * must be an AppCompatActivity for the Google cast. Token failures are ignored, so the
     * listener may never be called.
     */
    public void getCredential(final Activity context, String userLogin, final OnGetCredentialListener listener) {

        if (userLogin.equals(PlayPass.FACEBOOK_LOGIN)) {
            getFacebookToken(context, new PlayPass.OnGetTokenListener() {
                @Override
                public void onSuccess(String token) {

                    AuthCredential credential = FacebookAuthProvider.getCredential(token);

                    listener.onSuccess(credential);
                }

                @Override
                public void onFailure(String error) {

                }
            });
        } else {
            getGoogleToken(context, (AppCompatActivity) context, new PlayPass.OnGetTokenListener() {
                @Override
                public void onSuccess(String token) {

                    AuthCredential credential = GoogleAuthProvider.getCredential(token, null);

                    listener.onSuccess(credential);
                }

                @Override
                public void onFailure(String error) {

                }
            });
        }
    }

    public interface OnGetCredentialListener {
        void onSuccess(AuthCredential credential);
    }

    //Google SignIn
    public void getGoogleToken(final Context context, final AppCompatActivity activity, final OnGetTokenListener listener) {

        // Builds a Google API client auto-managed by the activity and tries a silent sign-in for
        // an ID token for the web client ID resource. A result without an account calls this
        // method again from the start, so it keeps trying until an account appears.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getResources().getString(R.string.web_client_id_2))
                .requestEmail()
                .build();

        final GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .enableAutoManage(activity, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                    }
                })
                .build();

        // silentSignIn gives an immediate result when a cached sign-in exists, and otherwise a
        // pending one that completes in the callback below.
        OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);

        if (pendingResult.isDone()) {
            GoogleSignInAccount acc = pendingResult.get().getSignInAccount();
            if (acc != null) {
                listener.onSuccess(acc.getIdToken());
            } else {
                getGoogleToken(context, activity, listener);
            }
        } else {
            pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {

                @Override
                public void onResult(@NonNull GoogleSignInResult result) {
                    GoogleSignInAccount acc = result.getSignInAccount();
                    if (acc != null) {
                        listener.onSuccess(result.getSignInAccount().getIdToken());
                    } else {
                        getGoogleToken(context, activity, listener);
                    }
                }
            });
        }
    }

    /**
     * Starts a Facebook login with the public_profile permission and passes the resulting access
     * token to the listener. Cancel and error call nothing on the listener; an error is only
     * logged.
     */
    public void getFacebookToken(final Activity context, final OnGetTokenListener listener) {
        CallbackManager callbackManager = CallbackManager.Factory.create();

        // The login starts before the callback is registered on the next line; registration just
        // attaches the callback manager that receives the result.
        LoginManager.getInstance().logInWithReadPermissions(context, Collections.singletonList("public_profile"));
        LoginManager.getInstance().registerCallback(callbackManager
                , new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        listener.onSuccess(loginResult.getAccessToken().getToken());
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {

                        Log.d("facebook", "FacebookException : " + exception.getMessage());
                    }
                });
    }

    public interface OnGetTokenListener {
        void onSuccess(String token);

        void onFailure(String error);
    }

    /**
     * Asks Firebase to email a password reset link. Success and failure each reach the listener
     * once; the failure carries the exception text.
     */
    public void sendPasswordResetEmail(String email, final OnSendPasswordResetListener listener) {

        FirebaseAuth auth = FirebaseAuth.getInstance();

        auth.sendPasswordResetEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Log.d("test", "Email sent.");
                    listener.onSuccess();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d("test", e.toString());
                listener.onFailure(e.toString());
            }
        });
    }

    public interface OnSendPasswordResetListener {
        void onSuccess();

        void onFailure(String error);
    }

    /**
     * Shows a dialog with an email field and a password field, and passes their text unchanged to
     * onSignIn on OK, empty strings included. Cancel calls onCancel before closing the dialog.
     */
    public void showSignInDialog(Context context, final OnShowSignInDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Sign In");

        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.VERTICAL);
        final EditText inputUser = new EditText(context);
        final EditText inputPass = new EditText(context);
        inputUser.setInputType(InputType.TYPE_CLASS_TEXT);
        inputUser.setHint("Email");
        // The password variation hides the typed characters.
        inputPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        inputPass.setHint("Password");
        linear.addView(inputUser);
        linear.addView(inputPass);
        builder.setView(linear);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onSignIn(inputUser.getText().toString(), inputPass.getText().toString());
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancel();

                dialog.cancel();
            }
        });

        builder.show();
    }

    public interface OnShowSignInDialogListener {
        void onSignIn(String email, String pass);

        void onCancel();
    }

    /**
     * Returns seconds, not milliseconds, since the epoch: getTimeInMillis() / 1000, so
     * 1,500,000,000,123 ms becomes 1,500,000,000. Every lastActiveDate, chatUpdate and createDate
     * written by this class uses this value.
     */
    public long getCurrentDateTimeInMillisecond() {
        Calendar c = Calendar.getInstance();
        return c.getTimeInMillis() / 1000;
    }

    /**
     * When an email address is waiting for verification, asks the duplicate-mail check endpoint
     * about it. A Result of 14001 clears the pending address; any other Result opens
     * VerifyEmailActivity for that address. Failures are only logged and the address stays
     * pending.
     */
    public void checkEmailWaittingForVerify(final Context context) {

        if (mSharedPreference.haveEmailWaittingForVerify()) {
            Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Have Email Waitting for verify");
            final String email = mSharedPreference.getEmailWaittingForVerify();

            String url = "";
            // MIS_API_LIVE_ZONE picks the live or test registration host for the duplicate-mail
            // check.
            url = PlaypassConstant.MIS_API_LIVE_ZONE ? PlaypassConstant.MIS_API_REGISTER_LIVE_URL +
                    PlaypassConstant.MIS_API_CHECKDUPLICATE_MAIL_API : PlaypassConstant.MIS_API_REGISTER_TEST_URL +
                    PlaypassConstant.MIS_API_CHECKDUPLICATE_MAIL_API;

            LinkedHashMap<String, String> linkedHashTreeMap = new LinkedHashMap<>();
            linkedHashTreeMap.put(PlaypassConstant.EMAIL_PARAMNAME, email);

            // Only the email is sent; this call has no signature key.
            List<NameValuePair> nameValuePairs = WelriRiaInternal.getInstance().convertHashmapToListNameValuePair(linkedHashTreeMap);

            WelriRiaInternal.getInstance().getRalvitecHttpRequest().sendRequest(url, nameValuePairs, new RalvitecHttpRequest.HttpRequestCallback() {
                @Override
                public void onSuccess(JsonObject response) {
                    Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Check Verify Email with " + response.toString());
                    Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Check Verify email from API : " + response.get("Result").getAsString());
                    if (response.get("Result").getAsString().equals("14001")) {
                        mSharedPreference.removeEmailWaittingForVerify();
                    } else {
                        // There is no NEW_TASK flag here, so the context must be an activity.
                        Intent intent = new Intent(context, VerifyEmailActivity.class);
                        intent.putExtra("email", email);
                        context.startActivity(intent);
                    }
                }

                @Override
                public void onFailure(String error) {
                    super.onFailure(error);
                    Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Check Verify Email (onFailure) with " + error);
                }
            });
        }
    }

    /**
     * Returns true for every app except the one whose package name equals
     * PLAYPARKNEXT_PACKAGENAME.
     */
    public boolean isGame(Context context) {

        String appPacakename = context.getApplicationContext().getPackageName();

        return !appPacakename.equals(PlaypassConstant.PLAYPARKNEXT_PACKAGENAME) ? true : false;
    }
}
