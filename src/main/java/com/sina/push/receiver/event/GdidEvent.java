/*
 * An event whose payload is a gdid string and whose type is fixed to MPSChannel's get-gdid code.
 */
package com.sina.push.receiver.event;

import com.sina.push.mps.MPSChannel;

public class GdidEvent extends IEvent<String>{

	private String gdid ;
	
	@Override
	public String getPayload() {
		return gdid;
	}

	public GdidEvent(String gdid) {
		this.gdid = gdid;
		setType(MPSChannel.MSG_TYPE_GET_GDID);
	}

}
