package com.sina.push.receiver.event;

import com.sina.push.model.ActionResult;

/**
 * The result of a channel action (type 1).
 */
public class ActionEvent extends IEvent<ActionResult> {

	private final ActionResult payload;

	public ActionEvent(ActionResult payload) {
		this.payload = payload;
		// Type 1, the same code ActionRltServiceMsg carries.
		setType(1);
	}

	@Override
	public ActionResult getPayload() {
		return payload;
	}
}
