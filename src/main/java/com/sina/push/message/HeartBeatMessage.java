package com.sina.push.message;

import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;

/**
 * Keep-alive on the gateway session; the server answers with a HeartBeatPacket.
 */
public class HeartBeatMessage {
	private static final byte MSGTYPE = 0x17;
	private String aid;
	private int appid;

	public HeartBeatMessage(String aid, int appid) {
		this.aid = aid;
		this.appid = appid;
	}

	/**
	 * Data order: aid, appid (4 bytes).
	 */
	public BinMessage getBinMessage() {
		// Each call uses up a serial.
		return builder((byte) SocketManager.serial++).create();
	}

	/** Wire size of this message; it takes no serial. */
	public int getSize() {
		// Serial 0 leaves SocketManager.serial untouched. The serial is a single byte, so the size
		// doesn't depend on its value.
		return builder((byte) 0).create().getSize();
	}

	private BinMessage.Builder builder(byte serial) {
		return new BinMessage.Builder(SocketManager.flag, MSGTYPE, serial).addData(aid).addData(appid, 4);
	}

	@Override
	public String toString() {
		return "HeartBeatMessage:[aid=" + aid + ", appid=" + appid + "]";
	}
}
