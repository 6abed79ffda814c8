// Stand-in for the Qiniu PLDroid QoS report SDK (not served by any registry): hands the player's
// QoS intents on to support-v4's LocalBroadcastManager of the context it was given.
package com.qiniu.pili.droid.report;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * In-process broadcaster for QoS messages; a receiver registered with LocalBroadcastManager
 * for the same application gets every intent sent here.
 */
public class QosBroadcastManager {
	private static final QosBroadcastManager INSTANCE = new QosBroadcastManager();

	private Context context;

	private QosBroadcastManager() {
	}

	public static QosBroadcastManager getInstance() {
		return INSTANCE;
	}

	/** Sets the context whose local broadcasts carry the intents. */
	public void init(Context context) {
		this.context = context;
	}

	/** Returns false, sending nothing, until init has given a context. */
	public boolean sendBroadcast(Intent intent) {
		return context != null && LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
