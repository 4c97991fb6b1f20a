package com.welriria.playpasssdkinternal;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.JsonObject;
import com.welriria.models.FriendUser;
import com.welriria.models.MessageObject;
import com.welriria.models.User;
import com.welriria.playpasssdkinternal.callback.PlaypassCallback;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Process-wide singleton holding one listener slot per feature, plus the request signing helpers.
 * Each setter replaces the previous listener, so only the latest one set for a feature receives
 * results.
 */
public class WelriRiaInternal {
	
	private static WelriRiaInternal instance;
	public static RalvitecHttpRequest _httpRequest;
	
	// Instance to the SDK
	public static WelriRiaInternal getInstance() {
		// The shared HTTP request is created only together with the first instance, so
		// _httpRequest stays null until this has run once.
		if(instance == null) {
			// Create new instance to the SDK.
			instance = new WelriRiaInternal();
			
			// Create new request with MIS.
			_httpRequest = new RalvitecHttpRequest(PlaypassConstant.MIS_API_LIVE_ZONE);
			// The timeout is set once here, and every caller shares this request object.
			_httpRequest.setTimeout(PlaypassConstant.RALVITEC_API_TIMEOUT);
		}
		
		return instance;
	}
	
	/**
	* Get the callback when user call PlaypassSignIn method.
	* @return PlaypassSignInCallback that contains the results of the method.
	 */
	public abstract static class PlaypassSignInCallback extends PlaypassCallback {
		
		/**
		 * Will be callback when authentication with Ralvitec's server has finished.
		 * 
		 * @param playId The playId of current user.
		 * @param playpassToken The token to authenticate with Ralvitec's server.
		 */
		public abstract void onSuccess(String playId, String playpassToken);
	}
	
	public PlaypassSignInCallback _mPlaypassSignInCallback;
	
	public PlaypassSignInCallback getPlaypassSignInCallback() {
		return _mPlaypassSignInCallback;
	}
	
	public void setPlaypassSignInCallback(PlaypassSignInCallback mCallback) {
		_mPlaypassSignInCallback = mCallback;
	}
	
	/**
	* Get the callback when user call SearchFriendByPlayID method.
	* @return SearchFriendByPlayIDCallback that contains the results of the method.
	 */
	public abstract static class SearchFriendByPlayIDCallback extends PlaypassCallback {
		
		/**
		 * Will be callback when searching was successful.
		 */
		public abstract void onSuccess(FriendUser mFriend);
	}	
	
	public SearchFriendByPlayIDCallback _mSearchFriendByPlayIDCallback;
	
	public SearchFriendByPlayIDCallback getSearchFriendByPlayIDCallback() {
		return _mSearchFriendByPlayIDCallback;
	}
	
	public void setSearchFriendByPlayIDCallback(SearchFriendByPlayIDCallback mCallback) {
		_mSearchFriendByPlayIDCallback = mCallback;
	}
	
	/**
	* Get the callback when user call AddFriend method.
	* @return AddFriendCallback that contains the results of the method.
	 */
	public abstract static class AddFriendCallback extends PlaypassCallback {
		
		/**
		 * Will be callback when sending or adding friend was successful.
		 */
		public abstract void onSuccess();
	}
	
	public AddFriendCallback _mAddFriendCallback;
	
	public AddFriendCallback getAddFriendCallback() {
		return _mAddFriendCallback;
	}
	
	public void setAddFriendCallback(AddFriendCallback mCallback) {
		_mAddFriendCallback = mCallback;
	}
	
	/**
	* Get the callback when user call GetFriendList method.
	* @return GetFriendListCallback that contains the results of the method.
	 */
	public abstract static class GetFriendListCallback extends PlaypassCallback {
		
		/**
		 * Will be callback when user was successfully retrieved friend list.
		 * 
		 * @param mFriendList The list holding the user's friends.
		 */
		public abstract void onSuccess(ArrayList<FriendUser> mFriendList);
	}
	
	public GetFriendListCallback _mFriendListCallback;
	
	public GetFriendListCallback getFriendListCallback() {
		return _mFriendListCallback;
	}
	
	public void setFriendListCallback(GetFriendListCallback mCallback) {
		_mFriendListCallback = mCallback;
	}
	
	/**
	* Get the callback when user call UpdateFriend method.
	* @return UpdateFriendCallback that contains the results of the method.
	 */
	public abstract static class UpdateFriendCallback extends PlaypassCallback {
		
