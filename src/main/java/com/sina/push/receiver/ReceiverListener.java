package com.sina.push.receiver;

import com.sina.push.receiver.event.IEvent;

/**
 * The target of the events that a Receiver delivers.
 */
public interface ReceiverListener {

	/**
	 * Pushes, the aid and control info arrive here.
	 */
	void onReceiveEvent(IEvent<?> event);

	/**
	 * Only action results arrive here.
	 */
	void onReceiveActionEvent(IEvent<?> event);
}
