/*
 * Long-lived data phase of the push connection. It stops HTTP polling and schedules the heartbeat
 * alarm. It then blocks on the task's shared socket, dispatching each parsed packet by type until
 * an exception ends the loop. Heartbeat and push packets refresh the task's last-active time.
 * Pushes are forwarded to the service and acknowledged when the packet asks for it. Action packets
 * either toggle logging locally and reply, or are passed up to the service. Click results settle
 * entries in the task's pending click-feedback map. However the loop ends, finally cancels the
 * heartbeat alarm and timeout timer, closes the socket and logs how long the connection lasted.
 */
package com.sina.push.connection.state;

import android.os.SystemClock;

import com.sina.push.connection.PushTaskManager;
import com.sina.push.connection.SocketPushTask;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.ActionFeedbackMessage;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.PushFeedBackMessage;
import com.sina.push.model.ControlInfo;
import com.sina.push.net.NetworkState;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.ActionPacket;
import com.sina.push.response.ClickMsgPacket;
import com.sina.push.response.DisconnectPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.response.Packet;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.message.ControlInfoServiceMsg;
import com.sina.push.socket.BinMessage;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;

public class DataState implements IPushState {

	private SocketPushTask mSocketTask;
	private PreferenceUtil mPref;
	private PushLogMgr mLogMgr;
	private PushAlarmManager mAlarmMgr;
	private PushTaskManager pushTaskManager;

	public DataState(SocketPushTask socketTask) {
		mSocketTask = socketTask;
		pushTaskManager = socketTask.getPushTaskManager();
		mPref = socketTask.getPrefUtil();
		mLogMgr = socketTask.getLogMgr();
		// The alarm manager is taken from the service once, at construction, so every registration
		// and cancellation here goes through that one manager.
		mAlarmMgr = socketTask.getSinaPushService().getPushAlarmManager();
	}

