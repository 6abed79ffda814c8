/*
 * Runs the socket push channel inside SinaPushService. init registers a notification-click
 * receiver, three alarm receivers, a repeating push-task check alarm and a screen-on receiver,
 * then creates a PushTaskManager and starts socket push; close undoes these steps. Incoming
 * Command objects reach operate, which accepts only channel code 0 and routes each command code to
 * start, stop, upload, gdid storage, heartbeat, HTTP push, reconnection or the log flag.
 * mPushTaskManager is null before init and after close, so command paths check it before use. The
 * anchor timestamp feeds the service-duration logging shared by close and the refresh command.
 */
package com.sina.push.mps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.sina.push.ScreenMonitorReceiver;
import com.sina.push.channel.Channel;
import com.sina.push.channel.ChannelManager;
import com.sina.push.connection.HttpPushTask;
import com.sina.push.connection.PushTaskManager;
import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.ClickFeedBean;
import com.sina.push.model.Command;
import com.sina.push.net.NetworkState;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.service.message.GdidServiceMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

/**
 * MPS Channel
 * 
 */
public class MPSChannel implements Channel {
	/**
	 * Each action prefix is completed with the app id from preferences, so the registered action
	 * strings differ per app id.
	 */
	public static final String HEART_BEAT_ACTION_PREFIX = "com.sina.heartbeat.action.";
	public static final String HTTPPUSHTASK_ACTION_PREFIX = "com.sina.httppushtask.action.";
	public static final String PUSHTASK_ISRUNING_ACTION_PREFIX = "com.sina.pushtask.isruning.action."; // 判断Socket和HttpPush是否在运行
	public static final String NOTIFICATION_CLICK_ACTION_PREFIX = "com.sina.notification.click.action.";
	public static final String KEY_NOTIFICATION_CLICK_PACKET = "key.notification.click.packet";
	public static final String KEY_NOTIFICATION_FROM_SINA_MPS_PREFIX = "key.notification.from.sina.mps.";
	public static final String KEY_NOTIFICATION_DATA_FROM_SINA_MPS_PREFIX = "key.notification.data.from.sina.mps.";

	/**
	 * Five minutes in milliseconds; onTriggerHB uses it, less one second, as the shortest
	 * stable-connection span worth logging.
	 */
	public static final long LOCAL_HEARTBEAT_INTERVAL = 300 * 1000;

	/**
	 * Command codes handled by operate; codes not matched by any case, here or from
	 * ChannelManager, fall to the default branch.
	 */
	public final static int CMD_STOP = 1;
	public final static int CMD_INIT = 101;
	public final static int CMD_TRIGGER_HB = 103;
	public final static int CMD_START_HTTP_PUSH = 104;
	public final static int CMD_REFRESH_CONNECTION = 105;
	public final static int CMD_SWITCH_USER = 106;
	public final static int CMD_RECORD_LOG = 107;
	public final static int CMD_SET_NORMAL_LOGGABLE = 108;
	public final static int CMD_SCREEN_ON = 109;
	
	/**
	 * MSG_TYPE_ON_PUSH_DATA and MSG_TYPE_ON_PUSH_CONTROL_INFO are the types MPSDispatcher decodes;
	 * it ignores the others.
	 */
	public static final int MSG_TYPE_GET_GDID = 1001;
	public static final int MSG_TYPE_ON_PUSH_DATA = 1002;
	public static final int MSG_TYPE_UPLOAD_DATA = 1003;
	public static final int MSG_TYPE_ON_PUSH_CONTROL_INFO = 1004;
	public static final int MSG_TYPE_GET_AID = 1005;

	private PushTaskManager mPushTaskManager = null;
	private ClickReceiver mClickReceiver;
	private BroadcastReceiver mScreenMonitorReceiver;
	/**
	 * System.nanoTime value taken at init or at the last logged refresh; service durations are
	 * measured from it in milliseconds.
	 */
	private long anchor;

	// Service
	private SinaPushService mService;
	// Utils
	private PreferenceUtil mPref;
	private PushLogMgr mLogMgr;
	private PushAlarmManager mAlarmManager;
	private ChannelManager mChannelManager;

