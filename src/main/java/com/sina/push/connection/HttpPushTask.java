/*
 * Polls a server over HTTP for push messages, reporting the socket connection state held by
 * PushTaskManager. A repeating alarm is registered for periodic polls, and startHttpPush runs each
 * poll's request on its own thread. A normal reply hands each message to the service and updates
 * the task manager's status. An aid rejection stores the aid the server returns, may start an aid
 * report, and polls again once with the new aid.
 */
package com.sina.push.connection;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.sina.push.exception.PushParseException;
import com.sina.push.net.HttpManager;
import com.sina.push.net.NetworkState;
import com.sina.push.parser.HttpMessageParser;
import com.sina.push.response.HttpPushMsgPacket;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;
import java.util.ArrayList;

public class HttpPushTask {

	public static final int RESULT_NORMAL = 0;
	public static final int RESULT_NO_AID_OR_AID_IS_INVALID = 1;

	public static final int FLAG_CLOSE_WHEN_SOCKET_UNAVAILABLE = 0;
	public static final int FLAG_RUN_WHEN_SOCKET_UNAVAILABLE = 1;

	/**
	 * Poll reasons, sent as the type field of the request.
	 */
	public static final int TYPE_MPS_FIRST_CHECK_IN = 1;
	public static final int TYPE_NETWORK_SWITCH = 2;
	public static final int TYPE_USER_SWITCH = 3;
	public static final int TYPE_TIMER_LOOP = 4;
	public static final int TYPE_SOCKET_UNAVAILABLE = 5;

	private PushTaskManager mPushTaskManager = null;

	private SinaPushService mSinaPush;
	private PreferenceUtil mPref;
	private PushLogMgr mLogMgr;

	private Thread runner = null;
	private volatile boolean mIsRunning = false;

	/**
	 * Static, so one interval is shared by every instance; a change applies to alarms registered
	 * afterwards.
	 */
	private static volatile long mHttpRequestLoopInterval = 5 * 60 * 1000; // 默认5分钟
	private boolean startHttpConnWhenSocketUnavailable = true;

	public HttpPushTask(PushTaskManager pushTaskManager) {
		mSinaPush = pushTaskManager.getSinaPushService();
		mPref = mSinaPush.getPreferenceUtil();
		mLogMgr = mSinaPush.getPushLogMgr();
		mPushTaskManager = pushTaskManager;
		startHttpConnWhenSocketUnavailable = true;
	}

	public void registerHttpPushTaskAlarm() {
		if (mSinaPush.getPushAlarmManager() != null) {
			// Example: with the default 300000 ms, the first alarm fires five minutes after now
			// and then every five minutes, on the elapsed-realtime clock.
			long startTime = SystemClock.elapsedRealtime()
					+ mHttpRequestLoopInterval;
			mSinaPush.getPushAlarmManager().registerAlarm(
					PushAlarmManager.ALARM_TYPE_HTTPPUSHTASK,
					mHttpRequestLoopInterval, startTime);
		}
	}

	public void cancelHttpPushTaskAlarm() {
		if (mSinaPush.getPushAlarmManager() != null) {
			mSinaPush.getPushAlarmManager().cancleAlarm(
					PushAlarmManager.ALARM_TYPE_HTTPPUSHTASK);
		}
	}

