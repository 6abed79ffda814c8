package com.sina.push.connection.state;

import com.sina.push.connection.SocketPushTask;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.LoginMessage;
import com.sina.push.model.EventRecord;
import com.sina.push.net.NetworkState;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.LoginPacket;
import com.sina.push.response.Packet;
import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Opens the long-lived gateway socket and stores it on the task so the data state can keep reading
 * from it.
 */
public class LoginState implements IPushState {

	private SocketPushTask mSocketPushTask;
	private PreferenceUtil mPref;
	private EventRecord loginRecord;

	public LoginState(SocketPushTask socketTask) {
		mSocketPushTask = socketTask;
		mPref = socketTask.getPrefUtil();
		loginRecord = new EventRecord();
	}

	@Override
	public int request() {
		LogUtil.info("PushTask.LoginState");
		loginRecord.setName(String.valueOf(5));
		long loginStart = System.nanoTime();
		BinMessage resultMsg;
		try {
			// This socket is not closed here on success because the data state keeps using it; on
			// failure it is left for the next state to replace.
			mSocketPushTask.setSocketMgr(new SocketManager(mSocketPushTask.getGateway(), mSocketPushTask.getGatewayPort(), mSocketPushTask.getSinaPushService()));
			String gw_id = mPref.getGateWay_ID();
			LoginMessage msg = new LoginMessage(gw_id, 
					Integer.parseInt(mPref.getAppid()),
					mPref.getAid(), 0);
			LogUtil.debug("socket->send: " + msg);
			BinMessage bm = msg.getBinMessage();
			loginRecord.setUpdata(bm.getSize());
			resultMsg = mSocketPushTask.getSocketMgr().sendMessageWithResponse(bm);
			loginRecord.setDowndata(resultMsg.getSize());
			Packet packet = BinMessageParser.parse(resultMsg);
			LogUtil.debug("socket->recv: " + packet);
			// Any reply other than a LoginPacket fails the cast and is handled as a parse failure.
			int result = ((LoginPacket) packet).getResult();
			if (result == 0) {
				// The state is switched before the event log is written, so a logging failure
				// cannot undo the move to the data state.
				mSocketPushTask.setState(mSocketPushTask.getDataState());
				loginRecord.setTime((System.nanoTime() - loginStart)/1000000);
				mSocketPushTask.getLogMgr().writeLog(loginRecord.getName(), mPref.getAid(), 
						NetworkState.netStatus.toString(), String.valueOf(loginRecord.getTime()), 
						String.valueOf(loginRecord.getUpdata()), String.valueOf(loginRecord.getDowndata()));
				return 0;
			} else {
				mSocketPushTask.setState(mSocketPushTask.getConnectionState());
				return 33;
			}
		} catch (UnknownHostException e) {
			mSocketPushTask.getLogMgr().writeIOExLog(e, "LoginState");
			mSocketPushTask.setState(mSocketPushTask.getConnectionState());
			return 49;
		} catch (PushParseException | ClassCastException e) {
			LogUtil.error("LoginState: msg purse Error");
			mSocketPushTask.getLogMgr().writeLog(String.valueOf(14), LoginState.class.getName(),"request", e.getMessage());
			mSocketPushTask.setState(mSocketPushTask.getConnectionState());
			return 48;
		} catch (IOException e) {
			mSocketPushTask.getLogMgr().writeIOExLog(e, "LoginState");
			mSocketPushTask.setState(mSocketPushTask.getConnectionState());
			return 48;
		}
	}
}
