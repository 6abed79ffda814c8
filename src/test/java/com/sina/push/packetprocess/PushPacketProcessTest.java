package com.sina.push.packetprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.sina.push.datacenter.PushProviderTest;
import com.sina.push.model.ClickFeedBean;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.service.SinaPushService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** A push the app does not handle itself: notification, its tap, its actions; and the SDK dialog. */
@RunWith(RobolectricTestRunner.class)
public class PushPacketProcessTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private SinaPushService service;

	@Before
	public void startService() throws Exception {
		PushProviderTest.newPreferenceUtil(app).setAppid("20001");
		PushProviderTest.newPreferenceUtil(app);
		service = Robolectric.buildService(SinaPushService.class).create().get();
	}

	@Test
	public void notificationTapSendsClickAndWhat7RunsActs() throws Exception {
		service.onPush(new PushMsgPacket("m1", 0, "{\"appid\":\"20001\",\"mps\":{\"title\":\"Hi %s\","
				+ "\"title_args\":[\"Ann\"],\"content\":\"Body\",\"sound\":\"default\",\"vibrate\":1},"
				+ "\"acts\":{\"fun\":\"4\",\"args\":[\"http://127.0.0.1/a\"]}}"));
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		Notification n = null;
		for (int i = 0; i < 50 && n == null; i++, Thread.sleep(100)) {
			for (Notification each : shadowOf(nm).getAllNotifications()) {
				if ("Hi Ann".equals(each.extras.getString(Notification.EXTRA_TITLE))) {
					n = each;
				}
			}
		}
		assertNotNull(n);
		assertEquals("Body", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);

		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent click = sent.get(sent.size() - 1);
		assertEquals("com.sina.notification.click.action.20001", click.getAction());
		ClickFeedBean bean = click.getParcelableExtra("key.notification.click.packet20001");
		assertEquals("m1", bean.getMsgId());

		new Messenger(service.onBind(new Intent())).send(Message.obtain(null, 7, "m1"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/a", view.getDataString());
	}

	@Test
	public void showDialogBroadcastShowsDialog() {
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
