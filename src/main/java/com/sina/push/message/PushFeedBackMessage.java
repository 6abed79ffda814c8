/*
 * Serializes a feedback receipt as a BinMessage of type 0x1A that carries the message id and the
 * aid, tagged with the shared SocketManager flag.
 */
package com.sina.push.message;

import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;

/**
 * Receipt for a push message whose PushMsgPacket asked for feedback.
 */
public class PushFeedBackMessage {
	private static final byte MSGTYPE = 0x1A;
	private String msgId;
	private String aid;

	public PushFeedBackMessage(String msgId, String aid) {
		this.msgId = msgId;
		this.aid = aid;
	}

	/**
	 * Data order: msgId, aid.
	 */
	public BinMessage getBinMessage() {
		// Each call takes the next shared serial, so building twice gives two different serials.
		BinMessage.Builder builder = new BinMessage.Builder(SocketManager.flag, MSGTYPE,
				(byte) SocketManager.serial++);
		builder.addData(msgId).addData(aid);
		return builder.create();
	}

	@Override
	public String toString() {
		return "PushFeedBackMessage:[msgId=" + msgId + ", aid=" + aid + "]";
	}
}
