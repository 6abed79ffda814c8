package com.sina.push.socket;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One TCP connection to a push server, opened in the constructor, carrying BinMessage frames.
 */
public class SocketManager {

	/** Header flag of every frame this client sends. */
	public static final byte flag = 0x01;

	/** Serial of the next frame; each message class takes it with serial++. */
	public static int serial = 0;

	/**
	 * Both values are milliseconds. Only the connect and sendMessageWithResponse are bounded;
	 * other reads wait without limit.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int RESPONSE_TIMEOUT = 30000;

	private final Socket mSocket;
	private final InputStream mIn;
	private final OutputStream mOut;

	public SocketManager(String host, int port, Context ctx) throws IOException {
		mSocket = new Socket();
		try {
			mSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			mIn = new BufferedInputStream(mSocket.getInputStream());
			mOut = mSocket.getOutputStream();
		} catch (IOException e) {
			// The caller gets no object to close when the constructor throws, so the socket is
			// closed here.
			mSocket.close();
			throw e;
		}
	}

	/** Sends the message and waits up to 30 s for the server's answer. */
	public BinMessage sendMessageWithResponse(BinMessage msg) throws IOException {
		sendMessageOnly(msg);
		// The timeout is set after the send, so it bounds only the wait for the answer.
		mSocket.setSoTimeout(RESPONSE_TIMEOUT);
		try {
			return readBinMessage();
		} finally {
			// The timeout is reset even after a SocketTimeoutException, so a later readBinMessage
			// blocks without limit again.
			mSocket.setSoTimeout(0);
		}
	}

	/**
	 * Synchronized, so frames written from different threads do not interleave on the stream.
	 */
	public synchronized void sendMessageOnly(BinMessage msg) throws IOException {
		mOut.write(msg.toBytes());
		mOut.flush();
	}

	/** Blocks until a whole frame arrives; a closed connection throws IOException. */
	public BinMessage readBinMessage() throws IOException {
		return BinMessage.read(mIn);
	}

	/** Closes the connection; later calls do nothing. */
	public void shutDownConnection() {
		try {
			mSocket.close();
		} catch (IOException e) {
			// already unusable
		}
	}
}
