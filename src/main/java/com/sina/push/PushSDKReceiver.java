package com.sina.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.push.connection.ServiceUtil;
import com.sina.push.net.NetworkState;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

public class PushSDKReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // The network state is refreshed for every connectivity broadcast, before the enabled
            // check below.
            if (action.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkState.check(context);
            }

            // Always true, so only the enabled preference gates the service start.
            boolean checkAction = true;

            // When the push service is disabled, the network state is still checked but the
            // service is not started.
            boolean isBootable = PreferenceUtil.getInstance(context).isPushServiceEnabled();

            if (checkAction && isBootable) {
                if (action.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                    /*-------------------------------------------- 网络发生变化 --------------------------------------------*/
                    LogUtil.debug("NetWork Changed.");
                    // The command codes differ by trigger, 6 for a network change and 5 for boot,
                    // presumably so the service can tell the two causes apart.
                    ServiceUtil.startServiceDelayed(context, 6);
                } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    /*-------------------------------------------- 设备启动完成 --------------------------------------------*/
                    LogUtil.debug("Boot Completed.");
                    ServiceUtil.startServiceDelayed(context, 5);
                }
            }
        }
    }
}
