/*
 * Carries a ControlInfo between the service and the app inside a ServiceMsg Bundle, tagged with
 * the control-info type that ControlInfoEvent also uses.
 */
package com.sina.push.service.message;

import android.os.Bundle;

import com.sina.push.model.ControlInfo;
import com.sina.push.mps.MPSChannel;

/**
 * A server control command for the app (type 1004).
 */
public class ControlInfoServiceMsg extends ServiceMsg {

	private static final String KEY_PAYLOAD = "key.msg.controlinfo";

	private ControlInfo controlInfo;

	public ControlInfoServiceMsg() {
		setType(MPSChannel.MSG_TYPE_ON_PUSH_CONTROL_INFO);
	}

	public ControlInfo getControlInfo() {
		return controlInfo;
	}

	public void setControlInfo(ControlInfo controlInfo) {
		this.controlInfo = controlInfo;
	}

	@Override
	protected void writePayload(Bundle b) {
		// This key must match the one readPayload reads. A null controlInfo is stored as null and
		// reads back as null.
		b.putParcelable(KEY_PAYLOAD, controlInfo);
	}

	@Override
	protected void readPayload(Bundle b) {
		controlInfo = b.getParcelable(KEY_PAYLOAD);
	}
}
