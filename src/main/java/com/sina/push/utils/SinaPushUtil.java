package com.sina.push.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Device and formatting helpers of the push SDK: user agent, language, MAC, serial, IP, log names.
 */
public class SinaPushUtil {

	/**
	 * The strings joined by commas; "" for null.
	 */
	public static String getFormatStrings(String[] strs) {
		// For example, ["a", "b"] gives "a,b", and an empty array gives "".
		return strs == null ? "" : getFormaStrings(Arrays.asList(strs));
	}

	public static String getFormaStrings(List<String> strs) {
		return strs == null ? "" : TextUtils.join(",", strs);
	}

	/**
	 * The client user agent sent to the push servers: maker-model, SDK, app package and version,
	 * Android release, e.g. "Google-Pixel__sinapush__com.example_1.0__android__android15".
	 */
	public static String createMpsUA(Context context) {
		String version = "";
		try {
			// A failed lookup leaves version as "". The agent is still built, with an empty
			// version part.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			LogUtil.error("createMpsUA: " + e.getMessage());
		}
		// Only the spaces in maker and model become underscores. The package and release go in as
		// they are.
		return (Build.MANUFACTURER + "-" + Build.MODEL).replace(' ', '_') + "__sinapush__"
				+ context.getPackageName() + "_" + version + "__android__android" + Build.VERSION.RELEASE;
	}

	/**
	 * The current language of the configuration, e.g. "zh_CN".
	 */
	public static String getLangue(Context context) {
		// This is Locale.toString, which gives language and country joined by "_".
		return context.getResources().getConfiguration().locale.toString();
	}

	/**
	 * The Wi-Fi MAC address, "" when it can't be read.
	 */
	public static String getDeviceMac(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm.getConnectionInfo();
			// A null info or address falls through to "".
			if (info != null && info.getMacAddress() != null) {
				return info.getMacAddress();
			}
		} catch (Exception e) {
			LogUtil.error("getDeviceMac: " + e.getMessage());
		}
		return "";
	}

	/**
	 * A stable id of this device (32 hex digits) from its Android id and hardware names.
	 */
	public static String getDeviceSerial(Context context) {
		// A null androidId is concatenated as "null", so hexdigest never gets a null text.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return MD5.hexdigest(androidId + "_" + Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.DEVICE);
	}

	/**
	 * The first IPv4 address of this device that is not loopback, "" when there is none.
	 */
	public static String getLocalIp(Context context) {
		try {
			// The first match in the system's listing order wins. A null from
			// getNetworkInterfaces, or any other failure, ends in the catch and gives "".
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.error("getLocalIp: " + e.getMessage());
		}
		return "";
	}

	/**
	 * The current time for log file names, e.g. "20260101093000".
	 */
	public static String getLogNameTimeStr() {
		// A new format is made on each call, because SimpleDateFormat is not thread-safe.
		// Locale.US keeps the digits ASCII.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}

	/**
	 * Reads the application's manifest meta-data.
	 */
	public static class MetaDataUtil {

		/**
		 * The int value of the meta-data key, 0 when absent.
		 */
		public static int getInt(Context context, String key) {
			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA);
				// Bundle.getInt also gives 0 for a missing key or a value that is not an int. A
				// stored 0 cannot be told apart from these cases.
				return ai.metaData == null ? 0 : ai.metaData.getInt(key);
			} catch (PackageManager.NameNotFoundException e) {
				LogUtil.error("MetaDataUtil.getInt: " + e.getMessage());
				return 0;
			}
		}
	}
}
