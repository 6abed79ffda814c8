/*
 * Encodes a Bundle as a URL-encoded form and posts it with fixed-length streaming and
 * twenty-second timeouts. It returns the body decoded as UTF-8, or throws IOException on any
 * status outside 200 to 299.
 */
package com.sina.push.net;

import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts a Bundle's strings as form fields to the HTTP API and returns the answer's body. The
 * system property sinapush.server ("host:port,scheme://host:port") points every API URL at the
 * scheme, host and port after its comma.
 */
public class HttpManager {

	private static final int TIMEOUT = 20 * 1000;

	public static String post(String url, Bundle params, Context ctx) throws IOException {
		StringBuilder form = new StringBuilder();
		for (String key : params.keySet()) {
			// Each value is sent as its toString, and a null value becomes an empty field; for
			// example, {a=1, b=null} gives a=1 and b= joined by &.
			Object value = params.get(key);
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
		}
		// Encoded before connecting, because setFixedLengthStreamingMode needs the exact byte
		// length.
		byte[] body = form.toString().getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) target(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();

			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) != -1;) {
				buf.write(b, 0, n);
			}
			in.close();
			return buf.toString("UTF-8");
		} finally {
			// Runs both on success and on any exception.
			conn.disconnect();
		}
	}

	private static URL target(String url) throws IOException {
		URL u = new URL(url);
		String server = System.getProperty("sinapush.server");
		if (server == null || server.indexOf(',') < 0) {
			return u;
		}
		URL api = new URL(server.substring(server.indexOf(',') + 1).trim());
		return new URL(api.getProtocol(), api.getHost(), api.getPort(), u.getFile());
	}
}
