/*
 * Carries a ControlInfo to the app's listener, typed with the same control-info message type that
 * ControlInfoServiceMsg uses.
 */
package com.sina.push.receiver.event;

import com.sina.push.model.ControlInfo;
import com.sina.push.mps.MPSChannel;

/**
 * A server control command (type 1004).
 */
public class ControlInfoEvent extends IEvent<ControlInfo> {

	private final ControlInfo payload;

	public ControlInfoEvent(ControlInfo payload) {
		this.payload = payload;
		setType(MPSChannel.MSG_TYPE_ON_PUSH_CONTROL_INFO);
	}

	@Override
	public ControlInfo getPayload() {
		return payload;
	}
}
