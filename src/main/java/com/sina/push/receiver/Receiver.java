/*
 * Base for push receivers: subclasses supply start and stop, and share one listener slot that
 * registerListener overwrites and unregisterListener clears.
 */
package com.sina.push.receiver;

public abstract class Receiver {

	protected ReceiverListener mListener = null;


	public abstract void startReceive();

	public abstract void stopReceive();

	public void registerListener(ReceiverListener listener){
		mListener = listener;
	}
	
	public void unregisterListener(){
		mListener = null;
	}
	
}
