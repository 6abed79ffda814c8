/*
 * Registers the device with the push HTTP endpoint on one background thread, retrying failed
 * attempts with exponential backoff, and hands the returned gdid to the push service. The
 * constructor captures the context, preferences, device key and app id, and request names and
 * starts the thread. Every attempt posts the same form fields. A parsed result starts the service
 * with CMD_GET_GDID and ends the thread. Running out of retries, or any other exception, instead
 * starts the service with MPSChannel.CMD_SWITCH_USER.
 */
package com.sina.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sina.push.channel.ChannelManager;
import com.sina.push.exception.PushApiException;
import com.sina.push.exception.PushParseException;
import com.sina.push.mps.MPSChannel;
import com.sina.push.net.HttpManager;
import com.sina.push.parser.ResponseDataParser;
import com.sina.push.response.Result;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.PushLogMgr;

import java.io.IOException;
import java.util.UUID;

public class GdidRegister {
    private static final int MAX_RETRY_TIMES = 10;
    /**
     * INTERVAL is the 10-second base delay that getSleepTime doubles per failure, and MAX_INTERVAL
     * caps the delay at 10 minutes.
     */
    private static final long INTERVAL = 10 * 1000L;
    private static final long MAX_INTERVAL = 10 * 60 * 1000L;
    private Context mContext;
    private PreferenceUtil mPref;
    private String appid;
    private String device_key;
    private static final String REGISTER_URL = "https://api.weibo.cn/2/push/register";

    private Thread runner = new Thread(new Runnable() {
        // Counts failed attempts. It is raised only in the three catch blocks below and drives
        // both the loop limit and the backoff delay.
        int mRetryTimes = 0;

        @Override
        public void run() {
            try {
                LogUtil.debug("RegisterGdid Start");

                Bundle data = new Bundle();

                data.putString("app_id", appid);
                data.putString("device_serial", mPref.getDeviceSerial());
                data.putString("mac", mPref.getDevice_Mac());
                // The bundle is built once per run, so this random UUID is the same on every retry
                // of that run.
                data.putString("txt", UUID.randomUUID().toString());
                data.putString("device_key", device_key);
                data.putString("can_push", String.valueOf(mPref.getCanPushFlag()));
                data.putString("lang", mPref.getLang());
                data.putString("ua", mPref.getClient_ua());

                while (mRetryTimes < MAX_RETRY_TIMES) {
                    LogUtil.debug("RegisterGdid mRetryTimes :" + mRetryTimes);
                    try {
                        String retStr = HttpManager.post(REGISTER_URL, data, mContext);

                        // 如果抛出异常说明返回错误信息
                        ResponseDataParser.checkResponse(retStr);
                        Result result = ResponseDataParser.parseResult(retStr);
                        LogUtil.debug("RegisterGdid result: " + result);
                        if (result != null) {
                            String gdid = result.getData();

                            PushLogMgr.getInstance(mContext).writeLog(
                                    String.valueOf(PushLogMgr.LOG_TYPE_REGISTER_GDID_SUCCESS), gdid);
                            // Any outcome here is only logged; the new gdid is always handed to
                            // the service as CMD_GET_GDID.
                            if (!mPref.getGdid().equals(gdid)) {
                                // The comparison only picks the log message; gdid is sent to the
                                // service whatever the outcome.
                                LogUtil.warning("gdid changed!");
                            } else {
                                LogUtil.warning("gdid not changed!");
                            }

                            // The command intent goes to the service action stored in preferences
                            // and is limited to this app's package. The gdid travels as the single
                            // command parameter.
                            Intent it = new Intent(mPref.getServiceAction());
                            it.setPackage(mContext.getPackageName());
                            it.putExtra("key.command.channel", mPref.getPushChannelType());
                            it.putExtra("key.command", ChannelManager.CMD_GET_GDID);
                            it.putExtra("key.command.param", gdid);
                            mContext.startService(it);

                            // Success ends the thread here, skipping the backoff sleep and the
                            // outer failure handler.
                            return;
                        }

                    } catch (IOException e) {
                        // 产生IO异常后，记录ioex的日志
                        mRetryTimes++;
                        // On the tenth failure the exception is rethrown before logging or
                        // sleeping, so the outer catch sends the switch-user command. Failures one
                        // to nine are logged and fall through to the sleep. The other two catch
                        // blocks follow the same rule.
                        if (mRetryTimes >= MAX_RETRY_TIMES) {
                            throw e;
                        }
                        PushLogMgr.getInstance(mContext).writeIOExLog(e, REGISTER_URL);
                        LogUtil.error("get gdid err", e);
                    } catch (PushParseException e) {
                        // 产生Parse异常后，记录日志
                        mRetryTimes++;
                        if (mRetryTimes >= MAX_RETRY_TIMES) {
                            throw e;
                        }
                        PushLogMgr.getInstance(mContext).writeLog(
                                String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
                                GdidRegister.class.getName(), "RegisterGdid", e.toString());
                        LogUtil.error("get gdid err", e);
                    } catch (PushApiException e) {
                        // 产生Api异常后，记录日志
                        mRetryTimes++;
                        if (mRetryTimes >= MAX_RETRY_TIMES) {
                            throw e;
                        }
                        PushLogMgr.getInstance(mContext).writeLog(
                                String.valueOf(PushLogMgr.LOG_TYPE_LOCAL_ERR),
                                GdidRegister.class.getName(), "RegisterGdid", e.toString());
                        LogUtil.error("get gdid err", e);
                    }

                    // The sleep uses the count after the increment, so the first wait is 20 s
                    // rather than 10 s. An interrupt here throws InterruptedException, which also
                    // lands in the outer catch.
                    Thread.sleep(getSleepTime());
                }
            } catch (Exception e) {
                // Catches both the rethrown final failure and anything unchecked or interrupted,
                // and always answers with the same restart command.
                e.printStackTrace();
                // 尝试服务ReStart Push
                LogUtil.warning("Gdid Register failed! ReStart Push!");
                Intent it = new Intent(mPref.getServiceAction());
                it.setPackage(mContext.getPackageName());
                it.putExtra("key.command.channel", mPref.getPushChannelType());
                it.putExtra("key.command", MPSChannel.CMD_SWITCH_USER);
                mContext.startService(it);
            }
        }

        private long getSleepTime() {
            // For example, mRetryTimes 1 gives 10000 × 2 = 20000 ms and 5 gives 320000 ms. At 6
            // the result of 640000 ms exceeds 600000, so it is clamped to 600000 ms.
            long interval = (long) (INTERVAL * Math.pow(2.0, mRetryTimes));
            if (interval > MAX_INTERVAL) {
                interval = MAX_INTERVAL;
            }
            return interval;
        }
    });

    public GdidRegister(Context context, String device_key, String channelID) {
        mContext = context;
        mPref = PreferenceUtil.getInstance(context);
        this.device_key = device_key;
        appid = channelID;
    }

    /**
     * The runner is a single Thread field, and calling start a second time on the same instance
     * throws IllegalThreadStateException.
     */
    public void request() {
        runner.setName("RegisterGdid thread");
        runner.start();
    }

}
