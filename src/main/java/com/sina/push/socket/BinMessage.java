package com.sina.push.socket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One binary frame of the push socket protocol, both ways.
 * <p>
 * Frame: a 5-byte header, then the data.
 * <pre>
 * flag   1 byte   SocketManager.flag
 * type   1 byte   message or packet type (the MSGTYPE of each class)
 * serial 1 byte   SocketManager.serial of the sender, wrapping at 256
 * length 2 bytes  data length, unsigned big-endian (at most 65535)
 * data   length bytes, the items in the order the Builder added them:
 *   addData(int value, int byteLen)  value in byteLen bytes, big-endian
 *   addData(byte[]) / addData(String) 2-byte unsigned big-endian length, then the bytes
 *                                    (a String as UTF-8; null is written as length 0)
 *   addLongData(long)                8 bytes, big-endian
 * </pre>
 * Each message and packet class documents the item order of its type; BinMessageParser reads
 * the packets by it.
 */
public class BinMessage {

	public static final int HEADER_LENGTH = 5;

	private final byte flag;
	private final byte type;
	private final byte serial;
	private final byte[] data;

	private BinMessage(byte flag, byte type, byte serial, byte[] data) {
		this.flag = flag;
		this.type = type;
		this.serial = serial;
		this.data = data;
	}

	public byte getType() {
		return type;
	}

	public byte[] getData() {
		return data;
	}

	/** Wire size: header plus data. */
	public int getSize() {
		return HEADER_LENGTH + data.length;
	}

	/** The whole frame as sent on the socket. */
	public byte[] toBytes() {
		byte[] frame = new byte[getSize()];
		frame[0] = flag;
		frame[1] = type;
		frame[2] = serial;
		// The length goes high byte first: 300 data bytes give 0x01 then 0x2C. The cast keeps only
		// the low 8 bits.
		frame[3] = (byte) (data.length >> 8);
		frame[4] = (byte) data.length;
		System.arraycopy(data, 0, frame, HEADER_LENGTH, data.length);
		return frame;
	}

	/** Reads one frame, blocking until it is complete; the end of the stream throws EOFException. */
	public static BinMessage read(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		byte[] header = new byte[HEADER_LENGTH];
		din.readFully(header);
		// Masking with 0xFF keeps header bytes of 0x80 and up from sign-extending. 0x01 0x2C reads
		// as 300, and 0xFF 0xFF as 65535.
		byte[] data = new byte[((header[3] & 0xFF) << 8) | (header[4] & 0xFF)];
		din.readFully(data);
		return new BinMessage(header[0], header[1], header[2], data);
	}

	@Override
	public String toString() {
		// The type and serial are masked so they print as 0..255, not as negative bytes.
		return "BinMessage[flag=" + flag + ", type=0x" + Integer.toHexString(type & 0xFF) + ", serial="
				+ (serial & 0xFF) + ", data=" + Arrays.toString(data) + "]";
	}

	/**
	 * Adds data items in order; create() checks that the data fits the 2-byte length.
	 */
	public static class Builder {
		private final byte flag;
		private final byte type;
		private final byte serial;
		/**
		 * Holds the data in the order the items are added; the header is not in it.
		 */
		private final ByteArrayOutputStream data = new ByteArrayOutputStream();

		public Builder(byte flag, byte msgType, byte serial) {
			this.flag = flag;
			this.type = msgType;
			this.serial = serial;
		}

		public Builder addData(int value, int byteLen) {
			for (int i = byteLen - 1; i >= 0; i--) {
				// Widening to long lets byteLen go above 4, because an int shift only uses the low
				// five bits of its count. The extra bytes are 0 or 0xFF by sign. Value 300 with
				// byteLen 2 writes 0x01, 0x2C; a byteLen of 0 or less writes nothing.
				data.write((int) ((long) value >> (8 * i)));
			}
			return this;
		}

		public Builder addData(byte[] bytes) {
			if (bytes == null) {
				bytes = new byte[0];
			}
			// The check comes before anything is written, so a rejected item leaves the data
			// unchanged.
			if (bytes.length > 0xFFFF) {
				throw new IllegalArgumentException("data item too long: " + bytes.length);
			}
			addData(bytes.length, 2);
			data.write(bytes, 0, bytes.length);
			return this;
		}

		public Builder addData(String text) {
			return addData(text == null ? null : text.getBytes(StandardCharsets.UTF_8));
		}

		public Builder addLongData(long value) {
			for (int i = 7; i >= 0; i--) {
				data.write((int) (value >> (8 * i)));
			}
			return this;
		}

		public BinMessage create() {
			// Each item is within 65535 on its own, but several together can pass the 2-byte
			// header length.
			if (data.size() > 0xFFFF) {
				throw new IllegalArgumentException("frame data too long: " + data.size());
			}
			return new BinMessage(flag, type, serial, data.toByteArray());
		}
	}
}
