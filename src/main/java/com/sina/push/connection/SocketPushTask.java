/*
 * Drives a push connection over a socket through four states (connection, auth, login and data),
 * each an IPushState built around this task, with mCurrentState naming the one whose request()
 * runs next. A background runner thread calls request() in a loop and reads the result code:
 * success clears the retry count, a network failure sleeps for a random time that grows with the
 * count, and the error codes end the loop. dealAuthResult moves the state on to login or back to
 * connection. The send methods write click feedback, heartbeats and uploads only while in the data
 * state. Each heartbeat arms a ten-second timer that drops the socket unless dealHeartBeat cancels
 * it first, and a changed server interval re-registers the heartbeat alarm.
 */
package com.sina.push.connection;

import android.os.SystemClock;
import android.text.TextUtils;

import com.sina.push.GdidRegister;
import com.sina.push.connection.state.AuthState;
import com.sina.push.connection.state.ConnectionState;
import com.sina.push.connection.state.DataState;
import com.sina.push.connection.state.IPushState;
import com.sina.push.connection.state.LoginState;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.HeartBeatMessage;
import com.sina.push.mps.MPSChannel;
import com.sina.push.response.AuthPacket;
import com.sina.push.response.HeartBeatPacket;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.service.message.AidServiceMsg;
import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 类说明： SOCKET PUSHTASK 操作类
 */
public class SocketPushTask {

	/**
	 * Result codes that request() hands back to the runner loop; dealAuthResult returns
	 * SWITCH_APIERR for a failed auth other than GDID_INVALIDATE.
	 */
	public static final int SWITCH_NORMAL = 0X00; // 正常

	public static final int SWITCH_BREAK = 0X01; // 出现异常状态

	public static final int SWITCH_WAIT = 0X20; // 马上开始链接

	public static final int SWITCH_APIERR = 0X21; // 接口验证方面出错 需要retry

	public static final int SWITCH_SERVERERR = 0X22; // 服务端出现问题,需要重连

	public static final int SWITCH_LOCALERR = 0X31; // 本地出现问题,需要退出

	public static final int SWITCH_NETWORK = 0X30; // 网络状况有误,

	public static final int SWITCH_DISCONNECT = 0X40; // 网络状况有误,

	/****  网络状况良好  ****/
	public final static int SOCKET_STATUS_AVAILABLE = 1;
	/****  网络状况不好  ****/
	public final static int SOCKET_STATUS_UNAVAILABLE = 0;
	/****  网络状况未知  ****/
	public final static int SOCKET_STATUS_UNKNOWN = 2;

	/**
	 * Result value in an AuthPacket that means auth succeeded; dealAuthResult then returns 0, the
	 * same value as SWITCH_NORMAL.
	 */
	private static final int AUTHRESULT_SUCCESS = 0;
	
	/**
	 * Server auth result that dealAuthResult passes straight back; the runner then clears the
	 * stored gdid, asks GdidRegister for a new one and stops.
	 */
	public static final int GDID_INVALIDATE = 17;
	
	private PreferenceUtil mPref;

	private SinaPushService mSinaPushService;

	private String mAuthServer;

	private int mAuthPort;

	private String mGateway;

	private int mGatewayPort;

	private SocketManager mSocketMgr = null;

	private PushLogMgr mLogMgr;

	private PushAlarmManager mAlarmManager;

	private Timer mHeartBeatOutTimer;

	private HeartBeatMessage mHeartBeatMessage;
	
	private PushTaskManager pushTaskManager;

	/****  模拟状态机  ****/
	IPushState mConnectionState;
	IPushState mAuthState;
	IPushState mLoginState;
	IPushState mDataState;

	/**
	 * The state whose request() the runner calls next; written by setState, dealAuthResult,
	 * interrupt, startPush and the heartbeat error paths.
	 */
	IPushState mCurrentState;

	private SocketPushTaskRunner mPushTaskRunner;
	
