package com.sina.push.receiver.event;

import com.sina.push.model.ControlInfo;

/**
 * A server control command (type 1004).
 */
public class ControlInfoEvent extends IEvent<ControlInfo> {

	private final ControlInfo payload;

	public ControlInfoEvent(ControlInfo payload) {
		this.payload = payload;
		setType(1004);
	}

	@Override
	public ControlInfo getPayload() {
		return payload;
	}
}
