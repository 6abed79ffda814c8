/*
 * Process-wide singleton that turns the public push calls into command intents for the service
 * whose action is "sina.push.action.service." plus the app id from openChannel. isInit is static
 * while appid and channelCode live on the instance. Because of this, close and refreshConnection
 * send nothing until openChannel has run. Every command is delivered through startService with a
 * channel code, a command code and either one parameter or a parameter array.
 */
package com.sina.push;

import android.content.Context;
import android.content.Intent;

import com.sina.push.channel.ChannelManager;
import com.sina.push.datacenter.Configration;
import com.sina.push.mps.MPSChannel;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.SinaPushUtil;

import java.io.UnsupportedEncodingException;

/**
 * 推送SDK的管理类
 * 
 */
public class PushManager implements IPushMethod {
    /**
     * Created on the first getInstance call and kept for the life of the process. The Context
     * passed on later calls is ignored.
     */
    private static PushManager manager = null;
    private Context mContext;
    private static boolean isInit = false;
    private int channelCode = -1;
    private String appid;

    private PushManager(Context ctx) {
        mContext = ctx;
    }

    /**
     * 获取个PushManager的实例
     * 
     * @param ctx
     *            应用的Context
     * @return PushManager的实例
     */
    public static synchronized PushManager getInstance(Context ctx) {
        if (manager == null) {
            manager = new PushManager(ctx);
        }

        return manager;
    }

    /**
     * These message-type constants are not referenced by any code in this class.
     */
    public static final int MSG_TYPE_GET_GDID = 1001;
    public static final int MSG_TYPE_MPS_PUSH_DATA = 1002;
    public static final int MSG_TYPE_MPS_PUSH_CONTROL = 1004;
    public static final int MSG_TYPE_GET_AID = 1005;

    public static final int ACTION_OPEN_CHANNEL = 1;

    /**
     * 打开Push通道
     * 
     * @param params
     *            通道的参数组，共3个，第一个为appId
     */
    @Override
    public void openChannel(String... params) {
        // 如果未初始化，或者关闭了，执行的第一步是初始化
        isInit = true;

        // isInit is already true before this check. A rejected call, with params null or not
        // exactly three, still enables close and refreshConnection, which then send with
        // channelCode -1 and a null appid.
        if (params == null || params.length != 3) {
            return;
        }

        appid = params[0];
        channelCode = Configration.CHANNEL_CODE_MPS;

        // isInit was just set, so this test always passes and the switch-channel command always
        // goes out with all three params as an array.
        if (isInit) {
            sendCommand(mContext, channelCode, ChannelManager.CMD_SWITCH_CHANNEL, params);
        }
    }

    /**
     * 关闭当前使用的通道
     */
    @Override
    public void close() {
        LogUtil.info("PushManager.close current channel!");

        // Clearing isInit first makes a second close send nothing until openChannel runs again.
        if (isInit) {
            isInit = false;
            sendCommand(mContext, channelCode, MPSChannel.CMD_STOP);
        }
    }

    @Override
    public void refreshConnection() {
        LogUtil.info("refresh Socket Connection");
        // 当push channel已经初始化过时，才有效
        if (isInit) {
            // Refresh always targets the MPS channel, not the stored channelCode.
            sendCommand(mContext, Configration.CHANNEL_CODE_MPS, MPSChannel.CMD_REFRESH_CONNECTION);
        } else {
            LogUtil.warning("channel don't open");
        }
    }

    private void sendCommand(Context context, int channel, int cmdCode, String... params) {
        LogUtil.info("sendCmd--->[channel=" + channel + ",cmdcode=" + cmdCode + ",params="
                + SinaPushUtil.getFormatStrings(params) + "]");
        // For example, appid "123" gives the action "sina.push.action.service.123". The intent is
        // restricted to the caller's own package.
        String serviceAction = "sina.push.action.service." + appid;
        Intent cmdIntent = new Intent(serviceAction).setPackage(context.getPackageName());
        cmdIntent.putExtra("key.command.channel", channel);
        cmdIntent.putExtra("key.command", cmdCode);
        // One parameter goes under "key.command.param" as a String, two or more go under
        // "key.command.params" as an array, and none adds no extra at all.
        if (null != params && params.length > 0) {
            if (params.length == 1) {
                cmdIntent.putExtra("key.command.param", params[0]);
            } else {
                cmdIntent.putExtra("key.command.params", params);
            }
        }
        context.startService(cmdIntent);
    }

    /**
     * Decodes the bytes as UTF-8 and forwards them as a single String parameter. UTF-8 is always
     * supported, so the catch branch only logs.
     */
    private void sendCommand(Context context, int channel, int cmdCode, byte[] data) {
        String dataString = "";
        try {

            dataString = new String(data, "utf-8");

            sendCommand(context, channel, cmdCode, dataString);
        } catch (UnsupportedEncodingException e) {
            LogUtil.error("Parse parameter: [" + dataString + "] error!");
        }
    }
}