	private long dataStateAnchor;

	/**
	 * Click feedback sent in the data state, keyed by message id; the first message for an id is
	 * kept, and later ones with the same id are still sent but never replace it.
	 */
	private HashMap<String, ClickFeedBackMessage> clickFeedBackMessageHashMaps = new HashMap<String, ClickFeedBackMessage>();

	/**
	 * Starts at construction time on the elapsed-realtime clock.
	 */
	private long lastSocketActiveTime = SystemClock.elapsedRealtime();

	/**
	 * Heartbeat alarm period in milliseconds; it starts at the local default and is replaced by
	 * the server interval in dealHeartBeat.
	 */
	private long heartBeatActiveInteval = MPSChannel.LOCAL_HEARTBEAT_INTERVAL;
	
	/**
	 * Takes the service from the manager before init runs, since init reads the preference, log
	 * and alarm helpers from it.
	 */
	public SocketPushTask(PushTaskManager pushTaskManager) {
		mSinaPushService = pushTaskManager.getSinaPushService();
		this.pushTaskManager = pushTaskManager; 
		init();
	}

	private void init() {
		mPref = mSinaPushService.getPreferenceUtil();
		mLogMgr = mSinaPushService.getPushLogMgr();
		mAlarmManager = mSinaPushService.getPushAlarmManager();

		mConnectionState = new ConnectionState(this);
		mAuthState = new AuthState(this);
		mLoginState = new LoginState(this);
		mDataState = new DataState(this);

		// A new task always begins at the connection step.
		mCurrentState = mConnectionState;

		// Built last, after the states, because the runner's thread calls request() on the current
		// state.
		mPushTaskRunner = new SocketPushTaskRunner(this);

	}
	
	/**
	 * Runs one step of the current state; the state may move the task on, and the code it returns
	 * steers the runner loop.
	 */
	public int request() {
		return mCurrentState.request();
	}

	public void setState(IPushState state) {
		mCurrentState = state;
	}

