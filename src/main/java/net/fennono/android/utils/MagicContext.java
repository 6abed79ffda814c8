/*
 * Gives native and JavaScript callers device and app facts: a SharedPreferences key-value store,
 * manifest meta-data, foreground-task and service checks, device identifiers, installed-package
 * lists as objects or JSON, the app's own name and version, IP addresses and connectivity by
 * network type. All of this goes through the application context taken in the constructor. The
 * store starts closed: appStorage must open a named preferences file first, and until then the
 * get, set and remove methods return the caller's default or false. Installed-app queries fetch a
 * fresh PackageManager listing on each call.
 */
package net.fennono.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MagicContext {

	/**
	 * Keeps the application context rather than the activity; a null activity leaves context null,
	 * and getMeta then returns null.
	 */
	public MagicContext(Activity activity) {
		if (activity != null) {
			context = activity.getApplicationContext();
		}
	}

	/**
	 * Unlike the Activity constructor, this one requires a non-null context.
	 */
	public MagicContext(Context context) {
		this.context = context.getApplicationContext();
	}

	private Context context = null;

	private Context debugContext;
	private SharedPreferences settings;
	private SharedPreferences debugSettings;
	/**
	 * Name and mode of the last opened store, kept so appStorageReload can reopen it.
	 */
	private String sharedPreferencesName;
	private int sharedPreferencesMode;

	@JavascriptInterface
	public boolean appStorageRemove(String key) {
		// False both when no store is open and when commit fails to write.
		return settings != null && settings.edit().remove(key).commit();
	}

	public void appStorageClear() {
		settings.edit().clear().commit();
	}

	/**
	 * Opens or creates the named preferences file; every storage accessor reads the settings
	 * assigned here.
	 */
	public void appStorage(String key, int mode) {
		sharedPreferencesName = key;
		sharedPreferencesMode = mode;
		settings = context.getSharedPreferences(key, mode);
	}

	@JavascriptInterface
	public void appStorageReload() {
		// Does nothing before appStorage has been called once; afterwards it fetches the
		// preferences again with the same name and mode.
		if (sharedPreferencesName != null) {
			appStorage(sharedPreferencesName, sharedPreferencesMode);
		}
	}

	public void appStorage(String key) {
		appStorage(key, Activity.MODE_PRIVATE);
	}

	@JavascriptInterface
	public String appStorageGet(String key, String def) {
		String result = def;
		// The contains check returns def for a missing key; a key holding another type makes
		// getString throw ClassCastException.
		if (settings != null && settings.contains(key)) {
			result = settings.getString(key, result);
		}
		return result;
	}

	@JavascriptInterface
	public int appStorageGetInt(String key, int def) {
		int result = def;
		if (settings != null && settings.contains(key)) {
			result = settings.getInt(key, result);
		}
		return result;
	}
	
	@JavascriptInterface
	public long appStorageGetLong(String key, long def) {
		long result = def;
		if (settings != null && settings.contains(key)) {
			result = settings.getLong(key, result);
		}
		return result;
	}

	@JavascriptInterface
	public boolean appStorageSet(String key, String val) {
		boolean result = false;
		if (settings != null) {
			// A null value is stored as the empty string, so a later appStorageGet returns that
			// and not def for this key.
			result = settings.edit().putString(key, val == null ? "" : val).commit();
		}
		return result;
	}

	@JavascriptInterface
	public boolean appStorageSetInt(String key, int val) {
		boolean result = false;
		if (settings != null) {
			result = settings.edit().putInt(key, val).commit();
		}
		return result;
	}

	@JavascriptInterface
	public boolean appStorageSetLong(String key, long val) {
		boolean result = false;
		if (settings != null) {
			result = settings.edit().putLong(key, val).commit();
		}
		return result;
	}
	
	@JavascriptInterface
	public String getMeta(String key) {
		String value = null;
		try {
			if (context != null) {
				// An entry in debugSettings wins over the manifest: for key CHANNEL it first looks
				// up meta_CHANNEL there.
				if (debugSettings != null) {
					value = debugSettings.getString("meta_" + key, null);
				}
				if (value == null) {
					// Reads the meta-data of this app's manifest application element; any failure
					// is printed and yields null.
					ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
					if (ai != null) {
						if (ai.metaData != null) {
							value = ai.metaData.getString(key);
						}
					}
				}
			}
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
		return value;
	}

	// 判断是否在前台
	public boolean isActivityTop(String packageName) {
		boolean result = false;
		if (packageName != null) {
			ActivityManager am = (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
			// Looks only at the most recent task, true when its top activity belongs to
			// packageName.
			for (ActivityManager.RunningTaskInfo task : am.getRunningTasks(1)) {
				if (packageName.equals(task.topActivity.getPackageName())) {
					return true;
				}
			}
		}
		return result;
	}

	// 判断Service是否已启动
	public boolean isServiceRunning(Context context, String serviceClassName) {
		boolean result = false;
		if (serviceClassName != null) {
			ActivityManager am = (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
			// Uses the context argument, not the stored one, and compares full class names, so
			// MyService never matches a service whose class is com.example.MyService.
			for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {
				if (serviceClassName.equals(service.service.getClassName())) {
					return true;
				}
			}
		}
		return result;
	}

	@JavascriptInterface
	public boolean isServiceRunning(String serviceClassName) {
		return isServiceRunning(context, serviceClassName);
	}

	@JavascriptInterface
	public String getAndroidId() {
		String value = "";
		try {
			// Returns the empty string only when the lookup throws.
			value = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return value;
	}

	@JavascriptInterface
	public String getDeviceId() {
		String value = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			value = tm.getDeviceId();
			// Falls back to the Android ID when the telephony ID is null, empty or equal to that
			// fixed string, and in the catch below when the call throws, for example without
			// phone-state permission.
			if (TextUtils.isEmpty(value) || value.equals("000000000000000")) {
				value = getAndroidId();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			value = getAndroidId();
		}
		return value;
	}

	public String getPhoneNumber() {
		String value = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// May be null or empty when the SIM reports no number; the empty string only when the
			// call throws.
			value = tm.getLine1Number();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return value;
	}

	public String getSimSN() {
		String value = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			value = tm.getSimSerialNumber();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return value;
	}

	// -------download-----------

	public void downloadApk(WebView wv,String url) {
	}

	@JavascriptInterface
	public boolean isAppInstalled(String packName) {
		// The null check comes first because getInstalledAppInfo calls equalsIgnoreCase on the
		// name.
		return packName != null && getInstalledAppInfo(packName) != null;
	}

	public AppInfo getInstalledAppInfo(String packName) {
		AppInfo result = null;
		PackageManager pkgManager = context.getPackageManager();
		// Scans all installed packages, system apps included, and returns the first
		// case-insensitive match, or null.
		List<PackageInfo> packages = pkgManager.getInstalledPackages(0);

		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			if (packName.equalsIgnoreCase(packageInfo.packageName)) {
				AppInfo info = new AppInfo();
				info.appName = packageInfo.applicationInfo.loadLabel(pkgManager).toString();
				info.packageName = packageInfo.packageName;
				info.versionName = packageInfo.versionName;
				info.versionCode = packageInfo.versionCode;
				result = info;
				break;
			}
		}
		return result;
	}

	public JSONArray getInstalledAppJSONArray(String pkgPrefix) {
		JSONArray json = new JSONArray();

		ArrayList<AppInfo> lst = getInstalledApp(pkgPrefix);

		for (AppInfo app : lst) {
			try {
				JSONObject appJson = new JSONObject();
				// An app with versionName 1.2 and code 12 becomes
				// {"app":"Notes","pkg":"com.example.notes","ver":"1.2","code":12}; an entry whose
				// put throws is skipped, not the whole array.
				appJson.put("app", app.appName);
				appJson.put("pkg", app.packageName);
				appJson.put("ver", app.versionName);
				appJson.put("code", app.versionCode);
				json.put(appJson);
			} catch (Exception ex) {
			}
		}
		return json;
	}

	@JavascriptInterface
	public String getInstalledAppJSON(String pkgPrefix) {
		JSONArray json = getInstalledAppJSONArray(pkgPrefix);
		return json.toString();
	}

	/**
	 * Name, package and version of an installed app.
	 */
	public class AppInfo {
		public String appName = "";
		public String packageName = "";
		public String versionName = "";
		public int versionCode = 0;
	}

	/**
	 * Lists installed non-system apps whose package name starts with pkgPrefix
	 * (all of them if null); "*" lists every app, system apps included.
	 */
	public ArrayList<AppInfo> getInstalledApp(String pkgPrefix) {
		ArrayList<AppInfo> result = new ArrayList<AppInfo>();
		PackageManager pkgManager = context.getPackageManager();
		List<PackageInfo> packages = pkgManager.getInstalledPackages(0);
		boolean includeSystemApps = false;
		// A null prefix lets every package pass the filter below, and includeSystemApps also
		// admits system apps.
		if (pkgPrefix != null && pkgPrefix.equals("*")) {
			pkgPrefix = null;
			includeSystemApps = true;
		}
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);

			// Plain prefix test: com.example matches com.example.notes and also com.examples.
			if (pkgPrefix == null || packageInfo.packageName.startsWith(pkgPrefix)) {
				// A set FLAG_SYSTEM bit makes the AND positive, so system apps pass only with
				// includeSystemApps.
				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0 || includeSystemApps) {
					AppInfo info = new AppInfo();
					info.appName = packageInfo.applicationInfo.loadLabel(pkgManager).toString();
					info.packageName = packageInfo.packageName;
					info.versionName = packageInfo.versionName;
					info.versionCode = packageInfo.versionCode;
					result.add(info);
				}
			}
		}
		return result;
	}

	/**
	 * Null when this package's info can't be read; the getters below turn that into an empty
	 * string.
	 */
	public AppInfo getAppInfo() {
		AppInfo info = new AppInfo();
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			info.appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
			info.packageName = packageInfo.packageName;
			info.versionName = packageInfo.versionName;
			info.versionCode = packageInfo.versionCode;
		} catch (Exception ex) {
			info = null;
		}
		return info;
	}

	@JavascriptInterface
	public String getVersionName() {
		AppInfo info = getAppInfo();
		String result = "";
		if (info != null) {
			result = info.versionName;
		}
		return result;
	}

	@JavascriptInterface
	public String getPackageName() {
		AppInfo info = getAppInfo();
		String result = "";
		if (info != null) {
			result = info.packageName;
		}
		return result;
	}

	@JavascriptInterface
	public String getAppName() {
		AppInfo info = getAppInfo();
		String result = "";
		if (info != null) {
			result = info.appName;
		}
		return result;
	}

	@JavascriptInterface
	public String getVersionCode() {
		AppInfo info = getAppInfo();
		String result = "";
		if (info != null) {
			result = new Integer(info.versionCode).toString();
		}
		return result;
	}

	// -------network-----------
	public static int CONNECT_WIFI = 0x01;
	public static int CONNECT_MOBI = 0x02;
	public static int CONNECT_ETHERNET = 0x04;


	@JavascriptInterface
	public boolean isNetworkAvailable() {
		// The mask 0x07 sets all three flags, so any connected Wi-Fi, mobile or Ethernet network
		// counts.
		return isNetworkAvailable(CONNECT_MOBI | CONNECT_WIFI | CONNECT_ETHERNET);
	}

	@JavascriptInterface
	public String getIP() {
		// Joins every non-loopback, non-link-local address of every interface, IPv4 and IPv6
		// alike; the separator starts empty, so two addresses give a,b with no leading comma. A
		// SocketException ends the scan and returns what was gathered.
		StringBuilder ips = new StringBuilder();
		try{
			String separator = "";
			Enumeration<NetworkInterface> networkInterfaceEnumeration =
					NetworkInterface.getNetworkInterfaces();
			while(networkInterfaceEnumeration.hasMoreElements()){
				NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
				Enumeration<InetAddress> inetAddressEnumeration =
						networkInterface.getInetAddresses();
				while (inetAddressEnumeration.hasMoreElements()){
					InetAddress inetAddress = inetAddressEnumeration.nextElement();
					if(!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()){
						ips.append(separator+inetAddress.getHostAddress());
						separator=",";
					}
				}
			}
		}catch(SocketException ex){
		}
		return ips.toString();
	}
	
	/**
	 * type is a mask of the CONNECT_ flags, and each CONNECTED network counts only if its bit is
	 * set: with type CONNECT_WIFI (1) and only mobile data up, CONNECT_MOBI & 1 is 0, so the
	 * result is false. Network types other than these three never count.
	 */
	public boolean isNetworkAvailable(int type) {
		boolean result = false;
		ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(mgr!=null){
			NetworkInfo[] infos = mgr.getAllNetworkInfo();
			if (infos != null) {
				for (int i = 0; i < infos.length; i++) {
					if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
						if ((infos[i].getType() == ConnectivityManager.TYPE_WIFI && (CONNECT_WIFI & type) == CONNECT_WIFI)
								|| (infos[i].getType() == ConnectivityManager.TYPE_MOBILE && (CONNECT_MOBI & type) == CONNECT_MOBI)
								|| (infos[i].getType() == ConnectivityManager.TYPE_ETHERNET && (CONNECT_ETHERNET & type) == CONNECT_ETHERNET)) {
							return true;
						}
					}
				}
			}
		}
		return result;
	}

	public static void main(String[] args) {
	}
}
