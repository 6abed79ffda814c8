package com.sina.push.response;

import java.util.ArrayList;

/**
 * The answer to an HTTP poll: result (0 normal, 1 no or invalid aid, then with the new aid), the
 * messages, the connect type (0/1/2) and the wait in seconds before the next poll.
 */
public class HttpPushMsgPacket {

	/**
	 * -1 when the answer's result was not numeric.
	 */
	private final int result;
	private final String aid;
	/**
	 * Both 0 when absent; reconnectWait is in seconds.
	 */
	private final int connectType;
	private final int reconnectWait;
	/**
	 * Never null from HttpMessageParser; empty when the answer had no messages.
	 */
	private final ArrayList<PushMsgPacket> pushMsgList;

	public HttpPushMsgPacket(int result, String aid, int connectType, int reconnectWait,
			ArrayList<PushMsgPacket> pushMsgList) {
		this.result = result;
		this.aid = aid;
		this.connectType = connectType;
		this.reconnectWait = reconnectWait;
		this.pushMsgList = pushMsgList;
	}

	public int getResult() {
		return result;
	}

	public String getAid() {
		return aid;
	}

	public int getConnectType() {
		return connectType;
	}

	public int getReconnectWait() {
		return reconnectWait;
	}

	public int getMessageCount() {
		return pushMsgList.size();
	}

	/**
	 * Returns the held list itself, so changes show in this packet.
	 */
	public ArrayList<PushMsgPacket> getPushMsgList() {
		return pushMsgList;
	}

	@Override
	public String toString() {
		return "HttpPushMsgPacket [result=" + result + ", aid=" + aid + ", connectType="
				+ connectType + ", reconnectWait=" + reconnectWait + ", messages="
				+ pushMsgList.size() + "]";
	}
}
