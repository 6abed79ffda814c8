/*
 * Schedules repeating wake-up alarms by type and turns their broadcasts into channel commands.
 * registerAlarm builds one broadcast PendingIntent per type, with an action ending in the app id
 * and a per-instance random token. It caches the intent and sets it repeating on the
 * elapsed-realtime clock; cancleAlarm and cancleAllAlarm cancel and forget alarms. AlarmReceiver,
 * registered per action through registerAlarmReceiver, ignores broadcasts with a different token
 * and maps the heartbeat, log-upload, refresh and HTTP-push actions to channel manager commands. A
 * counted partial wake lock is also held here, with acquireLock paired against releaseLock.
 */
package com.sina.push.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.text.TextUtils;

import com.sina.push.model.Command;
import com.sina.push.mps.MPSChannel;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

import java.security.SecureRandom;
import java.util.HashMap;

public class PushAlarmManager {
    public final static String KEY_LOG_EVENT = "key.event.type";
    private static final String KEY_ALARM_TOKEN = "key.alarm.token";
    /**
     * Random per-instance value put into every alarm intent; AlarmReceiver ignores any broadcast
     * carrying a different token, so only intents built by this instance trigger commands.
     */
    private final String mAlarmToken = Long.toHexString(new SecureRandom().nextLong());
    /** 定时触发 Action */
    private static final String CHECK_STATE_ACTION_PREFIX="com.sina.check.state.action.";

    private static final String LOG_EVENT_HANDLE_ACTION_UPLOAD_PREFIX = "com.sina.log.event.upload.action.";
    private static final String LOG_EVENT_HANDLE_ACTION_CHECK_PREFIX = "com.sina.log.event.check.action.";
    public final static long UPLOAD_LOG_INTERVAL = 60 * 60 * 2 * 1000; // 上传日志间隔时间 2小时
    public final static long CHECK_LOGGABLE_INTERVAL = 60 * 60 * 1000; // 检测Debug接口间隔时间 
    public final static long CHECK_SOCKET_PUSHTASK_ISRUNNING_INTERVAL = 10*60*1000;
    public final static int ALARM_TYPE_CHECK_STATE = 1;
    public final static int ALARM_TYPE_CHECK_LOGGABLE = 3;
    public final static int ALARM_TYPE_UPLOAD_LOG = 4;
    public final static int ALARM_TYPE_PUSHTASK_ISRUNNING = 5;
    public final static int ALARM_TYPE_HTTPPUSHTASK = 6;
    public final static int ALARM_TYPE_HEARTBEAT =2;
    
    private SinaPushService mPushService = null;
    private PreferenceUtil mPref = null;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Static count of outstanding acquireLock calls; the wake lock is released only when it falls
     * to zero or below.
     */
    private volatile static int mWakeLockCount = 0;

    private AlarmReceiver mAlarmReceiver = null;
    private AlarmManager mAlarmManager;

    /**
     * Both maps are keyed by alarm type and written under the mPendingIntents lock.
     * mPendingIntents holds the PendingIntent to reuse or cancel, and alarmTypeIntervals holds the
     * last interval registered.
     */
    @SuppressLint("UseSparseArrays") private HashMap<Integer,PendingIntent> mPendingIntents = 
            new HashMap<Integer,PendingIntent>();
    @SuppressLint("UseSparseArrays") private HashMap<Integer, Long> alarmTypeIntervals = 
            new HashMap<Integer, Long>();
    
    public PushAlarmManager(SinaPushService service) {
        mPushService = service;
        mPref = PreferenceUtil.getInstance(service);
        mAlarmManager = (AlarmManager) mPushService.getSystemService(Context.ALARM_SERVICE);
        initAlarmReceiver();
    }