		/**
		 * Will be callback when update friend's data was successful. 
		 * 
		 * @param mFriend friend instance that has updated in realtime from database.
		 */
		public abstract void onSuccess(FriendUser mFriend);
		
		/**
		 * Will be callback when delete friend was successful.
		 * 
		 * @param mFriend friend instance that has removed in realtime from database.
		 */
		public abstract void onRemove(FriendUser mFriend);
	}
	
	public UpdateFriendCallback _mUpdateFriendCallback;
	
	public UpdateFriendCallback getUpdateFriendCallback() {
		return _mUpdateFriendCallback;
	}
	
	public void setUpdateFriendCallback(UpdateFriendCallback mCallback) {
		_mUpdateFriendCallback = mCallback;
	}
	
	/**
	* Get the callback when user call UpdateFriendRequest method. {@linkplain UpdateFriendRequestCallback}
	* @return UpdateFriendRequestCallback that contains the results of the method.
	 */
	public abstract static class UpdateFriendRequestCallback extends PlaypassCallback {
		
		/**
		 * Will be callback when someone else accepting user's request.
		 * 
		 * @param status The current status.
		 * @param mFriend Friend instance that has updated.
		 */
		public abstract void onSuccessFriendRequest(String status, FriendUser mFriend);
		
		/**
		 * Will be callback when user accepted another friend request.
		 * 
		 * @param status The current status.
		 * @param mFriend Friend instance that has updated.
		 */
		public abstract void onSuccessFriendInvited(String status, FriendUser mFriend);
	}
	
	public UpdateFriendRequestCallback _mUpdateFriendRequestCallback;
	
	public UpdateFriendRequestCallback getUpdateFriendRequestCallback() {
		return _mUpdateFriendRequestCallback;
	}
	
	public void setUpdateFriendRequestCallback(UpdateFriendRequestCallback mCallback) {
		_mUpdateFriendRequestCallback = mCallback;
	}
	
	/**
	* Get the callback when user call ListenerFriendRequestOrInvited method. {@linkplain ListenerFriendRequestOrInvitedCallback}
	* @return ListenerFriendRequestOrInvitedCallback that contains the results of the method.
	 */
	public abstract static class ListenerFriendRequestOrInvitedCallback extends PlaypassCallback {
		
		/**
		 * Will be callback when received friend request.
		 * 
		 * @param mFriend The list which store instance of {@linkplain FriendUser}
		 */
		public abstract void onSuccessFriendRequest(ArrayList<FriendUser> mFriend);
		
		/**
		 * Will be callback when received friend invitation.
		 * 
		 * @param mFriend The list which store instance of {@linkplain FriendUser}
		 */
		public abstract void onSuccessFriendInvited(ArrayList<FriendUser> mFriend);
	}
	
	public ListenerFriendRequestOrInvitedCallback _mListenerFriendRequestOrInvitedCallback;
	
	public ListenerFriendRequestOrInvitedCallback getListenerFriendRequestOrInvitedCallback() {
		return _mListenerFriendRequestOrInvitedCallback;
	}
	
	public void setListenerFriendRequestOrInvitedCallback(ListenerFriendRequestOrInvitedCallback mCallback) {
		_mListenerFriendRequestOrInvitedCallback = mCallback;
	}
	
	/**
	* Get the callback when user call DeleteFriend method.
	* @return DeleteFriendCallback that contains the results of the method.
	 */
	public abstract static class DeleteFriendCallback extends PlaypassCallback {
		
		/**
		 * Will be callback when delete friend was successful.
		 */
		public abstract void onSuccess();
	}
	
	public DeleteFriendCallback _mDeleteFriendCallback;
	
	public DeleteFriendCallback getDeleteFriendCallback() {
		return _mDeleteFriendCallback;
	}
	
	public void setDeleteFriendCallback(DeleteFriendCallback mCallback) {
		_mDeleteFriendCallback = mCallback;
	}
	
	/**
	* Get the callback when user call OnlineStatus method.
	* @return OnlineStatusCallback that contains the results of the method.
	 */
	public abstract static class OnlineStatusCallback extends PlaypassCallback {
		
		/**
		 * Will be callback when updating user's online status was successful.
		 */
		public abstract void onSuccess();
	}
	
