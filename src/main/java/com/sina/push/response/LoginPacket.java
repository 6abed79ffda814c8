package com.sina.push.response;

/**
 * Gateway's answer to a login; result 0 opens the data session.
 */
public class LoginPacket extends Packet {
	/** Data: result (1 byte). */
	public static final byte MSGTYPE = 0x16;
	/**
	 * One unsigned byte, 0..255; only 0 opens the data session.
	 */
	private int result;

	public LoginPacket(int result) {
		this.result = result;
	}

	public int getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "LoginPacket:[result=" + result + "]";
	}
}
