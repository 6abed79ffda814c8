package com.sina.push.message;

import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;

/**
 * First request of a session, sent to the connect server; it answers with a ConnectPacket.
 */
public class ConnectMessage {
	private static final byte MSGTYPE = 0x11;
	private String aid;
	private String gwId;
	private String clientUa;
	private int appid;
	private String gsid;
	private long uid;
	private String extra;
	private int flags;

	public ConnectMessage(String aid, String gwId, String clientUa, int appid, String gsid, long uid,
			String extra, int flags) {
		this.aid = aid;
		this.gwId = gwId;
		this.clientUa = clientUa;
		this.appid = appid;
		this.gsid = gsid;
		this.uid = uid;
		this.extra = extra;
		this.flags = flags;
	}

	/**
	 * Data order: aid, gwId, clientUa, appid (4 bytes), gsid, uid (long), extra, flags (1 byte).
	 */
	public BinMessage getBinMessage() {
		// The serial is taken when the bytes are built, so building twice uses two serials.
		BinMessage.Builder builder = new BinMessage.Builder(SocketManager.flag, MSGTYPE,
				(byte) SocketManager.serial++);
		// uid is the only long field. appid takes a fixed 4 bytes and flags 1 byte.
		builder.addData(aid).addData(gwId).addData(clientUa).addData(appid, 4).addData(gsid).addLongData(uid)
				.addData(extra).addData(flags, 1);
		return builder.create();
	}

	@Override
	public String toString() {
		return "ConnectMessage:[aid=" + aid + ", gwId=" + gwId + ", clientUa=" + clientUa + ", appid=" + appid
				+ ", gsid=" + gsid + ", uid=" + uid + ", extra=" + extra + ", flags=" + flags + "]";
	}
}
