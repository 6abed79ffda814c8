package com.sina.push.response;

/**
 * Server control command: types up to 100 are handled by the client (1 = log switch), higher
 * ones go on to the app as ControlInfo.
 */
public class ActionPacket extends Packet {
	/** Data: type (2 bytes), value (2 bytes). */
	public static final byte MSGTYPE = 0x24;
	/**
	 * Both fields are unsigned 16-bit, 0..65535. Bytes 00 65 give 101, which is above 100 and goes
	 * to the app.
	 */
	private int type;
	private int value;

	public ActionPacket(int type, int value) {
		this.type = type;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "ActionPacket:[type=" + type + ", value=" + value + "]";
	}
}
