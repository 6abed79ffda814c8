/*
 * Runs the authentication step of the push connection. It opens a short-lived socket to the auth
 * server and port that ConnectionState stored on the shared SocketPushTask, sends one AuthMessage
 * built from stored preferences, and passes the parsed AuthPacket to the task's dealAuthResult.
 * Whatever dealAuthResult returns becomes the result of request.
 */
package com.sina.push.connection.state;

import com.sina.push.connection.SocketPushTask;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.AuthMessage;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.AuthPacket;
import com.sina.push.response.Packet;
import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;

public class AuthState implements IPushState {

	private SocketPushTask mSocketTask;
	private PreferenceUtil mPref;
	private PushLogMgr mLogMgr;

	public AuthState(SocketPushTask socketTask) {
		mSocketTask = socketTask;
		mPref = socketTask.getPrefUtil();
		mLogMgr = socketTask.getLogMgr();
	}

	@Override
	public int request() {
		LogUtil.info("PushTask.AuthState");
		SocketManager mSocketMgr = null;
		BinMessage resultMsg;
		try {
			// The socket manager is a local variable, not the task's shared one, so this
			// connection is closed here rather than kept for later states.
			mSocketMgr = new SocketManager(mSocketTask.getAuthServer(),
					mSocketTask.getAuthPort(), mSocketTask.getSinaPushService());
			AuthMessage msg = new AuthMessage(mPref.getAid(), mPref.getGdid(),
					mPref.getClient_ua(), "", Integer.parseInt(mPref.getAppid()), "", 1, 0);
			resultMsg = mSocketMgr.sendMessageWithResponse(msg.getBinMessage());
			LogUtil.debug("socket->send: " + msg);
			// On success the connection is closed here and again in finally, so shutDownConnection
			// runs twice.
			mSocketMgr.shutDownConnection();
			Packet packetTemp = BinMessageParser.parse(resultMsg);
			LogUtil.debug("socket->recv: " + packetTemp);
			// Any packet other than an AuthPacket fails the cast and is handled as a parse failure.
			AuthPacket packet = (AuthPacket) packetTemp;
			return mSocketTask.dealAuthResult(packet);
		} catch (PushParseException | ClassCastException e) {
			LogUtil.error("AuthState: msg purse Error");
			mLogMgr.writeLog(
					String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
					AuthState.class.getName(), "request", e.getMessage());
			// On a parse, packet type or I/O failure the task falls back to the connection state,
			// and SWITCH_NETWORK is returned.
			mSocketTask.setState(mSocketTask.getConnectionState());
			return SocketPushTask.SWITCH_NETWORK;
		} catch (IOException e) {
			mLogMgr.writeIOExLog(e, "AuthState");
			mSocketTask.setState(mSocketTask.getConnectionState());
			return SocketPushTask.SWITCH_NETWORK;
		} finally {
			// mSocketMgr is null only when the SocketManager constructor itself threw, leaving
			// nothing to close.
			if (mSocketMgr != null) {
				mSocketMgr.shutDownConnection();
			}
		}
	}
}
