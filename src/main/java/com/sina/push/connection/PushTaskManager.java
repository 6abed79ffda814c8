/*
 * Coordinates one socket push task and one HTTP push task created together in the constructor,
 * forwarding start, stop, heartbeat and upload calls to the socket side. It falls back to HTTP
 * when the socket keeps failing. Server replies can also switch the active connections and
 * reschedule the HTTP polling alarm. The connect type kept in the shared SwitchTagManager,
 * together with the HTTP task's socket-unavailable flag, decides which connections run.
 */
package com.sina.push.connection;

import com.sina.push.message.ClickFeedBackMessage;
import com.sina.push.message.UploadMessage;
import com.sina.push.mps.MPSChannel;
import com.sina.push.response.HttpPushMsgPacket;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

import java.util.Random;

public class PushTaskManager {
    private SinaPushService mSinaPush;

    private SocketPushTask mSocketPushTask;

    private HttpPushTask mHttpPushTask;

    private SwitchTagManager mSwitchManager;
    
    private PreferenceUtil mPref ;

    private MPSChannel mpsChannel;
    /**
     * Both tasks get this manager as owner. The HTTP alarm is registered here only if the stored
     * switch state already has HTTP open. mPref must be read before SwitchTagManager.getInstance
     * uses it.
     */
    public PushTaskManager(SinaPushService pushService) {
        mSinaPush = pushService;
        
        mPref = pushService.getPreferenceUtil();
        
        mSocketPushTask = new SocketPushTask(this);
        mHttpPushTask = new HttpPushTask(this);

        mSwitchManager = SwitchTagManager.getInstance(mPref);
        if (mSwitchManager.isHttpConnectionOpen()) {
            //start http connection
            mHttpPushTask.registerHttpPushTaskAlarm();
        }

    }

    /**
     * mpsChannel is assigned only after the delegated constructor returns, so getMpsChannel yields
     * null while the tasks are being built.
     */
    public PushTaskManager(MPSChannel channel) {
    	this(channel.getService());
    	this.mpsChannel = channel;
    }

    public void startSocketPush() {
        if (mSocketPushTask != null) {
            mSocketPushTask.startSocketPush();
        }
    }

    public void checkSocketPush() {
        if (mSocketPushTask != null) {
            mSocketPushTask.checkSocketPush();
        }
    }

    public void stopSocketPush() {
        if (mSocketPushTask != null) {
            mSocketPushTask.stopSocketPush();
        }
    }

    public void restartSocketPush() {
        if (mSocketPushTask != null) {
            mSocketPushTask.restartSocketPush();
        }
    }

    public void startHttpPush(int reqtype) {
        if (mHttpPushTask != null) {
            mHttpPushTask.startHttpPush(reqtype);
        }
    }

    public void stopHttpPush() {
        if (mHttpPushTask != null) {
            mHttpPushTask.cancelHttpPushTaskAlarm();
        }
    }

    /**
     * The first failed attempt sets the flag, and any later attempt starts HTTP only if the flag
     * is still set. Example: attempts 1 then 2 start HTTP with TYPE_SOCKET_UNAVAILABLE. If
     * updatePushTaskStatus runs in between, it clears the flag and no fallback happens. Attempt 0
     * does nothing.
     */
    public void startHttpPushIfSocketIsNotWork(long tryAttempts) {
        if (tryAttempts == 1) {
            // set the flag true when the first time that socket is
            // unavailable.
            mHttpPushTask.setStartHttpConnWhenSocketUnavailable(true);
        }
        if (tryAttempts >= 2) {
            LogUtil.warning("SocketPushTaskRunner.doesn't work，Run HttpPushTask, StartHttpWhenSocketUnavailable="
                    + mHttpPushTask.isStartHttpConnWhenSocketUnavailable());
            if (mHttpPushTask.isStartHttpConnWhenSocketUnavailable()) {
                startHttpPush(HttpPushTask.TYPE_SOCKET_UNAVAILABLE);
            }
        }
    }

    public void interrupteSocketRunner() {
        if (mSocketPushTask != null) {
            mSocketPushTask.interrupteSocketRunner();
        }
    }
    
