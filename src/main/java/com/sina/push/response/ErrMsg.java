/*
 * Holds the errno and errmsg of an HTTP API error. ResponseDataParser.checkResponse builds it and
 * throws it inside a PushApiException.
 */
package com.sina.push.response;

/**
 * An error answered by the HTTP API: {"errno":..,"errmsg":..}.
 */
public class ErrMsg {

	private final String errno;
	private final String errmsg;

	public ErrMsg(String errno, String errmsg) {
		this.errno = errno;
		this.errmsg = errmsg;
	}

	public String getErrno() {
		return errno;
	}

	public String getErrmsg() {
		return errmsg;
	}

	@Override
	public String toString() {
		return "ErrMsg [errno=" + errno + ", errmsg=" + errmsg + "]";
	}
}
