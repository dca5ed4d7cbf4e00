// A plain stand-in for the ad server that NetworkThread posts to; the real server is not rebuilt.
// HTTPS on localhost with the key in stubs/localhost.p12. Each POST to /ad gets 200 and the
// parameters it received, decoded, as key=value joined by ", ", gzipped when the request accepts
// gzip; other paths get the server's own 404. Start from the project root: java stubs/AdServer.java PORT

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {

	public static void main(String[] args) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/ad", exchange -> {
			List<String> params = new ArrayList<String>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				params.add(URLDecoder.decode(pair, StandardCharsets.UTF_8));
			}
			byte[] body = String.join(", ", params).getBytes(StandardCharsets.UTF_8);
			String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
			boolean gzip = accept != null && accept.contains("gzip");
			if (gzip) {
				exchange.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			exchange.sendResponseHeaders(200, gzip ? 0 : body.length);
			try (OutputStream out = gzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}
}
