package com.sina.push.packetprocess;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.sina.push.event.PushEventManager;
import com.sina.push.model.ClickFeedBean;
import com.sina.push.mps.MPSChannel;
import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.service.SinaPushService;

import java.util.IllegalFormatException;
import java.util.List;

/**
 * Shows the pushes for this app that the app does not handle itself: a notification built from
 * the push's MPS, whose tap broadcasts the click action with the push's ClickFeedBean; the push's
 * ACTS are kept for PushEventManager under its msgid.
 */
public class PushPacketProcessManager {

	private final SinaPushService mService;

	public PushPacketProcessManager(SinaPushService service) {
		mService = service;
	}

	public void addPushEvent(PushDataPacket packet) {
		String msgId = packet.getMsgID();
		// A push without ACTS or msgid stores no event, so its tap finds nothing to run.
		if (packet.getACTS() != null && msgId != null) {
			PushEventManager.addEvent(msgId, packet.getACTS());
		}
		MPS mps = packet.getMPS();
		String appid = mService.getPreferenceUtil().getAppid();
		// The action and the extra key both carry the appid, so only the click receiver for this
		// appid matches them.
		Intent click = new Intent(MPSChannel.NOTIFICATION_CLICK_ACTION_PREFIX + appid);
		// Restricted to this package, so only this app receives the click.
		click.setPackage(mService.getPackageName());
		click.putExtra(MPSChannel.KEY_NOTIFICATION_CLICK_PACKET + appid, new ClickFeedBean(msgId));
		// String.valueOf turns a null msgid into "null", so all pushes without one share an id and
		// replace each other.
		int id = String.valueOf(msgId).hashCode();
		// The same id as the notification. FLAG_UPDATE_CURRENT puts the new extras on an earlier
		// push's PendingIntent with that id.
		PendingIntent tap = PendingIntent.getBroadcast(mService, id, click,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		boolean sound = !TextUtils.isEmpty(mps.getSound());
		boolean vibrate = mps.getVibrate() != 0;
		NotificationManager nm = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Sound and vibration belong to the channel there, so each pair has a channel of its own.
			String channel = "sina.push." + (sound ? 1 : 0) + (vibrate ? 1 : 0);
			// Creating an existing channel again doesn't change its sound or vibration, so each of
			// the four channels keeps the settings it was first created with.
			NotificationChannel nc = new NotificationChannel(channel, "Push", NotificationManager.IMPORTANCE_DEFAULT);
			if (!sound) {
				nc.setSound(null, null);
			}
			nc.enableVibration(vibrate);
			nm.createNotificationChannel(nc);
			builder = new Notification.Builder(mService, channel);
		} else {
			builder = new Notification.Builder(mService);
		}
		int icon = mService.getApplicationInfo().icon;
		// An app without an icon falls back to the system chat icon, since a 0 small icon would
		// make the notification fail.
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
				.setContentTitle(text(mps.getTitleFormat(), mps.getTitleArgs()))
				.setContentText(text(mps.getContentFormat(), mps.getContentArgs()))
				.setDefaults((sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0))
				.setContentIntent(tap)
				.setAutoCancel(true);
		nm.notify(id, builder.build());
	}

	/** The format filled with its args; the format as it is when it does not fit them. */
	private static String text(String format, List<String> args) {
		try {
			// With no args the format is shown raw, so a % in it can't throw. Example: "%s new"
			// with args ["3"] gives "3 new".
			return args.isEmpty() ? format : String.format(format, args.toArray());
		} catch (IllegalFormatException e) {
			return format;
		}
	}
}
