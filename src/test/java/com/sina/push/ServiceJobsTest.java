/*
 * Runs SinaPushService under Robolectric. A PushServerStub serves as the socket server and a bare
 * ServerSocket receives the HTTP API calls; both addresses go into the sinapush.server system
 * property. setUp stores the appid, lists a running service in this pid's :remote process and
 * creates the service. Tests open the channel with start command 2 and wait for the stub to record
 * a login. They cover the screen-on receiver, language storage on configuration change,
 * notifications for pushes the app does not handle (tap feedback and a what-7 message that opens
 * the act's URL) and the show-dialog broadcast.
 */
package com.sina.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.sina.push.datacenter.PushProviderTest;
import com.sina.push.packetprocess.ShowDialogBroadcastReceiver;
import com.sina.push.service.SinaPushService;
import com.sina.push.stub.PushServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;

/** The push service's own receivers and the pushes it shows itself, with the push server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PushServerStub server;
	private ServerSocket api;
	private ServiceController<SinaPushService> service;

	@Before
	public void setUp() throws Exception {
		server = new PushServerStub(0);
		api = new ServerSocket(0);
		System.setProperty("sinapush.server", "127.0.0.1:" + server.getPort() + ",http://127.0.0.1:" + api.getLocalPort());
		// An earlier openChannel stored the appid; the service starts in a new process.
		PushProviderTest.newPreferenceUtil(app).setAppid("20001");
		PushProviderTest.newPreferenceUtil(app);
		// Android lists the running push service in its ":remote" process.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.pid = android.os.Process.myPid();
		running.process = app.getPackageName() + ":remote";
		// ActivityManager now reports one running service whose process is this app's ":remote"
		// one, matching this pid.
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
		service = Robolectric.buildService(SinaPushService.class).create();
	}

	@After
	public void tearDown() throws Exception {
		// Only the screen-on and notification tests open a channel. The other tests must not call
		// closeChannel, so the channel is checked first.
		if (service.get().getChannelManager().getChannel() != null) {
			service.get().getChannelManager().closeChannel();
		}
		service.destroy();
		server.close();
		api.close();
		System.clearProperty("sinapush.server");
	}

	/** Opens the channel as PushManager.openChannel's command does; answers the session's aid. */
	private String openChannel() throws Exception {
		// Command 2 with the params appid, wm and from is what opens the channel. startCommand
		// passes flags 0 and start id 1.
		service.withIntent(new Intent("sina.push.action.service.20001").putExtra("key.command", 2)
				.putExtra("key.command.params", new String[] { "20001", "wm", "from" })).startCommand(0, 1);
		// take blocks for up to 10 s until the stub records a login, and returns the recorded
		// fields, from which the aid is read.
		return (String) server.take("login", 10000).fields.get("aid");
	}

	@Test
	public void screenOnSendsCommand109() throws Exception {
		openChannel();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Idling 3 s of main-looper time lets delayed work from the screen-on receiver run before
		// the started services are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent started = shadowOf(app).getNextStartedService();
		while (!"sina.push.action.service.20001".equals(started.getAction())) {
			started = shadowOf(app).getNextStartedService(); // the app's own service may come first
		}
		assertEquals(109, started.getIntExtra("key.command", 0));
	}

	@Test
	public void configurationChangeStoresNewLanguage() {
		// Robolectric's default qualifiers give the en_US locale, which the service stored when it
		// was created.
		assertEquals("en_US", service.get().getPreferenceUtil().getLang());
		// After the qualifiers switch to French/France, the configuration broadcast must rewrite
		// the language. It is written both to PreferenceUtil and to the sina_push_pref file under
		// key.lang.
		RuntimeEnvironment.setQualifiers("fr-rFR");
		app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("fr_FR", service.get().getPreferenceUtil().getLang());
		assertEquals("fr_FR", app.getSharedPreferences("sina_push_pref", 0).getString("key.lang", ""));
	}

	@Test
	public void pushNotHandledByAppIsNotifiedTapSendsClickFeedbackAndWhat7RunsActs() throws Exception {
		// The payload has no handle_by_app, so the service shows the push itself. "Hi %s" with
		// title_args ["Ann"] becomes "Hi Ann", sound "default" plus vibrate 1 become the default
		// flags, and acts fun 4 carries the URL.
		server.push(openChannel(), "m1", 0, "{\"appid\":\"20001\",\"mps\":{\"title\":\"Hi %s\",\"title_args\":[\"Ann\"],"
				+ "\"content\":\"Body\",\"sound\":\"default\",\"vibrate\":1},\"acts\":{\"fun\":\"4\",\"args\":[\"http://127.0.0.1/a\"]}}");
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		Notification n = null;
		// The notification is posted from the session's thread, so this polls every 100 ms for up
		// to 100 rounds, about 10 s, matching on the formatted title.
		for (int i = 0; i < 100 && n == null; i++, Thread.sleep(100)) {
			for (Notification each : shadowOf(nm).getAllNotifications()) {
				if ("Hi Ann".equals(each.extras.getString(Notification.EXTRA_TITLE))) {
					n = each;
				}
			}
		}
		assertNotNull(n);
		assertEquals("Body", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);

		// Sending the content intent and idling delivers the tap, after which the stub must record
		// click feedback for msgId m1.
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("m1", server.take("clickFeedback", 5000).fields.get("msgId"));

		// A Messenger over the service's binder sends what 7 with obj "m1". The service must then
		// start an ACTION_VIEW activity for m1's act URL.
		new Messenger(service.get().onBind(null)).send(Message.obtain(null, 7, "m1"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/a", view.getDataString());
	}

	@Test
	public void showDialogBroadcastShowsDialog() {
		// The show-dialog action ends in the appid, and the title and message extras must appear
		// in the shown AlertDialog.
		app.sendBroadcast(new Intent("com.sina.showdialog.action.20001")
				.putExtra(ShowDialogBroadcastReceiver.KEY_TITLE, "Notice")
				.putExtra(ShowDialogBroadcastReceiver.KEY_MESSAGE, "Text"));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Notice", shadowOf(dialog).getTitle());
		assertEquals("Text", shadowOf(dialog).getMessage());
	}
}
