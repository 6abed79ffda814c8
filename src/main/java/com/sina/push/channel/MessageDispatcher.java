package com.sina.push.channel;

import android.content.Context;
import android.os.Bundle;

import com.sina.push.model.ActionResult;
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

		if (1005 == type) {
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
			int userType = Integer.parseInt(channel);
			// A channel with no dispatcher of its own keeps the current one.
			Dispatcher userDispatcher = channelType != userType ? DispatcherFactory.create(mContext, userType) : null;
			if (userDispatcher != null) {
				LogUtil.info("switch Dispatcher: " + this.channelType + " to " + userType);
				channelType = userType;
				dispatcher = userDispatcher;
			}
		}catch(Exception e){
		}
	}

}
