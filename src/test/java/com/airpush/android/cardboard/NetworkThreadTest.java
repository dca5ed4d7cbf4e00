/*
 * Drives NetworkThread against an HTTPS MockWebServer and checks both the form body it posts and
 * what it hands its listener. setUp makes HttpsURLConnection's default factory trust the server's
 * localhost certificate. The post helper runs one thread to completion and stores the callback's
 * arguments in fields that the assertions then read. It returns the recorded request body, or null
 * if nothing reached the server.
 */
package com.airpush.android.cardboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkThreadTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final MockWebServer server = new MockWebServer();
	private boolean isError;
	private long latency;
	private String result;

	@Before
	public void setUp() throws Exception {
		// The certificate names localhost, the host that adUrl connects to, so hostname checks on
		// the HTTPS connection pass.
		HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
		server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false);
		HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
				.addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private String post(String url, long wait, boolean isAddValues) throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("name", "top floor");
		Thread thread = new Thread(new NetworkThread(context, (isError, latency, result) -> {
			this.isError = isError;
			this.latency = latency;
			this.result = result;
		}, map, url, wait, isAddValues));
		thread.start();
		// Joining first ensures the callback has written the fields and any request is already
		// queued. A zero timeout then makes takeRequest return null at once instead of waiting.
		thread.join();
		RecordedRequest request = server.takeRequest(0, TimeUnit.SECONDS);
		return request == null ? null : request.getBody().readUtf8();
	}

	private String adUrl() {
		return "https://localhost:" + server.getPort() + "/ad";
	}

	@Test
	public void postsParametersWithDeviceValuesAndHandsOnGzipBody() throws Exception {
		Buffer body = new Buffer();
		try (BufferedSink sink = Okio.buffer(new GzipSink(body))) {
			sink.writeUtf8("ad for\nyou");
		}
		server.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip").setBody(body));
		// The gzip-encoded reply must reach the listener decoded as text. The expected "ad foryou"
		// shows that the newline is dropped from the result.
		String sent = post(adUrl(), 0, true);
		assertTrue(sent, sent.contains("name=top+floor"));
		assertTrue(sent, sent.contains("packageName=" + context.getPackageName()));
		assertTrue(sent, sent.contains("sdk=35"));
		assertFalse(isError);
		assertEquals("ad foryou", result);
	}

	@Test
	public void withoutAddedValuesSendsTheMapAloneAfterTheWait() throws Exception {
		server.enqueue(new MockResponse().setBody("ok"));
		long start = System.currentTimeMillis();
		// With isAddValues false only the map is posted, form-encoded so the space becomes "+".
		// The elapsed time shows that the 300 ms wait happens before the thread finishes.
		assertEquals("name=top+floor", post(adUrl(), 300, false));
		assertTrue(System.currentTimeMillis() - start >= 300);
		assertFalse(isError);
	}

	@Test
	public void failuresReportErrorWithZeroLatency() throws Exception {
		server.enqueue(new MockResponse().setResponseCode(500));
		post(adUrl(), 0, false);
		assertError("Error reason: Server Error");

		// Plain http to the HTTPS-only server fails before any response arrives. The result is
		// then the thrown exception's text after the "Exception Thrown: " prefix.
		post("http://localhost:" + server.getPort() + "/ad", 0, false);
		assertTrue(result, result.startsWith("Exception Thrown: "));
		assertError(result);

		// With no active network no request is recorded, so post returns null and the listener
		// gets the connection message.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertEquals(null, post(adUrl(), 0, true));
		assertError("Internet connection not found.");
	}

	private void assertError(String message) {
		assertTrue(isError);
		assertEquals(0, latency);
		assertEquals(message, result);
	}
}
