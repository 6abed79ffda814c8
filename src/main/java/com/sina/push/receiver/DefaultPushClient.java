/*
 * A single shared PushClient whose receiver is a PushServiceReceiver; the push events and action
 * events it receives are passed on to the inherited notifyPush and notifyActionResult.
 */
package com.sina.push.receiver;

import android.content.Context;

import com.sina.push.receiver.event.IEvent;

public class DefaultPushClient extends PushClient {

	private static volatile DefaultPushClient sClient = null;


	private DefaultPushClient(Context context) {
	}

	/**
	 * Double-checked locking on the volatile field: the first call builds the client, and later
	 * calls return that same client and ignore their context.
	 */
	public static DefaultPushClient getNewInstance(Context context){
		if (sClient == null) {
			synchronized (DefaultPushClient.class) {
				if (sClient == null) {
					sClient = new DefaultPushClient(context);
				}
			}
		}

		return sClient;
	}

	@Override
	protected Receiver initReceiver(Context context) {
		return new PushServiceReceiver(context);
	}

	@Override
	public void onReceiveEvent(IEvent<?> event) {
		notifyPush(event);
	}

	@Override
	public void onReceiveActionEvent(IEvent<?> event) {
		notifyActionResult(event);
	}
}
