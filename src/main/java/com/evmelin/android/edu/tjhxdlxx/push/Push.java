package com.evmelin.android.edu.tjhxdlxx.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.evmelin.android.edu.tjhxdlxx.Notifier;
import com.sina.push.PushManager;
import com.sina.push.datacenter.Const;
import com.sina.push.receiver.DefaultPushClient;
import com.sina.push.receiver.ReceiverListener;
import com.sina.push.receiver.event.IEvent;
import com.sina.push.receiver.event.PacketEvent;
import com.sina.push.response.ACTS;
import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.SinaPushUtil;

/**
 * The app's message-receive service: it keeps the foreground notification, opens the push channel
 * and posts each push the app handles as a notification.
 */
public class Push extends Service implements ReceiverListener {
	/** The wm and from the push channel is opened with: no distribution mark, the client platform. */
	private static final String WM = "0";
	private static final String FROM = "android";

	private Notifier notifier;
	/**
	 * Ids start at 1 and start over from 0 each time the service is created again.
	 */
	private int lastId = 0;

	public static void hello(Context context) {
		context.startService(new Intent(context, Push.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notifier = new Notifier(this, this);
		// The appid is read from the manifest meta-data as an int and sent as its decimal text.
		String appid = String.valueOf(SinaPushUtil.MetaDataUtil.getInt(this, Const.KEY_META_APPID));
		PushManager.getInstance(getApplicationContext()).openChannel(appid, WM, FROM);
	}

	/**
	 * Every start shows the foreground notification again (after Notifier.enfore(false) too) and
	 * starts receiving anew: the push service starts this service when no receiver took a push
	 * for the app, e.g. when the appid was not yet stored as receiving first started.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		notifier.notifyFore("");
		DefaultPushClient client = DefaultPushClient.getNewInstance(this);
		client.stopReceive();
		client.startReceive(this, this);
		// START_STICKY has the system recreate the service after it is killed. onStartCommand then
		// runs with a null intent, which is never read here.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		DefaultPushClient.getNewInstance(this).stopReceive();
		notifier.clearUp();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// This is a start-only service and offers no binding.
		return null;
	}

	/**
	 * A push becomes a notification of the MPS data. An ACTS of type ACT_TYPE_SPEC with args
	 * (package, entry class) is what the tap opens, else the app; a sound name plays the sound, a
	 * non-zero vibrate vibrates, and the display "group" makes it replace the last grouped one.
	 */
	@Override
	public void onReceiveEvent(IEvent<?> event) {
		if (!(event instanceof PacketEvent)) {
			return;
		}
		PushDataPacket packet = ((PacketEvent) event).getPayload();
		MPS mps = packet.getMPS();
		ACTS acts = packet.getACTS();
		String pkgName = "*";
		String entryClass = "*";
		// With fewer than two args, both stay "*" and the Notifier gets them as they are.
		if (acts != null && ACTS.ACT_TYPE_SPEC.equals(acts.getFunName()) && acts.getArgs().size() >= 2) {
			pkgName = acts.getArgs().get(0);
			entryClass = acts.getArgs().get(1);
		}
		// lastId is pre-incremented, so the first push gets id 1. mps is used without a null
		// check.
		notifier.notifyMessage(++lastId, packet.getMsgID(), mps.getData(), pkgName, entryClass,
				!TextUtils.isEmpty(mps.getSound()), mps.getVibrate() != 0, "group".equals(mps.getDisplay()));
	}

	@Override
	public void onReceiveActionEvent(IEvent<?> event) {
	}
}
