/*
 * Checks that BinMessageParser.parse throws PushParseException both for an unknown message type
 * (0x7F) and for an AuthPacket frame whose aid length field is larger than the data that follows.
 */
package com.sina.push.parser;

import static org.junit.Assert.assertThrows;

import com.sina.push.exception.PushParseException;
import com.sina.push.response.AuthPacket;
import com.sina.push.socket.BinMessage;

import org.junit.Test;

public class BinMessageParserTest {

	@Test
	public void unknownOrTruncatedFramesThrowParseException() {
		assertThrows(PushParseException.class,
				() -> BinMessageParser.parse(new BinMessage.Builder((byte) 1, (byte) 0x7F, (byte) 0).create()));
		// an AuthPacket whose aid claims 9 bytes but carries 2
		BinMessage cut = new BinMessage.Builder((byte) 1, AuthPacket.MSGTYPE, (byte) 0).addData(0, 1).addData(9, 2)
				.addData(0x4142, 2).create();
		assertThrows(PushParseException.class, () -> BinMessageParser.parse(cut));
	}
}
