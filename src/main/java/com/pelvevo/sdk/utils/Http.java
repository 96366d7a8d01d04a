/*
 * Sends one form-encoded POST over HttpURLConnection and returns the whole response body decoded
 * as UTF-8.
 */
package com.pelvevo.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//网络请求
public class Http {

	// 以表单提交params，返回应答内容
	public static String http_post(String url, String params) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(params.getBytes("UTF-8"));
			out.close();
			// For a status of 400 or more getInputStream throws an IOException, which reaches the
			// caller after the finally block disconnects.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Reads 1024-byte chunks until -1, so the body may be any length; decoding only after
			// the loop keeps multi-byte characters that straddle chunks intact.
			for (int n; (n = in.read(buf)) != -1;) {
				result.write(buf, 0, n);
			}
			in.close();
			return result.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
