package com.sina.push.connection;

import com.sina.push.utils.PreferenceUtil;

/**
 * Keeps the connect type the server answers to an HTTP poll (0 no change, 1 socket only, 2 socket
 * and HTTP) in the preferences; HTTP polling is on for every type but 1.
 */
public class SwitchTagManager {

	private static SwitchTagManager instance;

	private final PreferenceUtil mPref;

	private SwitchTagManager(PreferenceUtil pref) {
		mPref = pref;
	}

	public static synchronized SwitchTagManager getInstance(PreferenceUtil pref) {
		// A different PreferenceUtil replaces the instance, so the manager writes to the
		// preferences passed in last.
		if (instance == null || instance.mPref != pref) {
			instance = new SwitchTagManager(pref);
		}
		return instance;
	}

	public void setConnectType(int type) {
		mPref.setConnectionType(type);
	}

	public boolean isHttpConnectionOpen() {
		// Type 0 counts as open as well, so an unset or unchanged type keeps HTTP polling on.
		return mPref.getConnectionType() != 1;
	}
}
