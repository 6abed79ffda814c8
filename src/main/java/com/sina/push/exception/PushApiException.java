package com.sina.push.exception;

import com.sina.push.response.ErrMsg;

/**
 * An error that the HTTP API answered (errno, errmsg).
 */
public class PushApiException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ErrMsg mErrMsg;

	public PushApiException(ErrMsg errMsg) {
		// The message is the ErrMsg's text; a null errMsg throws here.
		super(errMsg.toString());
		mErrMsg = errMsg;
	}

	public ErrMsg getErrMessage() {
		return mErrMsg;
	}
}
