package com.sina.push.channel;

import android.os.Bundle;

import com.sina.push.receiver.ReceiverListener;

/**
 * Turns a message of a channel into events for the app's listener.
 */
public interface Dispatcher {

	/**
	 * messageType selects how results is read, and the events go to the listener passed in.
	 */
	void dispatch(int messageType, Bundle results, ReceiverListener listener);
}