	/**
	 * Drops the socket and rewinds to the connection step, so the next request() reconnects from
	 * the start; the alarm is cancelled so no heartbeat fires on a closed link.
	 */
	public void interrupt() {
		//清空socket
		if (mSocketMgr != null) {
			mSocketMgr.shutDownConnection();
		} 
		//setState
		mCurrentState = mConnectionState;
		//取消HB Alarm
		if(mSinaPushService.getPushAlarmManager() != null){
			// The heartbeat alarm that dealHeartBeat registers.
			mAlarmManager.cancleAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT);
		}
	}

	/**
	 * Resets the retry count so the next wait falls in the shortest band, and starts a thread only
	 * when none is running, so a second call does nothing more.
	 */
	public void startSocketPush() {
		if (mPushTaskRunner != null) {
			mPushTaskRunner.resetAttemps();
			if (!mPushTaskRunner.isRunning()) {
				LogUtil.debug("PushTaskRunner isnot running: start");
				mPushTaskRunner.startPush();
			}
		}
	}
	
	/**
	 * While the runner is running, this interrupts it only if it is sleeping between retries, so
	 * with attempts reset it retries at once; a runner busy inside request() is left alone.
	 */
	public void checkSocketPush() {
		if (mPushTaskRunner != null) {
			mPushTaskRunner.resetAttemps();
			if (mPushTaskRunner.isRunning()) {
				LogUtil.debug("Check PushTaskRunner. status: running. action: interrupt");
				interrupteSocketRunner();
			} else {
				LogUtil.debug("Check PushTaskRunner. status: not running. action: start");
				mPushTaskRunner.startPush();
			} 
		}
	}

	/**
	 * Does nothing if the runner is not running.
	 */
	public void stopSocketPush() {
		if (mPushTaskRunner != null) {
			if (mPushTaskRunner.isRunning()) {
				mPushTaskRunner.stopPush();
			}
		}
	}
	
	/**
	 * Unlike startSocketPush, this does not reset attempts.
	 */
	public void restartSocketPush(){
		if (mPushTaskRunner != null){
			if(mPushTaskRunner.isRunning()){
				LogUtil.debug("restartSocketPush. status: running. action: restart");
				mPushTaskRunner.restartPush();
			}else{
				LogUtil.debug("restartSocketPush. status: not running. action: start");
				mPushTaskRunner.startPush();
			}
		}
	}

	//socket,停止线程
	public void interrupteSocketRunner(){
		// Acts only while the runner is in its retry sleep, cutting the wait short;
		// sleepSometimeToConnect still counts that attempt.
		if(mPushTaskRunner != null){
			if(mPushTaskRunner.isSleeping()){
				mPushTaskRunner.interruptRunner();
			}
		}
	}
	
	
	public boolean isSocketPushTaskRunnerRunning(){
		return mPushTaskRunner != null ? mPushTaskRunner.isRunning() : false;
	}
	
	/**
	 * 
	 * @brief 获得SocketPushTask当前状态
	 * @return socket状态
	 */
	public int getSocketConnectionState(){
		// Starts at SOCKET_STATUS_UNAVAILABLE (0), which is kept when the runner is stopped or has
		// failed at least once since its last reset. With attempts at 0, DataState gives AVAILABLE
		// (1) and any earlier step gives UNKNOWN (2); for example, a running task still in
		// LoginState reports 2.
		int status = 0;
		if(mPushTaskRunner != null && mPushTaskRunner.isRunning()){
			if(mPushTaskRunner.getRetryAttempts() ==0){
				//SOCKET尝试另试次数为0，socket就处于联通状态
				//当实例为DataState时，证明Socket已经完全准备好
				if(mCurrentState instanceof DataState){
					status = SOCKET_STATUS_AVAILABLE;
				}else{
					status = SOCKET_STATUS_UNKNOWN;
				}
			}
		}
		
		return status;
		
	}
	
	/**
	 * On success, stores and broadcasts a changed aid, keeps the gateway address for the login
	 * step, moves to LoginState and returns 0. Any other result is logged and sends the task back
	 * to ConnectionState, returning GDID_INVALIDATE for 17 and SWITCH_APIERR for the rest; both
	 * make the runner stop.
	 */
	public int dealAuthResult(AuthPacket pack) {
		int result = pack.getResult();
		int returnStatus = 0; 
		if (result == AUTHRESULT_SUCCESS) {
			if (isAidNeedTransfer(pack.getAid())) {
				// The preference is updated here, so a later auth with the same aid compares equal
				// and does not queue the message again.
				mPref.setAid(pack.getAid());
				AidServiceMsg aidServiceMsg = new AidServiceMsg(pack.getAid());
				aidServiceMsg.setAppId(mPref.getAppid());
				mSinaPushService.insertMessage(aidServiceMsg);
			}

			mGateway = pack.getGatewayIp();
			mGatewayPort = pack.getGatewayPort();
			
			mCurrentState = mLoginState;
			
		} else {
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_API_ERR), "deal AuthPacket", String.valueOf(result), pack.toString());

			if(result == GDID_INVALIDATE){
				returnStatus = GDID_INVALIDATE;
			}else{
				returnStatus = SWITCH_APIERR;
			}
			
			mCurrentState = mConnectionState;

		}
		return returnStatus;
	}

	/**
	 * True when no gdid is stored or the stored aid differs from the given one.
	 */
	private boolean isGdidNeedRegister(String aid) {
		boolean needRegister = false;
		if (TextUtils.isEmpty(mPref.getGdid())) {
			LogUtil.debug("Gdid is empty, need Register");
			needRegister = true;
		} else if (!mPref.getAid().equals(aid)) {
			LogUtil.debug("aid is update, need Register");
			needRegister = true;
		}
		return needRegister;
	}

	/**
	 * True when no aid is stored or the stored aid differs from the server's; equal aids leave
	 * everything unchanged.
	 */
	private boolean isAidNeedTransfer(String aid) {
		boolean needTransfer = false;
		if (TextUtils.isEmpty(mPref.getAid())) {
			LogUtil.debug("Aid is empty, need Transfer");
			needTransfer = true;
		} else if (!mPref.getAid().equals(aid)) {
			LogUtil.debug("aid is update, need Transfer");
			needTransfer = true;
		}
		return needTransfer;
	}

	public void sendClickFeedBack(ClickFeedBackMessage clickFeedBackMessage) {
		try {
			//socket上传点击回执
			if (mCurrentState.equals(mDataState)) {
				LogUtil.verbose("PushTask.DataState.sendClickFeedBack");
				if(!clickFeedBackMessageHashMaps.containsKey(clickFeedBackMessage.getMsgid())){
					clickFeedBackMessageHashMaps.put(clickFeedBackMessage
							.getMsgid(), clickFeedBackMessage);
				}
				
				mSocketMgr.sendMessageOnly(clickFeedBackMessage.getBinMessage());
				LogUtil.debug("socket->send: " + clickFeedBackMessage);
			}

		} catch (IOException e) {
			// A write failure is only logged; unlike sendHeartBeat, the socket and state are left
			// as they are.
			mLogMgr.writeIOExLog(e, "sendClickFeedBack");
		}
	}

	public void sendHeartBeat() {
		try {
			if (mCurrentState.equals(mDataState)) {
				LogUtil.verbose("PushTask.DataState.sendHeartBeat");
				
				// Integer.parseInt throws NumberFormatException when the stored appid is not a
				// number, and the second catch turns that into a disconnect.
				mHeartBeatMessage = new HeartBeatMessage(mPref.getAid(), Integer.parseInt(mPref.getAppid()));
				// The timeout timer is armed before sending, so a reply that comes back quickly
				// finds a timer to cancel.
				mHeartBeatOutTimer = getHBTimeOutTimer();
				
				mSocketMgr.sendMessageOnly(mHeartBeatMessage.getBinMessage());
				LogUtil.debug("socket->send: " + mHeartBeatMessage);
				//use Heart beat local strategy
				useHeatBeatLocalStrategy();
			}

		} catch (IOException e) {
			// On a failed write the socket is shut and the state rewound, so the runner's next
			// request() reconnects.
			mLogMgr.writeIOExLog(e, "sendHeartbeat");
			mSocketMgr.shutDownConnection();
			mCurrentState = mConnectionState;
		} catch (NumberFormatException e) {
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), SocketPushTask.class.getName(), "sendHeartBeat", e.getMessage());
			mSocketMgr.shutDownConnection();
			mCurrentState = mConnectionState;
		}
	}
	
	/**
	 * Handles the server's reply. Cancelling the timeout first keeps the ten-second timer from
	 * shutting the connection, and then the sent and received sizes are logged.
	 */
	public void dealHeartBeat(HeartBeatPacket packet) {
		cancleHBTimeOutTimer();
		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_HEARTBEAT), mPref.getAid(), mPref.getAppid(),
				String.valueOf(getHBMessageSize()),
				String.valueOf(packet.getSize()));
		
		// 使用服务端下发的心跳间隔，变化时重新注册心跳Alarm
		long activeInteval = packet.getHeartBeatTime()*1000;
		// The packet gives the interval in seconds, so 240 becomes 240000 ms; the alarm is
		// re-registered only when this differs from the stored value, so an unchanged interval
		// leaves the existing alarm in place.
		if(heartBeatActiveInteval != activeInteval){
			LogUtil.debug("previous="+heartBeatActiveInteval+",server set HB inteval= "+activeInteval);
			heartBeatActiveInteval = activeInteval;
			mAlarmManager.cancleAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT);
			// The first trigger falls one full interval after now on the elapsed-realtime clock.
			long triggerTime = SystemClock.elapsedRealtime() + heartBeatActiveInteval;
			mAlarmManager.registerAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT, heartBeatActiveInteval, triggerTime);
		}
	}
	
	private void useHeatBeatLocalStrategy(){
	}

	/**
	 * Schedules a one-shot task ten seconds out that shuts down the socket manager held at this
	 * moment; it returns null if the timer can't be created or scheduled, and cancleHBTimeOutTimer
	 * handles a null timer.
	 */
	private Timer getHBTimeOutTimer() {
		LogUtil.verbose("HeartBeat gettimeOutTimer");
		Timer timer = null;
		try {
			timer = new Timer();
			timer.schedule(new CancleHBTimerTask(mSocketMgr), 10000L);

		} catch (Exception e) {
			LogUtil.error(e.getMessage());
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), SocketPushTask.class.getName(), "getHBTimeOutTimer",
					e.getMessage());
			timer = null;
		}
		return timer;
	}

	private int getHBMessageSize() {
		// Falls back to a fixed 18 before any heartbeat has been built.
		return mHeartBeatMessage != null ? mHeartBeatMessage.getSize() : 18;
	}

	/**
	 * A null message is ignored, and a failed write is reported only through LogUtil; the traffic
	 * log records the message size with 0 as its last field.
	 */
	public void sendUploadMessage(BinMessage message) {
		//socket传递数据
		if (!mCurrentState.equals(mDataState)) {
			LogUtil.warning("MPS not ready! cannot send messages!");
		} else {
			if (message != null) {
				try {
					mSocketMgr.sendMessageOnly(message);
					LogUtil.info("SocketPushTask.DataState.sendUploadMessage");
					mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_NET_TRAFFIC), "UploadMessage",
							String.valueOf(message.getSize()), "0");

				} catch (IOException e) {
					LogUtil.error("sendBusinessUploadMessage failed:" + e.getMessage());
				}
			}
		}

	}

	/**
	 * Cancelling a Timer drops its pending task, so the shutdown never runs; the field still holds
	 * the cancelled timer.
	 */
	public void cancleHBTimeOutTimer() {
		if (mHeartBeatOutTimer != null) {
			LogUtil.debug("HeartBeat cancel Timer");
			mHeartBeatOutTimer.cancel();
		}
	}

	public String getAuthServer() {
		return mAuthServer;
	}

	public void setAuthServer(String mAuthServer) {
		this.mAuthServer = mAuthServer;
	}

	public int getAuthPort() {
		return mAuthPort;
	}

	public void setAuthPort(int mAuthPort) {
		this.mAuthPort = mAuthPort;
	}

	public String getGateway() {
		return mGateway;
	}

	public void setGateway(String gateway) {
		this.mGateway = gateway;
	}

	public SocketManager getSocketMgr() {
		return mSocketMgr;
	}


	public void setSocketMgr(SocketManager socketMgr) {
		this.mSocketMgr = socketMgr;
	}

	public int getGatewayPort() {
		return mGatewayPort;
	}

	public void setGatewayPort(int gatewayPort) {
		this.mGatewayPort = gatewayPort;
	}

	public PushLogMgr getLogMgr() {
		return mLogMgr;
	}

	public HashMap<String, ClickFeedBackMessage> getClickFeedBackMessageHashMaps() {
		return clickFeedBackMessageHashMaps;
	}

	public IPushState getConnectionState() {
		return mConnectionState;
	}

	public IPushState getAuthState() {
		return mAuthState;
	}

	public IPushState getLoginState() {
		return mLoginState;
	}

	public IPushState getDataState() {
		return mDataState;
	}

	public PreferenceUtil getPrefUtil() {
		return mPref;
	}

	public SinaPushService getSinaPushService() {
		return mSinaPushService;
	}

	public long getLastSocketActiveTime() {
		return lastSocketActiveTime;
	}

	public void setLastSocketActiveTime(long lastSocketActiveTime) {
		this.lastSocketActiveTime = lastSocketActiveTime;
	}

	public long getHeartBeatActiveInteval() {
		return heartBeatActiveInteval;
	}

	public void setHeartBeatActiveInteval(long heartBeatActiveInteval) {
		this.heartBeatActiveInteval = heartBeatActiveInteval;
	}

	public PushTaskManager getPushTaskManager() {
		return pushTaskManager;
	}

	public void setPushTaskManager(PushTaskManager pushTaskManager) {
		this.pushTaskManager = pushTaskManager;
	}

	public long getDataStateAnchor() {
		return dataStateAnchor;
	}

	public void setDataStateAnchor(long dataStateAnchor) {
		this.dataStateAnchor = dataStateAnchor;
	}

	/**
	 * One-shot timeout task that closes the socket it was given when no heartbeat reply cancels it
	 * within ten seconds; it does not change the task's state.
	 */
	private class CancleHBTimerTask extends TimerTask {

		private SocketManager mgr;

		public CancleHBTimerTask(SocketManager socketManager) {
			mgr = socketManager;
		}

		@Override
		public void run() {
			LogUtil.debug("HeartBeat No Response, shut down Connection");
			if (mgr != null) {
				mgr.shutDownConnection();
			}
		}
	}
	
	/**
	 * Owns the background thread that keeps calling request(); mIsRunning, mIsSleeping and runner
	 * are volatile because the thread reads them while callers on other threads change them.
	 */
	private class SocketPushTaskRunner {

		private volatile boolean mIsRunning = false;

		private volatile boolean mIsSleeping = false;

		private volatile Thread runner = null;

		private SocketPushTask mSocketPushTask;
		
		/**
		 * Count of consecutive network failures. It goes up after each retry sleep and is cleared
		 * on SWITCH_NORMAL, resetAttemps and resetThreadStatus, and it picks the wait band in
		 * retryWaitTime.
		 */
		private long attempts;

		public SocketPushTaskRunner(SocketPushTask socketPushTask) {
			mSocketPushTask = socketPushTask;
		}
		
		public synchronized void startPush() {
			// The runner is set before the flag, so a stopped thread that is still unwinding sees
			// that it is no longer the runner and ends.
			runner = new SocketPushTaskThread("SocketPushTask-Runner");
			mIsRunning = true;
			mSocketPushTask.mCurrentState = mSocketPushTask.mConnectionState;
			runner.start();
		}
		
		public void stopPush() {
			// The flag is cleared before interrupting so the loop sees it should end; interrupt()
			// on the task also shuts the socket, rewinds the state and cancels the heartbeat
			// alarm.
			mIsRunning = false;
			if (runner != null) {
				runner.interrupt();
				if (mSocketPushTask != null) {
					mSocketPushTask.interrupt();
				}
			}
		}

		/**
		 * Leaves mIsRunning set, so the existing thread is not told to stop; it wakes from any
		 * retry sleep, and its next request() starts from the connection step.
		 */
		public void restartPush() {
			if (runner != null) {
				runner.interrupt();
				if (mSocketPushTask != null) {
					mSocketPushTask.interrupt();
				}
			} else {
				startPush();
			}
		}
		
		public void interruptRunner(){
			if (runner != null){
				runner.interrupt();
			}
		}
		
		boolean isRunning() {
			return mIsRunning;
		}
		
		boolean isSleeping() {
			return mIsSleeping;
		}

		private long getRetryAttempts() {
			return attempts;
		}

		public void resetAttemps() {
			attempts = 0;
		}

		/**
		 * Called only from the finally block of the thread that is still the runner, while it
		 * holds the runner's lock.
		 */
		private void resetThreadStatus() {
			mIsRunning = false;
			mIsSleeping = false;
			runner = null;
			attempts = 0;
		}

		// 重试次数越多，等待时间越长
		private long retryWaitTime() {
			// Bands by attempts: 0 gives 0 to 4999 ms, 1 and 2 give 10000 to 19999 ms, 3 to 6 give
			// 120000 to 149999 ms, and 7 or more give 600000 to 659999 ms. For example, the fourth
			// failure, with attempts at 3, waits between two and two and a half minutes.
			long waitTime = 0;
			if (attempts == 0) {
				waitTime = new Random().nextInt(5000);
			} else if(attempts <= 2) {
				waitTime = 10000
						+ new Random().nextInt(10000);
			}else if(attempts <= 6){
				waitTime = 120000 + new Random().nextInt(30000);
			}else{
				waitTime = 600000 + new Random().nextInt(60000);
			}
			LogUtil.debug("socket will retry after " + waitTime + "ms");
			return waitTime;
		}

		private class SocketPushTaskThread extends Thread {

			private String name;

			public SocketPushTaskThread(String name) {
				super(name);
				this.name = name;
			}

			@Override
			public void run() {
				try {
					// Loops on request() until stopPush clears mIsRunning, a later startPush makes
					// another thread the runner, or request() returns one of the stop codes
					// (SWITCH_APIERR, SWITCH_SERVERERR, SWITCH_LOCALERR, SWITCH_DISCONNECT,
					// GDID_INVALIDATE); other results loop again (SWITCH_NETWORK after a wait).
					while(runner == this && mIsRunning) {
						
						if (mSocketPushTask != null) {

							int result = mSocketPushTask.request();
							if (result == SWITCH_NORMAL) {// SUCCESS
								// A step that works clears the failure count, so the next network
								// failure waits only the shortest band.
								attempts = 0;
								
							} else if (result == SWITCH_NETWORK) {

								LogUtil.debug("attempts ===" + attempts);
								sleepSometimeToConnect();
								
							} else if (result == SWITCH_APIERR || result == SWITCH_SERVERERR
									|| result == SWITCH_LOCALERR || result == SWITCH_DISCONNECT) {
								LogUtil.warning("PushTaskRunner.stop " + "result:" + result);
								break;
								
							}else if(result == GDID_INVALIDATE){
								// The cleared gdid is stored before the new registration request,
								// and then the loop ends; this path does not start a new runner
								// itself.
								mPref.setGdid("");
								new GdidRegister(mSinaPushService,mPref.getDeviceSerial(),mPref.getChannelId()).request();
								break;
							}
						}

					}

				} catch (Exception e) {
					// Any exception from a state ends the loop after logging, and the finally
					// block then marks the runner stopped.
					LogUtil.error("PushTaskRunner ex: " + LogUtil.parseException(e));
					mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR), SocketPushTask.class.getName(),
							"startPush", e.getMessage());

				} finally {
					// Runs on every exit, normal, break or exception, so isRunning() turns false
					// and a later startPush can make a fresh thread; a thread that is no longer the
					// runner leaves the status to the one that is.
					synchronized (SocketPushTaskRunner.this) {
						if (runner == this) {
							resetThreadStatus();
						}
					}
				}
			}
			
			private void sleepSometimeToConnect() {
				try {
					// Lets the manager decide on HTTP fallback from the failure count before
					// sleeping. mIsSleeping marks the only window in which interrupteSocketRunner
					// interrupts, and whether the thread sleeps out or is woken, attempts goes up
					// by one.
					if(pushTaskManager != null){
						pushTaskManager.startHttpPushIfSocketIsNotWork(attempts);
					}
					
					mIsSleeping = true;
					Thread.sleep(retryWaitTime());
				} catch (InterruptedException e) {
					LogUtil.debug("SocketPushTaskThread Wake up ");
				} finally {
					mIsSleeping = false;
					attempts++;
				}
			}

		}
		
	}

}
