/*
 * Handles connectivity-change and boot-completed broadcasts. Every connectivity broadcast first
 * refreshes the stored network state. If push is enabled in preferences, either event schedules a
 * delayed service start carrying the matching ChannelManager command.
 */
package com.sina.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.push.channel.ChannelManager;
import com.sina.push.connection.ServiceUtil;
import com.sina.push.net.NetworkState;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

public class PushSDKReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Runs before the enabled check, so the network state stays current even while
                // push is disabled.
                NetworkState.check(context);
            }

            boolean isBootable = PreferenceUtil.getInstance(context).isPushServiceEnabled();

            // Actions other than the two handled below pass through with no effect, even when push
            // is enabled.
            if (isBootable) {
                if (action.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                    /*-------------------------------------------- 网络发生变化 --------------------------------------------*/
                    LogUtil.debug("NetWork Changed.");
                    ServiceUtil.startServiceDelayed(context, ChannelManager.CMD_CONNECTIVITY_CHANGED);
                } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    /*-------------------------------------------- 设备启动完成 --------------------------------------------*/
                    LogUtil.debug("Boot Completed.");
                    ServiceUtil.startServiceDelayed(context, ChannelManager.CMD_BOOT_COMPLETE);
                }
            }
        }
    }
}
