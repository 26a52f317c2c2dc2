/*
 * asyncPostHttpRequest starts one new thread per request. That thread runs the blocking
 * postHttpRequest and posts the resulting string to a main-looper Handler. postHttpRequest always
 * returns a string: either the reply body decoded as UTF-8, or a JSON object built by localError.
 * Callers parse the result as JSON and use getLocalError to tell the two apart.
 */
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a body to the game server off the main thread and hands the reply body back on the main
 * thread. When no usable reply comes, the callback gets a JSON object with a local error instead:
 * -2 no connection or I/O failure, -5 a reply status other than 2xx, -1 anything else.
 */
public class URLConnectionHelper {
	static final String TAG = "URLConnectionHelper";
	private static final String KEY_LOCAL_ERROR = "localError";
	private static final String KEY_LOCAL_ERROR_MESSAGE = "localErrorMessage";
	/**
	 * Timeouts are in milliseconds: 15 s to connect and 30 s between reads.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	public interface URLConnectionAsynCallBack {
		void onRequestResult(String result);
	}

	public static void asyncPostHttpRequest(final String url, final String body, final URLConnectionAsynCallBack callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String result = postHttpRequest(url, body);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// A null callback still performs the request; only the delivery is
						// skipped.
						if (callBack != null) {
							callBack.onRequestResult(result);
						}
					}
				});
			}
		}, TAG).start();
	}

	private static String postHttpRequest(String url, String body) {
		HttpURLConnection conn;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
		} catch (Throwable t) {
			// Covers malformed or null URLs; openConnection does not contact the server yet.
			return localError(-1, "bad url " + url + ": " + t);
		}
		try {
			// A null body is sent as an empty post. The body is encoded first because fixed-length
			// streaming needs the byte count before any writing.
			byte[] data = (body == null ? "" : body).getBytes("UTF-8");
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();

			int status = conn.getResponseCode();
			// Any status outside 200 to 299 gives -5, and the reply body is not read.
			if (status < 200 || status >= 300) {
				return localError(-5, "reply status " + status + " from " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				reply.write(buf, 0, n);
			}
			in.close();
			return reply.toString("UTF-8");
		} catch (IOException e) {
			// This catch also covers connect and read timeouts, since SocketTimeoutException is a
			// subclass of IOException.
			return localError(-2, "no connection to " + url + ": " + e);
		} catch (Throwable t) {
			return localError(-1, "request to " + url + " failed: " + t);
		} finally {
			// Runs on every path once the connection object exists, including the error returns.
			conn.disconnect();
		}
	}

	private static String localError(int code, String message) {
		Log.e(TAG, message);
		JSONObject jo = new JSONObject();
		try {
			jo.put(KEY_LOCAL_ERROR, code);
			jo.put(KEY_LOCAL_ERROR_MESSAGE, message);
		} catch (JSONException e) {
		}
		return jo.toString();
	}

	/** The local error the reply carries, 0 when none. */
	public static int getLocalError(JSONObject jo) {
		// A missing key, a null object or a non-numeric value all give 0, meaning the reply came
		// from the server itself.
		return jo == null ? 0 : jo.optInt(KEY_LOCAL_ERROR, 0);
	}

	public static String getLocalErrorMessage(JSONObject jo) {
		return jo == null ? "" : jo.optString(KEY_LOCAL_ERROR_MESSAGE, "");
	}
}