	public OnlineStatusCallback _mOnlineStatusCallback;
	
	public OnlineStatusCallback getOnlineStatusCallback() {
		return _mOnlineStatusCallback;
	}
	
	public void setOnlineStatusCallback(OnlineStatusCallback mCallback) {
		_mOnlineStatusCallback = mCallback;
	}
	
	/**
	* Get the callback when user call FriendProfile method. {@linkplain FriendProfileCallback}
	* @return FriendProfileCallback that contains the results of the method.
	 */
	public abstract static class FriendProfileCallback extends PlaypassCallback {
		
		/**
		 * Will be callback when getting friend's profile was successful.
		 * 
		 * @param mUser Friend's data which is instance of {@linkplain User}.
		 */
		public abstract void onSuccess(User mUser);
	}	
	
	public FriendProfileCallback _mFriendProfileCallback;
	
	public FriendProfileCallback getFriendProfileCallback() {
		return _mFriendProfileCallback;
	}
	
	public void setFriendProfileCallback(FriendProfileCallback mCallback) {
		_mFriendProfileCallback = mCallback;
	}	
	
	/**
	* Get the callback when user call GetChatMessage method. {@linkplain GetChatMessageCallback}
	* @return GetChatMessageCallback that contains the results of the method.
	 */
	public abstract static class GetChatMessageCallback extends PlaypassCallback {
		
		/**
		 * Will be callback when getting previous chat messages was successful.
		 * 
		 * @param mMessage This list store instance of previous chat message from friend.
		 */
		public abstract void onSuccess(ArrayList<MessageObject> mMessage);
	}
	
	public GetChatMessageCallback _mGetChatMessageCallback;
	
	public GetChatMessageCallback getGetChatMessageCallback() {
		return _mGetChatMessageCallback;
	}
	
	public void setGetChatMessageCallback(GetChatMessageCallback mCallback) {
		_mGetChatMessageCallback = mCallback;
	}
	
	/**
	* Get the callback when user call ListenerChatUpdate method. {@linkplain ListenerChatUpdateCallback}
	* @return ListenerChatUpdateCallback that contains the results of the method.
	 */
	public abstract static class ListenerChatUpdateCallback extends PlaypassCallback {
		
		/**
		 * Will be callback when a new message was received.
		 * 
		 * @param mMessage The new message that has received.
		 */
		public abstract void onSuccess(MessageObject mMessage);
		
		/**
		 * Will be callback when friend has read all messages.
		 * 
		 * @param mMessage The read message that has received.
		 */
		public abstract void onRead(MessageObject mMessage);
		
		/**
		 * Will be callback when message was deleted.
		 * 
		 * @param mMessage The deleted message that has received.
		 */
		public abstract void onDelete(MessageObject mMessage);
		
	}
	
	public ListenerChatUpdateCallback _mListenerChatUpdateCallback;
	
	public ListenerChatUpdateCallback getListenerChatUpdateCallback() {
		return _mListenerChatUpdateCallback;
	}
	
	public void setListenerChatUpdateCallback(ListenerChatUpdateCallback mCallback) {
		_mListenerChatUpdateCallback = mCallback;
	}
	
	/**
	* Get the callback when user call ListenerFriendTyping method. {@linkplain ListenerFriendTypingCallback}
	* @return ListenerFriendTypingCallback that contains the results of the method.
	 */
	public abstract static class ListenerFriendTypingCallback extends PlaypassCallback {
		
		/**
		 * Will be callback when friend is still typing.
		 * @param mStatus true if user is typing, otherwise false.
		 */
		public abstract void onSuccess(boolean mStatus);
		
	}	
	
	public ListenerFriendTypingCallback _mListenerFriendTypingCallback;
	
	public ListenerFriendTypingCallback getListenerFriendTypingCallback() {
		return _mListenerFriendTypingCallback;
	}
	
	public void setListenerFriendTypingCallback(ListenerFriendTypingCallback mCallback) {
		_mListenerFriendTypingCallback = mCallback;
	}
	
	/**
	* Get the callback when user call PlaypassBindAccount method.
	* @return PlaypassBindAccountCallback that contains the results of the method.
	 */
	public abstract static class PlaypassBindAccountCallback extends PlaypassCallback {
		
		/**
		 * Will be callback when binding account was successful.
		 */
		public abstract void onSuccess(String mStatus);
		
	}
	
