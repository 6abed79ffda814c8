package com.sina.push.receiver.event;

import com.sina.push.response.PushDataPacket;

/**
 * One push message for the app (type 1002); the payload holds its MPS.
 */
public class PacketEvent extends IEvent<PushDataPacket> {

	private final PushDataPacket payload;

	public PacketEvent(PushDataPacket payload) {
		this.payload = payload;
		setType(1002);
	}

	@Override
	public PushDataPacket getPayload() {
		return payload;
	}
}
