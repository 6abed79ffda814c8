package com.sina.push.response;

/**
 * Base of the packets the push server sends; BinMessageParser builds the subclass by frame type.
 */
public class Packet {

	/**
	 * BinMessageParser sets it after building the packet.
	 */
	private int size;

	/** Wire size of the frame it came in (0 when it did not come over the socket). */
	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