	public PlaypassBindAccountCallback _mPlaypassBindAccountCallback;
	
	public PlaypassBindAccountCallback getPlaypassBindAccountCallback() {
		return _mPlaypassBindAccountCallback;
	}
	
	public void setPlaypassBindAccountCallback(PlaypassBindAccountCallback mCallback) {
		_mPlaypassBindAccountCallback = mCallback;
	}
	
	/**
	* Get the callback when user call QRCodeReader method.
	* @return QRCodeReaderCallback that contains the results of the method.
	 */
	public abstract static class QRCodeReaderCallback extends PlaypassCallback {
		
		/**
		 * Will be callback when scanning qrcode was successfull.
		 */
		public abstract void onSuccess(String mStatus);
	}	
	
	public QRCodeReaderCallback _mQRCodeReaderCallback;
	
	public QRCodeReaderCallback getQRCodeReaderCallback() {
		return _mQRCodeReaderCallback;
	}
	
	public void setQRCodeReaderCallback(QRCodeReaderCallback mCallback) {
		_mQRCodeReaderCallback = mCallback;
	}
	
	/**
	* Get the callback when user call ChangeCountryCallback method.
	* @return ChangeCountryCallback that contains the results of the method.
	 */
	public abstract static class ChangeCountryCallback extends PlaypassCallback {
		
		/**
		 * Will be callback when change user's country was successful.
		 */
		public abstract void onSuccess(String mStatus);
	}	
	
	public ChangeCountryCallback _mChangeCountryCallback;
	
	public ChangeCountryCallback getChangeCountryCallback() {
		return _mChangeCountryCallback;
	}
	
	public void setChangeCountryCallback(ChangeCountryCallback mCallback) {
		_mChangeCountryCallback = mCallback;
	}
	
	/**
	* Get the callback when user call JoinIncentiveCallback method. {@linkplain JoinIncentiveCallback}
	* @return JoinIncentiveCallback that contains the results of the method.
	 */
	public abstract static class JoinIncentiveCallback extends PlaypassCallback {
		
		/**
		 * Will be callback when user joining the game was successful.
		 */
		public abstract void onSuccess();
	}
	
	/**
	 * Read by PlaypassJavaScriptInterface when the web page closes or reports a result. It may be
	 * null, in which case that result reaches no listener.
	 */
	public JoinIncentiveCallback _mJoinIncentiveCallback;
	
	public JoinIncentiveCallback getJoinIncentiveCallback() {
		return _mJoinIncentiveCallback;
	}
	
	public void setJoinIncentiveCallback(JoinIncentiveCallback mCallback) {
		_mJoinIncentiveCallback = mCallback;
	}
	
	/**
	* Get the callback when user call CheckEventNewPlayID method. {@linkplain CheckEventNewPlayIDCallback}
	* @return CheckEventNewPlayIDCallback that contains the results of the method.
	 */
	public abstract static class CheckEventNewPlayIDCallback extends PlaypassCallback {
		
		/**
		 * Will be callback when checking new playid event was successful;
		 * @param mCode response code.
		 */
		public abstract void onSuccess(int mCode);
	}
	
	public CheckEventNewPlayIDCallback _mCheckEventNewPlayIDCallback;
	
	public CheckEventNewPlayIDCallback getCheckEventNewPlayIDCallback() {
		return _mCheckEventNewPlayIDCallback;
	}
	
	public void setCheckEventNewPlayIDCallback(CheckEventNewPlayIDCallback mCallback) {
		_mCheckEventNewPlayIDCallback = mCallback;
	}
	
	public abstract static class CheckEventNewGameCallback extends PlaypassCallback {
		
		/**
		 * Will be callback when checking new game event was successful;
		 * 
		 * @param mCode response code.
		 */
		public abstract void onSuccess(int mCode);
	}
	
	public abstract static class CheckEventDailyLuckyCallback extends PlaypassCallback {
		
		/**
		 * Will be callback when checking daily lucky event was successful;
		 * 
		 * @param mCode response code.
		 */
		public abstract void onSuccess(int mCode);	
	}
	
	public abstract static class GetIncentiveHistoryCallback extends PlaypassCallback {
		
		/**
		 * Will be callback when getting game history was successful.
		 * 
		 * @param mCode response code.
		 * @param mResult JsonObject holding the result.
		 */
		public abstract void onSuccess(int mCode, JsonObject mResult);
	}	
	
