/*
 * Checks and reads the HTTP API's JSON answers. toJson is the shared step, also used by
 * HttpMessageParser, that reports unparsable text as PushParseException. checkResponse only
 * detects errors, and the parse methods extract one success field each.
 */
package com.sina.push.parser;

import com.sina.push.exception.PushApiException;
import com.sina.push.exception.PushParseException;
import com.sina.push.response.AidReportResult;
import com.sina.push.response.ErrMsg;
import com.sina.push.response.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the HTTP API's JSON answers: an error {"errno":..,"errmsg":..}, a result {"data":..}
 * and an aid report result {"result":..}.
 */
public class ResponseDataParser {

	public static void checkResponse(String json) throws PushApiException, PushParseException {
		JSONObject obj = toJson(json);
		// Any answer holding "errno" counts as an error, whatever else it carries. Without it, the
		// method returns quietly.
		if (obj.has("errno")) {
			throw new PushApiException(new ErrMsg(obj.optString("errno"), obj.optString("errmsg")));
		}
	}

	public static Result parseResult(String json) throws PushParseException {
		JSONObject obj = toJson(json);
		if (!obj.has("data")) {
			throw new PushParseException("no data in: " + json);
		}
		// optString turns a non-string value into text, so a number 42 gives "42".
		return new Result(obj.optString("data"));
	}

	public static AidReportResult parseAidReportResult(String json) throws PushParseException {
		JSONObject obj = toJson(json);
		if (!obj.has("result")) {
			throw new PushParseException("no result in: " + json);
		}
		return new AidReportResult(obj.optString("result"));
	}

	static JSONObject toJson(String json) throws PushParseException {
		try {
			return new JSONObject(json);
		} catch (JSONException | NullPointerException e) {
			throw new PushParseException("not a JSON object: " + json, e);
		}
	}
}
