package com.sina.push.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sina.push.connection.ServiceUtil;

/**
 * The device's current network (UNKNOW while there is none or it was never checked), refreshed by
 * check() and on each connectivity change.
 */
public class NetworkState {

	public enum NetStatus {
		UNKNOW, WIFI, MOBILE
	}

	/**
	 * volatile, so a value written by one thread is seen by the others.
	 */
	public static volatile NetStatus netStatus = NetStatus.UNKNOW;

	public static void check(Context context) {
		NetworkInfo info = activeNetwork(context);
		// A network that exists but isn't connected counts as UNKNOW.
		if (info == null || !info.isConnected()) {
			netStatus = NetStatus.UNKNOW;
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			netStatus = NetStatus.WIFI;
		} else {
			netStatus = NetStatus.MOBILE;
		}
	}

	/**
	 * The APN name of the active mobile connection, "" on wifi or without a connection.
	 */
	public static String getPreferApn(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE
				|| info.getExtraInfo() == null) {
			return "";
		}
		// Example: extra info "Internet" gives "internet", lowercased in the default locale.
		return info.getExtraInfo().toLowerCase();
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no connectivity service, the result is null and treated as no network.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * Refreshes the state on a connectivity change and has the service check its socket.
	 */
	public static class NetworkChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The state is refreshed first, so the socket check sees the new network.
			check(context);
			ServiceUtil.checkSocketConnection(context);
		}
	}
}