    /**
     * Creates the partial wake lock on first use and acquires it only if it is not held, but
     * counts every call, so n acquires need n releaseLock calls before the lock is let go.
     */
    void acquireLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) mPushService.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PushService");
        }
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        } 
        mWakeLockCount++;
    }

    void releaseLock() {
        mWakeLockCount--;
        // Example: two acquires leave the count at 2; the first release drops it to 1 and keeps
        // the lock, and the second drops it to 0 and releases it.
        if (mWakeLock != null && mWakeLock.isHeld() && mWakeLockCount <= 0) {
            mWakeLock.release();
        }
    }

    /**
     * Creates the single receiver instance that registerAlarmReceiver registers per action; this
     * first registration uses a filter with no actions.
     */
    private void initAlarmReceiver() {
        mAlarmReceiver = new AlarmReceiver();
        IntentFilter intentFilter = new IntentFilter();
        mPushService.registerReceiver(mAlarmReceiver, intentFilter);
        
    }
    
    /**
     * Each call adds a separate registration of the same receiver for one action; an empty action
     * is ignored.
     */
    public void registerAlarmReceiver(String action) {
        LogUtil.verbose("PushAlarmManager.register: action="+action);
        if(!TextUtils.isEmpty(action)) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(action);
            mPushService.registerReceiver(mAlarmReceiver, intentFilter);
        }
    }
    
    /**
     * A single unregister removes every registration of the receiver.
     */
    public void unRegisterAlarmReceiver(){
        if(mAlarmReceiver != null)
            mPushService.unregisterReceiver(mAlarmReceiver);
    }

    /**
     * The interval is stored even for a type with no matching case, which then returns without
     * scheduling. A PendingIntent is built only the first time a type is seen; later calls reuse
     * it and just reset the repeating schedule with the new start time and interval.
     */
    public void registerAlarm(final int type, final long interval, final long triggerAtTime) {
        synchronized (mPendingIntents) {
            alarmTypeIntervals.put(type, interval);
            PendingIntent pi = mPendingIntents.get(type);
            if (pi == null) {
                Intent intent = null;
                switch (type) {
                case ALARM_TYPE_CHECK_STATE:
                    intent = new Intent(CHECK_STATE_ACTION_PREFIX + mPref.getAppid());
                    break;
                case ALARM_TYPE_HEARTBEAT:
                    intent = new Intent("com.sina.heartbeat.action."+mPref.getAppid());
                    break;
                case ALARM_TYPE_CHECK_LOGGABLE:
                    intent = new Intent(LOG_EVENT_HANDLE_ACTION_CHECK_PREFIX + mPref.getAppid());
                    intent.putExtra(KEY_LOG_EVENT, ALARM_TYPE_CHECK_LOGGABLE);
                    break;
                case ALARM_TYPE_UPLOAD_LOG:
                    intent = new Intent(LOG_EVENT_HANDLE_ACTION_UPLOAD_PREFIX + mPref.getAppid());
                    intent.putExtra(KEY_LOG_EVENT, ALARM_TYPE_UPLOAD_LOG);
                    break;
                    
                case ALARM_TYPE_PUSHTASK_ISRUNNING:
                    intent = new Intent("com.sina.pushtask.isruning.action." + mPref.getAppid());
                    break;
                case ALARM_TYPE_HTTPPUSHTASK:
                    intent = new Intent("com.sina.httppushtask.action." + mPref.getAppid());
                    break;
                    
                }

                if (intent == null) {
                    return;
                }

                intent.putExtra(KEY_ALARM_TOKEN, mAlarmToken);
                // Request code 0 with FLAG_UPDATE_CURRENT makes intents with the same action share
                // one PendingIntent, whose extras are replaced by this intent's.
                pi = PendingIntent.getBroadcast(mPushService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mPendingIntents.put(type, pi);
                LogUtil.verbose("regisiter alarm = "+type+", inteval="+interval+", triggerAtTime="+triggerAtTime);
                logAllAlarm();
            }

            // triggerAtTime is read on the elapsed-realtime clock, and the alarm wakes the device
            // when it fires.
            mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAtTime, interval, pi);
        }
    }
    
    /**
     * Cancels every cached alarm and forgets all types and intervals, so later registerAlarm calls
     * build new PendingIntents.
     */
    public void cancleAllAlarm() {
        synchronized (mPendingIntents) {
            for (PendingIntent pi : mPendingIntents.values()) {
                mAlarmManager.cancel(pi);
            }
            logAllAlarm();
            mPendingIntents.clear();
            alarmTypeIntervals.clear();
        }
    }
    
    /**
     * Drops the stored interval and cancels the alarm if one is cached; an unknown type only logs
     * a warning.
     */
    public void cancleAlarm(int type) {
        synchronized (mPendingIntents) {
            if(alarmTypeIntervals.containsKey(type)) {
                alarmTypeIntervals.remove(type);
            }
            PendingIntent pi = mPendingIntents.get(type);
            if (pi != null) {
                mPendingIntents.remove(type);
                mAlarmManager.cancel(pi);
                LogUtil.verbose("cancleAlarm type="+type);
            } else {
                LogUtil.warning("cancleAlarm[type="+type+"] not get PendingIntent");
            }
            logAllAlarm();
        }
    }
   
    /**
     * Returns 0 for a type that was never registered or has been cancelled.
     */
    public long getIntervalByType(int type) {
        long interval = 0;
        if(alarmTypeIntervals != null && alarmTypeIntervals.containsKey(type)) {
            interval = alarmTypeIntervals.get(type);
        }
        return interval;
    }
    
    private void logAllAlarm(){
        StringBuffer sb = new StringBuffer();
        sb.append("Alarm:[all=").append(mPendingIntents.size()).append(";type=");
        // The loop is bounded by the map size, which equals the length of this key array.
        Object[] types=mPendingIntents.keySet().toArray();
        for(int i=0;i<mPendingIntents.size();i++){
            sb.append(types[i]).append(",");
        }
        sb.append("]");
        LogUtil.verbose(sb.toString());
    }
    
    public boolean containAlarm(int type){
        return mPendingIntents != null ? mPendingIntents.containsKey(type) : false;
    }

    /**
     * 定时事件处理
     */
    private class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
        	try
        	{
	            if(intent != null) {	            
	                // The token check runs before any action is matched.
	                if (!mAlarmToken.equals(intent.getStringExtra(KEY_ALARM_TOKEN))) {
	                    return;
	                }
	                final String action = intent.getAction();
	                
	                // Actions are rebuilt from the current app id on each broadcast, so they match
	                // only while it equals the app id used at registration.
	                if ( (CHECK_STATE_ACTION_PREFIX + mPref.getAppid()).equals(action)) {  
	                    // check-state alarm: nothing to do here
	                } else if (("com.sina.heartbeat.action."+ mPref.getAppid()).equals(action)) {
	                    // Heartbeat alarm: passes CMD_TRIGGER_HB on channel code 0 to the channel
	                    // manager.
	                    Command cmd = new Command();
	                    cmd.setChannelCode(0);
	                    cmd.setCmdCode(MPSChannel.CMD_TRIGGER_HB);
	                    mPushService.getChannelManager().onChannelOperation(cmd);
	                } else if ((LOG_EVENT_HANDLE_ACTION_CHECK_PREFIX + mPref.getAppid()).equals(action)) {
	                    // 检测Debug设置接口
	                    LogUtil.debug("检测Log设置接口");
	                } else if ((LOG_EVENT_HANDLE_ACTION_UPLOAD_PREFIX + mPref.getAppid()).equals(action)) {
	                    // 触发上传Log到服务器接口
	                    Command command = new Command();
	                    command.setChannelCode(0);
	                    command.setCmdCode(MPSChannel.CMD_RECORD_LOG);
	                    mPushService.getChannelManager().onChannelOperation(command);
	                }else if(("com.sina.pushtask.isruning.action." + mPref.getAppid()).equals(action)) {
	                    Command command = new Command();
	                    command.setChannelCode(0);
	                    command.setCmdCode(MPSChannel.CMD_REFRESH_CONNECTION);
	                    mPushService.getChannelManager().onChannelOperation(command);
	                } else if(("com.sina.httppushtask.action." + mPref.getAppid()).equals(action)) {
	                    Command command = new Command();
	                    command.setChannelCode(0);
	                    command.setCmdCode(MPSChannel.CMD_START_HTTP_PUSH);
	                    mPushService.getChannelManager().onChannelOperation(command);
	                }
        		 LogUtil.debug("AlarmReceiver onReceive , action: "+intent.getAction());
	            }
        	}
        	catch(Exception e)
        	{
        		// Any exception during handling is only logged and does not leave onReceive.
        		LogUtil.error("AlarmReceiver onReceive err:"+e.toString()+"action: "+intent.getAction());
        	}
        }
    }
}
