/*
 * Packs a feedback triple of type, value and action result into a binary socket message of type
 * 0x1C, writing each field with a two-byte width. Each call to getBinMessage takes the next value
 * of the shared SocketManager serial counter.
 */
package com.sina.push.message;

import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;

public class ActionFeedbackMessage {
	private static final int LENGTH_TYPE = 2;
	private static final int LENGTH_VALUE = 2;
	private static final int LENGTH_ACTIONRESULT = 2;
	private static final byte MSGTYPE = 0x1C;
	private int type;
	private int value;
	private int actionResult;

	public ActionFeedbackMessage(int type, int value, int actionResult) {
		super();
		this.type = type;
		this.value = value;
		this.actionResult = actionResult;
	}

	public BinMessage getBinMessage() {
		// The serial is post-incremented and cast to byte, so only its low 8 bits travel and the
		// shared counter advances on every call; for example, a counter at 300 is sent as 44.
		BinMessage.Builder builder = new BinMessage.Builder(SocketManager.flag, MSGTYPE,
				(byte) SocketManager.serial++);
		builder.addData(type, LENGTH_TYPE).addData(value, LENGTH_VALUE).addData(actionResult, LENGTH_ACTIONRESULT);
		return builder.create();
	}

	@Override
	public String toString() {
		return "ActionFeedbackMessage:[type=" + type + ", value=" + value + ", actionResult=" + actionResult + "]";
	}
}
