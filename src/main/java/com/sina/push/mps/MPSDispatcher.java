/*
 * Turns service results into listener events. dispatch decodes the Bundle into a
 * PushDataServiceMsg or a ControlInfoServiceMsg, depending on the message type, logs a summary,
 * and hands a PacketEvent or ControlInfoEvent to the given ReceiverListener. Other message types
 * are ignored. Any exception during decoding, logging or the listener call is logged by its
 * message rather than thrown.
 */
package com.sina.push.mps;

import android.content.Context;
import android.os.Bundle;

import com.sina.push.channel.Dispatcher;
import com.sina.push.model.ControlInfo;
import com.sina.push.receiver.ReceiverListener;
import com.sina.push.receiver.event.ControlInfoEvent;
import com.sina.push.receiver.event.PacketEvent;
import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.service.message.ControlInfoServiceMsg;
import com.sina.push.service.message.PushDataServiceMsg;
import com.sina.push.utils.LogUtil;

/**
 * MPS 消息分发
 */
public class MPSDispatcher implements Dispatcher {

	public MPSDispatcher(Context context) {
		super();
	}

	@Override
	public void dispatch(int messageType, Bundle results, ReceiverListener receiverListener) {
		LogUtil.debug("MPSDispatcher.dispatch message[type=" + messageType + "]");
		switch (messageType) {
		case MPSChannel.MSG_TYPE_ON_PUSH_DATA:
			try {
				PushDataServiceMsg pushDataServiceMsg = new PushDataServiceMsg();
				pushDataServiceMsg.parserFromBundle(results);
				PushDataPacket pushDataPacket = pushDataServiceMsg.getPayload();
				// The packet's MPS is read for the log line before the event is built, so a
				// failure there means the listener is never called for this packet.
				MPS mps = pushDataPacket.getMPS();
				LogUtil.info("ServiceReceiver ON_PUSH_DATA: " + pushDataPacket.getAppID() + "  " + mps.getDesc());
				// 回调通知监听器
				receiverListener.onReceiveEvent(new PacketEvent(pushDataPacket));
			} catch (Exception e) {
				LogUtil.error(e.getMessage());
			}
			break;
		case MPSChannel.MSG_TYPE_ON_PUSH_CONTROL_INFO:
			try {
				ControlInfoServiceMsg controlInfoServiceMsg = new ControlInfoServiceMsg();
				controlInfoServiceMsg.parserFromBundle(results);
				// As with push data, a decoding failure is caught below and the listener receives
				// nothing.
				ControlInfo controlInfo = controlInfoServiceMsg.getControlInfo();
				LogUtil.info("ServiceReceiver ON_PUSH_Contrlo_Info: " + controlInfo.getType() + "  "
						+ controlInfo.getValue());
				// 回调通知监听器
				receiverListener.onReceiveEvent(new ControlInfoEvent(controlInfo));
			} catch (Exception e) {
				LogUtil.error(e.getMessage());
			}
			break;
		default:
			break;
		}
	}
}
