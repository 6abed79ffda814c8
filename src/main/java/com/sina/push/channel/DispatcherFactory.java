/*
 * Builds a new Dispatcher for a channel type code; only the MPS code yields one, and any other
 * code returns null.
 */
package com.sina.push.channel;

import android.content.Context;

import com.sina.push.datacenter.Configration;
import com.sina.push.mps.MPSDispatcher;

public class DispatcherFactory {
	
	public static Dispatcher create(Context context, int channelType) {
		Dispatcher dispatcher = null;
		switch (channelType) {
		case Configration.CHANNEL_CODE_MPS:
			dispatcher = new MPSDispatcher(context);
			break;
		}
		return dispatcher;
	}
}
