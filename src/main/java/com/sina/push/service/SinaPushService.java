/*
 * Runs the push client as an Android service. onCreate loads preferences and the log manager, then
 * init builds the event and packet managers, receivers, ServiceConnMgr, alarm manager, receive and
 * send queues and ChannelManager, and marks this instance Master with a creation time. onStart
 * queues upload commands on the send handler and passes every other command to ChannelManager.
 * Push packets from onPush and data forwarded by ServiceConnMgr both pass through insertMessage,
 * which drops push data whose message id is already held. Instances of different apps pick a
 * master by exchanging PushServiceInfo broadcasts: a master that hears from an older master turns
 * slave and binds to it. DetectMasterThread lets a slave promote itself after 5 s without finding
 * a master. onDestroy undoes init and broadcasts a restart action.
 */
package com.sina.push.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.SystemClock;

import com.sina.push.LangChangeReceiver;
import com.sina.push.channel.ChannelManager;
import com.sina.push.event.PushEventManager;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.Command;
import com.sina.push.net.NetworkState;
import com.sina.push.packetprocess.PushPacketProcessManager;
import com.sina.push.packetprocess.ShowDialogBroadcastReceiver;
import com.sina.push.parser.PushDataParser;
import com.sina.push.response.PushDataPacket;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.service.message.PushDataServiceMsg;
import com.sina.push.service.message.ServiceMsg;
import com.sina.push.service.message.UploadServiceMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

/**
 * mPush 服务
 * 
 * 
 */
public class SinaPushService extends Service {
	public static final String MPS_SERVICE_NAME = "com.sina.push.service.SinaPushService";
	/**
	 * The appId is appended to it in onDestroy to form the restart broadcast action.
	 */
	public static final String RESTART_SERVICE_ACTION_PREFIX = "com.sina.restart.action.";
	public static final String PUSH_SERVICE_ACTION_PREFIX = "sina.push.action.service";
	public static final String PUSH_MSGRECV_ACTION_PREFIX = "sina.push.action.msgreceive";
	/**
	 * The appId is appended to it to form the action the dialog receiver listens for.
	 */
	public static final String SHOW_DIALOG_ACTION_PREFIX = "com.sina.showdialog.action.";
	/**
	 * Master-detection broadcasts use this action and are sent with SINA_PUSH_PERMISSION, so only
	 * apps holding that permission receive them.
	 */
	public static final String DETECT_MASTER_ACTION = "com.sina.detect.master.action";
	public static final String SINA_PUSH_PERMISSION = "com.sina.permission.SINA_PUSH";
	public static final String KEY_SERVICE_INFO = "key.service.info";
	public static final String KEY_LOG_EVENT = "key.event.type";

	/** Service通信管理器 */
	private ServiceConnMgr mServiceConnMgr;
	/** master服务的信息 */
	private PushServiceInfo mMasterServiceInfo;
	/** 当前服务的信息 */
	private PushServiceInfo mServiceInfo;
	/** 定时检测Master计时器 **/
	private long mDetectTimeAnchor;
	/** 定时检测Master线程 **/
	private DetectMasterThread mDetectMasterThread;
	/**
	 * Unregistered in onDestroy only when it was set.
	 */
	private DetectReceiver mReceiver;

	public static final int CMD_STOPSELF = 1;

	/** 事件管理器 */
	private PushEventManager mPushEventManager;
	/** 数据包处理管理器 */
	private PushPacketProcessManager mPacketProcessMgr;
	/** 网络监听 */
	private BroadcastReceiver mNetworkChangedReceiver;
	/** 语言监听 */
	private BroadcastReceiver mLangChangeReceiver;
	/** 对话框广播 */
	private BroadcastReceiver mShowDialogReceiver; // 显示对话框

	/**
	 * Every PushServiceInfo seen in a detect broadcast; membership depends on PushServiceInfo's
	 * equals and hashCode.
	 */
	private Set<PushServiceInfo> appInfoList = new HashSet<PushServiceInfo>();

	private PreferenceUtil mPref = null;
	private Context mContext;
	private MessageReceiveHandler mMessageHandler = null;
	private MessageSendHandler mSendHandler = null;
	/** 通道管理器 **/
	private ChannelManager mChannelManager = null;
	/** 闹钟管理器 **/
	private PushAlarmManager mPushAlarmManager;
	/** log目录管理器 **/
	private PushLogMgr mLogMgr;

	/** 标记是否调用过stopSelf **/
	private boolean isShutDown = false;

	/** 服务器返回错误码 **/
	private final String ERROR_CODE_INVALID_GDID = "100";