    public boolean isSocketPushTaskRunnerRunning(){
    	// Reports false when there is no socket task.
    	return (mSocketPushTask!=null)?mSocketPushTask.isSocketPushTaskRunnerRunning():false;
    }
    
    public int getSocketConnectionState(){
    	// Reports 0 when there is no socket task.
    	return (mSocketPushTask!=null)?mSocketPushTask.getSocketConnectionState():0;
    }

    public void updatePushTaskStatus(HttpPushMsgPacket pushMsg) {

        // adjust push connections according to the information sent
        // by server which is a switch of adaptive connections.
        int newConnType = pushMsg.getConnectType();
        // Type 0 leaves connections untouched. Type 1 ensures the socket runs and stops HTTP
        // polling. Type 2 ensures the socket runs and leaves the HTTP alarm as it is. Other values
        // change nothing here.
        if (newConnType != 0) {
            if (newConnType == 1) {
                if (!isSocketPushTaskRunnerRunning()) {
                    startSocketPush();
                }
                mHttpPushTask.cancelHttpPushTaskAlarm();
            } else if (newConnType == 2
                    && !isSocketPushTaskRunnerRunning()) {
                startSocketPush();
            }
        }

        // The new type is stored before isHttpConnectionOpen is read below, so that check sees the
        // server's latest choice.
        mSwitchManager.setConnectType(pushMsg.getConnectType());

        // set flag false
        mHttpPushTask.setStartHttpConnWhenSocketUnavailable(false);

        if (mSwitchManager.isHttpConnectionOpen()) {
        	// The server wait is in seconds, so 300 becomes 300000 ms.
        	long httpconnection_next_interval = pushMsg.getReconnectWait() * 1000;// 下一次http数据交互间隔时间
            LogUtil.verbose("HttpConnectionOpen, reset HttpPushTaskAlarm interval=" + httpconnection_next_interval);

            if (httpconnection_next_interval > 0) {
                // random offset of -60s..+59s on the interval
                long offset = (new Random().nextInt(120) - 60) * 1000;

                // Short waits can go non-positive. Example: a 30 s wait with offset -45000 gives
                // -15000, so the method returns and the previous interval and alarm stay in force.
                if (httpconnection_next_interval + offset > 0) {
                    httpconnection_next_interval = httpconnection_next_interval + offset;
                    LogUtil.verbose("adjust http connection interval=" + httpconnection_next_interval +",var="+offset);
                } else {
                    // adjusted interval is not positive: keep the current alarm
                    return;
                }
                
                mHttpPushTask.setHttpRequestLoopInterval(httpconnection_next_interval);
                // The alarm is cancelled and registered again so the newly set interval takes
                // effect.
                mHttpPushTask.cancelHttpPushTaskAlarm();
                mHttpPushTask.registerHttpPushTaskAlarm();
            }

        }
    }

    public void sendHeartBeat() {
        if (mSocketPushTask != null) {
            mSocketPushTask.sendHeartBeat();
        }
    }

    public void sendClickFeedBack(ClickFeedBackMessage feedBackMsg) {
        if (mSocketPushTask != null) {
            mSocketPushTask.sendClickFeedBack(feedBackMsg);
        }
    }

    /**
     * user upload data by socket connection
     * 
     * @param uploadMsg
     *            upload message
     */
    public void sendUploadData(UploadMessage uploadMsg) {
        // A null message is ignored silently. Only its binary form is sent over the socket.
        if (uploadMsg != null && mSocketPushTask != null) {
            mSocketPushTask.sendUploadMessage(uploadMsg.getBinMessage());
        }
    }

    public SocketPushTask getSocketPushTask() {
        return mSocketPushTask;
    }

    public HttpPushTask getHttpPushTask() {
        return mHttpPushTask;
    }

    public SinaPushService getSinaPushService() {
        return mSinaPush;
    }

    public void setSinaPushService(SinaPushService mService) {
        this.mSinaPush = mService;
    }

	public MPSChannel getMpsChannel() {
		return mpsChannel;
	}

}
