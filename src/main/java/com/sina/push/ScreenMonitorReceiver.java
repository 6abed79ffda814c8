package com.sina.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.push.connection.ServiceUtil;

/**
 * Screen-on listener of the MPS channel: when the screen turns on, the push service is asked to
 * check its socket connection (command 109).
 */
public class ScreenMonitorReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only screen-on is acted on; screen-off or any other action reaching here does nothing.
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			ServiceUtil.checkSocketConnectionWhenScreenOn(context);
		}
	}
}
