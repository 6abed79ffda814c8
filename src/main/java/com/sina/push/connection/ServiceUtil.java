package com.sina.push.connection;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.sina.push.channel.ChannelManager;
import com.sina.push.mps.MPSChannel;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.PreferenceUtil;

public class ServiceUtil {


	/**
	 * Created on the thread that first loads this class, so that thread must have a Looper.
	 */
	private static Handler mHandler = new Handler();

	/**
	 * 网络变化 ，启动service，检查socket Connection
	 * @param context context used to start the service
	 * @param actioncode command for push
	 */
	public static void startServiceDelayed(final Context context, final int actioncode) {
		// Delayed so that bursts of network or screen events do not start the service at once.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				try {
					String pre_action = PreferenceUtil.getInstance(context).getServiceAction(); 
					
				    // No stored action means no intent is sent; failures are only printed.
				    if (pre_action != null && !pre_action.equals("")) {
				        Intent service_intent = new Intent(pre_action).setPackage(context.getPackageName());
				        service_intent.putExtra("key.command", actioncode);
				        context.startService(service_intent);
				        return;
				    }
				} catch (Exception e) {
					e.printStackTrace();
					
				}

			}
		}, getRandomTime());

	}

	private static long getRandomTime() {
		// Math.random() is in [0,1), so the delay is 1000..2999 ms.
		long randomTime = (long) (1000 + Math.random() * 2000f);// random in 1~3s
		LogUtil.verbose("Network changed, start service and ckeck socket after: " + randomTime + "ms");
		return randomTime;
	}
	
	/**
	 * 网络变化 ，启动service，检查socket Connection
	 * @param context
	 */
	public static void checkSocketConnection(Context context ){
		boolean isBootable = PreferenceUtil.getInstance(context).isPushServiceEnabled();
		
		if(isBootable){
			// Sent only while push is enabled.
			startServiceDelayed(context, ChannelManager.CMD_CONNECTIVITY_CHANGED);
		}
		
	}
	
	/**
	 * Screen on: start the service and check the socket connection
	 * @param context
	 */
	public static void checkSocketConnectionWhenScreenOn(Context context ){
		boolean isBootable = PreferenceUtil.getInstance(context).isPushServiceEnabled();
		
		if(isBootable){
			// Same enabled check.
			startServiceDelayed(context, MPSChannel.CMD_SCREEN_ON);
		}
		
	}
	
	
}
