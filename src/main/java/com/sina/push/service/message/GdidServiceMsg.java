package com.sina.push.service.message;

import android.os.Bundle;

import com.sina.push.mps.MPSChannel;

/**
 * The device id (gdid) registered for this device, for the app (type 1001).
 */
public class GdidServiceMsg extends ServiceMsg {

	private static final String KEY_GDID = "key.msg.gdid";

	private String gdid;

	public GdidServiceMsg() {
		// Type 1001 lets the receiving side pick this subclass.
		setType(MPSChannel.MSG_TYPE_GET_GDID);
	}

	public void setGdid(String gdid) {
		this.gdid = gdid;
	}

	@Override
	protected void writePayload(Bundle b) {
		// A null gdid is stored and read back as null.
		b.putString(KEY_GDID, gdid);
	}

	@Override
	protected void readPayload(Bundle b) {
		gdid = b.getString(KEY_GDID);
	}
}
