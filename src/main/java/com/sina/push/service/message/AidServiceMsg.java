package com.sina.push.service.message;

import android.os.Bundle;

import com.sina.push.mps.MPSChannel;

/**
 * The aid the push server gave this device, for the app (type 1005).
 */
public class AidServiceMsg extends ServiceMsg {

	private static final String KEY_AID = "key.msg.aid";

	private String aid;

	public AidServiceMsg() {
		setType(MPSChannel.MSG_TYPE_GET_AID);
	}

	public AidServiceMsg(String aid) {
		// this() sets the type first, then the aid is stored.
		this();
		this.aid = aid;
	}

	public String getAid() {
		return aid;
	}

	@Override
	protected void writePayload(Bundle b) {
		b.putString(KEY_AID, aid);
	}

	@Override
	protected void readPayload(Bundle b) {
		// Null when the key is absent.
		aid = b.getString(KEY_AID);
	}
}
