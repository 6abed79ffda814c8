package com.sina.push.message;

import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;

/**
 * Request that opens the long-lived session on the gateway; it answers with a LoginPacket.
 */
public class LoginMessage {
	private static final byte MSGTYPE = 0x15;
	private String gwId;
	private int appid;
	private String aid;
	private int flags;

	public LoginMessage(String gwId, int appid, String aid, int flags) {
		this.gwId = gwId;
		this.appid = appid;
		this.aid = aid;
		this.flags = flags;
	}

	/**
	 * Data order: gwId, appid (4 bytes), aid, flags (1 byte).
	 */
	public BinMessage getBinMessage() {
		// Takes the next shared serial, as the other messages do.
		BinMessage.Builder builder = new BinMessage.Builder(SocketManager.flag, MSGTYPE,
				(byte) SocketManager.serial++);
		// Unlike in ConnectMessage, appid comes before aid here; each message type has its own
		// layout.
		builder.addData(gwId).addData(appid, 4).addData(aid).addData(flags, 1);
		return builder.create();
	}

	@Override
	public String toString() {
		return "LoginMessage:[gwId=" + gwId + ", appid=" + appid + ", aid=" + aid + ", flags=" + flags + "]";
	}
}
