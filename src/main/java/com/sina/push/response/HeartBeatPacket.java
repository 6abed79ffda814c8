package com.sina.push.response;

/**
 * Gateway's answer to a heartbeat, carrying the heartbeat interval to use from now on.
 */
public class HeartBeatPacket extends Packet {
	/** Data: heartBeatTime in seconds (4 bytes). */
	public static final byte MSGTYPE = 0x18;
	/**
	 * Signed 4-byte seconds; 30 means 30000 ms for a millisecond timer.
	 */
	private int heartBeatTime;

	public HeartBeatPacket(int heartBeatTime) {
		this.heartBeatTime = heartBeatTime;
	}

	/** Seconds. */
	public int getHeartBeatTime() {
		return heartBeatTime;
	}

	@Override
	public String toString() {
		return "HeartBeatPacket:[heartBeatTime=" + heartBeatTime + "]";
	}
}
