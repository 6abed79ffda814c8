package com.sina.push.receiver;

import android.content.Context;

import com.sina.push.receiver.event.IEvent;

/**
 * The app's side of the push SDK: it creates its Receiver, starts and stops it, and hands the
 * events the Receiver delivers to the app's listener.
 */
public abstract class PushClient implements ReceiverListener {

	private Receiver mReceiver;
	private ReceiverListener mListener;

	protected abstract Receiver initReceiver(Context context);

	/**
	 * Starts receiving; the listener gets each push, the aid, control info and action results.
	 * While already receiving, only the listener is replaced.
	 */
	public synchronized void startReceive(Context context, ReceiverListener listener) {
		// Set before the receiver starts, so the first events already reach the new listener.
		mListener = listener;
		if (mReceiver == null) {
			mReceiver = initReceiver(context);
			// Registered before starting, so events raised during start are delivered.
			mReceiver.registerListener(this);
			mReceiver.startReceive();
		}
	}

	/**
	 * Does nothing when not receiving. The listener is cleared in any case, and events delivered
	 * afterwards are dropped.
	 */
	public synchronized void stopReceive() {
		if (mReceiver != null) {
			mReceiver.stopReceive();
			mReceiver.unregisterListener();
			mReceiver = null;
		}
		mListener = null;
	}

	protected void notifyPush(IEvent<?> event) {
		// Read once into a local: these methods are not synchronized, and stopReceive may null the
		// field between the check and the call.
		ReceiverListener listener = mListener;
		if (listener != null) {
			listener.onReceiveEvent(event);
		}
	}

	protected void notifyActionResult(IEvent<?> event) {
		ReceiverListener listener = mListener;
		if (listener != null) {
			listener.onReceiveActionEvent(event);
		}
	}
}
