/*
 * Carries one parsed PushDataPacket to the app in a ServiceMsg Bundle, with the push-data type
 * that PacketEvent also uses.
 */
package com.sina.push.service.message;

import android.os.Bundle;

import com.sina.push.mps.MPSChannel;
import com.sina.push.response.PushDataPacket;

/**
 * Push data for an app (type 1002): the parsed packet of one push message.
 */
public class PushDataServiceMsg extends ServiceMsg {

	private static final String KEY_PAYLOAD = "key.msg.pushdata";

	private PushDataPacket payload;

	public PushDataServiceMsg() {
		setType(MPSChannel.MSG_TYPE_ON_PUSH_DATA);
	}

	public PushDataPacket getPayload() {
		return payload;
	}

	public void setPayload(PushDataPacket payload) {
		this.payload = payload;
	}

	@Override
	protected void writePayload(Bundle b) {
		b.putParcelable(KEY_PAYLOAD, payload);
	}

	@Override
	protected void readPayload(Bundle b) {
		// The packet is rebuilt through PushDataPacket.CREATOR using the class loader that
		// parserFromBundle set. The result is null when no packet was written.
		payload = b.getParcelable(KEY_PAYLOAD);
	}
}
