/*
 * Runs the push flow end to end under Robolectric, with the test playing the push service: a
 * Messenger binder records each message the app sends it. The test launches MainActivity, starts
 * Push with the intent it sent, stores the appid so Push can register, answers with one push
 * through the registration's replyTo, and then checks the notification and the teardown. Each step
 * drains the main looper so handler messages arrive before the asserts.
 */
package com.evmelin.android.edu.tjhxdlxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.evmelin.android.edu.tjhxdlxx.push.Push;
import com.sina.push.datacenter.Const;
import com.sina.push.datacenter.ProviderUtil;
import com.sina.push.parser.PushDataParser;
import com.sina.push.service.message.PushDataServiceMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start: MainActivity starts Push, which opens the channel, receives pushes and notifies them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void launchOpensTheChannelAndEachPushBecomesANotification() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The push service's part: its binder keeps the messages its clients send. Before it has
		// stored the appid, the receiver's action names no service.
		shadowOf(app).declareActionUnbindable("sina.push.action.service.");
		// Message.obtain copies each message, since the looper recycles the original after
		// handleMessage returns.
		final List<Message> got = new ArrayList<Message>();
		Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(Message.obtain(msg));
			}
		});
		// A bind to the action named with appid 20001 gets the recorder's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("sina.push.action.service.20001").setPackage(app.getPackageName()),
				new ComponentName(app, "com.sina.push.service.SinaPushService"), service.getBinder());

		Robolectric.buildActivity(MainActivity.class).setup();
		Intent hello = shadowOf(app).getNextStartedService();
		assertEquals(Push.class.getName(), hello.getComponent().getClassName());
		// Android's part, played here: Push is created and gets MainActivity's intent as its first
		// start.
		ServiceController<Push> push = Robolectric.buildService(Push.class, hello).create().startCommand(0, 1);
		Intent open = shadowOf(app).getNextStartedService();
		// Push's start asks the push service, with command 2, to open the channel for appid 20001.
		assertEquals(2, open.getIntExtra("key.command", 0));
		assertEquals(Arrays.asList("20001", "0", "android"), Arrays.asList(open.getStringArrayExtra("key.command.params")));
		shadowOf(Looper.getMainLooper()).idle();
		// No message has reached the recorder yet.
		assertTrue(got.isEmpty());

		// The service stores the appid as it opens the channel and starts Push for what it holds
		// for the app: receiving starts anew and registers (what 1).
		new ProviderUtil(app).setProviderValue(Const.get_URI_APPID(app), "20001");
		push.startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		// The first message, what 1, is the registration; its replyTo is where the service
		// answers.
		assertEquals(1, got.get(0).what);

		PushDataServiceMsg sm = new PushDataServiceMsg();
		sm.setAppId("20001");
		// The payload's mps.data is itself JSON text that gives the title and text; acts with fun
		// 2, a package and a class sets what the tap opens.
		sm.setPayload(PushDataParser.parser("m1", "{\"handle_by_app\":1,\"mps\":{\"data\":"
				+ "\"{\\\"name\\\":\\\"Ann\\\",\\\"title\\\":\\\"Hello\\\"}\",\"display\":\"group\"},"
				+ "\"acts\":{\"fun\":\"2\",\"args\":[\"com.example\",\"Start\"]}}"));
		// Push data goes back as a what 1002 message.
		Message msg = Message.obtain(null, 1002);
		msg.setData(sm.getParams());
		got.get(0).replyTo.send(msg);
		shadowOf(Looper.getMainLooper()).idle();

		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		Notification n = nm.getNotification(0x019BD);
		assertEquals("Ann", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("Hello", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals("com.example.Start", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		push.destroy();
		// Destroying Push sends what 2 last, cancels its notifications and leaves the foreground.
		assertEquals(2, got.get(got.size() - 1).what);
		assertEquals(0, nm.size());
		assertTrue(shadowOf(push.get()).isForegroundStopped());
	}
}
