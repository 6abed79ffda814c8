/*
 * Runs MagicContext's helpers on the Robolectric application: named app storage, manifest
 * meta-data, package info, installed-app JSON, network state, local IP addresses, the device id
 * fallback, and running services and tasks. Each test first sets up the matching shadow (package
 * manager, connectivity, telephony, activity manager or secure settings), so results come from
 * that state. Storage is shared through the name given to appStorage, so a second MagicContext on
 * the same name sees and changes the same values.
 */
package net.fennono.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * MagicContext's jobs, each through its calls on this app's context.
 */
@RunWith(RobolectricTestRunner.class)
public class MagicContextTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final MagicContext magic = new MagicContext(app);

	@Test
	public void appStorageKeepsValuesUnderItsName() {
		// Before appStorage has been given a name, a get returns the given default.
		assertEquals("none", magic.appStorageGet("s", "none"));
		magic.appStorage("store");
		assertTrue(magic.appStorageSet("s", "v"));
		assertTrue(magic.appStorageSetInt("i", 7));
		// 1L << 40 is 1099511627776, which is past the int range, so the long must be kept whole.
		assertTrue(magic.appStorageSetLong("l", 1L << 40));

		// A second instance on the same storage name must read what the first one wrote.
		MagicContext other = new MagicContext(app);
		other.appStorage("store");
		assertEquals("v", other.appStorageGet("s", null));
		assertEquals(7, other.appStorageGetInt("i", 0));
		assertEquals(1L << 40, other.appStorageGetLong("l", 0));
		assertTrue(other.appStorageRemove("s"));
		// The removal went through other; magic reloads and then finds no value, so it returns the
		// default.
		magic.appStorageReload();
		assertEquals("gone", magic.appStorageGet("s", "gone"));
		// Clearing through magic also empties what other reads, so "i" falls back to -1.
		magic.appStorageClear();
		assertEquals(-1, other.appStorageGetInt("i", -1));
	}

	@Test
	public void getMetaReadsManifestMetaData() {
		// The meta-data is put straight into the package manager's stored application info, as if
		// it were declared in the manifest.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("channel", "store");
		assertEquals("store", magic.getMeta("channel"));
		assertNull(magic.getMeta("no_such_key"));
	}

	@Test
	public void appInfoDescribesThisApp() {
		assertEquals("com.evmelin.android.edu.tjhxdlxx", magic.getPackageName());
		assertEquals("Tjhxdlxx", magic.getAppName());
		assertEquals("1.0", magic.getVersionName());
		assertEquals("1", magic.getVersionCode());
	}

	@Test
	public void installedAppsByPrefixAndStarForSystemApps() throws Exception {
		// Both packages share the org.example prefix; only the second is flagged as a system app.
		install("org.example.game", 0);
		install("org.example.core", ApplicationInfo.FLAG_SYSTEM);
		assertTrue(magic.isAppInstalled("org.example.game"));
		assertFalse(magic.isAppInstalled("org.example.none"));

		// With a prefix, only the non-system match is listed: one entry, with pkg, ver and code as
		// set by install.
		JSONArray own = new JSONArray(magic.getInstalledAppJSON("org.example"));
		assertEquals(1, own.length());
		JSONObject game = own.getJSONObject(0);
		assertEquals("org.example.game", game.getString("pkg"));
		assertEquals("2.1", game.getString("ver"));
		assertEquals(21, game.getInt("code"));
		// With "*", system apps such as org.example.core are listed too.
		assertTrue(magic.getInstalledAppJSON("*").contains("\"org.example.core\""));
	}

	private void install(String pkg, int flags) {
		// Every package installed here gets version 2.1 and code 21; only the name and flags
		// differ.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "2.1";
		info.versionCode = 21;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.flags = flags;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void networkAvailableOnlyForConnectedTypesAsked() {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Wi-Fi is set as connected and mobile as disconnected; no ethernet network is set.
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		assertTrue(magic.isNetworkAvailable(MagicContext.CONNECT_WIFI));
		// With no type given, the connected Wi-Fi is enough for true.
		assertTrue(magic.isNetworkAvailable());
		// The OR of the two flags asks for either type, and neither of them is connected.
		assertFalse(magic.isNetworkAvailable(MagicContext.CONNECT_MOBI | MagicContext.CONNECT_ETHERNET));
	}

	@Test
	public void getIPLeavesOutLoopbackAndLinkLocal() throws Exception {
		// getIP returns a comma-separated list; empty pieces are skipped, and every other piece
		// must parse and be neither loopback nor link-local.
		for (String ip : magic.getIP().split(",")) {
			if (!ip.isEmpty()) {
				InetAddress address = InetAddress.getByName(ip);
				assertFalse(ip, address.isLoopbackAddress() || address.isLinkLocalAddress());
			}
		}
	}

	@Test
	public void deviceIdFallsBackToAndroidIdWhenEmptyZeroOrDenied() {
		// This ANDROID_ID is the fallback that each later check expects.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		assertEquals("a1b2c3d4", magic.getAndroidId());
		tm.setDeviceId("356938035643809");
		// without the phone-state permission the device id read throws
		tm.setReadPhoneStatePermission(false);
		assertEquals("a1b2c3d4", magic.getDeviceId());
		tm.setReadPhoneStatePermission(true);
		// The permission is allowed both in the telephony shadow and on the app, so the device id
		// read no longer throws.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// An empty id and then an all-zero id must both give the ANDROID_ID; only the nonzero id
		// at the end is returned as is.
		tm.setDeviceId("");
		assertEquals("a1b2c3d4", magic.getDeviceId());
		tm.setDeviceId("000000000000000");
		assertEquals("a1b2c3d4", magic.getDeviceId());
		tm.setDeviceId("356938035643809");
		assertEquals("356938035643809", magic.getDeviceId());
	}

	@Test
	public void serviceRunningAndActivityTop() {
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		// A running service matched by its class name, and a task whose top activity belongs to
		// this package.
		service.service = new ComponentName(app, "com.sina.push.service.SinaPushService");
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, "com.evmelin.android.edu.tjhxdlxx.MainActivity");
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setServices(Collections.singletonList(service));
		shadowOf(am).setTasks(Collections.singletonList(task));

		assertTrue(magic.isServiceRunning("com.sina.push.service.SinaPushService"));
		assertFalse(magic.isServiceRunning("com.sina.push.service.Other"));
		// isActivityTop is checked by package: this app's package matches the top activity and
		// another package does not.
		assertTrue(magic.isActivityTop(app.getPackageName()));
		assertFalse(magic.isActivityTop("org.example.game"));
	}
}