	public abstract static class GetItemCodeCallback extends PlaypassCallback {
		
		/**
		 * Will be callback when issuing incentive was successful.
		 * 
		 * @param mCode response code.
		 * @param mItemCode item code.
		 * @param mMobileID mobile_id.
		 * @param mIncentiveID incentive_id.
		 * @param mGameName game_name.
		 */
		public abstract void onSuccess(int mCode, String mItemCode, String mMobileID, String mIncentiveID, String mGameName);
	}
	
	public abstract static class CheckMobileIDCallback extends PlaypassCallback {
		
		/**
		 * Will be callback when checking mobile id was successful.
		 * 
		 * @param mCode response code.
		 */
		public abstract void onSuccess(int mCode);
	}
	
	/**
	 * Cryptographic http request signing methods.
	 */
	public  String ralvitec_MD5(String key) {
		String digest = "";
		
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			// Uses the platform default charset, while ralvitec_SHA256 fixes UTF-8. Non-ASCII keys
			// hash the same way in both only when the default is UTF-8.
			m.update(key.getBytes());
			byte[] digestbyte = m.digest();
			// Signum 1 reads the digest as a positive number, so no minus sign appears when the
			// first byte is 0x80 or more.
			BigInteger bi = new BigInteger(1, digestbyte);
			String hashText = bi.toString(16);
			
			// If the hashText is shorter than 32, some leading zeros were lost in the conversion.
			// Pad them back so the hash keeps its full length.
			while (hashText.length() < 32) {
				hashText = "0" + hashText;
			}
			
			digest = hashText;			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		// Empty string when MD5 is unavailable; otherwise 32 lowercase hex characters.
		return digest;
	}
	
	/**
	 * Throws instead of catching, so the caller handles a missing algorithm.
	 */
	public String ralvitec_SHA1(String key) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md;
		md = MessageDigest.getInstance("SHA-1");
		byte[] textBytes = key.getBytes();
		md.update(textBytes, 0, textBytes.length);
		byte[] sha1hash = md.digest();

