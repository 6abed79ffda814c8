package com.sina.push.parser;

import com.sina.push.exception.PushParseException;
import com.sina.push.response.ACTS;
import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the data of a push message (PushMsgPacket.getMsgData(), over the socket or HTTP) into a
 * PushDataPacket. The data is a JSON object; absent keys take the defaults shown:
 * <pre>
 * {"appid": "",                 the push appid the message is for, e.g. "20001"
 *  "handle_by_app": 0,          1: the app shows it itself, 0: the SDK notifies
 *  "mps": {"type": 0, "title": "", "title_args": [], "content": "", "content_args": [],
 *          "desc": "", "data": "", "tts": "", "badge": "", "sound": "", "icon": "",
 *          "vibrate": 0, "launch_image": "", "display": "", "act_button": ""},
 *  "acts": {"fun": "4", "args": ["http://..."]}}      optional; fun is an ACTS.ACT_TYPE_*
 * </pre>
 * "mps" is required; "title" and "content" fill the MPS title and content formats.
 */
public class PushDataParser {

	/**
	 * Throws PushParseException when msgData is not a JSON object, lacks an "mps" object, or holds
	 * an args array getString rejects.
	 */
	public static PushDataPacket parser(String msgId, String msgData) throws PushParseException {
		try {
			// String.valueOf turns a null msgData into "null". That is not an object, so it fails
			// as JSONException and is wrapped below.
			JSONObject json = new JSONObject(String.valueOf(msgData));
			// getJSONObject throws when "mps" is absent or not an object. Every other key is
			// optional.
			JSONObject m = json.getJSONObject("mps");
			MPS mps = new MPS();
			mps.setType(m.optInt("type"));
			mps.setTitleFormat(m.optString("title"));
			mps.addAllTitleArgs(strings(m.optJSONArray("title_args")));
			mps.setContentFormat(m.optString("content"));
			mps.addAllContentArgs(strings(m.optJSONArray("content_args")));
			mps.setDesc(m.optString("desc"));
			mps.setData(m.optString("data"));
			mps.setTts(m.optString("tts"));
			mps.setBadge(m.optString("badge"));
			mps.setSound(m.optString("sound"));
			mps.setIcon(m.optString("icon"));
			mps.setVibrate(m.optInt("vibrate"));
			mps.setLaunchImage(m.optString("launch_image"));
			mps.setDisplay(m.optString("display"));
			mps.setActButton(m.optString("act_button"));
			// Stays null when "acts" is absent; getACTS then returns null.
			ACTS acts = null;
			JSONObject a = json.optJSONObject("acts");
			if (a != null) {
				acts = new ACTS();
				acts.setFunName(a.optString("fun"));
				acts.addAllArgs(strings(a.optJSONArray("args")));
			}
			// Only exactly 1 means the app handles it. Absence or any other value leaves notifying
			// to the SDK.
			return new PushDataPacket(msgId, json.optString("appid"), json.optInt("handle_by_app") == 1, mps, acts);
		} catch (JSONException e) {
			throw new PushParseException("bad push data of " + msgId + ": " + msgData, e);
		}
	}

	/**
	 * A null array gives an empty list, so the MPS and ACTS args are never null.
	 */
	private static List<String> strings(JSONArray array) throws JSONException {
		List<String> list = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}
}