	@Override
	public int request() {
		LogUtil.info("PushTask.DataState");
		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_STATUS_DATASTATE), NetworkState.netStatus.toString());
		// 进入长连接状态后 关闭http轮询
		pushTaskManager.stopHttpPush();
		try {
			long nowTime = SystemClock.elapsedRealtime();
			// The first heartbeat is due one interval from now on the elapsed-realtime clock. For
			// example, now = 10,000 ms with a 240,000 ms interval gives start = 250,000.
			long first = mSocketTask.getHeartBeatActiveInteval();
			mSocketTask.setLastSocketActiveTime(nowTime);
			long start = nowTime + first;
			mAlarmMgr.registerAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT, mSocketTask.getHeartBeatActiveInteval(), start);
			// The anchor is stored on the task rather than locally. finally reads it back to
			// compute the connection's duration.
			mSocketTask.setDataStateAnchor(System.nanoTime());

			// The loop ends only by exception. This can be an InterruptedException from the sleeps
			// in dealDisconnectPacket, a PushParseException from the parser, or an IOException
			// from reading or from sending feedback. Any other exception propagates after finally
			// runs.
			while (true) {
				// 阻塞
				BinMessage resultMsg = mSocketTask.getSocketMgr().readBinMessage();
				Packet packet = BinMessageParser.parse(resultMsg);
				LogUtil.debug("socket->recv: " + packet);
				// A packet that matches none of these types is ignored, and the loop reads the
				// next one.
				if (packet instanceof HeartBeatPacket) {
					// Both heartbeats and pushes refresh the last-active time, which onTriggerHB in
					// MPSChannel reads to decide whether a heartbeat is due.
					mSocketTask.setLastSocketActiveTime(SystemClock.elapsedRealtime());
					dealHeartBeatPacket(packet);
				} else if (packet instanceof PushMsgPacket) {
					dealPushMsgPacket(packet);
					mSocketTask.setLastSocketActiveTime(SystemClock.elapsedRealtime());
				} else if (packet instanceof DisconnectPacket) {
					dealDisconnectPacket(packet);
				} else if (packet instanceof ClickMsgPacket) {
					dealClickMsgPacket(packet);
				} else if (packet instanceof ActionPacket) {
					dealActionPacket(packet);
				}
			}
		} catch (InterruptedException e) {
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), DataState.class.getName(),"request", e.getMessage());
			mSocketTask.setState(mSocketTask.getConnectionState());
			// Interruption is the only path that returns SWITCH_BREAK; parse errors and I/O errors
			// both end in SWITCH_NETWORK.
			return SocketPushTask.SWITCH_BREAK;
		} catch (PushParseException e) {
			LogUtil.error("DataState: msg purse Error");
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), DataState.class.getName(),"request", e.getMessage());
			mSocketTask.setState(mSocketTask.getConnectionState());
			return SocketPushTask.SWITCH_NETWORK;
		} catch (IOException e) {
			LogUtil.error("DataState IOExcption : " + e.getMessage());
			mLogMgr.writeIOExLog(e, "DataState");
			mSocketTask.setState(mSocketTask.getConnectionState());
		} finally {
			// finally runs on every exit, including exceptions the catches above do not handle, so
			// the alarm, the timer and the socket are released in all cases.
			mAlarmMgr.cancleAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT);
			mSocketTask.cancleHBTimeOutTimer();
			if (mSocketTask.getSocketMgr() != null) {
				mSocketTask.getSocketMgr().shutDownConnection();
			}
			long during = (System.nanoTime() - mSocketTask.getDataStateAnchor())/1000000;
			// 如果本次数据链接持续时间为 1秒到1小时 则记录
			if (during > 1000 && during < 3600 * 1000 ){
				LogUtil.info("socket offline, duration= " + during + "ms");
				mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SOCKET_TIME), NetworkState.netStatus.toString(),  String.valueOf(during));
			}
		}
		// An I/O error falls through to here, so it returns SWITCH_NETWORK like a parse error.
		return SocketPushTask.SWITCH_NETWORK;
	}

	/**
	 * Only stores the interval on the task. request reads it through getHeartBeatActiveInteval
	 * when it registers the heartbeat alarm.
	 */
	public void updateHeartBeatInterval(long delay) {
		mSocketTask.setHeartBeatActiveInteval(delay);
	}

	private void dealActionPacket(Packet packet) throws IOException {
		ActionPacket actionPacket = (ActionPacket) packet;
		if (actionPacket.getType() <= 100) { // 该类型指令为客户端控制指令，可在客户端进行控制之后返回ActionFeedBackPacket包
			// Client-side types up to 100 other than 1 are neither acted on nor answered.
			if (actionPacket.getType() == 1) { // 打开或者关闭日志开关
				int value = actionPacket.getValue();
				mPref.setCommandLoggableFlag(value);
				// The flag is read back after being set, so the reply reports whether the change
				// took hold: result 0 when the stored value equals the requested one, 1 otherwise.
				int loggableFlag = mPref.getCommandLoggableFlag();
				LogUtil.verbose("setCommandLoggableFlag Result = "+loggableFlag);
				int result = 0;
				if (value == loggableFlag) {
					result = 0;
				} else {
					result = 1;
				}
				ActionFeedbackMessage actionFBMessage = new ActionFeedbackMessage(actionPacket.getType(), value, result);
				try {
					BinMessage actionFBBinMessage = actionFBMessage.getBinMessage();
					mSocketTask.getSocketMgr().sendMessageOnly(actionFBBinMessage);
					LogUtil.debug("socket->send: " + actionFBMessage);
					mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_NET_TRAFFIC), "ActionMessage",
							String.valueOf(actionFBBinMessage), String.valueOf(actionPacket.getSize()));
				} catch (IOException e) {
					// Rethrowing ends the read loop through the IOException catch in request,
					// which returns SWITCH_NETWORK.
					throw e;
				}
			}
		} else {
			LogUtil.debug("控制指令大于100，透传给客户端处理");
			// Types above 100 are wrapped, together with the stored app id, into a
			// ControlInfoServiceMsg and queued to the service with insertMessage. No reply goes
			// back to the server.
			ControlInfo controlInfo = new ControlInfo();
			controlInfo.setType(actionPacket.getType());
			controlInfo.setValue(actionPacket.getValue());
			ControlInfoServiceMsg controlServiceMsg = new ControlInfoServiceMsg();
			controlServiceMsg.setAppId(mPref.getAppid());
			controlServiceMsg.setControlInfo(controlInfo);
			mSocketTask.getSinaPushService().insertMessage(controlServiceMsg);
		}
	}

	private void dealHeartBeatPacket(Packet packet) {
		if (mSocketTask != null) {
			mSocketTask.dealHeartBeat((HeartBeatPacket) packet);
		}
	}

	private void dealPushMsgPacket(Packet packet) throws IOException {
		PushMsgPacket pushMsg = (PushMsgPacket) packet;
		// 将消息传递给上层Service处理
		mSocketTask.getSinaPushService().onPush(pushMsg);

		// Feedback is sent only when the feedback flag is exactly 1, and only after onPush has
		// handed the message to the service.
		if (1 == pushMsg.getFeedBack()) {
			PushFeedBackMessage msg = new PushFeedBackMessage(
					String.valueOf(pushMsg.getMsgID()),
					mPref.getAid());
			try {
				BinMessage pushFBBinMsg = msg.getBinMessage();
				mSocketTask.getSocketMgr().sendMessageOnly(pushFBBinMsg);
				LogUtil.debug("socket->send: " + msg);
				if (packet != null) {
					mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_RECV_PUSH),
							pushMsg.getMsgID(), mPref.getAid(),
							String.valueOf(pushFBBinMsg.getSize()),
							String.valueOf(packet.getSize()));
				}
			} catch (IOException e) {
				throw e;
			}
		}
	}

	/**
	 * Sleeps for the server's close wait, closes the shared socket and cancels the heartbeat
	 * alarm, then sleeps again for the reconnect wait. Both waits are in seconds; for example,
	 * closeWait 5 blocks the read loop for 5,000 ms.
	 */
	private int dealDisconnectPacket(Packet packet) throws InterruptedException {
		try {
			DisconnectPacket disPacket = (DisconnectPacket) packet;
			int closeWaitSec = disPacket.getCloseWait();
			int reconnectWaitSec = disPacket.getReconnectWait();
			// The sleep runs on the reading thread, so no packets are read meanwhile. The product
			// is int arithmetic, and a negative result makes Thread.sleep throw
			// IllegalArgumentException, which request does not catch.
			Thread.sleep(closeWaitSec * 1000);
			mSocketTask.getSocketMgr().shutDownConnection();
			mAlarmMgr.cancleAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT);

			mLogMgr.writeLog(
					String.valueOf(PushLogMgr.LOG_TYPE_DISCONNECT_PACKET),
					String.valueOf(disPacket.getReason()),
					String.valueOf(disPacket.getCloseWait()),
					String.valueOf(disPacket.getReconnectWait()));

			// A reconnect wait of -1 means reconnect at once without the second sleep, returning
			// SWITCH_DISCONNECT.
			if (-1 == reconnectWaitSec) {
				mSocketTask.setState(mSocketTask.getConnectionState());
				return SocketPushTask.SWITCH_DISCONNECT;
			}
			Thread.sleep(reconnectWaitSec * 1000);
			mSocketTask.setState(mSocketTask.getConnectionState());
			return SocketPushTask.SWITCH_NORMAL;
		} catch (InterruptedException e) {
			throw e;
		}
	}

	private void dealClickMsgPacket(Packet packet) {
		ClickMsgPacket clickPacket = (ClickMsgPacket) packet;
		LogUtil.debug("ClickFeedBack received result : " + clickPacket.getResult());
		// Result 0 drops the pending click feedback for that message id, and result 1 removes it
		// and resends it through the task. Any other result, or an id not in the map, changes
		// nothing.
		if (clickPacket.getResult() == 0) {
			if(mSocketTask.getClickFeedBackMessageHashMaps().containsKey(clickPacket.getMsgID())){
				mSocketTask.getClickFeedBackMessageHashMaps().remove(clickPacket.getMsgID());
				LogUtil.debug("ClickFeedBack received result = 0 and remove msgid from hashMap. ");
			}
		} else if (clickPacket.getResult() == 1) {
			if(mSocketTask.getClickFeedBackMessageHashMaps().containsKey(clickPacket.getMsgID())){
				ClickFeedBackMessage feedBackMsg = mSocketTask.getClickFeedBackMessageHashMaps().get(clickPacket.getMsgID());
				mSocketTask.getClickFeedBackMessageHashMaps().remove(clickPacket.getMsgID());
				// 發送反饋包
				mSocketTask.sendClickFeedBack(feedBackMsg);
			}
		}
	}
}
