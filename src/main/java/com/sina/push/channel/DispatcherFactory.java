package com.sina.push.channel;

import android.content.Context;

import com.sina.push.mps.MPSDispatcher;

public class DispatcherFactory {
	
	public static Dispatcher create(Context context, int channelType) {
		Dispatcher mDispatcher = null;
		switch (channelType) {
		case 0:
			mDispatcher = new MPSDispatcher(context);
			break;
		}
		return mDispatcher;
	}
}