	/**
	 * The context must be the SinaPushService itself, or the cast throws ClassCastException; every
	 * helper is fetched from that service once, here.
	 */
	public MPSChannel(Context context) {
		this.mService = (SinaPushService) context;

		this.mPref = mService.getPreferenceUtil();
		this.mLogMgr = mService.getPushLogMgr();
		this.mAlarmManager = mService.getPushAlarmManager();
		this.mChannelManager = mService.getChannelManager();
	}

	@Override
	public void init() {
		LogUtil.info("MPS Push Channel Init");
		anchor = System.nanoTime();
		mClickReceiver = new ClickReceiver();
		IntentFilter filter = new IntentFilter();
		// The click action carries the app id, and ClickReceiver repeats the same comparison on
		// each broadcast.
		filter.addAction(NOTIFICATION_CLICK_ACTION_PREFIX + mPref.getAppid());
		mService.registerReceiver(mClickReceiver, filter);

		// 注册心跳Alarm广播接收器
		mAlarmManager.registerAlarmReceiver(HEART_BEAT_ACTION_PREFIX + mPref.getAppid());
		// 注册PusTask运行状态判定广播接收器
		mAlarmManager.registerAlarmReceiver(PUSHTASK_ISRUNING_ACTION_PREFIX + mPref.getAppid());
		// 注册HttpPush任务广播接收器
		mAlarmManager.registerAlarmReceiver(HTTPPUSHTASK_ACTION_PREFIX + mPref.getAppid());
		// 注册定时监测Push任务状态的闹铃
		long checkInterval = PushAlarmManager.CHECK_SOCKET_PUSHTASK_ISRUNNING_INTERVAL;
		// The first status check runs 10 minutes (600000 ms) after init and repeats at that
		// interval. This alarm is cancelled in close().
		long firstCheckTime = SystemClock.elapsedRealtime() + checkInterval;
		mAlarmManager.registerAlarm(PushAlarmManager.ALARM_TYPE_PUSHTASK_ISRUNNING, checkInterval, firstCheckTime);

		// 开始PushTask
		mPushTaskManager = new PushTaskManager(this);
		// 记录MpsChannel初始化日志
		mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_MPS_INIT), mPref.getAppid(), mPref.getChannelId());
		LogUtil.info("MPS Push Channel gdid =============== " + mPref.getGdid());
		mScreenMonitorReceiver = new ScreenMonitorReceiver();
		mService.registerReceiver(mScreenMonitorReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		mPushTaskManager.startSocketPush();

	}

	@Override
	public void close() {
		// 关闭PushTask
		if (mPushTaskManager != null) {
			// Stopping socket push and clearing the manager first makes later commands, such as
			// heartbeat triggers, find null and return.
			mPushTaskManager.stopSocketPush();
			mPushTaskManager = null;
		}
		// 取消注册ClickFeedBack广播接收器
		if (mClickReceiver != null) {
			mService.unregisterReceiver(mClickReceiver);
		}
		// 取消定时监测Push任务状态的闹铃
		if (mAlarmManager != null) {
			mAlarmManager.cancleAlarm(PushAlarmManager.ALARM_TYPE_PUSHTASK_ISRUNNING);
		}

		// 取消注册广播接收器
		if (mScreenMonitorReceiver != null) {
			mService.unregisterReceiver(mScreenMonitorReceiver);
		}

		// Only durations between 1 s and 1 h are logged. For example, 2500000000 ns elapsed gives
		// 2500 ms, which is logged under LOG_TYPE_SERVICE_TIME.
		long duration = (System.nanoTime() - anchor) / 1000000; // 纳秒转毫秒
		if (duration > 1000 && duration < 3600000) {
			LogUtil.info("MPS quit, duration= " + duration + "ms");
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SERVICE_TIME), String.valueOf(duration));
		}
	}

	@Override
	public void operate(Command command) {
		// Null commands and commands for any channel code other than 0 are dropped silently.
		if (command == null) {
			return;
		}
		if (!isCommandValid(command.getChannelCode())) {
			return;
		}

		int cmdCode = command.getCmdCode();

		LogUtil.debug("mpschannel.operate:cmdCode=" + cmdCode);

		switch (cmdCode) {
		case CMD_INIT:
			onCreateMPS();
			break;
		case CMD_STOP:
			onDestoryMPS();
			break;
		// CMD_SEND_UPLOAD_DATA expects its extra to be an UploadMessage. Any other Parcelable fails
		// the cast.
		case ChannelManager.CMD_SEND_UPLOAD_DATA:
			UploadMessage um = (UploadMessage) command.getExtra();
			// When the channel is closed the upload is dropped without error.
			if (mPushTaskManager != null) {
				mPushTaskManager.sendUploadData(um);
				LogUtil.debug("MPS Channel->send: " + um);
			}
			break;

		case ChannelManager.CMD_GET_GDID:
			// 保存GDID
			String gdid = command.getParam();
			// A null or empty gdid is ignored, so a stored gdid is never overwritten with nothing.
			if (gdid != null && gdid.length() > 0) {
				LogUtil.verbose("mpsChannel.operate:params=" + gdid);
				onCatchGdid(gdid);
			}

			break;
		case CMD_TRIGGER_HB:
			onTriggerHB();
			break;

		case CMD_START_HTTP_PUSH:
			// 唤起HTTP任务进行推送
			if (mPushTaskManager != null) {
				mPushTaskManager.startHttpPush(HttpPushTask.TYPE_TIMER_LOOP);
			}
			break;
		case CMD_REFRESH_CONNECTION:
			checkPushTaskIsRunning();
			// The anchor is reset only when a duration is logged, so each logged span runs from
			// the previous log. For example, a refresh 2 s after init logs 2000 and restarts the
			// clock, while one at 0.5 s logs nothing and keeps counting.
			long duration = (System.nanoTime() - anchor) / 1000000; // 纳秒转毫秒
			if (duration > 1000 && duration < 3600000) {
				LogUtil.info("MPS running, duration= " + duration + "ms");
				mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SERVICE_TIME), String.valueOf(duration));
				anchor = System.nanoTime();
			}
			break;
		case CMD_SCREEN_ON:
			checkPushTaskIsRunning();
			break;
		case CMD_SWITCH_USER:
			if (mPushTaskManager != null) {
				mPushTaskManager.restartSocketPush();
			}
			break;
		case CMD_RECORD_LOG:
			break;
		case CMD_SET_NORMAL_LOGGABLE:
			try {
				// Boolean.parseBoolean does not throw: any text other than true, in any case,
				// gives false, and so does null.
				boolean isNormalLoggable = Boolean.parseBoolean(command.getParam());
				mPref.setNormalLoggableFlag(isNormalLoggable);
			} catch (Exception ve) {
			}
			break;
		default:
			if (NetworkState.netStatus != NetworkState.NetStatus.UNKNOW) { // 有网络状态才去检测推送的存活
				checkPushTaskIsRunning();
			}
			break;
		}

	}

	/**
	 * Only channel code 0 is valid; any other code is logged as an error and rejected.
	 */
	private boolean isCommandValid(int cmdChannelCode) {
		boolean isValid = false;
		LogUtil.debug("mpschannel.operate:cmdChannelCode=" + cmdChannelCode);
		switch (cmdChannelCode) {
		case 0:
			isValid = true;
			break;

		default:
			isValid = false;
			LogUtil.error("cmdChannelCode invalid, current channel= 0");
			break;
		}

		return isValid;

	}

	private void onCreateMPS() {
		// 只能开启一个MPSChannel，已经开启了，就不再做处理
		int channelCode = mChannelManager.getRunningChannel();
		// A running channel code of 0 means this channel is already up, so init is skipped. Any
		// other code closes that channel before init, so that only one channel runs.
		if (channelCode == 0) {
			LogUtil.info("MPS Channel already exist! ");
		} else {
			mChannelManager.closeChannel();
			init();
		}
	}

	private void onDestoryMPS() {
		// 关闭当前Channel
		close();
		mService.processStopSelf();
	}

	/**
	 * 保存GDID
	 * 
	 * @param gdid
	 */
	private void onCatchGdid(String gdid) {
		if (gdid != null && gdid.length() > 0) {
			// Saves the gdid to preferences, then queues a GdidServiceMsg carrying the app id and
			// gdid through the service.
			this.mPref.setGdid(gdid);
			GdidServiceMsg serviceMsg = new GdidServiceMsg();
			serviceMsg.setAppId(this.mPref.getAppid());
			serviceMsg.setGdid(gdid);
			this.mService.insertMessage(serviceMsg);
		}
	}

	private void onTriggerHB() {
		// A closed channel has no push task to beat for.
		if (mPushTaskManager == null) {
			return;
		}
		// 触发心跳，
		long heartBeatActiveInteval = mPushTaskManager.getSocketPushTask().getHeartBeatActiveInteval(); // 读取心跳间隔
		long lastSocketActiveTime = mPushTaskManager.getSocketPushTask().getLastSocketActiveTime(); // 获取最后一次通信的时间
		long current = SystemClock.elapsedRealtime();// 当前时间
		LogUtil.debug("lastActive~current = " + (current - lastSocketActiveTime) + "ms");
		if ((lastSocketActiveTime + heartBeatActiveInteval) <= current) {
			if (mPushTaskManager != null) {
				// 发送心跳
				LogUtil.debug("Alarm HB: sent!");
				mPushTaskManager.sendHeartBeat();
			}
		} else {
			// Cancelling first leaves a single pending heartbeat alarm, now set to fire when the
			// interval since the last activity ends.
			mAlarmManager.cancleAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT);
			long triggerTime = lastSocketActiveTime + heartBeatActiveInteval;
			mAlarmManager.registerAlarm(PushAlarmManager.ALARM_TYPE_HEARTBEAT, heartBeatActiveInteval, triggerTime);
			LogUtil.debug("Alarm HB: delayed " + (triggerTime - current) + "ms");
		}

		// 记录稳定连接的时间
		long dataStateAnchor = mPushTaskManager.getSocketPushTask().getDataStateAnchor();
		long current2 = System.nanoTime();
		long duration = (current2 - dataStateAnchor) / 1000000; // 纳秒转毫秒
		// 1秒误差
		if (duration > LOCAL_HEARTBEAT_INTERVAL - 1000 && duration < 3600000) {
			LogUtil.debug("socket keep online, duration= " + duration + "ms");
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_SOCKET_TIME), NetworkState.netStatus.toString(),
					String.valueOf(duration));
			mPushTaskManager.getSocketPushTask().setDataStateAnchor(current2);
		}
	}

	/**
	 * 确认Socket连接任务在运行
	 */
	public void checkPushTaskIsRunning() {
		// Does nothing when the channel is closed; otherwise asks the manager to check socket
		// push.
		if (mPushTaskManager != null) {
			mPushTaskManager.checkSocketPush();
		}
	}

	/**
	 * 点击反馈广播接收器
	 * 
	 */
	private class ClickReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts whose action equals the app-specific click action are handled, and
			// the packet extra key also ends with the app id.
			try {
				LogUtil.debug("ClickReceiver onReceive , action: " + intent.getAction());
				String action = intent.getAction();
				String clickAction = NOTIFICATION_CLICK_ACTION_PREFIX + mPref.getAppid();
				if (clickAction.equals(action)) {
					LogUtil.debug("onReceive clickAction:" + clickAction);

					ClickFeedBean clickFeedBack = intent.getParcelableExtra(KEY_NOTIFICATION_CLICK_PACKET
							+ mPref.getAppid());
					if (clickFeedBack != null) {
						LogUtil.debug("ClickReceiver onReceive , ClickFeedBackMessage, msgID: "
								+ clickFeedBack.getMsgId());
						// Seconds since the epoch, truncated to int, sent with the message id and
						// aid in a ClickFeedBackMessage.
						int time = (int) (System.currentTimeMillis() / 1000);
						mPushTaskManager.sendClickFeedBack(new ClickFeedBackMessage(clickFeedBack.getMsgId(),
								mPref.getAid(), time));
					}
				}
			} catch (Exception e) {
				// Any exception is printed and swallowed, so onReceive never throws.
				e.printStackTrace();
			}
		}

	}

	public PushTaskManager getPushTaskManager() {
		return mPushTaskManager;
	}

	public void setPushTaskManager(PushTaskManager mPushTaskManager) {
		// Replacing the manager bypasses init and close; passing null makes every command path
		// skip push work.
		this.mPushTaskManager = mPushTaskManager;
	}

	/**
	 * @return the service
	 */
	public SinaPushService getService() {
		return mService;
	}

}
