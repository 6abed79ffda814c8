/*
 * Carries an ActionResult between the service and the app in a ServiceMsg Bundle under its own
 * key, tagged as type 1.
 */
package com.sina.push.service.message;

import android.os.Bundle;

import com.sina.push.model.ActionResult;

/**
 * The result of a channel action for the app (type 1).
 */
public class ActionRltServiceMsg extends ServiceMsg {

	private static final String KEY_PAYLOAD = "key.msg.actionresult";

	private ActionResult result;

	public ActionRltServiceMsg() {
		setType(1);
	}

	public ActionResult getResult() {
		return result;
	}

	public void setResult(ActionResult result) {
		this.result = result;
	}

	@Override
	protected void writePayload(Bundle b) {
		b.putParcelable(KEY_PAYLOAD, result);
	}

	@Override
	protected void readPayload(Bundle b) {
		// parserFromBundle sets the Bundle's class loader first, which getParcelable needs to
		// rebuild the ActionResult. A missing key gives null.
		result = b.getParcelable(KEY_PAYLOAD);
	}
}
