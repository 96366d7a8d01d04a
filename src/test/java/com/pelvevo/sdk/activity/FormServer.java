/*
 * Starts an HTTPS server on a free loopback port that stores each request body in body and answers
 * with reply, plus a proxy socket whose tunnels lead to it. The constructor points the JVM-wide
 * https.proxy properties at the proxy and tls() installs its certificate as the default, so SDK
 * requests made afterwards reach this server; tests then use await() and finally stop().
 */
package com.pelvevo.sdk.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

// 测试用服务器：记录SDK提交的表单并给出应答。SDK经https.proxyHost/Port的CONNECT隧道连到127.0.0.1，
// 以sdk.example的自签名证书走HTTPS
class FormServer {

	private static SSLContext ssl;
	private final HttpsServer server;
	private final ServerSocket proxy;
	/**
	 * Written on the server's handler thread and read by the test thread, hence volatile; it holds
	 * only the latest request.
	 */
	volatile String body;
	volatile String reply;

	FormServer(String reply) throws Exception {
		this.reply = reply;
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.createContext("/", ex -> {
			body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] out = this.reply.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// The accept loop ends when stop() closes proxy and accept() throws; each tunnel runs on
		// this thread until its connection closes.
		new Thread(() -> {
			try {
				while (true) {
					tunnel(proxy.accept());
				}
			} catch (IOException ex) {
			}
		}).start();
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
	}

	// keytool生成的证书，SDK的HTTPS连接信任它
	private static synchronized SSLContext tls() throws Exception {
		// The context is made once per JVM and shared by every FormServer; the keystore file is
		// generated only when absent and reused across runs.
		if (ssl == null) {
			File store = new File("target/sdk.example.p12");
			char[] pass = "changeit".toCharArray();
			if (!store.exists()) {
				new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
						store.getPath(), "-storepass", "changeit", "-alias", "sdk.example", "-keyalg", "RSA",
						"-dname", "CN=sdk.example", "-ext", "SAN=dns:sdk.example").inheritIO().start().waitFor();
			}
			KeyStore keys = KeyStore.getInstance(store, pass);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(keys, pass);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
			// The same store feeds the trust managers, so the default factory set below accepts
			// this server's own certificate.
			tmf.init(keys);
			ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		}
		return ssl;
	}

	// CONNECT隧道：跳过请求头，此后双向转发到HTTPS服务
	private void tunnel(Socket client) {
		// The CONNECT target in the skipped headers is never read, so every tunnel ends at this
		// server whatever host was asked for.
		try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
			InputStream in = client.getInputStream();
			// seen counts matched characters of CRLFCRLF; a stray \r restarts at 1, anything else
			// at 0, e.g. \r\n\r\r\n\r\n goes 1,2,3,1,2,3,4 and stops.
			for (int seen = 0, c = 0; seen < 4 && (c = in.read()) >= 0;) {
				seen = c == "\r\n\r\n".charAt(seen) ? seen + 1 : c == '\r' ? 1 : 0;
			}
			client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			// Server-to-client bytes are copied on a new thread while this one copies
			// client-to-server; leaving the try closes target, which ends the other copy.
			new Thread(() -> {
				try (client) {
					target.getInputStream().transferTo(client.getOutputStream());
				} catch (IOException ex) {
				}
			}).start();
			in.transferTo(target.getOutputStream());
		} catch (IOException ex) {
		}
	}

	void stop() throws IOException {
		proxy.close();
		server.stop(0);
	}

	// 等待后台请求的结果回到主线程
	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about 5 s; on timeout it returns quietly and the caller's
		// assertions report the failure.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
