/*
 * Turns the JSON answer to an HTTP poll into an HttpPushMsgPacket, with one PushMsgPacket for each
 * "msgs" entry, in order.
 */
package com.sina.push.parser;

import com.sina.push.exception.PushParseException;
import com.sina.push.response.HttpPushMsgPacket;
import com.sina.push.response.PushMsgPacket;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Parses the HTTP poll's answer {"result":0,"aid":..,"conn_type":0..2,"reconnect_wait":seconds,
 * "msgs":[{"msgid":..,"feedback":0|1,"data":..}]}; each data is the text PushDataParser reads.
 */
public class HttpMessageParser {

	public static HttpPushMsgPacket parse(String json) throws PushParseException {
		JSONObject obj = ResponseDataParser.toJson(json);
		if (!obj.has("result")) {
			throw new PushParseException("no result in: " + json);
		}
		ArrayList<PushMsgPacket> list = new ArrayList<PushMsgPacket>();
		JSONArray msgs = obj.optJSONArray("msgs");
		// A missing or non-array "msgs" gives an empty list rather than an error.
		for (int i = 0; msgs != null && i < msgs.length(); i++) {
			JSONObject m = msgs.optJSONObject(i);
			// A non-object entry fails the whole answer instead of being skipped.
			if (m == null) {
				throw new PushParseException("bad message " + i + " in: " + json);
			}
			list.add(new PushMsgPacket(m.optString("msgid"), m.optInt("feedback"), m.optString("data")));
		}
		// result falls back to -1 when its value is not a number. The other absent fields become 0
		// or an empty string.
		return new HttpPushMsgPacket(obj.optInt("result", -1), obj.optString("aid"),
				obj.optInt("conn_type"), obj.optInt("reconnect_wait"), list);
	}
}
