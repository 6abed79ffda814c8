package com.sina.push.receiver.event;

import com.sina.push.mps.MPSChannel;
import com.sina.push.response.PushDataPacket;

/**
 * One push message for the app (type 1002); the payload holds its MPS.
 */
public class PacketEvent extends IEvent<PushDataPacket> {

	private final PushDataPacket payload;

	public PacketEvent(PushDataPacket payload) {
		this.payload = payload;
		// The same code as PushDataServiceMsg; the payload is the packet that message carried.
		setType(MPSChannel.MSG_TYPE_ON_PUSH_DATA);
	}

	@Override
	public PushDataPacket getPayload() {
		return payload;
	}
}
