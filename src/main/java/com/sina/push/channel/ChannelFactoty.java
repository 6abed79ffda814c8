/*
 * Builds a new Channel for a channel type code; only the MPS code yields one, and every other code
 * returns null.
 */
package com.sina.push.channel;

import android.content.Context;

import com.sina.push.datacenter.Configration;
import com.sina.push.mps.MPSChannel;

public class ChannelFactoty {

	public static Channel create(Context context, int channelType) {
		Channel ret = null;
		switch (channelType) {
		case Configration.CHANNEL_CODE_MPS:
			ret = new MPSChannel(context);
			break;
		}
		return ret;
	}
}
