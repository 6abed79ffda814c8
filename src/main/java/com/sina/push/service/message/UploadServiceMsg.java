package com.sina.push.service.message;

import android.os.Bundle;

import com.sina.push.message.UploadMessage;
import com.sina.push.mps.MPSChannel;

/**
 * Data the app uploads to the push server (type 1003); it goes to the send handler.
 */
public class UploadServiceMsg extends ServiceMsg {

	private static final String KEY_PAYLOAD = "key.msg.upload";

	private UploadMessage message;

	public UploadServiceMsg() {
		setType(MPSChannel.MSG_TYPE_UPLOAD_DATA);
	}

	public UploadMessage getMessage() {
		return message;
	}

	public void setMessage(UploadMessage message) {
		this.message = message;
	}

	@Override
	protected void writePayload(Bundle b) {
		// A null message is stored as null and read back as null.
		b.putParcelable(KEY_PAYLOAD, message);
	}

	@Override
	protected void readPayload(Bundle b) {
		// Relies on the class loader parserFromBundle sets; null when the key is absent.
		message = b.getParcelable(KEY_PAYLOAD);
	}
}
