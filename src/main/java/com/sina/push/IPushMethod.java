package com.sina.push;

/**
 * The public push API that an app calls.
 */
public interface IPushMethod {

	/**
	 * Push passes appid, wm and from, in that order.
	 */
	void openChannel(String... params);

	void close();

	void refreshConnection();
}
