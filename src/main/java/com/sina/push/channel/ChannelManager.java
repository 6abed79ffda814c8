/*
 * Owns the active push Channel for the push service and routes incoming Commands to it or to
 * handlers of its own. initChannel builds the channel from the type stored in preferences.
 * execSwitchChannel replaces the channel and stores the new type and app identity. The other
 * handlers update preferences before forwarding. Whether a channel is running is judged from the
 * process's services and a registered alarm, not from currentChannel.
 */
package com.sina.push.channel;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.sina.push.GdidRegister;
import com.sina.push.datacenter.Configration;
import com.sina.push.message.UploadMessage;
import com.sina.push.model.ActionResult;
import com.sina.push.model.Command;
import com.sina.push.mps.MPSChannel;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.service.message.ActionRltServiceMsg;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.SinaPushUtil;

public class ChannelManager {

	private int channelType = 0;
	private PreferenceUtil mPref;
	private SinaPushService mService;
	
	/**
	 * Null until initChannel or a successful switch creates one, and null for types the factory
	 * does not know.
	 */
	private Channel currentChannel = null;

	// 开启某个channel
	public final static int CMD_SWITCH_CHANNEL = 2;

	// 发起注册gdid请求 (like report)
	public final static int CMD_GET_GDID = 3;

	// 刷新gdid
	public final static int CMD_REFRESH_GDID = 4;

	// 开机广播
	public final static int CMD_BOOT_COMPLETE = 5;

	// 网络切换
	public final static int CMD_CONNECTIVITY_CHANGED = 6;

	// via mps
	public final static int CMD_SEND_UPLOAD_DATA = 7;

	public ChannelManager(SinaPushService service) {
		mService = service;
		mPref = PreferenceUtil.getInstance(mService);
	}

