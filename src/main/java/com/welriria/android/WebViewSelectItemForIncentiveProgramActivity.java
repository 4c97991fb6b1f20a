/*
 * Loads a signed web page in a WebView and reports cancellation or failure to the join-incentive
 * callback held by WelriRiaInternal. onCreate reads the event type, master ID and game service ID
 * from the intent extras, then initWebView sets up the view and initData builds the page URL. The
 * URL is finished only after an asynchronous IP lookup succeeds: the query parameters are
 * appended, a key is built from the same values in the same order, hashed with ralvitec_MD5 and
 * appended, and startAction loads the result. During each load a progress dialog and a timeout
 * timer run, and the shared flags _isLoadingFinished and _isRedirect decide when a load, redirects
 * included, has truly ended so both can be stopped.
 */
package com.welriria.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.welriria.playpasssdkinternal.RalvitecHttpRequest;
import com.welriria.playpasssdkinternal.PlaypassConstant;
import com.welriria.playpasssdkinternal.PlaypassJavaScriptInterface;
import com.welriria.playpasssdkinternal.WelriRiaInternal;

import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class WebViewSelectItemForIncentiveProgramActivity extends Activity {

	/**
	 * Picks the LINK_TRUE or LINK_TEST base in initData.
	 */
	private boolean SERVER_TRUE_OR_TEST = PlaypassConstant.SERVER_TRUE_OR_TEST;
	private Timer _timer;
	/**
	 * Overwritten in initData before any load, then extended in the IP callback, so it is only
	 * complete when startAction runs.
	 */
	private String _url = PlaypassConstant.EVENT_NEW_PLAYID_TEST;
	private WebView _webView;
	/**
	 * Starts true so no timeout fires before the first page; onPageStarted and
	 * shouldOverrideUrlLoading set it false.
	 */
	private boolean _isLoadingFinished = true;
	/**
	 * Set when a new URL is requested while a page is still loading, so the next onPageFinished is
	 * treated as the end of one redirect hop, not of the whole load.
	 */
	private boolean _isRedirect = false;
	private ProgressDialog _progressDialog;
	private int _eventtype;
	private String _masterID;
	private String _gameServiceID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_new_playid_layout);

		
		// a recreated screen keeps its intent, so the extras are read on every create
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// When extras are absent these keep 0 and null, and string concatenation then writes
			// them into the URL as "0" and "null".
			_eventtype = extras.getInt("eventtype");
			_masterID = extras.getString("masterID");
			_gameServiceID = extras.getString("gameServiceID");
		}
		

		ImageButton closeButton = (ImageButton) findViewById(R.id.close_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The close button reports "user cancel" to the callback, if one is registered,
				// before closing.
				WelriRiaInternal.JoinIncentiveCallback callback = WelriRiaInternal
						.getInstance().getJoinIncentiveCallback();
				if (callback != null) {
					callback.onFailure("user cancel");
				}

				finish();

			}
		});

		final TextView titleTextView = (TextView) findViewById(R.id.action_bar_title_text_view);
		titleTextView.setText(getIntent().getExtras().getString("title", ""));

		initWebView();
		initData();

	}

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	private void initWebView() {

		_webView = (WebView) findViewById(R.id.web_view);
		PlaypassJavaScriptInterface jsInterface = new PlaypassJavaScriptInterface(
				this, _webView);
		_webView.addJavascriptInterface(jsInterface,
				PlaypassConstant.JS_INTERFACE_NAME);

		_webView.setWebViewClient(new WebViewClientAdapter());
		_webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		_webView.setInitialScale(1);
		_webView.setWebChromeClient(new WebChromeClient());

		WebSettings webviewSettings = _webView.getSettings();

		webviewSettings.setJavaScriptEnabled(true);
		webviewSettings.setAppCacheEnabled(false);
		// Every load goes to the network instead of the cache.
		webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webviewSettings.setLoadWithOverviewMode(true);
		webviewSettings.setUseWideViewPort(true);
		webviewSettings.setDomStorageEnabled(true);

	}

	private void initData() {
		// select item

		_url = (SERVER_TRUE_OR_TEST ? PlaypassConstant.LINK_TRUE
				: PlaypassConstant.LINK_TEST)
				+ PlaypassConstant.EVENT_NEW_PLAYID_TEST;

		final String uuid = WelriRiaInternal.getInstance()
				.getDeviceUID(
						getApplicationContext());
		_url += "?" + PlaypassConstant.EVENT_NEW_PLAYID_UUID + "=" + uuid;

		// the page URL is completed and signed once the client IP is known
		RalvitecHttpRequest httpRequestForGetIP = new RalvitecHttpRequest(false);
		httpRequestForGetIP.sendRequest(
				PlaypassConstant.MIS_API_GET_IP_URL,
				null,
				new RalvitecHttpRequest.HttpRequestCallback() {
					@Override
					public void onSuccess(JsonObject jsonResult) {

						if (jsonResult.has("IP")) {
							String ip = jsonResult.get("IP").getAsString();

							_url += "&" + PlaypassConstant.EVENT_NEW_PLAYID_IPADDRESS
									+ "=" + ip;

							_url += "&"
									+ PlaypassConstant.EVENT_NEW_PLAYID_TYPE
									+ "=" + _eventtype;

							_url += "&"
									+ PlaypassConstant.EVENT_NEW_PLAYID_GAME_SERVICE_ID
									+ "=" + _gameServiceID;

							// The master ID is sent only for EVENT_TYPE_NEW_GAME events.
							if (_eventtype == PlaypassConstant.EVENT_TYPE_NEW_GAME) {
								_url += "&"
										+ PlaypassConstant.EVENT_NEW_PLAYID_MASTER_ID
										+ "=" + _masterID;
							}

							// The map repeats the URL parameters in the same order, which
							// LinkedHashMap keeps for createRalvitecAPIKey: four entries (uuid,
							// IP, type, game service ID), or five when the master ID is added for
							// a new game.
							LinkedHashMap<String, String> linkedHashTreeMap = new LinkedHashMap<String, String>();
							linkedHashTreeMap
									.put(PlaypassConstant.EVENT_NEW_PLAYID_UUID,
											uuid);
							linkedHashTreeMap
									.put(PlaypassConstant.EVENT_NEW_PLAYID_IPADDRESS,
											ip);
							linkedHashTreeMap
									.put(PlaypassConstant.EVENT_NEW_PLAYID_TYPE,
											String.valueOf(_eventtype));
							linkedHashTreeMap
									.put(PlaypassConstant.EVENT_NEW_PLAYID_GAME_SERVICE_ID,
											_gameServiceID);

							if (_eventtype == PlaypassConstant.EVENT_TYPE_NEW_GAME) {
								linkedHashTreeMap
										.put(PlaypassConstant.EVENT_NEW_PLAYID_MASTER_ID,
												_masterID);
							}

							String key_plaintext = WelriRiaInternal
									.getInstance()
									.createRalvitecAPIKey(linkedHashTreeMap);

							// The key parameter is the MD5 of that plaintext and is appended last.
							_url += "&"
									+ PlaypassConstant.EVENT_NEW_PLAYID_KEY
									+ "="
									+ WelriRiaInternal.getInstance()
											.ralvitec_MD5(key_plaintext);

							startAction();

						} else {
							// A reply without an IP field takes the failure path, with the JSON
							// text as the message.
							onFailure(jsonResult.toString());
						}

					}

					// without the IP the page cannot be signed: the caller hears of it and the screen closes
					@Override
					public void onFailure(String errorMessage) {
						super.onFailure(errorMessage);
						WelriRiaInternal.JoinIncentiveCallback callback = WelriRiaInternal
								.getInstance().getJoinIncentiveCallback();
						// Skipping the report while finishing stops a second report after the
						// screen has already closed.
						if (callback != null && !isFinishing()) {
							// The message is the string resource named by ralvitec_error_prefix
							// plus "40000", then " : " and the error text.
							callback.onFailure(WelriRiaInternal.getInstance().getStringFromname(getApplicationContext(),
									getString(R.string.ralvitec_error_prefix) + "40000") + " : " + errorMessage);
						}
						finish();
					}

				});

		

	}

	private void startAction() {

		if (_url != null) {

			Log.i(PlaypassConstant.WELRIRIA_LOGTAG, "URL select item : "
					+ _url);
			_webView.loadUrl(_url);

		} else {

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("Invalid action mode");
			dialog.setMessage("Please see instruction document");
			dialog.setIcon(android.R.drawable.ic_dialog_alert);
			dialog.setCancelable(false);
			dialog.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
						}
					});
			dialog.show();

		}

	}

	@Override
	public void onBackPressed() {
		WelriRiaInternal.JoinIncentiveCallback callback = WelriRiaInternal.getInstance()
				.getJoinIncentiveCallback();
		if (callback != null) {
			callback.onFailure("user cancel");
		}
		finish();
	}

	@Override
	public void finish() {

		hideProgressDialog();
		stopTimer();
		super.finish();
	}

	private void startTimer() {
		// Cancelling first keeps at most one timeout pending; each page start, redirect hops
		// included, restarts the REQUEST_TIME_OUT countdown.
		stopTimer();
		_timer = new Timer();
		_timer.schedule(new LoadURLTimeoutTask(),
				PlaypassConstant.REQUEST_TIME_OUT);
	}

	private void stopTimer() {
		if (_timer != null) {
			_timer.cancel();
			// A cancelled Timer cannot schedule again, so the reference is dropped and a new one
			// is made next time.
			_timer = null;
		}
	}

	private void alertTimeoutDialog() {

		if (!isFinishing()) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("Failed to load");
			dialog.setMessage("Sorry, but we had a problem to loading this screen. Please try again.");
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			dialog.setCancelable(false);
			// The OK button only dismisses the alert; the screen stays open.
			dialog.setPositiveButton(android.R.string.ok, null);
			dialog.show();
		}

	}

	private class WebViewClientAdapter extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// With false, a dialog is made only when none exists, so repeated page starts do not
			// stack dialogs.
			showProgressDialog(false);
			startTimer();
			_isLoadingFinished = false;
		}

		@SuppressLint({ "JavascriptInterface", "AddJavascriptInterface" })
		@Override
		public void onPageFinished(WebView view, String url) {
			// Plain load: onPageStarted clears the flag and this sets it again, so the timer and
			// dialog stop. Redirect: the first page's finish keeps the flag false, clears
			// _isRedirect and leaves both running; the target page's finish then sets the flag and
			// stops them.
			if (!_isRedirect) {
				_isLoadingFinished = true;
			}

			if (!_isLoadingFinished || _isRedirect) {
				_isRedirect = false;
			} else {
				stopTimer();
				hideProgressDialog();

			}
			// Each finished page gets the activity itself under the name "Android".
			view.addJavascriptInterface(
					WebViewSelectItemForIncentiveProgramActivity.this,
					"Android");

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
			// A request made after a load has finished counts as new navigation, not a redirect.
			if (!_isLoadingFinished) {
				_isRedirect = true;
			}
			_isLoadingFinished = false;
			view.loadUrl(urlNewString);
			// Returning true after loadUrl keeps the navigation inside this WebView.
			return true;
		}

	}

	private class LoadURLTimeoutTask extends TimerTask {

		@Override
		public void run() {
			// TimerTask runs on the timer's own thread, so the view work is posted to the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// If the page finished before the timeout fired, nothing happens.
					if (!_isLoadingFinished) {
						if (_webView != null) {
							_webView.stopLoading();
						}
						stopTimer();
						alertTimeoutDialog();
					}
				}
			});

		}

	}

	private void showProgressDialog(boolean isForceShow) {

		// Passing true replaces an existing dialog.
		if (isForceShow) {
			hideProgressDialog();
		}

		if (_progressDialog == null) {

			_progressDialog = new ProgressDialog(this);
			_progressDialog.setTitle("Ralvitec");
			_progressDialog.setMessage("Loading..");
			_progressDialog.setIndeterminate(true);
			// The back key can cancel the dialog but an outside touch cannot; cancelling counts as
			// a user cancel.
			_progressDialog.setCancelable(true);
			_progressDialog.setCanceledOnTouchOutside(false);
			_progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {

							WelriRiaInternal.JoinIncentiveCallback callback = WelriRiaInternal
									.getInstance().getJoinIncentiveCallback();
							if (callback != null) {
								callback.onFailure("user cancel");
							}
							finish();

						}
					});

			if (!isFinishing()) {
				_progressDialog.show();
			}
		}

	}

	private void hideProgressDialog() {
		if (_progressDialog != null && _progressDialog.isShowing()) {
			_progressDialog.dismiss();
			_progressDialog = null;
		}
	}

	@Override
	protected void onPause() {
		// The dialog is dropped when the screen pauses; the next page start creates a new one.
		hideProgressDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		hideProgressDialog();
		stopTimer();
		super.onDestroy();
	}

}