	/**
	 * Bound to the thread that constructs the service; used to delay stopSelf.
	 */
	private Handler mHandler = new Handler();

	/**
	 * mPref and mLogMgr are created before init, because init reads the appid and other values
	 * from them.
	 */
	public void onCreate() {

		mContext = getApplicationContext();
		mPref = PreferenceUtil.getInstance(mContext);
		mLogMgr = PushLogMgr.getInstance(mContext);
		LogUtil.debug("SinaPushService.onCreate: [push="
				+ mPref.isPushServiceEnabled() + ",gdid=" + mPref.getGdid()
				+ ",appid=" + mPref.getAppid() + ",aid=" + mPref.getAid()
				+ ",uid=" + mPref.getUid() + "]");
		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SERVICE_START), "SinaPushService.onCreate",
				String.valueOf(mPref.getAppid()),
				String.valueOf(mPref.isPushServiceEnabled()), mPref.getAid());

		init();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Command command = new Command(intent);
		LogUtil.debug("SinaPushService onStart: " + command.toString());
		// An upload command carries its payload as a String parameter, which is wrapped with the
		// stored uid, gdid and aid plus a fresh log id.
		if (command != null&& command.getCmdCode() == ChannelManager.CMD_SEND_UPLOAD_DATA) {
			UploadMessage upMessage;
			try {
				// If encoding fails, the error is logged and nothing is queued.
				byte[] data = command.getParam().getBytes("utf-8");
				upMessage = new UploadMessage(data,
						LogUtil.generateLogid(), mPref.getUid(), mPref.getGdid(),
						mPref.getAid());

				UploadServiceMsg sm = new UploadServiceMsg();
				sm.setAppId(mPref.getAppid());
				sm.setMessage(upMessage);
				if(mSendHandler != null){
					mSendHandler.insertMessage(sm);
				}
			} catch (UnsupportedEncodingException e) {
				LogUtil.error("Parse parameter: [" + command.getParam() + "] error");
			}

		} else {
			// Every non-upload command goes to the channel manager.
			if(command!=null && mChannelManager!=null)
			 mChannelManager.onChannelOperation(command); 
		}

		super.onStart(intent, startId);
	}
	/**
	 * 	处理CMD_STOPSELF信息
	 */
	public void processStopSelf() {
		// Orders all registered clients to unbind, including the entry under this service's own
		// appId. It then marks the service as shutting down and runs stopSelf 1000 ms later on
		// mHandler's thread, after the UNBIND_MASTER messages have been queued.
		if(mServiceConnMgr != null){
			LogUtil.debug("CMD_STOPSELF disconnectAll");
			mServiceConnMgr.disconnectAll();
		}

		isShutDown = true;
		LogUtil.warning("SinaPushService::delay 1S,  stopSelf()");
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				 stopSelf();
			}
		}, 1000);
	}
	
	@Override
	public void onDestroy() {
		LogUtil.debug("onDestroy! appid=" + mPref.getAppid());
		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SERVICE_STOP), mPref.getAppid());

		if (mDetectMasterThread != null) {
			mDetectMasterThread.stopThread();
		}

		if (mServiceConnMgr != null) {
			// Unregisters from the master when this instance is a bound slave.
			mServiceConnMgr.doUnbindMaster();
		}
		
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}

		if (mNetworkChangedReceiver != null) {
			unregisterReceiver(mNetworkChangedReceiver);
		}
		if (mLangChangeReceiver != null) {
			unregisterReceiver(mLangChangeReceiver);
		}
		if (mShowDialogReceiver != null) {
			unregisterReceiver(mShowDialogReceiver);
		}

		if (mPushAlarmManager != null) {
			mPushAlarmManager.unRegisterAlarmReceiver();
			mPushAlarmManager.cancleAllAlarm();
		}

		if (mChannelManager != null) {
			mChannelManager = null;
		}

		if (mMessageHandler != null) {
			mMessageHandler.stopHandle();
		}

		if (mSendHandler != null) {
			mSendHandler.stopHandle();
		}

		mMasterServiceInfo = null;
		// Reverses the flags set at the start of init, so preferences show push as off once the
		// service is gone.
		mPref.setPushServiceEnabled(false);
		mPref.setCanPushFlag(0);

		// The action carries this app's appId, so only receivers listening for this app's restart
		// action react to it.
		sendBroadcast(new Intent(RESTART_SERVICE_ACTION_PREFIX
				+ mPref.getAppid()));
		LogUtil.info("onDestroy send action:" + RESTART_SERVICE_ACTION_PREFIX
				+ mPref.getAppid());

		super.onDestroy();
	}

	/**
	 * Returns the Messenger binder that receives the IPC messages handled by
	 * ServiceConnMgr.IncomingHandler; returns null only when that manager does not exist.
	 */
	public IBinder onBind(Intent intent) {

		if (mServiceConnMgr != null) {
			Messenger msger = mServiceConnMgr.getMessenger();
			if (msger != null) {
				return msger.getBinder();
			}
		}
		return null;
	}

	public boolean onUnbind(Intent intent) {
		LogUtil.debug("SinaPushService onUnbind, shutDown = " + isShutDown);
		return super.onUnbind(intent);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void init() {
		LogUtil.initTag(mPref.getAppid());
		LogUtil.info("SinaPushService init....");

		mPref.setPushServiceEnabled(true);
		mPref.setCanPushFlag(1);

		mServiceInfo = new PushServiceInfo();
		// Each instance starts as Master; the broadcast exchange in DetectReceiver may later
		// demote it.
		mServiceInfo.setState(ServiceState.Master);
		mServiceInfo.setAppId(String.valueOf(mPref.getAppid()));
		mServiceInfo.setAppPackageName(mPref.getPackageName());
		mServiceInfo.setAction(mPref.getServiceAction());
		// Compared in DetectReceiver: the instance with the smaller createTime keeps the Master
		// role.
		mServiceInfo.setCreateTime(System.currentTimeMillis());

		mPushEventManager = new PushEventManager(this);
		mPacketProcessMgr = new PushPacketProcessManager(this);

		mNetworkChangedReceiver = new NetworkState.NetworkChangedReceiver();
		registerReceiver(mNetworkChangedReceiver, new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE"));

		mLangChangeReceiver = new LangChangeReceiver();
		registerReceiver(mLangChangeReceiver, new IntentFilter(
				"android.intent.action.CONFIGURATION_CHANGED"));

		// 显示对话框
		mShowDialogReceiver = new ShowDialogBroadcastReceiver();
		registerReceiver(mShowDialogReceiver, new IntentFilter(
				SHOW_DIALOG_ACTION_PREFIX + mPref.getAppid()));

		mServiceConnMgr = new ServiceConnMgr(this);
		mPushAlarmManager = new PushAlarmManager(this);

		mMessageHandler = new MessageReceiveHandler(this);
		mMessageHandler.startHandle();

		mSendHandler = new MessageSendHandler(this);
		mSendHandler.startHandle();

		// The start of the 5 s window in which a slave looks for a master before promoting itself.
		mDetectTimeAnchor = System.currentTimeMillis();
		// Created but not started here; startThread is called only from checkState.
		mDetectMasterThread = new DetectMasterThread();

		// 开启通道管理器
		NetworkState.check(getApplicationContext());
		mChannelManager  = new ChannelManager(SinaPushService.this);

		// 提升该service的优先级
		startForeground(0, new Notification());

	}

	/**
	 * master广播
	 */
	void detectBroadcast() {
		Intent intent = new Intent(DETECT_MASTER_ACTION);
		// Sends this instance's full PushServiceInfo (appId, package, action, state, createTime)
		// so receivers can compare roles and ages.
		intent.putExtra(KEY_SERVICE_INFO, mServiceInfo);
		sendBroadcast(intent, SINA_PUSH_PERMISSION);
	}

	/**
	 * 处理来自后端的push消息
	 * 
	 * @param packet
	 */
	public void onPush(PushMsgPacket packet) {
		LogUtil.info("---RECV A\u3000PUSH\u3000MSG---");
		try {
			// The target appId comes from the parsed packet. Any parse or queue failure is printed
			// and the packet is dropped.
			PushDataPacket pd = PushDataParser.parser(packet.getMsgID(), packet.getMsgData());
			PushDataServiceMsg msg = new PushDataServiceMsg();
			msg.setAppId(String.valueOf(pd.getAppID()));
			msg.setPayload(pd);
			insertMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 连接Master
	 */
	private void bindMaster() {
		mServiceConnMgr.doBindMaster();
	}

	/**
	 * 断开连接
	 */
	void disconnect() {
		LogUtil.debug("disConnect....");
		// Sends UNBIND_MASTER to every registered client except this app's own entry.
		mServiceConnMgr.disconnect();
	}

	/**
	 * 插入一条消息
	 * 
	 * @param sm
	 */
	public void insertMessage(ServiceMsg sm) {
		LogUtil.verbose("--SinaPushService-insertMessage---");
		
		try {
			if (mMessageHandler != null && sm != null) {
				// Only push data is checked for duplicates. For example, a packet whose msgid is
				// already held by the receive handler is skipped, while other message types are
				// always queued.
				if (sm instanceof PushDataServiceMsg) {
					PushDataPacket packet = ((PushDataServiceMsg) sm).getPayload();
					String msgid = packet.getMsgID();
					if (mMessageHandler.isMsgExist(msgid)) {
						LogUtil.info("Message [id=" + msgid+ "] exists, No need to insert!");
						return;
					}
				}
				mMessageHandler.insertMessage(sm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 插入一条客户端信息
	 * 
	 * @param sm
	 */
	@Deprecated
	public void insertSendMessage(ServiceMsg sm) {
		// Does nothing until init has created the send handler.
		if(mSendHandler != null){
			mSendHandler.insertMessage(sm);
		}
	}

	/**
	 * 轮训检查当前推送功能的状态
	 * 包括推送功能的master和slave信息
	 */
	@Deprecated
	private void checkState() {

		// A slave without a master starts a new detection thread. A Java Thread cannot be started
		// twice, so the old instance is stopped and replaced instead.
		if (mServiceInfo.getState() == ServiceState.Slave) {
			if (mMasterServiceInfo == null) {
				mDetectMasterThread.stopThread();
				mDetectMasterThread = new DetectMasterThread();
				mDetectMasterThread.startThread();
			} else {
				LogUtil.debug("Slave my-appid=" + mServiceInfo.getAppId()
						+ " master-appid=" + mMasterServiceInfo.getAppId());
			}
		}

		// A master repeats its announcement so that slaves and newer masters can find it.
		if (mServiceInfo.getState() == ServiceState.Master) {
			LogUtil.debug("Master broadcast... my-appid="
					+ mServiceInfo.getAppId());
			detectBroadcast();
		}
	}

	/**
	 * 获取通道管理器
	 * 
	 * @return
	 */
	public ChannelManager getChannelManager() {
		return mChannelManager;
	}

	/**
	 * 设置通道管理器
	 * 
	 * @param mChannelManager
	 */
	public void setChannelManager(ChannelManager mChannelManager) {
		this.mChannelManager = mChannelManager;
	}

	/**
	 * 获取服务管理器
	 * 
	 * @return
	 */
	public ServiceConnMgr getServiceConnMgr() {
		return mServiceConnMgr;
	}

	/**
	 * 获取当前服务信息
	 * 
	 * @return
	 */
	public PushServiceInfo getServiceInfo() {
		return mServiceInfo;
	}

	/**
	 * 获取事件处理管理器
	 * 
	 * @return
	 */
	PushEventManager getPushEventManager() {
		return mPushEventManager;
	}

	/**
	 * 获取数据包处理器
	 * 
	 * @return
	 */
	PushPacketProcessManager getPacketProcessManager() {
		return mPacketProcessMgr;
	}

	/**
	 * 设置当前服务信息
	 * 
	 * @param mServiceInfo
	 */
	public void setServiceInfo(PushServiceInfo mServiceInfo) {
		this.mServiceInfo = mServiceInfo;
	}

	/**
	 * 获取当前master服务信息
	 * 
	 * @return
	 */
	public PushServiceInfo getMasterServiceInfo() {
		return mMasterServiceInfo;
	}

	/**
	 * 获取闹钟管理器
	 * 
	 * @return
	 */
	public PushAlarmManager getPushAlarmManager() {
		return mPushAlarmManager;
	}

	/**
	 * 获取偏向设置工具
	 * 
	 * @return
	 */
	public PreferenceUtil getPreferenceUtil() {
		return mPref;
	}

	/**
	 * 获取日志管理器
	 * 
	 * @return
	 */
	public PushLogMgr getPushLogMgr() {
		return mLogMgr;
	}

	/**
	 * 复位定时检测master计数器
	 * 包括定时器和master信息
	 */
	void resetDetectMaster() {
		// Clears the known master and resets the anchor, giving a slave a full 5 s window again.
		// It cancels the periodic CHECK_STATE alarm and replaces the thread object without
		// starting it.
		mMasterServiceInfo = null;
		mDetectTimeAnchor = System.currentTimeMillis();
		mPushAlarmManager.cancleAlarm(PushAlarmManager.ALARM_TYPE_CHECK_STATE);
		mDetectMasterThread.stopThread();
		mDetectMasterThread = new DetectMasterThread();
	}

	/**
	 * Polls every 0.5–1.5 s while running. A slave with no master rebroadcasts until the anchor is
	 * more than 5 s old, then promotes itself. Once this instance is Master or knows a master, the
	 * loop ends and a periodic state alarm is registered.
	 */
	private class DetectMasterThread {

		private volatile boolean running = false;
		private final long MAX_DETECT_DUR = 5 * 1000;
		private Thread mThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (running) {

						if (mServiceInfo.getState() == ServiceState.Slave
								&& mMasterServiceInfo == null) {
							long now = System.currentTimeMillis();
							// For example, with the anchor at 0 and the current time at 5200 ms,
							// 5200 > 5000, so the slave declares itself Master. At 4800 ms it
							// broadcasts again instead.
							if ((now - mDetectTimeAnchor) > MAX_DETECT_DUR) {
								LogUtil.info("MASTER is self, appid="
										+ mServiceInfo.getAppId());
								mServiceInfo.setState(ServiceState.Master);
							} else {
								LogUtil.debug("Slave search... my-appid="
										+ mServiceInfo.getAppId());
								detectBroadcast();
							}
						}

						if (mServiceInfo.getState() == ServiceState.Master
								|| mMasterServiceInfo != null) {
							// stopThread clears running and interrupts this same thread, so the
							// sleep below throws InterruptedException at once and run exits.
							stopThread();

							// Registers the CHECK_STATE alarm with a 300000 ms (5 min) interval,
							// starting now on the elapsed-realtime clock.
							mPushAlarmManager.registerAlarm(
									PushAlarmManager.ALARM_TYPE_CHECK_STATE,
									300000L,
									SystemClock.elapsedRealtime());
						}

						Thread.sleep(getRandomSleepTime());
					}
				} catch (InterruptedException e) {

				}
			}
		});

		/**
		 * The interrupt wakes a sleeping loop at once instead of waiting out the current sleep.
		 */
		public void stopThread() {
			this.running = false;
			this.mThread.interrupt();
		}

		/**
		 * Each instance can be started only once, because Thread.start throws
		 * IllegalThreadStateException on a second call.
		 */
		public void startThread() {
			this.mThread.setName("Check-state");
			this.running = true;
			this.mThread.start();
		}

		/**
		 * 随机调度时间
		 * 
		 * @return
		 */
		private long getRandomSleepTime() {
			// Returns a value in [500, 1500) ms. For example, Math.random() = 0.3 gives 500 + 300
			// = 800 ms.
			return (long) (500 + Math.random() * 1000);
		}
	}

	/**
	 * Handles another instance's detect broadcast: it records the sender, lets a masterless slave
	 * adopt a master, demotes this master if the sender's master is older, and answers while it is
	 * still Master.
	 */
	private class DetectReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				PushServiceInfo info = intent
						.getParcelableExtra(KEY_SERVICE_INFO);
				if (info != null) {

					if (!appInfoList.contains(info)) {
						appInfoList.add(info);
						// A non-numeric appId throws NumberFormatException here. The catch below
						// then skips all the role handling for that broadcast.
						mPref.putPackageAppID(info.getAppPackageName(),
								Integer.parseInt(info.getAppId()));
					}

					// not me.
					if (!info.getAppId().equals(mServiceInfo.getAppId())) {

						// Broadcasts from this app's own appId were filtered out above; only other
						// instances take part in the role logic.
						if (info.getState() == ServiceState.Master) {

							// me is slave
							if (mServiceInfo.getState() == ServiceState.Slave
									&& mMasterServiceInfo == null) {
								LogUtil.info("receive master info my-appid="
										+ mServiceInfo.getAppId()
										+ " master appid=" + info.getAppId());
								// The master info is stored before binding, because doBindMaster
								// reads it to build the intent.
								mMasterServiceInfo = info;
								bindMaster();
							}

							// me is master
							if (mServiceInfo.getState() == ServiceState.Master
									&& info.getCreateTime() < mServiceInfo
											.getCreateTime()) {
								// Example: the sender's createTime is 1000 and this service's is
								// 2000, so this instance is younger. It tells its clients to
								// unbind, becomes Slave and binds to the older master.
								disconnect(); // 记得断开所有链接
								mServiceInfo.setState(ServiceState.Slave);

								mMasterServiceInfo = info;
								bindMaster();
							}
						}

						// While still Master, it answers so the sender learns of it; a service
						// that was just demoted has state Slave and stays silent.
						if (mServiceInfo.getState() == ServiceState.Master) {
							detectBroadcast();
						}
					}
				}
			} catch (Exception e) {
                e.printStackTrace();
			}
		}
	}

	/**
	 * Master hosts client registrations; Slave binds to a master through ServiceConnMgr.
	 */
	enum ServiceState {
		Slave, Master
	}

	/**
	 * True once processStopSelf has started the delayed shutdown.
	 */
	public boolean isShutDown() {
		return isShutDown;
	}
}
