/*
 * Package-private, so only code in com.sina.push.mps can use it.
 */
package com.sina.push.mps;

/**
 * Callback of RequestConnTypeTask.
 */
interface RequestListener {

	void onPreExecute();

	void onSuccess(String data);

	void onError(String errno, String errmsg);
}
