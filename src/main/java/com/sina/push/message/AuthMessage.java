package com.sina.push.message;

import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;

/**
 * Request to the auth server named in the ConnectPacket; it answers with an AuthPacket.
 */
public class AuthMessage {
	private static final byte MSGTYPE = 0x13;
	private String aid;
	private String gdid;
	private String clientUa;
	private String token;
	private int appid;
	private String extra;
	private int platform;
	private int flags;

	public AuthMessage(String aid, String gdid, String clientUa, String token, int appid, String extra,
			int platform, int flags) {
		this.aid = aid;
		this.gdid = gdid;
		this.clientUa = clientUa;
		this.token = token;
		this.appid = appid;
		this.extra = extra;
		this.platform = platform;
		this.flags = flags;
	}

	/**
	 * Data order: aid, gdid, clientUa, token, appid (4 bytes), extra, platform (1 byte), flags
	 * (1 byte).
	 */
	public BinMessage getBinMessage() {
		// Each build takes the next shared serial and advances it. The byte cast wraps it, so 256
		// becomes 0.
		BinMessage.Builder builder = new BinMessage.Builder(SocketManager.flag, MSGTYPE,
				(byte) SocketManager.serial++);
		// The order and widths here are the wire layout. Reordering the calls changes the bytes
		// the server reads.
		builder.addData(aid).addData(gdid).addData(clientUa).addData(token).addData(appid, 4).addData(extra)
				.addData(platform, 1).addData(flags, 1);
		return builder.create();
	}

	@Override
	public String toString() {
		return "AuthMessage:[aid=" + aid + ", gdid=" + gdid + ", clientUa=" + clientUa + ", token=" + token
				+ ", appid=" + appid + ", extra=" + extra + ", platform=" + platform + ", flags=" + flags + "]";
	}
}
