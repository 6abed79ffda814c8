package com.sina.push.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

/**
 * Push SDK logger on android.util.Log; the tag is "SinaPush_" plus the appid given to initTag.
 */
public class LogUtil {

	private static final String TAG_PREFIX = "SinaPush_";
	/**
	 * The field is volatile, so a tag set by initTag on one thread is used by loggers on others.
	 * Before initTag the tag is the prefix alone.
	 */
	private static volatile String sTag = TAG_PREFIX;

	public static void initTag(String appid) {
		sTag = TAG_PREFIX + appid;
	}

	public static void verbose(String msg) {
		// String.valueOf logs a null msg as "null".
		Log.v(sTag, String.valueOf(msg));
	}

	public static void debug(String msg) {
		Log.d(sTag, String.valueOf(msg));
	}

	public static void info(String msg) {
		Log.i(sTag, String.valueOf(msg));
	}

	public static void warning(String msg) {
		Log.w(sTag, String.valueOf(msg));
	}

	public static void error(String msg) {
		Log.e(sTag, String.valueOf(msg));
	}

	public static void error(String msg, Throwable tr) {
		Log.e(sTag, String.valueOf(msg), tr);
	}

	/**
	 * The exception with its stack trace as text.
	 */
	public static String parseException(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * A new unique id for one uploaded log message.
	 */
	public static String generateLogid() {
		// The UUID's 36 characters, less its 4 hyphens, give 32 hex digits.
		return UUID.randomUUID().toString().replace("-", "");
	}
}
