// Stand-in for the SDK's account server (https://sdk.example/sdkapi.php), which cannot be had here.
// It is not that service: it keeps the accounts of accounts.txt in memory and answers the three
// password-recovery actions of the two screens, printing the SMS it would send and each new password.
// Run from the project root: java stubs/AccountServer.java [port] (8080 if none). It makes a self-signed
// certificate for sdk.example in stubs/sdk.example.p12 (password changeit); point the SDK's JVM at it with
// -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port> -Djavax.net.ssl.trustStore=stubs/sdk.example.p12
// -Djavax.net.ssl.trustStorePassword=changeit.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AccountServer {

	private static final List<String[]> accounts = new ArrayList<>();// 账号 手机号 姓名 身份证号码
	private static final Map<String, String> codes = new HashMap<>();// 手机号 -> 验证码
	private static final Map<String, Long> codeTimes = new HashMap<>();
	private static final Map<String, String> passwords = new HashMap<>();// 账号 -> 新密码
	private static final SecureRandom random = new SecureRandom();
	private static final String STORE = "stubs/sdk.example.p12", PASS = "changeit";

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		for (String line : Files.readAllLines(Paths.get("stubs/accounts.txt"))) {
			if (!line.isBlank() && !line.startsWith("#")) {
				accounts.add(line.trim().split("\\s+"));
			}
		}
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.createContext("/", AccountServer::handle);
		server.start();
		ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("account stand-in on 127.0.0.1:" + port);
		while (true) {
			Socket client = proxy.accept();
			new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
		}
	}

	// sdk.example的自签名证书，首次运行时由keytool生成
	private static SSLContext tls() throws Exception {
		if (!new File(STORE).exists()) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", STORE,
					"-storepass", PASS, "-alias", "sdk.example", "-keyalg", "RSA", "-dname", "CN=sdk.example",
					"-ext", "SAN=dns:sdk.example", "-validity", "3650").inheritIO().start().waitFor();
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(KeyStore.getInstance(new File(STORE), PASS.toCharArray()), PASS.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		return ssl;
	}

	// 代理的CONNECT隧道：跳过请求头，此后双向转发到HTTPS服务
	private static void tunnel(Socket client, int port) {
		try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), port)) {
			InputStream in = client.getInputStream();
			for (int seen = 0, c = 0; seen < 4 && (c = in.read()) >= 0;) {
				seen = c == "\r\n\r\n".charAt(seen) ? seen + 1 : c == '\r' ? 1 : 0;
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			new Thread(() -> {
				try (client) {
					server.getInputStream().transferTo(client.getOutputStream());
				} catch (IOException ex) {
				}
			}).start();
			in.transferTo(server.getOutputStream());
		} catch (IOException ex) {
		}
	}

	private static synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		byte[] reply = answer(form).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, reply.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply);
		}
	}

	private static String answer(Map<String, String> form) {
		String act = String.valueOf(form.get("act")), tel = form.get("tel");
		if (act.equals("send_phone_code")) {
			if (find(1, tel) == null) {
				return "{\"code\":1,\"info\":\"该手机号未绑定账号\"}";
			}
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(tel, code);
			codeTimes.put(tel, System.currentTimeMillis());
			System.out.println("SMS to " + tel + ": 【示例科技】您的验证码是" + code + "，10分钟内有效");
			return "{\"code\":0,\"info\":\"验证码已发送\"}";
		}
		if (act.equals("verify_phone_code")) {
			String[] account = find(1, tel);
			if (account == null || !String.valueOf(form.get("code")).equals(codes.get(tel))
					|| System.currentTimeMillis() - codeTimes.get(tel) > 600 * 1000) {
				return "{\"code\":2,\"info\":\"验证码错误或已过期\"}";
			}
			codes.remove(tel);
			return setPassword(account, form.get("pass"), "info");
		}
		if (act.equals("reset_pwd_idcard")) {
			String[] account = find(0, form.get("account"));
			if (account == null || !account[2].equals(form.get("real_name"))
					|| !account[3].equalsIgnoreCase(String.valueOf(form.get("id_num")))) {
				return "{\"code\":3,\"msg\":\"姓名或身份证号码不符\"}";
			}
			return setPassword(account, form.get("pass"), "msg");
		}
		return "{\"code\":9,\"info\":\"unknown act\",\"msg\":\"unknown act\"}";
	}

	private static String[] find(int column, String value) {
		for (String[] account : accounts) {
			if (account[column].equals(value)) {
				return account;
			}
		}
		return null;
	}

	private static String setPassword(String[] account, String pass, String key) {
		passwords.put(account[0], pass);
		System.out.println("new password of " + account[0] + ": " + pass);
		return "{\"code\":0,\"" + key + "\":\"密码修改成功\"}";
	}
}
