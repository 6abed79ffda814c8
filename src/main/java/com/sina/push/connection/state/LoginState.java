/*
 * Logs in to the gateway that ConnectionState chose. It opens a new socket manager to the task's
 * gateway host and port, stores it on the SocketPushTask, sends a LoginMessage and checks the
 * result in the LoginPacket. On result 0 the task moves to DataState, which keeps reading from
 * that same stored socket, and the login's timing and sizes are logged. Any other result, and
 * every failure, sends the task back to ConnectionState.
 */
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
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;
import java.net.UnknownHostException;

public class LoginState implements IPushState {

	private SocketPushTask mSocketPushTask;
	private PreferenceUtil mPref;
	/**
	 * Reused across calls; its time and sizes are logged only after a successful login.
	 */
	private EventRecord loginRecord;

	public LoginState(SocketPushTask socketTask) {
		mSocketPushTask = socketTask;
		mPref = socketTask.getPrefUtil();
		loginRecord = new EventRecord();
	}

	@Override
	public int request() {
		LogUtil.info("PushTask.LoginState");
		loginRecord.setName(String.valueOf(PushLogMgr.LOG_TYPE_LOGIN));
		long loginStart = System.nanoTime();
		BinMessage resultMsg;
		try {
			// Unlike AuthState and ConnectionState, the socket manager is stored on the task and
			// not closed here, because DataState reads from it through getSocketMgr.
			mSocketPushTask.setSocketMgr(new SocketManager(mSocketPushTask.getGateway(), mSocketPushTask.getGatewayPort(), mSocketPushTask.getSinaPushService()));
			LoginMessage msg = new LoginMessage(mPref.getGateWay_ID(), 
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
				mSocketPushTask.setState(mSocketPushTask.getDataState());
				// Time is taken after setState, in milliseconds; for example, 120,000,000 ns gives
				// 120.
				loginRecord.setTime((System.nanoTime() - loginStart)/1000000);
				mSocketPushTask.getLogMgr().writeLog(loginRecord.getName(), mPref.getAid(), 
						NetworkState.netStatus.toString(), String.valueOf(loginRecord.getTime()), 
						String.valueOf(loginRecord.getUpdata()), String.valueOf(loginRecord.getDowndata()));
				return SocketPushTask.SWITCH_NORMAL;
			} else {
				mSocketPushTask.setState(mSocketPushTask.getConnectionState());
				return SocketPushTask.SWITCH_APIERR;
			}
		} catch (UnknownHostException e) {
			mSocketPushTask.getLogMgr().writeIOExLog(e, "LoginState");
			mSocketPushTask.setState(mSocketPushTask.getConnectionState());
			return SocketPushTask.SWITCH_LOCALERR;
		} catch (PushParseException | ClassCastException e) {
			LogUtil.error("LoginState: msg purse Error");
			mSocketPushTask.getLogMgr().writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), LoginState.class.getName(),"request", e.getMessage());
			mSocketPushTask.setState(mSocketPushTask.getConnectionState());
			return SocketPushTask.SWITCH_NETWORK;
		} catch (IOException e) {
			mSocketPushTask.getLogMgr().writeIOExLog(e, "LoginState");
			mSocketPushTask.setState(mSocketPushTask.getConnectionState());
			return SocketPushTask.SWITCH_NETWORK;
		}
	}
}
