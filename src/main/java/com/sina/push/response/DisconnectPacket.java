package com.sina.push.response;

/**
 * Server's order to close the session: wait closeWait seconds, close, then reconnect after
 * reconnectWait seconds (-1: at once).
 */
public class DisconnectPacket extends Packet {
	/** Data: reason, closeWait (4 bytes, signed), reconnectWait (4 bytes, signed). */
	public static final byte MSGTYPE = 0x22;
	private String reason;
	/**
	 * Both waits are signed 4-byte ints taken as is, so negative values stay negative. -1 in
	 * reconnectWait means at once.
	 */
	private int closeWait;
	private int reconnectWait;

	public DisconnectPacket(String reason, int closeWait, int reconnectWait) {
		this.reason = reason;
		this.closeWait = closeWait;
		this.reconnectWait = reconnectWait;
	}

	public String getReason() {
		return reason;
	}

	public int getCloseWait() {
		return closeWait;
	}

	public int getReconnectWait() {
		return reconnectWait;
	}

	@Override
	public String toString() {
		return "DisconnectPacket:[reason=" + reason + ", closeWait=" + closeWait + ", reconnectWait="
				+ reconnectWait + "]";
	}
}
