/*
 * Sends a key-value map as a URL-encoded form POST over HTTPS, optionally after a delay, and
 * reports the outcome to a listener. The run method waits if asked, merges extra values into the
 * map when isAddValues is set, builds the body, checks connectivity, then writes the body and
 * reads the response, unzipping gzip bodies. A 200 response reaches the listener with flag false,
 * the elapsed milliseconds and the body text. Other outcomes end in a call with flag true, latency
 * 0 and a message.
 */
package com.airpush.android.cardboard;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

final class NetworkThread implements Runnable {

	private final HashMap<String, Object> map;
	private final Context context;
	private final NetworkTaskListener<String> networkTaskListener;
	/**
	 * Rebuilt at the start of each run, so the body never carries over from an earlier run.
	 */
	private StringBuilder postData;

	private final String url;

	private final boolean isAddValues;

	/**
	 * Delay in milliseconds before the request; 0 skips waiting.
	 */
	private final long wait;

	/**
	 * The map reference is stored as given, so values merged in run also appear in the caller's
	 * map.
	 */
	public NetworkThread(Context context, NetworkTaskListener<String> networkTaskListener,
						 HashMap<String, Object> map, String url, long wait, boolean isAddValues) throws Exception {
		this.context = context;
		this.networkTaskListener = networkTaskListener;

		this.map = map;
		this.url = url;
		Log.d("Url: " + this.url);
		this.wait = wait;
		this.isAddValues = isAddValues;
	}

	@Override
	public synchronized void run() {
		// wait() uses this object's monitor, which the synchronized run holds. A notify on this
		// object or an interrupt ends the delay early, and the request still goes ahead after an
		// interrupt.
		if (wait != 0L) {
			try {
				Log.d("Thread is waiting for " + wait + " ms.");
				wait(wait);
			} catch (InterruptedException e) {
				Log.d("Exception while waiting", e);
			}
		}

		String data;
		try {

			// putAll replaces any caller entries whose keys match the added values.
			if (isAddValues) {
				map.putAll(Data.setValues(context));
			}
			Log.d("Values: " + map);
			postData = new StringBuilder();

			// Example: {a=1, b="x y"} becomes "a=1&b=x+y" because URLEncoder turns spaces into
			// '+'. Pair order follows HashMap iteration, not insertion order.
			for (HashMap.Entry<String, Object> entry : map.entrySet()) {
				try {
					if (postData.length() != 0) {
						postData.append('&');
					}
					postData.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
					postData.append('=');
					postData.append(URLEncoder.encode(String.valueOf(entry
							.getValue()), "UTF-8"));
				} catch (Exception e) {
					Log.e("Exception occurred while adding parameters", e);
				}
			}
			Log.d("Parameters: " + postData.toString());

			// Without an active, connected network, no request is made and the message goes to the
			// listener.
			if (!checkInternetConnection(context)) {
				data = "Internet connection not found.";
			} else {
				URL url = new URL(this.url);
				HttpsURLConnection urlConnection = null;

				try {
					long startTimeInMS = System.currentTimeMillis();
					// With an http URL this cast throws ClassCastException, which the Exception
					// catch below handles.
					urlConnection = (HttpsURLConnection) url
							.openConnection();
					// Chunk length 0 lets the platform pick its default size, so the body is
					// streamed without a Content-Length header.
					urlConnection.setChunkedStreamingMode(0);
					urlConnection.setReadTimeout(10000);
					urlConnection
							.setConnectTimeout(10000);
					urlConnection.setRequestMethod("POST");
					urlConnection.setUseCaches(false);
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);

					urlConnection.setRequestProperty("Accept-Charset",
							"UTF-8");
					urlConnection.setRequestProperty("connection", "close");

					// Falls back to the system http.agent property, and no User-Agent header is
					// sent if both are empty.
					String user_agent=Util.getUser_agent();
					if (user_agent == null || user_agent.isEmpty()) {
						user_agent = System.getProperty("http.agent");
					}

					if (user_agent != null && !user_agent.isEmpty()) {
						urlConnection.addRequestProperty("User-Agent", user_agent);
					}

					urlConnection.addRequestProperty(HEADER_ACCEPT_ENCODING,
							ENCODING_GZIP);

					if (postData != null) {
						OutputStream os = urlConnection.getOutputStream();
						BufferedWriter writer = new BufferedWriter(
								new OutputStreamWriter(os, "UTF-8"));
						writer.write(postData.toString());
						writer.flush();
						writer.close();
						os.close();
					}

					urlConnection.connect();
					// getResponseCode finishes the exchange, so the logged latency covers
					// connecting, uploading and waiting for the status line.
					int statusCode = urlConnection.getResponseCode();
					long latency = System.currentTimeMillis() - startTimeInMS;

					Log.d("Latency in MS: " + latency);
					Log.i("Status code: " + statusCode);

					if (statusCode == HttpURLConnection.HTTP_OK) {
						InputStream is = urlConnection.getInputStream();

						String encoding = urlConnection
								.getHeaderField("Content-Encoding");

						// Only decompresses when the server marks the body as gzip; the header
						// comparison ignores case.
						if (encoding != null && encoding.equalsIgnoreCase(ENCODING_GZIP)) {
							is = new GZIPInputStream(is);
						}

						// Uses the platform default charset, and lines are joined without
						// separators, so "a\nb" arrives as "ab".
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(is));
						StringBuffer responseData = new StringBuffer();
						String line;

						while ((line = reader.readLine()) != null) {
							responseData.append(line);
						}
						reader.close();

						Log.d("Response Data: " + responseData.toString());

						// Elapsed time is measured again here, so unlike the logged latency it
						// includes reading the body.
						networkTaskListener.onTaskComplete(false,
								System.currentTimeMillis() - startTimeInMS,
								responseData.toString());
						return;
					} else {
						data = "Error reason: "
								+ urlConnection.getResponseMessage();
						Log.i(data);
					}
				} catch (SocketTimeoutException e) {
					data = "SocketTimeoutException Thrown: " + e.getMessage();
					Log.w("SocketTimeoutException Thrown: ", e);
				} catch (MalformedURLException e) {
					data = "MalformedURLException Thrown: " + e.getMessage();
					Log.w("MalformedURLException Thrown: ", e);
				} catch (SSLPeerUnverifiedException e) {
					data = "SSLPeerUnverifiedException Thrown: " + e.getMessage();
					Log.w("SSL Exception: ", e);
				} catch (IOException e) {
					data = "IOException Thrown: " + e.getMessage();
					Log.w("IOException Thrown: ", e);
				} catch (Exception e) {
					data = "Exception Thrown: " + e.getMessage();
					Log.w("Exception Thrown: ", e);
				} catch (Throwable e) {
					data = "Throwable Thrown: " + e.getMessage();
					Log.w("Error occurred", e);
				} finally {
					// Runs on the successful return as well, so the connection is always released.
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}
		} catch (Exception e) {
			data = "Exception Thrown: " + e.getMessage();
			Log.w("Exception Thrown: ", e);
		}

		networkTaskListener.onTaskComplete(true, 0, data);
	}

	private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

	private static final String ENCODING_GZIP = "gzip";
	/**
	 * Returns false when there is no active network or it is not connected; static, so callers can
	 * check before creating a thread.
	 */
	static boolean checkInternetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}
}
