/*
 * Static entry points that Unity calls on Android. init must run first to capture
 * UnityPlayer.currentActivity and the name of the Unity object to notify, because the other
 * methods pass that stored activity to the PlayPass singleton. Results come back asynchronously
 * through three static callback objects, each forwarding a fixed method name and a string payload
 * to UnitySendMessage. Login popup and sign-in share one callback, while logout reuses the same
 * login-popup message names, so Unity can tell a logout success apart only by its fixed text.
 */
package com.welriria.android;

import android.app.Activity;
import android.util.Log;

import com.welriria.playpasssdkinternal.WelriRiaInternal;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/*
 * This class is used to communicate between Unity SDK and Android SDK
 */

public class WelriRiaUnityBridge extends UnityPlayerActivity {

    /**
     * Captured once in init; later calls use this stored activity even if Unity's current activity
     * has changed since.
     */
    private static Activity currentActivity;
    /**
     * Target of every UnitySendMessage call; null until init runs.
     */
    private static String gameObjectName;

    // Unity methods notified through messages
    private static final String ON_REQUEST_GAME_LOGIN_POPUP_SUCCESS_CALLBACK = "OnRequestGameLoginPopupSuccess";
    /**
     * Failure counterpart; the logout callback sends it too.
     */
    private static final String ON_REQUEST_GAME_LOGIN_POPUP_FAILURE_CALLBACK = "OnRequestGameLoginPopupFailure";

    /**
     * Sent only by the bind-account callback.
     */
    private static final String ON_REQUEST_BIND_ACCOUNT_SUCCESS_CALLBACK = "OnRequestBindAccountSuccess";
    private static final String ON_REQUEST_BIND_ACCOUNT_FAILURE_CALLBACK = "OnRequestBindAccountFailure";


    /**
     * Calling init again replaces both the activity and the target object for all later calls and
     * callbacks.
     */
    public static void init(String gameObjectName){
        /*
            gameObjectName is the Unity object that receives the callback messages
         */
        currentActivity = UnityPlayer.currentActivity;
        WelriRiaUnityBridge.gameObjectName = gameObjectName;
    }

    public static void initPlayPass(){
        Log.d("WelriRiaUnity", "initPlayPass @ Bridge");
        PlayPass.getInstance().initPlayPass(currentActivity);
    }

    /**
     * The gameLoginPopup and signInWithRalvitecApp calls share one callback, so Unity gets the
     * same success and failure messages from both.
     */
    public static void gameLoginPopup(String partnerCode,
                                      String serviceID,
                                      String gameCode,
                                      String gamePackageName){

        Log.d("WelriRiaUnity", "gameLoginPopup @ Bridge");
        PlayPass.getInstance().gameLoginPopup(currentActivity,
                partnerCode,
                serviceID,
                gameCode,
                gamePackageName,
                signInWithRalvitecCallback);
    }

    /**
     * Logout results reuse the login-popup message names, with "Log out Success!!!" as the success
     * payload.
     */
    public static void gameLogOut() {
        Log.d("WelriRiaUnity", "gameLogOut @ Bridge");
        PlayPass.getInstance().gameLogOut(currentActivity, onlineStatusCallback);
    }

    public static void signInWithRalvitecApp(String partnerCode, String serviceID, String gameCode, String gamePackageName){
        Log.d("WelriRiaUnity", "signInWithRalvitecApp @ Bridge");
        PlayPass.getInstance().signInWithRalvitecApp(currentActivity, partnerCode, serviceID, gameCode, gamePackageName, signInWithRalvitecCallback);
    }

    /**
     * Uses the bind callback, the only one that sends the bind-account message names.
     */
    public static void bindingAccount(String serviceID, String gamePackageName){
        Log.d("WelriRiaUnity", "bindingAccount @ Bridge");
        PlayPass.getInstance().bindingAccount(currentActivity, serviceID, gamePackageName, playpassBindAccountCallback);
    }

    /**
     * Synchronous: the value returns straight to Unity instead of through a message.
     */
    public static String getLogintypeID(){
        Log.d("WelriRiaUnity", "getLogintypeID @ Bridge");
        return PlayPass.getInstance().getIDType();
    }

    public static void setGuestIDEnable(boolean isEnable){
        Log.d("WelriRiaUnity", "setGuestIDEnable @ Bridge");
        PlayPass.getInstance().setGuestIDEnable(isEnable);
    }

    /**
     * Synchronous like getLogintypeID, and checked against the activity stored by init.
     */
    public static boolean isLoggedIn(){
        Log.d("WelriRiaUnity", "isLogin @ Bridge");
        return PlayPass.getInstance().isLoggedIn(currentActivity);
    }

    /**
     * ============================SIGN IN / BIND CALLBACK===========================
     */

    static WelriRiaInternal.PlaypassSignInCallback signInWithRalvitecCallback = new WelriRiaInternal.PlaypassSignInCallback() {
        @Override
        public void onSuccess(String userID, String message) {
            // Only userID reaches Unity; the message argument is dropped.
            UnityPlayer.UnitySendMessage(gameObjectName, ON_REQUEST_GAME_LOGIN_POPUP_SUCCESS_CALLBACK, userID);
        }

        @Override
        public void onFailure(String message) {
            // The base handler runs first, then Unity receives the failure text.
            super.onFailure(message);
            UnityPlayer.UnitySendMessage(gameObjectName, ON_REQUEST_GAME_LOGIN_POPUP_FAILURE_CALLBACK, message);
        }
    };

    static WelriRiaInternal.PlaypassBindAccountCallback playpassBindAccountCallback = new WelriRiaInternal.PlaypassBindAccountCallback() {
        @Override
        public void onSuccess(String data) {
            // The bind result string is passed to Unity unchanged.
            UnityPlayer.UnitySendMessage(gameObjectName, ON_REQUEST_BIND_ACCOUNT_SUCCESS_CALLBACK, data);
        }

        @Override
        public void onFailure(String data) {
            super.onFailure(data);
            UnityPlayer.UnitySendMessage(gameObjectName, ON_REQUEST_BIND_ACCOUNT_FAILURE_CALLBACK, data);
        }
    };

    /**
     * ============================LOG OUT CALLBACK===========================
     */

    static WelriRiaInternal.OnlineStatusCallback onlineStatusCallback = new WelriRiaInternal.OnlineStatusCallback() {
        @Override
        public void onSuccess() {
            UnityPlayer.UnitySendMessage(gameObjectName, ON_REQUEST_GAME_LOGIN_POPUP_SUCCESS_CALLBACK, "Log out Success!!!");
        }

        @Override
        public void onFailure(String data) {
            super.onFailure(data);
            UnityPlayer.UnitySendMessage(gameObjectName, ON_REQUEST_GAME_LOGIN_POPUP_FAILURE_CALLBACK, data);
        }
    };
}
