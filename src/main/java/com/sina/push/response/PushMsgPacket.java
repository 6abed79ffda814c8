package com.sina.push.response;

/**
 * One push message: its id, whether the server wants a PushFeedBackMessage (feedBack 1) and the
 * message data that PushDataParser reads.
 */
public class PushMsgPacket extends Packet {
	/** Data: msgID, feedBack (1 byte), msgData. */
	public static final byte MSGTYPE = 0x21;
	private String msgID;
	/**
	 * One unsigned byte over the socket. Over HTTP an absent "feedback" gives 0, so no feedback is
	 * sent.
	 */
	private int feedBack;
	private String msgData;

	public PushMsgPacket(String msgID, int feedBack, String msgData) {
		this.msgID = msgID;
		this.feedBack = feedBack;
		this.msgData = msgData;
	}

	public String getMsgID() {
		return msgID;
	}

	public int getFeedBack() {
		return feedBack;
	}

	public String getMsgData() {
		return msgData;
	}

	@Override
	public String toString() {
		return "PushMsgPacket:[msgID=" + msgID + ", feedBack=" + feedBack + ", msgData=" + msgData + "]";
	}
}
