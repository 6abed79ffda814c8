/*
 * Wraps the device aid as an event for ReceiverListener, typed with the service's get-aid message
 * type.
 */
package com.sina.push.receiver.event;

import com.sina.push.mps.MPSChannel;

/**
 * The aid of this device (type 1005).
 */
public class AidEvent extends IEvent<String> {

	private final String payload;

	public AidEvent(String payload) {
		this.payload = payload;
		setType(MPSChannel.MSG_TYPE_GET_AID);
	}

	@Override
	public String getPayload() {
		return payload;
	}
}
