/*
 * Keeps one user's session data in a single private SharedPreferences file: login method, email,
 * password, game mobile ID, selected country and language, a flag for showing the create-PlayID
 * screen, an email awaiting verification, the set of linked account types, and a JSON-encoded User
 * profile. Every accessor reaches that file through getSharedPreferences with the Context given at
 * construction, so the file is the only state the methods share. The setters that return a value
 * write with commit and then read the key back, so the caller gets what is actually stored. String
 * getters return "" for a missing key, except the mobile ID and verification email getters, which
 * return null.
 */
package com.welriria.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.google.gson.Gson;
import com.welriria.models.User;
import com.welriria.playpasssdkinternal.PlaypassConstant;

import java.util.HashSet;
import java.util.Iterator;

public class SharedPreferencesManager {

    /**
     * Used for every lookup, so it must stay usable for as long as this manager is.
     */
    private Context mContext;

    // User Pref
    private final static String PREFS_USER_DATA = "PLAYPASSSHAREDPRE";
    /**
     * Holds the login method string, such as "EMAIL", "FACEBOOK", "GOOGLE" or "GUEST" as written
     * and compared by the social link screen.
     */
    private final static String PREFS_USER_LOG_IN = "USERLOGIN";

    private static final String PREFS_USER_EMAIL = "USEREMAIL";
    private static final String PREFS_USER_PASSWORD = "USERPASSWORD";
    private static final String PREFS_MOBILE_ID = "GAMEMOBILEID";

    /**
     * The profile is stored as a one-element string set that holds the JSON text, not as a plain
     * string; getProfile depends on that shape.
     */
    private static final String PREFS_USER_PROFILE = "USERPROFILE";

    /**
     * Holds a string set of linked account types such as "EMAIL", "FACEBOOK" or "GOOGLE".
     */
    private static final String PREFS_LINK_ACCOUNT = "LINKACCOUNT";

    private static final String PREFS_LANGUAGE_SELECTED_ID = "LANGUAGESELECTEDID";
    private static final String PREFS_COUNTRY_SELECTED_ID = "COUNTRYSELECTEDID";

    private static final String PREFS_SHOW_CREATE_PLAYID = "ISSHOWCREATEPLAYID";

    /**
     * Only the presence of this key is tested by haveEmailWaittingForVerify.
     */
    private static final String PREFS_EMAIL_WAITTING_VERIFY = "EMAILWAITTINGVERIFY";

    /**
     * Constructor
     *
     * @param context
     */
    public SharedPreferencesManager(Context context){
        mContext = context;
    }

    /**
     * Get SharedPreferences Editor.
     * @return Editor.
     */
    public Editor getEditor(){
        // Get shared preferences object.
        SharedPreferences sharedPref = getSharedPreferences();
        // Return editor object.
        return sharedPref.edit();
    }

    /**
     * Get shared preference object.
     * @return
     */
    public SharedPreferences getSharedPreferences(){
        // Get Shared Preferences.
        return mContext.getSharedPreferences(
                PREFS_USER_DATA,
                Context.MODE_PRIVATE);
    }

    /**
     * To clear shared prefs.
     */
    public void clearSharedPreferences(){
        // clear removes every key in this file, the profile and link set included, and commit
        // writes it synchronously.
        Editor editor = getEditor();
        editor.clear();
        editor.commit();
    }

