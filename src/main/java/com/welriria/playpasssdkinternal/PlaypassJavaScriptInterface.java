/*
 * Exposes methods that script in a WebView page can call. Each method moves to the UI thread
 * through the activity, reports to the join-incentive callback held by the WelriRiaInternal
 * singleton if one is set, then finishes the activity. closeWebView always reports a cancel
 * failure. bookingItemcodeNewPlayID reports success only when its JSON result code matches the
 * mission-success constant.
 */
package com.welriria.playpasssdkinternal;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaypassJavaScriptInterface
{
	/* Instantiate the interface and set the context */
	public PlaypassJavaScriptInterface(Activity activity, WebView webView) {
		_activity = activity; // The activity calling this javascript to finish
		_webView = webView;
	}
	
	// Activity
	private Activity _activity;
	private WebView _webView;
	
	// Close webview manually
	@JavascriptInterface
	public void closeWebView() {
		// JavaScript-interface methods are called on a WebView background thread, so the callback
		// and finish are posted to the UI thread.
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// callback
				WelriRiaInternal.JoinIncentiveCallback callback = WelriRiaInternal.getInstance().getJoinIncentiveCallback();
				if(callback != null) {
					callback.onFailure("User cancelled");					
				}
				
				// The activity finishes even when no callback is registered.
				_activity.finish();
			}
		});
	}
	
	@JavascriptInterface
	public void bookingItemcodeNewPlayID(final String result) {
		Log.i(PlaypassConstant.WELRIRIA_LOGTAG, "JavascriptInterface-bookingItemcodeNewPlayID ==> result: " + result);
		
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				WelriRiaInternal.JoinIncentiveCallback callback = WelriRiaInternal.getInstance().getJoinIncentiveCallback();
				
				// This stays -1 when the JSON is malformed or lacks "result", so the callback
				// receives onFailure("result = -1").
				int errCode = -1;
				try {
					JSONObject resultObj = new JSONObject(result);
					
					if(resultObj.has("result"))
						errCode = resultObj.getInt("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if(callback != null) {
					if(errCode == PlaypassConstant.EVENT_NEW_PLAYID_CHECK_MISSION_SUCCESS)
						callback.onSuccess();
					else {
						callback.onFailure("result = " + String.valueOf(errCode));
					}
				}
					
				_activity.finish();
			}
		});
	}
}
