/*
 * Each request runs on a shared cached thread pool, which reads the whole reply as UTF-8 text and
 * parses it as a JSON object with Gson. Either that object or the exception text then goes back
 * through a Handler bound to the main looper. A null parameter list gives a plain GET. Any
 * non-null list, even an empty one, gives a POST, whose body may then be empty.
 */
package com.welriria.playpasssdkinternal;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welriria.playpasssdkinternal.callback.PlaypassCallback;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests to the company's HTTP API: a GET when there are no parameters, else a
 * form-encoded POST. The JSON reply reaches the callback on the main thread.
 */
public class RalvitecHttpRequest {

	public abstract static class HttpRequestCallback extends PlaypassCallback {

		public abstract void onSuccess(JsonObject response);
	}

	/**
	 * Shared by all instances. A cached pool adds threads as needed, so concurrent requests do not
	 * queue behind one another.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	private final boolean mIsLiveZone;
	/**
	 * Milliseconds, used in send for both the connect timeout and the read timeout.
	 */
	private int mTimeout = PlaypassConstant.RALVITEC_API_TIMEOUT;

	public RalvitecHttpRequest(boolean isLiveZone) {
		mIsLiveZone = isLiveZone;
	}

	public void setTimeout(int timeout) {
		mTimeout = timeout;
	}

	public void sendRequest(final String url, final List<NameValuePair> params, final HttpRequestCallback callback) {
		// URL and parameters are logged only outside the live zone.
		if (!mIsLiveZone)
			Log.d(PlaypassConstant.WELRIRIA_LOGTAG, "Request : " + url + " " + params);

		// Created on the calling thread but bound to the main looper, so both outcomes run on the
		// main thread whichever thread called sendRequest.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// A connection error, a non-200 status, or a reply that is not a JSON object
					// all land in the catch and become onFailure with the exception's toString.
					final JsonObject response = JsonParser.parseString(send(url, params)).getAsJsonObject();
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onSuccess(response);
						}
					});
				} catch (final Exception e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onFailure(e.toString());
						}
					});
				}
			}
		});
	}

	private String send(String url, List<NameValuePair> params) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(mTimeout);
		connection.setReadTimeout(mTimeout);

		try {
			if (params != null) {
				StringBuilder body = new StringBuilder();
				for (NameValuePair pair : params) {
					// Example: pairs (a, 1) and (b, null) give the body a=1&b. A null value leaves
					// just the encoded name, with no equals sign.
					if (body.length() > 0)
						body.append('&');
					body.append(URLEncoder.encode(pair.getName(), "UTF-8"));
					if (pair.getValue() != null)
						body.append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				}

				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}

			int code = connection.getResponseCode();
			// Only 200 counts as success. A 201 or 204 also throws, with a message such as HTTP
			// 204.
			if (code != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + code);

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at end of stream. Each chunk of up to 4096 bytes is appended in
			// order.
			for (int n; (n = in.read(buffer)) != -1; )
				reply.write(buffer, 0, n);
			in.close();

			return reply.toString("UTF-8");
		} finally {
			// Runs after success and after any exception alike.
			connection.disconnect();
		}
	}
}
