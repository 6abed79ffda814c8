package com.sina.push.channel;

import android.content.Context;

import com.sina.push.mps.MPSChannel;

public class ChannelFactoty {

	public static Channel create(Context context, int channelType) {
		Channel ret = null;
		switch (channelType) {
		case 0:
			ret = new MPSChannel(context);
			break;
		}
		return ret;
	}
}
