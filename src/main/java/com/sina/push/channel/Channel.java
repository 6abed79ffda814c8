package com.sina.push.channel;

import com.sina.push.model.Command;

/**
 * A push channel that the service opens, drives with commands and closes.
 */
public interface Channel {

	void init();

	void close();

	/**
	 * Applies one Command to this channel.
	 */
	void operate(Command command);
}
