/*
 * First step of the push connection cycle. It tries each candidate host in turn on one port until
 * a socket opens, then sends a ConnectMessage built from stored preferences. The server's reply
 * picks the next state on the shared SocketPushTask. A ConnectPacket with result 0 routes to
 * AuthState (needAuth 1) or LoginState (needAuth 0) and stores the server address the reply
 * carries. An AuthPacket reply goes straight to the task's dealAuthResult. Timing and byte counts
 * are gathered in one EventRecord that is reused across calls.
 */
package com.sina.push.connection.state;

import com.sina.push.connection.SocketPushTask;
import com.sina.push.exception.PushParseException;
import com.sina.push.message.ConnectMessage;
import com.sina.push.model.EventRecord;
import com.sina.push.net.NetworkState;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.response.AuthPacket;
import com.sina.push.response.ConnectPacket;
import com.sina.push.response.Packet;
import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;

public class ConnectionState implements IPushState {

	/**
	 * The constructor overwrites this with the number of candidate hosts, so the retry loop makes
	 * one attempt per host.
	 */
	private int mRetryNum = 3;
	private String mDNS = "203.0.113.1";
	private String[] mConnDNS = { "203.0.113.1", "203.0.113.1", "203.0.113.1" };
	private int mPort = 4828;
	private SocketPushTask mSocketTask;
	private PreferenceUtil mPref;
	private PushLogMgr mLogMgr;

	/**
	 * Reused on every call. Its name is reset at the start of request, while time, upload and
	 * download sizes are overwritten as each call proceeds.
	 */
	private EventRecord connRecord;

	public ConnectionState(SocketPushTask socketTask) {
		mSocketTask = socketTask;
		mPref = socketTask.getPrefUtil();
		mLogMgr = socketTask.getLogMgr();
		// The setting sinapush.server ("host:port,api") replaces the candidate hosts and the port.
		String server = System.getProperty("sinapush.server");
		if (server != null) {
			// Only the part before the first comma is used; for example "h:5000,api" gives the
			// single host "h" and port 5000. A value without a colon makes hostPort[1] throw
			// ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException,
			// both from the constructor.
			String[] hostPort = server.split(",")[0].trim().split(":");
			mConnDNS = new String[] { hostPort[0] };
			mPort = Integer.parseInt(hostPort[1]);
		}
		mRetryNum = mConnDNS.length;
		connRecord = new EventRecord();
	}

	@Override
	public int request() {
		LogUtil.info("PushTask.ConnectionState");
		connRecord.setName(String.valueOf(PushLogMgr.LOG_TYPE_CONN));
		long connStart = System.nanoTime();
		BinMessage resultMsg;
		SocketManager mSocketMgr = null;

		boolean exception = true;
		// i is local, so every call starts again from the first candidate host.
		int i = 0;
		// The loop stops at the first host that opens; if every candidate host fails,
		// SWITCH_NETWORK is returned before any message is sent.
		while (exception && i < mRetryNum) {
			try {
				mDNS = mConnDNS[i];
				// The same port (4828 unless sinapush.server sets it) for every candidate host.
				mSocketMgr = new SocketManager(mDNS, mPort, mSocketTask.getSinaPushService());
				exception = false;
			} catch (IOException e) {
				LogUtil.error("Conn IOException:" + e.getMessage());
				mLogMgr.writeIOExLog(e, "ConnectionState");
				// With three hosts, failures on index 0 and 1 advance i to 1 and then 2, and a
				// failure on index 2 returns.
				if (i < mRetryNum - 1) {
					i++;
				} else {
					return SocketPushTask.SWITCH_NETWORK;
				}
			}
		}
		
		try {
			// A non-numeric stored app id makes parseInt throw NumberFormatException, which none
			// of the catches below handle.
			ConnectMessage msg = new ConnectMessage(mPref.getAid(), mPref.getGateWay_ID(),
					mPref.getClient_ua(), Integer.parseInt(mPref.getAppid()),
					mPref.getGsid(), mPref.getUid(), "", 0);
			BinMessage bm = msg.getBinMessage();
			// The request and reply sizes are written to the log only on the AuthPacket path.
			connRecord.setUpdata(bm.getSize());
			resultMsg = mSocketMgr.sendMessageWithResponse(bm);
			LogUtil.debug("socket->send: " + msg);
			mSocketMgr.shutDownConnection();
			connRecord.setDowndata(resultMsg.getSize());
			Packet packetTemp = BinMessageParser.parse(resultMsg);
			LogUtil.debug("socket->recv: " + packetTemp);
			if (packetTemp instanceof ConnectPacket) {
				ConnectPacket packet = (ConnectPacket) packetTemp;
				int result = packet.getResult();
				if (result == 0) {
					int needAuth = packet.getNeedAuth();
					if (1 == needAuth) {
						mSocketTask.setAuthServer(packet.getServerIp());
						mSocketTask.setAuthPort(packet.getServerPort());
						mSocketTask.setState(mSocketTask.getAuthState());
					} else {
						// A needAuth other than 0 or 1 leaves the task's state unchanged, yet
						// still returns SWITCH_NORMAL.
						if (needAuth == 0) {
							mSocketTask.setGateway(packet.getServerIp());
							mSocketTask.setGatewayPort(packet.getServerPort());
							mSocketTask.setState(mSocketTask.getLoginState());
						}
					}
					return SocketPushTask.SWITCH_NORMAL;
				} else {
					// A non-zero server result sets this same state again, so the next call
					// reconnects from the first host.
					mSocketTask.setState(mSocketTask.getConnectionState());
					return SocketPushTask.SWITCH_APIERR;
				}
			} else if (packetTemp instanceof AuthPacket) {
				int dealAuthResult = mSocketTask.dealAuthResult((AuthPacket) packetTemp);
				// Elapsed nanoseconds are converted to milliseconds; for example, 250,000,000 ns
				// gives 250.
				connRecord.setTime((System.nanoTime() - connStart)/1000000);
				mLogMgr.writeLog(connRecord.getName(), mPref.getAid(), NetworkState.netStatus.toString(), String.valueOf(connRecord.getTime()), String.valueOf(connRecord.getUpdata()), String.valueOf(connRecord.getDowndata()));
				return dealAuthResult;
			} else {
				mSocketTask.setState(mSocketTask.getConnectionState());
				return SocketPushTask.SWITCH_LOCALERR;
			}
		} catch (PushParseException e) {
			LogUtil.error("CoonnetionState: msg purse Error");
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
					ConnectionState.class.getName(), "request", e.getMessage());
			mSocketTask.setState(mSocketTask.getConnectionState());
			return SocketPushTask.SWITCH_NETWORK;
		} catch (IOException e) {
			// Unlike the other failure paths, an I/O error while sending or reading leaves the
			// task's state as it was.
			mLogMgr.writeIOExLog(e, "ConnectionState");
			LogUtil.error("Conn IOExcption : " + e.getMessage());
			return SocketPushTask.SWITCH_NETWORK;
		} finally {
			if (mSocketMgr != null) {
				mSocketMgr.shutDownConnection();
			}
		}
	}

}
