package com.sina.push.exception;

/**
 * A socket packet or an HTTP answer that can't be parsed.
 */
public class PushParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public PushParseException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying parse error as the cause.
	 */
	public PushParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
