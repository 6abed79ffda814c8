/*
 * A generic event carrying any payload under a type code chosen by the caller.
 */
package com.sina.push.receiver.event;

public class SimpleEvent<T> extends IEvent<T>{

	private T value ;
	
	@Override
	public T getPayload() {
		return value;
	}

	public SimpleEvent(int type , T payload){
		setType(type);
		this.value = payload;
	}
	
	
}
