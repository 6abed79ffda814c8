package com.sina.push.connection.state;

/**
 * One step of the socket state machine; answers a result code for the task.
 */
public interface IPushState {

	/**
	 * The code is this step's outcome, read by the task that runs it.
	 */
	int request();
}
