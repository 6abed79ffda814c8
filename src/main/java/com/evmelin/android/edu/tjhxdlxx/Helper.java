package com.evmelin.android.edu.tjhxdlxx;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small static helpers of the app.
 */
public class Helper {

	/**
	 * The string value of key in the JSON object text json; "" when the key is absent or the text
	 * is not a JSON object.
	 */
	public static String getJSONString(String json, String key) {
		// Numbers and booleans come back as their text, not as "".
		try {
			return new JSONObject(json).optString(key, "");
		} catch (JSONException e) {
			return "";
		}
	}
}
