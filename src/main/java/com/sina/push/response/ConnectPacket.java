package com.sina.push.response;

/**
 * Connect server's answer: result, whether to authenticate, and the auth server (needAuth 1) or
 * gateway (needAuth 0) to go to next.
 */
public class ConnectPacket extends Packet {
	/** Data: result (1 byte), needAuth (1 byte), serverIp, serverPort (2 bytes). */
	public static final byte MSGTYPE = 0x12;
	private int result;
	/**
	 * 1: serverIp and serverPort name the auth server; 0: they name the gateway, and auth is
	 * skipped.
	 */
	private int needAuth;
	private String serverIp;
	/**
	 * Unsigned 16-bit, 0..65535.
	 */
	private int serverPort;

	public ConnectPacket(int result, int needAuth, String serverIp, int serverPort) {
		this.result = result;
		this.needAuth = needAuth;
		this.serverIp = serverIp;
		this.serverPort = serverPort;
	}

	public int getResult() {
		return result;
	}

	public int getNeedAuth() {
		return needAuth;
	}

	public String getServerIp() {
		return serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}

	@Override
	public String toString() {
		return "ConnectPacket:[result=" + result + ", needAuth=" + needAuth + ", server=" + serverIp + ":"
				+ serverPort + "]";
	}
}
