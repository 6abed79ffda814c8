/*
 * Decodes a binary push frame into a typed packet. parse switches on the frame type and reads that
 * packet's fields from the frame data with the u8, u16 and string helpers, then copies the frame
 * size onto the packet. Strings are UTF-8 with a length prefix, and u8 and u16 widen values as
 * unsigned so no field reads as negative. A short frame or an unknown type ends as
 * PushParseException.
 */
package com.sina.push.parser;

import com.sina.push.exception.PushParseException;
import com.sina.push.response.ActionPacket;
import com.sina.push.response.AuthPacket;
import com.sina.push.response.ClickMsgPacket;
import com.sina.push.response.ConnectPacket;
import com.sina.push.response.DisconnectPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.response.LoginPacket;
import com.sina.push.response.Packet;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.socket.BinMessage;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Turns a frame from the push server into the packet its type names; the data items of each type
 * are read in the order its packet class documents.
 */
public class BinMessageParser {

	public static Packet parse(BinMessage msg) throws PushParseException {
		// A wrapped buffer starts at position 0 in big-endian order, so each read takes the next
		// bytes. Java evaluates constructor arguments left to right, which fixes the order in
		// which fields are read from the wire.
		ByteBuffer data = ByteBuffer.wrap(msg.getData());
		Packet packet;
		try {
			switch (msg.getType()) {
			case ConnectPacket.MSGTYPE:
				packet = new ConnectPacket(u8(data), u8(data), string(data), u16(data));
				break;
			case AuthPacket.MSGTYPE:
				packet = new AuthPacket(u8(data), string(data), string(data), u16(data));
				break;
			case LoginPacket.MSGTYPE:
				packet = new LoginPacket(u8(data));
				break;
			case HeartBeatPacket.MSGTYPE:
				packet = new HeartBeatPacket(data.getInt());
				break;
			case PushMsgPacket.MSGTYPE:
				packet = new PushMsgPacket(string(data), u8(data), string(data));
				break;
			case DisconnectPacket.MSGTYPE:
				packet = new DisconnectPacket(string(data), data.getInt(), data.getInt());
				break;
			case ClickMsgPacket.MSGTYPE:
				packet = new ClickMsgPacket(string(data), u8(data));
				break;
			case ActionPacket.MSGTYPE:
				packet = new ActionPacket(u16(data), u16(data));
				break;
			default:
				// Masking prints the type as unsigned, so a type byte of (byte) 0x90 shows as 90
				// rather than ffffff90.
				throw new PushParseException("unknown packet type 0x" + Integer.toHexString(msg.getType() & 0xFF));
			}
		} catch (BufferUnderflowException e) {
			// Every read throws BufferUnderflowException when too few bytes remain, and it is
			// rewrapped so callers handle only PushParseException. Extra trailing bytes are never
			// checked and are ignored.
			throw new PushParseException("truncated packet: " + msg, e);
		}
		packet.setSize(msg.getSize());
		return packet;
	}

	private static int u8(ByteBuffer data) {
		// For example, byte 0xC8 is -56 as a signed byte, and masking gives 200.
		return data.get() & 0xFF;
	}

	private static int u16(ByteBuffer data) {
		// Masking gives the range 0..65535, so bytes FF FF read as 65535 rather than -1.
		return data.getShort() & 0xFFFF;
	}

	private static String string(ByteBuffer data) {
		// The length is a 2-byte unsigned prefix. For example, 00 05 is followed by five bytes,
		// and a length of 0 gives "".
		byte[] bytes = new byte[u16(data)];
		data.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