		return convertToHex(sha1hash);
	}
	
	/**
	 * Gives two lowercase hex digits per byte, high nibble first, so the output is twice the input
	 * length. For example, byte 0xA5 gives "a5", and a SHA-1 digest gives 40 characters.
	 */
	private static String convertToHex(byte[] data) { 
		StringBuilder buf = new StringBuilder();
		
	    for (byte b : data) { 
	        // The mask is needed because b is sign-extended to int. For 0xA5 (-91), b >>> 4 is
	        // 0x0FFFFFFA, and masking leaves 0xA.
	        int halfbyte = (b >>> 4) & 0x0F;
	        int two_halfs = 0;
	        
	        // Runs exactly twice: first with the high nibble, then with the low nibble that is set
	        // at the end of the first pass.
	        do { 
	            buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10))); 
	            halfbyte = b & 0x0F; 
	        } while (two_halfs++ < 1);
	    } 
	    
	    return buf.toString(); 
	}
	 
	/**
	 * If SHA-256 is unavailable, the key comes back unchanged; otherwise the result is 64
	 * lowercase hex characters.
	 */
	static String ralvitec_SHA256(String key) {
		MessageDigest digest;
		String retText = key;
		
		try {
			digest = MessageDigest.getInstance("SHA-256");
		    
			byte[] hash;
			
		    // StandardCharsets needs API 19 (KITKAT). Older devices look up the same UTF-8 charset
		    // by name, so both branches give the same bytes.
		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
		    	hash = digest.digest(key.getBytes(StandardCharsets.UTF_8));
		    else
		    	hash = digest.digest(key.getBytes(Charset.forName("UTF-8")));
		    	
		    retText = convertToHex(hash);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return retText;
	}
	 
	/**
	 * Stage order matters: MD5, SHA-1, replace, MD5, SHA-256. Changing any stage changes every
	 * signature, and the receiving side must compute the same chain. When all stages succeed, the
	 * result is 64 lowercase hex characters.
	 */
	public String ralvitec_encrypt(String key) {
		
		// If a stage throws, the output of the last completed stage is returned. For example, the
		// 32-character MD5 text comes back when SHA-1 fails.
		String retText = key;
		
		try {
			retText = ralvitec_MD5(retText);
			
			Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "After MD5 : " + retText);
			
			retText = ralvitec_SHA1(retText);
			
			Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "After SHA-1 : " + retText);
			
			retText = retText.replace("+", "*");
			
			Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "After Replace + with * : " + retText);
			
			retText = ralvitec_MD5(retText);
			
			Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "After MD5 : " + retText);
			
			retText = ralvitec_SHA256(retText);
			
			Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "After SHA256 : " + retText);
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}		
		
		return retText;
	}
	
	/**
	 * This method will return MIS API Key.
	 * Get all hash map values and concat them with the secret key.
	 * @param params values to join, in order
	 * @return mis api key
	 */
	public String createRalvitecAPIKey(LinkedHashMap<String, String> params) {
		
        // With an empty map, mKey is still null at the final concatenation, so the result starts
        // with the text "null" before the separator and secret.
        String mKey = null;
        
        // Only values are used, joined in the map's insertion order; keys are ignored. For
        // example, {a=1, b=2} gives "1", separator, "2", separator, then the secret key.
        for (Map.Entry<String, String> mVal : params.entrySet()) {
          if (mKey == null)
          	mKey = mVal.getValue();
          else
          	mKey += PlaypassConstant.MIS_API_CHARACTER_SEPARATE_KEY + mVal.getValue();
        }
        
        mKey += PlaypassConstant.MIS_API_CHARACTER_SEPARATE_KEY + PlaypassConstant.MIS_API_SECRETKEY; 
        
        return mKey;			
	}
	
	/**
	 * This method will return PPFF API Key.
	 * Get all hash map values and concat them with the secret key.
	 * @param params values to join, in order
	 * @return ppff api key
	 */
	public String createPPFFAPIKey(LinkedHashMap<String, String> params) {
		
        // Same joining order and empty-map behaviour as createRalvitecAPIKey; only the trailing
        // secret differs.
        String mKey = null;
        
        for (Map.Entry<String, String> mVal : params.entrySet()) {
          if (mKey == null)
          	mKey = mVal.getValue();
          else
          	mKey += PlaypassConstant.MIS_API_CHARACTER_SEPARATE_KEY + mVal.getValue();
        }
        
        mKey += PlaypassConstant.MIS_API_CHARACTER_SEPARATE_KEY + PlaypassConstant.PPFF_SECRET_KEY; 
        
        return mKey;
	}
	
	public String getDeviceUID(Context context) {
		return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public String getDateTime() {
		// hh is the 12-hour clock (01-12), so the AM/PM marker is what tells morning from
		// afternoon. Locale.US fixes the digits and marker text, giving the shape MM/dd/yyyy
		// hh:mm:ss PM.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
		String dateTime_str = sdf.format(new Date());
		
		// Turns a dotted marker into the two-letter AM/PM form; at most one branch runs.
		if (dateTime_str.contains("p.m.")) {
			dateTime_str = dateTime_str.replace("p.m.", "PM");
		} else if (dateTime_str.contains("a.m.")) {
			dateTime_str = dateTime_str.replace("a.m.", "AM");
		}
		
		return dateTime_str;
	}
	
	public String getStringFromname(Context context, String name) {
		
		String retString = "";
		
		try {
			String package_name = context.getPackageName();
			// getIdentifier returns 0 for an unknown name. getString(0) then throws, and the catch
			// leaves the empty string.
			int resId = context.getResources().getIdentifier(name, "string", package_name);
			retString = context.getResources().getString(resId);
		} catch (Exception e) {
			
		}
		
		return retString;
	}
	
	public String getMillisecondString() {
		
		// Epoch milliseconds as a plain decimal string.
		long millisecond = System.currentTimeMillis();
		
		return String.valueOf(millisecond);
	}
	
	public List<NameValuePair> convertHashmapToListNameValuePair(HashMap<String, String> hashMap) {
		// Pair order follows the map's iteration order, so pass a LinkedHashMap to keep insertion
		// order. Keys are unique because the map has already merged duplicates.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(hashMap.size());
		
		for(Map.Entry<String, String> entry : hashMap.entrySet()) {
			nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		
		return nameValuePairs;
	}
	
	/**
	 * Returns the static shared request, which is null if getInstance has never been called.
	 */
	public RalvitecHttpRequest getRalvitecHttpRequest() {
		return _httpRequest;
	}
}
