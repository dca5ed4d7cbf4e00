/*
 * Runs one NetworkThread against a live endpoint named by system properties and prints what its
 * listener reports. Joining the thread keeps the test alive until the callback has printed.
 */
package com.airpush.android.cardboard;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The README's example: posts -Dparams (k=v&k=v) with the device values to -Durl after -Dwait ms.
@RunWith(RobolectricTestRunner.class)
public class NetworkThreadExample {

	@Test
	public void run() throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Each pair is split at its first "=" only, so a value may hold "=". A pair with no "=" is
		// skipped, including the lone empty string produced when -Dparams is unset.
		for (String pair : System.getProperty("params", "").split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2) {
				map.put(keyValue[0], keyValue[1]);
			}
		}
		Thread thread = new Thread(new NetworkThread(RuntimeEnvironment.getApplication(),
				(isError, latency, result) -> System.out.println("isError=" + isError + " latency=" + latency
						+ " result=" + result), map, System.getProperty("url"), Long.getLong("wait", 0L), true));
		thread.start();
		thread.join();
	}
}
