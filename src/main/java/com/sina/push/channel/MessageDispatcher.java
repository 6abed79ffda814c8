/*
 * Routes messages from the push service to the receiver listener by message type. Aid messages and
 * action results are decoded here. Every other type goes to the per-channel Dispatcher, which is
 * replaced when an action result names a different channel type.
 */
package com.sina.push.channel;

import android.content.Context;
import android.os.Bundle;

import com.sina.push.model.ActionResult;
import com.sina.push.mps.MPSChannel;
import com.sina.push.receiver.ReceiverListener;
import com.sina.push.receiver.event.ActionEvent;
import com.sina.push.receiver.event.AidEvent;
import com.sina.push.service.message.ActionRltServiceMsg;
import com.sina.push.service.message.AidServiceMsg;
import com.sina.push.utils.LogUtil;

public class MessageDispatcher {

	private Context mContext;
	private int channelType = 0;
	private Dispatcher dispatcher;

	public MessageDispatcher(Context context) {
		mContext = context;
		dispatcher = DispatcherFactory.create(context, channelType);
	}

	public void onDispatchMessage(int type, Bundle bundle,
			ReceiverListener listener) {
		LogUtil.debug("MessageDispatcher.onDispatch message[type=" + type + "]");

		if (MPSChannel.MSG_TYPE_GET_AID == type) {
			try {
				AidServiceMsg asm = new AidServiceMsg();
				asm.parserFromBundle(bundle);
				String aid = asm.getAid();
				LogUtil.info("ServiceReceiver GET_AID: " + aid);
				listener.onReceiveEvent(new AidEvent(aid));
			} catch (Exception e) {
				LogUtil.error(e.getMessage());
			}
		} else if (1 == type) {
			ActionRltServiceMsg sm = new ActionRltServiceMsg();
			sm.parserFromBundle(bundle);
			ActionResult ar = sm.getResult();
			LogUtil.info("ServiceReceiver ACITON_RESULT: "
					+ ar);
			listener.onReceiveActionEvent(new ActionEvent(ar));
			switchDispatcher(ar.getExtra());
		} else {
			dispatcher.dispatch(type, bundle, listener);
		}
	}

	private void switchDispatcher(String channel) {
		try{
			// A null or non-numeric extra throws here and is swallowed, leaving the current
			// dispatcher in place.
			int newChannelType = Integer.parseInt(channel);
			// A channel with no dispatcher of its own keeps the current one.
			Dispatcher newDispatcher = channelType != newChannelType ? DispatcherFactory.create(mContext, newChannelType) : null;
			if (newDispatcher != null) {
				LogUtil.info("switch Dispatcher: " + this.channelType + " to " + newChannelType);
				channelType = newChannelType;
				dispatcher = newDispatcher;
			}
		}catch(Exception e){
		}
	}

}
