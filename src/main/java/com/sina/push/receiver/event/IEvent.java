package com.sina.push.receiver.event;

/**
 * An event delivered to the app: a type code (the service message type it came from) and a
 * payload.
 */
public abstract class IEvent<T> {

	/**
	 * 0 until a subclass constructor sets it.
	 */
	private int type;

	public int getType() {
		return type;
	}

	protected void setType(int type) {
		this.type = type;
	}

	public abstract T getPayload();
}
