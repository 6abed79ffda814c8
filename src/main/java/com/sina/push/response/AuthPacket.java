package com.sina.push.response;

/**
 * Auth server's answer: result (0 ok, 17 gdid invalid), the device's aid and the gateway to log in
 * to.
 */
public class AuthPacket extends Packet {
	/** Data: result (1 byte), aid, gatewayIp, gatewayPort (2 bytes). */
	public static final byte MSGTYPE = 0x14;
	/**
	 * One unsigned byte, 0..255.
	 */
	private int result;
	private String aid;
	private String gatewayIp;
	/**
	 * Unsigned 16-bit, 0..65535, so every TCP port fits.
	 */
	private int gatewayPort;

	public AuthPacket(int result, String aid, String gatewayIp, int gatewayPort) {
		this.result = result;
		this.aid = aid;
		this.gatewayIp = gatewayIp;
		this.gatewayPort = gatewayPort;
	}

	public int getResult() {
		return result;
	}

	public String getAid() {
		return aid;
	}

	public String getGatewayIp() {
		return gatewayIp;
	}

	public int getGatewayPort() {
		return gatewayPort;
	}

	@Override
	public String toString() {
		return "AuthPacket:[result=" + result + ", aid=" + aid + ", gateway=" + gatewayIp + ":" + gatewayPort + "]";
	}
}