	public void startHttpPush(final int type) {
		// Each call starts a new thread; errors that request does not handle itself are logged
		// here rather than thrown.
		mIsRunning = true;
		runner = new Thread(new Runnable() {

			public void run() {
				Looper.prepare();
				try {
					request(type);
				} catch (Exception e) {
					LogUtil.error("HttPPushTaskRunner ex: "
							+ LogUtil.parseException(e));
					mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
							HttpPushTask.class.getName(), "startHttpPush",
							e.getMessage());
				} finally {
					mIsRunning = false;
					runner = null;
					// Nothing is left for this thread's looper, so loop() returns and the thread ends.
					Looper.myLooper().quit();
				}
				Looper.loop();
			}
		});
		runner.setName("HttpPush-task");
		runner.start();
	}

	public void stopHttpPush() {
		// Only cancels the alarm; a poll thread already running continues to its end.
		cancelHttpPushTaskAlarm();
	}

	private void request(int type) {
		LogUtil.info("HTTPPushTask.Request");

		Bundle mPostData = new Bundle();
		mPostData.putString("aid", mPref.getAid());
		mPostData.putString("gdid", mPref.getGdid());
		mPostData.putString("appid", mPref.getAppid());
		mPostData.putString("gsid", mPref.getGsid());
		mPostData.putString("uid", String.valueOf(mPref.getUid()));
		mPostData.putString("wm", mPref.getWM());

		mPostData.putString("network_type", NetworkState.netStatus.name());
		mPostData.putString("apn",
				NetworkState.getPreferApn(mSinaPush.getApplicationContext()));
		mPostData.putString("type", String.valueOf(type));

		mPostData.putString("client_ua", mPref.getClient_ua());
		// lc_state tells the server the socket connection state at the time of the poll.
		mPostData.putString("lc_state", String.valueOf(mPushTaskManager
				.getSocketConnectionState()));

		try {
			String retStr = HttpManager.post("http://api.weibo.cn/2/push/sc_get_msgs", mPostData,
					mSinaPush);
			HttpPushMsgPacket mHttpPushMsgPacket = HttpMessageParser
					.parse(retStr);
			LogUtil.debug("HTTPPushTask.Result: " + mHttpPushMsgPacket);
			if (mHttpPushMsgPacket != null) {
				mLogMgr.writeLog(
						String.valueOf(PushLogMgr.LOG_TYPE_CALL_HTTPMSG),
						String.valueOf(mHttpPushMsgPacket.getResult()),
						NetworkState.netStatus.name());
			}
			// Result 0: messages are passed to the service in list order, then the task manager's
			// status is updated even when the list is empty.
			if (mHttpPushMsgPacket != null
					&& mHttpPushMsgPacket.getResult() == RESULT_NORMAL) {
				if (mHttpPushMsgPacket.getMessageCount() > 0) {
					ArrayList<PushMsgPacket> msgList = mHttpPushMsgPacket
							.getPushMsgList();
					for (int i = 0; i < msgList.size(); i++) {
						PushMsgPacket pushMsg = msgList.get(i);
						mSinaPush.onPush(pushMsg);
					}
				}
				mPushTaskManager.updatePushTaskStatus(mHttpPushMsgPacket);
			} else if (mHttpPushMsgPacket != null
					&& mHttpPushMsgPacket.getResult() == RESULT_NO_AID_OR_AID_IS_INVALID) {
				// Result 1 means the stored aid was refused; the reply's aid is used only when
				// non-empty.
				String newAid = mHttpPushMsgPacket.getAid();
				if (newAid != null && !newAid.equals("")){
					// Polled again only with an aid other than the one just refused.
					boolean aidChanged = !newAid.equals(mPref.getAid());
					// aidChanged must be computed before this call, because isAidNeedReport
					// overwrites the stored aid with newAid. Example: with "x" stored, a reply of
					// "y" stores "y", starts a report and polls again. A reply of "x" again ends
					// without another poll.
					if(AidReport.getInstance(mSinaPush).isAidNeedReport(newAid))
					{
						AidReport.getInstance(mSinaPush).reportAid();
					}
					if (aidChanged) {
						startHttpPush(type);
					}
				}
			}

		} catch (IOException e) {
			// IO and parse failures are logged and the poll ends; result codes other than 0 and 1
			// are ignored.
			mLogMgr.writeIOExLog(e, "http://api.weibo.cn/2/push/sc_get_msgs");
			LogUtil.error("get http push request err", e);
		} catch (PushParseException e) {
			mLogMgr.writeLog(String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
					HttpPushTask.class.getName(), "request", e.getMessage());
		}
		return;
	}

	public void setHttpRequestLoopInterval(long taskInterval) {
		mHttpRequestLoopInterval = taskInterval;
	}

	public long getHttpRequestLoopInterval() {
		return mHttpRequestLoopInterval;
	}

	public boolean isStartHttpConnWhenSocketUnavailable() {
		return startHttpConnWhenSocketUnavailable;
	}

	public void setStartHttpConnWhenSocketUnavailable(
			boolean startHttpConnWhenSocketUnavailable) {
		this.startHttpConnWhenSocketUnavailable = startHttpConnWhenSocketUnavailable;
	}
}
