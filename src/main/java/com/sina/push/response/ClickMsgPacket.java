package com.sina.push.response;

/**
 * Server's answer to a click feedback: result 0 accepted, 1 send it again.
 */
public class ClickMsgPacket extends Packet {
	/** Data: msgID, result (1 byte). */
	public static final byte MSGTYPE = 0x23;
	private String msgID;
	/**
	 * One unsigned byte; 1 asks for the click feedback to be sent again.
	 */
	private int result;

	public ClickMsgPacket(String msgID, int result) {
		this.msgID = msgID;
		this.result = result;
	}

	public String getMsgID() {
		return msgID;
	}

	public int getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "ClickMsgPacket:[msgID=" + msgID + ", result=" + result + "]";
	}
}
