// Stand-in for the SDK's account server (http://sdk.example/sdkapi.php), which cannot be had here.
// It is not that service: it keeps the accounts of accounts.txt in memory and answers the three
// password-recovery actions of the two screens, printing the SMS it would send and each new password.
// Run from the project root: java stubs/AccountServer.java [port] (8080 if none), then point the SDK's
// JVM at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountServer {

	private static final List<String[]> accounts = new ArrayList<>();// 账号 手机号 姓名 身份证号码
	private static final Map<String, String> codes = new HashMap<>();// 手机号 -> 验证码
	private static final Map<String, Long> codeTimes = new HashMap<>();
	private static final Map<String, String> passwords = new HashMap<>();// 账号 -> 新密码
	private static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		for (String line : Files.readAllLines(Paths.get("stubs/accounts.txt"))) {
			if (!line.isBlank() && !line.startsWith("#")) {
				accounts.add(line.trim().split("\\s+"));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", AccountServer::handle);
		server.start();
		System.out.println("account stand-in on 127.0.0.1:" + port);
	}

	private static synchronized void handle(HttpExchange ex) throws java.io.IOException {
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
