package com.sina.push.message;

import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;

/**
 * Receipt for a tapped push notification; kept until the server acknowledges it with a
 * ClickMsgPacket.
 */
public class ClickFeedBackMessage {
	private static final byte MSGTYPE = 0x1B;
	private String msgId;
	private String aid;
	private int timeSecs;

	public ClickFeedBackMessage(String msgId, String aid, int timeSecs) {
		this.msgId = msgId;
		this.aid = aid;
		this.timeSecs = timeSecs;
	}

	/**
	 * The msgid that the server's acknowledgement is matched against.
	 */
	public String getMsgid() {
		return msgId;
	}

	/**
	 * Data order: msgId, aid, timeSecs (4 bytes, seconds since the epoch).
	 */
	public BinMessage getBinMessage() {
		BinMessage.Builder builder = new BinMessage.Builder(SocketManager.flag, MSGTYPE,
				(byte) SocketManager.serial++);
		// timeSecs is in seconds, not milliseconds, so a currentTimeMillis value must be divided
		// by 1000 first.
		builder.addData(msgId).addData(aid).addData(timeSecs, 4);
		return builder.create();
	}

	@Override
	public String toString() {
		return "ClickFeedBackMessage:[msgId=" + msgId + ", aid=" + aid + ", time=" + timeSecs + "]";
	}
}