	/**
	 * 判断当前运行的channel
	 */
	public int getRunningChannel() {
		// Returns 0 only when some service in this very pid runs in the package's ":remote"
		// process and the push-task-running alarm is registered; otherwise it returns -1, which
		// callers read as no channel running.
		int ret = -1;
		ActivityManager manager = (ActivityManager) mService
				.getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.RunningServiceInfo el : manager.getRunningServices(1000)) {
			if (el.pid != android.os.Process.myPid()) {
				continue;
			}

			if ((mService.getPackageName() + ":remote").equals(el.process)
					&& mService.getPushAlarmManager().containAlarm(PushAlarmManager.ALARM_TYPE_PUSHTASK_ISRUNNING)) {
				ret = 0;
				break;
			}
		}
		return ret;
	}

	public void initChannel() {
		channelType = mPref.getPushChannelType();
		LogUtil.info("ChannelManager.initChannel=" + channelType);
		currentChannel = ChannelFactoty.create(mService, channelType);
		if (currentChannel != null) {
			currentChannel.init();
		}
	}

	public void closeChannel() {
		LogUtil.info("ChannelManager.closeChannel=" + channelType);
		currentChannel.close();
	}

	public void onChannelOperation(Command command) {

		if (command == null)
			return;

		switch (command.getCmdCode()) {
		case MPSChannel.CMD_SWITCH_USER:
			onSwitchUser(command);
			break;
		case CMD_SWITCH_CHANNEL:
			execSwitchChannel(command);
			break;
		case CMD_REFRESH_GDID:
			onRegisterGdid(command);
			break;
		// Boot and connectivity events lazily create the channel; if one already exists, the event
		// is passed to it instead, never both.
		case CMD_BOOT_COMPLETE:
		case CMD_CONNECTIVITY_CHANGED:
			if (currentChannel == null) {
				initChannel();
			}else{
				currentChannel.operate(command);
			}
			break;
		// All other codes, such as CMD_GET_GDID and CMD_SEND_UPLOAD_DATA, first rebuild the
		// channel when getRunningChannel reports none, then forward the command.
		default:
			if (getRunningChannel() == -1) {
				initChannel();
			}

			if (currentChannel != null) {
				currentChannel.operate(command);
			}
			break;
		}
	}

	private void execSwitchChannel(Command command) {
		// Posts one action-result message of type 1. Its action is openChannel, or switchChannel
		// when one is running. It carries the requested code as extra and result 1 for success or
		// 0 for failure.
		ActionResult actResult = new ActionResult();
		ActionRltServiceMsg actionsm = new ActionRltServiceMsg();
		actionsm.setType(1);
		actResult.setAction("openChannel");

		int newChannel = command.getChannelCode();
		int runningChannel = getRunningChannel();
		LogUtil.info("current running Channel=" + runningChannel);

		actResult.setExtra(String.valueOf(newChannel));

		if (runningChannel != -1) {
			actResult.setAction("switchChannel");
			// Example: with channel 0 running and 0 requested, success is posted at once, with no
			// reinitialisation or preference change.
			if (newChannel == runningChannel) {
				LogUtil.warning("Channel[type=" + newChannel + "] already exists!");
				// 对于sdk已经connconnect的情况，发送success的广播
				actResult.setResultCode(1);
				actionsm.setResult(actResult);
				actionsm.setAppId(mPref.getAppid());
				mService.insertMessage(actionsm);
				return;
			}
			
			if (currentChannel != null) {
				/**
				 * 关闭已经打开的标准channel
				 */
				currentChannel.close();
			}
		}
		/***
		 * 为新的Channel做初始化
		 */
		mPref.setPushChannelType(newChannel);
		// The new type is already persisted at this point, even if the params below are rejected,
		// so the next initChannel uses it.
		String[] params = command.getParams();
		LogUtil.debug("ChannelManager.onChannelOperation:[cmdCode="
				+ command.getCmdCode() + ",params="
				+ SinaPushUtil.getFormatStrings(params) + "]");
		// appid, wm, from
		if (params != null && params.length == 3) {
			// Exactly three params are required, in the order appid, wm, from; the appid also
			// becomes the log tag, the channel id and the service action suffix.
			LogUtil.initTag(params[0]);

			mPref.setAppid(params[0]);
			mPref.setServiceAction("sina.push.action.service." + params[0]);
			mService.getServiceInfo().setAppId(params[0]);
			mPref.setChannelId(params[0]);
			mPref.setWM(params[1]);
			mPref.setFrom(params[2]);

			currentChannel = ChannelFactoty.create(mService, newChannel);
			if (currentChannel != null){
				mPref.refreshGdid(newChannel);//刷新gdid
				currentChannel.init();
				
				actResult.setResultCode(1);
			} else {
				actResult.setResultCode(0);
				actResult.setReason("Not supported channel: " + newChannel);
			}

		} else {
			// 发送failed的广播
			LogUtil.error("switch Channel params error:"
					+ SinaPushUtil.getFormatStrings(params));
			actResult.setResultCode(0);
			actResult
					.setReason("switch Channel params error:"
							+ SinaPushUtil.getFormatStrings(params));
		}
		actionsm.setResult(actResult);
		actionsm.setAppId(mPref.getAppid());
		mService.insertMessage(actionsm);
	}

	private void onRegisterGdid(Command command) {
		LogUtil.debug("ChannelManager.onChannelOperation:[" + "channelCode="
				+ command.getChannelCode() + ",cmdCode=" + command.getCmdCode()
				+ "]");
		// A gdid request needs a stored token; without one nothing happens. The stored gdid is
		// cleared before the new request is sent.
		String token = mPref.getToken();
		if (!TextUtils.isEmpty(token)) {
			mPref.setGdid("");
			GdidRegister gr = new GdidRegister(mService, token,
					mPref.getChannelId());
			gr.request();
		}
	}

	private void onSwitchUser(Command command) {
		String[] params = command.getParams();
		LogUtil.debug("mpschannel.operate:cmdParams="
				+ SinaPushUtil.getFormatStrings(params));

		// gsid and uid are stored only when exactly two params arrive; the command is forwarded to
		// the channel either way.
		if (params != null && params.length == 2) {
			mPref.setGsid(params[0]);
			mPref.setUid(params[1]); // gsid 与 uid 同时设置
		}
		
		if (currentChannel != null) {
			currentChannel.operate(command);
		}
	}

	public void sendUploadMessageViaMPS(UploadMessage um) {
		// Wraps the upload in an MPS command; it relies on currentChannel having been created by
		// initChannel or a switch.
		Command cmd = new Command();
		cmd.setChannelCode(Configration.CHANNEL_CODE_MPS);
		cmd.setCmdCode(CMD_SEND_UPLOAD_DATA);
		cmd.setExtra(um);
		currentChannel.operate(cmd);
	}

	public int getChannelType() {
		return channelType;
	}

	public void setChannelType(int channelType) {
		this.channelType = channelType;
	}

	public Channel getChannel() {
		return currentChannel;
	}

	public void setChannel(Channel channel) {
		this.currentChannel = channel;
	}

}
