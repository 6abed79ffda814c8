package com.sina.push.receiver.event;

/**
 * The aid of this device (type 1005).
 */
public class AidEvent extends IEvent<String> {

	private final String payload;

	public AidEvent(String payload) {
		this.payload = payload;
		setType(1005);
	}

	@Override
	public String getPayload() {
		return payload;
	}
}