    /**
     * Get the user login method.
     * @return logged in type, empty if not set.
     */
    public String getUserLogIn() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        // A missing key and a stored "" both come back as "".
        return (sharedPreferences.contains(PREFS_USER_LOG_IN)
                ? sharedPreferences.getString(PREFS_USER_LOG_IN, "")
                : "");
    }
    /**
     * Passing null to putString removes the key, so the read-back then returns "".
     */
    public String setUserLogIn(String user) {
        Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "I'm : setUserLogIn : " + user);

        Editor editor = getEditor();
        editor.putString(PREFS_USER_LOG_IN, user);
        editor.commit();
        return getUserLogIn();
    }


    /**
     * Get the user email.
     * @return Email, empty if not set.
     */
    public String getUserEmail() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        return (sharedPreferences.contains(PREFS_USER_EMAIL))
                ? sharedPreferences.getString(PREFS_USER_EMAIL, "")
                : "";
    }
    public String setUserEmail(String userEmail){
        Editor editor = getEditor();
        editor.putString(PREFS_USER_EMAIL, userEmail);
        editor.commit();
        return getUserEmail();
    }

    /**
     * Get the user password.
     * @return Password, empty if not set.
     */
    public String getUserPassword() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        return (sharedPreferences.contains(PREFS_USER_PASSWORD))
                ? sharedPreferences.getString(PREFS_USER_PASSWORD, "")
                : "";
    }
    public String setUserPassword(String userPassword){
        Editor editor = getEditor();
        editor.putString(PREFS_USER_PASSWORD, userPassword);
        editor.commit();
        return getUserPassword();
    }

    /**
     * Get link account.
     * @return HashSet
     */
    public HashSet<String> getLinkAccount() {
        // Returns null when no account has ever been linked; callers must check for that.
        return (HashSet<String>) getSharedPreferences().getStringSet(PREFS_LINK_ACCOUNT,null);
    }

    /**
     *Add link account
     * @param linkAccount
     */
    public void setLinkAcount(String linkAccount){
        // Adds one type to the link set. If the value is already present, it returns early without
        // writing. For example, linking "FACEBOOK" twice leaves the set unchanged.
        Editor editor = getEditor();
        HashSet<String> tempLinkAccount = getLinkAccount();
        if(tempLinkAccount != null){
            Iterator iterator = tempLinkAccount.iterator();
            while(iterator.hasNext()){
                String tempData = (String)iterator.next();
                if(tempData.equals(linkAccount)){
                    return;
                }
            }
        }else {
            // The first link creates the set.
            tempLinkAccount = new HashSet<>();
        }
        tempLinkAccount.add(linkAccount);

        // The key is removed and committed first, and then the updated set is put and committed,
        // so the file ends with the new set under the key.
        editor.remove(PREFS_LINK_ACCOUNT);
        editor.commit();
        editor.putStringSet(PREFS_LINK_ACCOUNT,tempLinkAccount);
        editor.commit();
    }
    /**
     *Remove link account.
     * @param linkAccount
     */
    public void removeLinkAccount(String linkAccount) {
        // Removes the first entry equal to linkAccount and rewrites the set. If nothing matches,
        // the same set is written back unchanged.
        Editor editor = getEditor();
        HashSet<String> tempLinkAccount = getLinkAccount();
        // Iterates the stored set directly, so a link set must already exist.
        Iterator iterator = tempLinkAccount.iterator();
        while(iterator.hasNext()){
            String tempData = (String)iterator.next();
            if(tempData.equals(linkAccount)){
                tempLinkAccount.remove(tempData);
                // Leaving the loop right after the removal keeps the iterator from advancing over
                // a set changed under it.
                break;
            }
        }

        editor.remove(PREFS_LINK_ACCOUNT);
        editor.commit();
        editor.putStringSet(PREFS_LINK_ACCOUNT,tempLinkAccount);
        editor.commit();
    }

    /**
     *Get profile
     */
    public User getProfile(){
        // Returns null when no profile has been stored.
        User user = null;
        SharedPreferences sharedPreferences = getSharedPreferences();
        if(sharedPreferences.contains(PREFS_USER_PROFILE)) {
            HashSet<String> userHashSet = (HashSet<String>) sharedPreferences.getStringSet(PREFS_USER_PROFILE, null);
            // The set's toString wraps its single element in brackets. For example, a stored
            // {"a":1} reads as "[{"a":1}]", and deleting the first and last characters gives back
            // {"a":1} for Gson. This only works because setProfile always stores exactly one
            // element.
            String userString = userHashSet.toString();
            StringBuilder sb = new StringBuilder(userString);
            sb.deleteCharAt(0);
            sb.deleteCharAt(sb.length() - 1);
            userString = sb.toString();
            Gson gson = new Gson();

            user = gson.fromJson(userString, User.class);
        }
        return user;
    }

    /**
     *Add profile.
     * @param user
     */
    public void setProfile(User user) {
        Editor editor = getEditor();
        Gson gson = new Gson();
        // Serializes the whole User with Gson and wraps it in a fresh one-element set in the shape
        // getProfile expects.
        String jsonString = gson.toJson(user);
        HashSet<String> tempUserProfile = new HashSet<>();
        tempUserProfile.add(jsonString);

        // Removing and committing before the put ensures the new set replaces any previous
        // profile.
        editor.remove(PREFS_USER_PROFILE);
        editor.commit();
        editor.putStringSet(PREFS_USER_PROFILE,tempUserProfile);
        editor.commit();
    }

    /**
     *Remove profile.
     */
    public void removeProfile() {
        Editor editor = getEditor();
        editor.remove(PREFS_USER_PROFILE);
        // apply updates memory at once and writes to disk in the background, unlike the commit
        // used by the setters.
        editor.apply();
    }

    /**
     *Get show create playid
     */
    public boolean getShowCreatePlayID(){
        SharedPreferences sharedPreferences = getSharedPreferences();
        // Reads as false when the flag was never set.
        return (sharedPreferences.contains(PREFS_SHOW_CREATE_PLAYID) && sharedPreferences.getBoolean(PREFS_SHOW_CREATE_PLAYID, false));
    }

    /**
     *Set show create playid
     */
    public boolean setShowCreatePlayID(boolean isShow) {
        Editor editor = getEditor();
        // The stored boolean is read back and returned.
        editor.putBoolean(PREFS_SHOW_CREATE_PLAYID, isShow);
        editor.commit();
        return getShowCreatePlayID();
    }

    /**
     * Get the selected country.
     * @return Id
     */
    public String getCountrySelectedID() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        return (sharedPreferences.contains(PREFS_COUNTRY_SELECTED_ID))
                ? sharedPreferences.getString(PREFS_COUNTRY_SELECTED_ID, "")
                : "";
    }
    /**
     * Stores the country ID and returns it as read from the file.
     */
    public String setCountrySelectedID(String countryID){
        Editor editor = getEditor();
        editor.putString(PREFS_COUNTRY_SELECTED_ID, countryID);
        editor.commit();
        return getCountrySelectedID();
    }

    /**
     * Get the selected language.
     * @return Id
     */
    public String getLanguageSelectedID() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        return (sharedPreferences.contains(PREFS_LANGUAGE_SELECTED_ID))
                ? sharedPreferences.getString(PREFS_LANGUAGE_SELECTED_ID, "")
                : "";
    }
    /**
     * Stores the given value under the language key, whatever the parameter is called, and returns
     * the stored value.
     */
    public String setLanguageSelectedID(String countryID){
        Editor editor = getEditor();
        editor.putString(PREFS_LANGUAGE_SELECTED_ID, countryID);
        editor.commit();
        return getLanguageSelectedID();
    }

    /**
     * Set MobileID.
     * @param mobileID , Mobile ID from game
     */
    public void setGameMobileID(String mobileID) {
        // Unlike the other string setters, this one returns nothing and does not read back.
        Editor editor = getEditor();
        editor.putString(PREFS_MOBILE_ID, mobileID);
        editor.commit();
    }

    /**
     * Get MobileID
     * @return Mobile ID, null if not set
     */

    public String getGameMobileID() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        // Returns null rather than "" for a missing key.
        return sharedPreferences.contains(PREFS_MOBILE_ID)
                ? sharedPreferences.getString(PREFS_MOBILE_ID,null)
                : null;
    }


    /**
     * Remove Mobile ID
     */

    public void removeGameMobileID() {
        Editor editor = getEditor();
        editor.remove(PREFS_MOBILE_ID);
        // Written with apply, so the removal is visible at once and persisted in the background.
        editor.apply();
    }

    /**
     * Set Email Waitting For Verify.
     */
    public void setEmailWaittingForVerify(String userEmail) {
        // Stores the address and logs it under the SDK log tag.
        Editor editor = getEditor();
        editor.putString(PREFS_EMAIL_WAITTING_VERIFY, userEmail);
        editor.commit();

        Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Set Email Waiting for Verify : " + userEmail);
    }

    /**
     * Get Email Waitting For Verify.
     * @return Email, null if not set
     */

    public String getEmailWaittingForVerify() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        // Returns null rather than "" for a missing key.
        return sharedPreferences.contains(PREFS_EMAIL_WAITTING_VERIFY)
                ? sharedPreferences.getString(PREFS_EMAIL_WAITTING_VERIFY,null)
                : null;
    }


    /**
     * Remove Email Waitting For Verify
     */

    public void removeEmailWaittingForVerify() {
        // Edits the file only when the key exists, so calling this with nothing pending does
        // nothing.
        if(haveEmailWaittingForVerify()) {
            Editor editor = getEditor();
            editor.remove(PREFS_EMAIL_WAITTING_VERIFY);
            editor.apply();
        }
    }

    /**
     * Get Have Email Waitting For Verify
     */
    public boolean haveEmailWaittingForVerify() {
        SharedPreferences sharedPreferences = getSharedPreferences();
        // Presence is all that counts, so a stored empty string still reports true.
        return sharedPreferences.contains(PREFS_EMAIL_WAITTING_VERIFY);
    }
}
