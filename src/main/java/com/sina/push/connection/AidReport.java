/*
 * Reports the device's aid to a server when it changes or while an earlier report is still
 * pending, retrying on a background thread. isAidNeedReport stores a newly seen aid and raises a
 * persisted pending flag. reportAid posts the stored values and clears the flag only on a normal
 * result. When the attempts run out or another error escapes, it asks the channel manager to run
 * the switch-user command. One shared instance holds the service, preferences and log manager.
 */
package com.sina.push.connection;

import android.os.Bundle;
import android.os.Looper;

import com.sina.push.datacenter.Configration;
import com.sina.push.exception.PushApiException;
import com.sina.push.exception.PushParseException;
import com.sina.push.model.Command;
import com.sina.push.mps.MPSChannel;
import com.sina.push.net.HttpManager;
import com.sina.push.parser.ResponseDataParser;
import com.sina.push.response.AidReportResult;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;

public class AidReport {

	public static final String RESULT_NORMAL = "0";
	public static final String FLAG_NEED_REPORT_AID = "1";
	public static final String FLAG_NOT_NEED_REPORT_AID = "0";

	/**
	 * The first service passed to getInstance is kept; later arguments are ignored.
	 */
	private static AidReport instance = null;

	private SinaPushService mSinaPush = null;
	private PreferenceUtil mPref = null;
	private PushLogMgr mLogMgr = null;

	private Thread runner = null;
	private volatile boolean mIsRunning = false;
	private String mUrl = "http://api.weibo.cn/2/push/update.php";
	/**
	 * Three attempts, 20 seconds apart, after which the report is abandoned.
	 */
	private final int MAX_RETRY_TIMES = 3;
	private final long INTERVAL = 20 * 1000;
	private final long MAX_INTERVAL = 1000 * 60 * 10;

	private AidReport(SinaPushService sp) {
		mSinaPush = sp;
		mPref = sp.getPreferenceUtil();
		mLogMgr = sp.getPushLogMgr();
	}

	public static synchronized AidReport getInstance(SinaPushService sp) {
		if (instance == null) {
			instance = new AidReport(sp);
		}
		return instance;
	}

	public boolean isAidNeedReport(String newAid) {
		boolean needReport = false;
		// Example: with "a" stored, a new "b" stores "b", sets the flag to "1" and returns true. A
		// later call with "b" keeps returning true until a normal report sets the flag to "0". An
		// empty aid equal to the stored one never needs a report.
		if (!mPref.getAid().equals(newAid)) {
			LogUtil.debug("check aid: local->" + mPref.getAid() + ", new->" + newAid);
			needReport = true;
			mPref.setNeedReportAid(FLAG_NEED_REPORT_AID);
			mPref.setAid(newAid);
		} else {
			if (!mPref.getAid().equals("") && mPref.isNeedReportAid()) {
				needReport = true;
			}
		}
		return needReport;

	}

	public void reportAid() {
		mIsRunning = true;
		runner = new Thread(new Runnable() {

			public void run() {
				Looper.prepare();
				try {
					// The form is built once, so all attempts send the preferences as they stood
					// when the thread began.
					Bundle mData = new Bundle();
					mData.putString("app_id", mPref.getAppid());
					mData.putString("device_key", mPref.getAid());
					mData.putString("ua", mPref.getClient_ua());
					mData.putString("gdid", mPref.getGdid());
					mData.putString("of", "json");

					int mRetryTimes = 0;
					while (mRetryTimes < MAX_RETRY_TIMES) {
						LogUtil.debug("report aid mRetryTimes :" + mRetryTimes);
						try {
							String retStr = HttpManager.post(mUrl, mData,
									mSinaPush);
							LogUtil.verbose("report aid result:" + retStr);
							ResponseDataParser.checkResponse(retStr);
							
							AidReportResult result = ResponseDataParser
									.parseAidReportResult(retStr);
							LogUtil.debug("Aid Update: " + result);
							if (result != null) {
								String code = result.getResult();
								// Only result "0" clears the pending flag and stops the loop;
								// other codes count as a failed attempt.
								if (code.equals(RESULT_NORMAL)) {
									mPref.setNeedReportAid(FLAG_NOT_NEED_REPORT_AID);
									LogUtil.debug("report aid success!");
									mLogMgr.writeLog(
											String.valueOf(PushLogMgr.LOG_TYPE_REPORT_AID_SUCCESS),
											mPref.getAid());
									break;
								} else {
									LogUtil.warning("report aid fail! Result = "
											+ result.getResult());
									mLogMgr.writeLog(String
											.valueOf(PushLogMgr.LOG_TYPE_API_ERR),
											"Aid Report", code,
											result.toString());
									mRetryTimes++;
									if (mRetryTimes >= MAX_RETRY_TIMES) {
										// The third failed code escapes to the outer catch, so it
										// is treated like exhausted network failures.
										throw new Exception();
									}
								}

							}
							
						} catch (IOException e) {
							// Network, parse and API errors each count as an attempt; the third is
							// rethrown to the outer catch.
							mRetryTimes++;
							if (mRetryTimes >= MAX_RETRY_TIMES) {
								throw e;
							}
							LogUtil.error("report aid err", e);
							mLogMgr.writeIOExLog(e, mUrl);
						}catch(PushParseException e){
							mRetryTimes++;
							if (mRetryTimes >= MAX_RETRY_TIMES) {
								throw e;
							}
							LogUtil.error("report aid err", e);
							mLogMgr.writeLog(
									String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
									AidReport.class.getName(), "reportAid", e.getMessage());
						}catch(PushApiException e){
							mRetryTimes++;
							if (mRetryTimes >= MAX_RETRY_TIMES) {
								throw e;
							}
							LogUtil.error("report aid err", e);
							mLogMgr.writeLog(
									String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
									AidReport.class.getName(), "reportAid", e.getMessage());
						}
						
						// Reached after each attempt that did not succeed; an interrupt during
						// this wait also lands in the outer catch.
						Thread.sleep(INTERVAL);
					}
				} catch (Exception e) {
					LogUtil.warning("Report aid failed! ReStart Push!");
					// On final failure, the MPS switch-user command is sent through the channel
					// manager, whose onSwitchUser forwards it to the current channel if one
					// exists.
					Command command = new Command();
					command.setChannelCode(Configration.CHANNEL_CODE_MPS);
					command.setCmdCode(MPSChannel.CMD_SWITCH_USER);
					if (mSinaPush != null && mSinaPush.getChannelManager() != null) {
						mSinaPush.getChannelManager().onChannelOperation(command);
					}
				} finally {
					mIsRunning = false;
					runner = null;
					// Nothing is left for this thread's looper, so loop() returns and the thread ends.
					Looper.myLooper().quit();
				}
				Looper.loop();
			}
		});
		runner.setName("aid report-thread");
		runner.start();
	}

}
