/*
 * A stand-in for the push SDK's HTTP API (register, aid report, HTTP poll, unregister report),
 * serving /2/push/* on this machine's loopback for runs and tests. Point the code at it with
 * -Dsinapush.server=<host>:<connectPort>,http://127.0.0.1:<port>.
 */
package com.sina.push.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the four API paths from the form fields posted: register issues one gdid per device
 * serial; update.php records an aid report; sc_get_msgs hands out the messages queued for a known
 * aid with the connect type and next-poll wait that were set, or result 1 with the device's aid
 * for an aid it doesn't know; unregister records the report. A request missing a field the path
 * needs gets {"errno":"10016","errmsg":"miss required parameter: ..."}.
 */
public class HttpApiStub {

	public static final String REGISTER = "/2/push/register";
	public static final String AID_REPORT = "/2/push/update.php";
	public static final String POLL = "/2/push/sc_get_msgs";
	public static final String UNREGISTER = "/2/push/unregister";

	private final HttpServer server;
	private final Map<String, List<Map<String, String>>> received = new HashMap<>();
	private final Map<String, String> gdidOfSerial = new HashMap<>();
	private final Map<String, String> aidOfGdid = new HashMap<>();
	private final Map<String, Deque<String[]>> queues = new HashMap<>();
	private int counter;
	private int connectType;
	private int reconnectWait;

	public HttpApiStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/2/push/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The API address for the second part of sinapush.server. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Queues a message (push data JSON) for an aid, which becomes known; returns its msgid. */
	public synchronized String addMessage(String aid, String data) {
		String msgid = "h" + (++counter);
		queue(aid).add(new String[] { msgid, data });
		return msgid;
	}

	/** What sc_get_msgs answers next: connect type 0/1/2 and the wait in seconds. */
	public synchronized void setConnectType(int type, int waitSeconds) {
		connectType = type;
		reconnectWait = waitSeconds;
	}

	/** The forms received on a path, oldest first. */
	public synchronized List<Map<String, String>> received(String path) {
		List<Map<String, String>> list = received.get(path);
		return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(list);
	}

	private Deque<String[]> queue(String aid) {
		Deque<String[]> q = queues.get(aid);
		if (q == null) {
			q = new ArrayDeque<>();
			queues.put(aid, q);
		}
		return q;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> form = parseForm(readAll(ex.getRequestBody()));
		String answer;
		int status = 200;
		synchronized (this) {
			List<Map<String, String>> list = received.get(path);
			if (list == null) {
				list = new ArrayList<>();
				received.put(path, list);
			}
			list.add(form);
			if (REGISTER.equals(path)) {
				answer = missing(form, "app_id", "device_serial", "device_key");
				if (answer == null) {
					String gdid = gdidOfSerial.get(form.get("device_serial"));
					if (gdid == null) {
						gdid = String.valueOf(4000000 + (++counter));
						gdidOfSerial.put(form.get("device_serial"), gdid);
					}
					answer = "{\"data\":" + PushServerStub.quote(gdid) + "}";
				}
			} else if (AID_REPORT.equals(path)) {
				answer = missing(form, "app_id", "device_key", "gdid");
				if (answer == null) {
					aidOfGdid.put(form.get("gdid"), form.get("device_key"));
					queue(form.get("device_key"));
					answer = "{\"result\":\"0\"}";
				}
			} else if (POLL.equals(path)) {
				answer = missing(form, "appid", "gdid");
				if (answer == null) {
					answer = poll(form.get("aid"), form.get("gdid"));
				}
			} else if (UNREGISTER.equals(path)) {
				answer = missing(form, "app_id", "device_id");
				if (answer == null) {
					answer = "{\"result\":\"0\"}";
				}
			} else {
				status = 404;
				answer = "{\"errno\":\"404\",\"errmsg\":\"no such path\"}";
			}
		}
		System.err.println("HttpApiStub " + path + " " + form + " -> " + answer);
		byte[] body = answer.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private String poll(String aid, String gdid) {
		Deque<String[]> q = aid == null ? null : queues.get(aid);
		if (q == null) {
			String deviceAid = aidOfGdid.get(gdid);
			if (deviceAid == null) {
				deviceAid = "a" + (++counter);
				aidOfGdid.put(gdid, deviceAid);
				queue(deviceAid);
			}
			return "{\"result\":1,\"aid\":" + PushServerStub.quote(deviceAid) + "}";
		}
		StringBuilder msgs = new StringBuilder();
		while (!q.isEmpty()) {
			String[] m = q.poll();
			msgs.append(msgs.length() == 0 ? "" : ",").append("{\"msgid\":").append(PushServerStub.quote(m[0]))
					.append(",\"feedback\":0,\"data\":").append(PushServerStub.quote(m[1])).append('}');
		}
		return "{\"result\":0,\"aid\":" + PushServerStub.quote(aid) + ",\"conn_type\":" + connectType
				+ ",\"reconnect_wait\":" + reconnectWait + ",\"msgs\":[" + msgs + "]}";
	}

	private static String missing(Map<String, String> form, String... fields) {
		for (String f : fields) {
			String v = form.get(f);
			if (v == null || v.isEmpty()) {
				return "{\"errno\":\"10016\",\"errmsg\":" + PushServerStub.quote("miss required parameter: " + f) + "}";
			}
		}
		return null;
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				form.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			}
		}
		return form;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) != -1;) {
			buf.write(b, 0, n);
		}
		return buf.toString("UTF-8");
	}
}
