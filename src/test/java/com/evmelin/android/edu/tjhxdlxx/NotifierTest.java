/*
 * Checks Notifier against a real Push service, which Robolectric creates fresh for each test and
 * destroys after it; the service is passed as both constructor arguments. Each test calls notifier
 * methods in order. It then reads the results from the shadow notification manager, by id, and
 * from the service's shadow, which records foreground starts and stops.
 */
package com.evmelin.android.edu.tjhxdlxx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.evmelin.android.edu.tjhxdlxx.push.Push;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Notifier's jobs, on the app's Push service as the host it is made for. */
@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
	/**
	 * Id of the foreground notification; the tests look it up in the notification manager by this
	 * id.
	 */
	private static final int FORE_ID = 0x019B3;
	private ServiceController<Push> controller;
	private Push service;
	private Notifier notifier;
	private ShadowNotificationManager nm;

	@Before
	public void setUp() {
		// create() runs onCreate only, so no start command reaches the service unless a test sends
		// one.
		controller = Robolectric.buildService(Push.class).create();
		service = controller.get();
		notifier = new Notifier(service, service);
		nm = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private static String title(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	private static String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/**
	 * Passes "mid" plus the id as the message id and "*" for both entries, and uses the one sound
	 * flag for both flags that follow.
	 */
	private void message(int id, String message, boolean sound, boolean group) {
		notifier.notifyMessage(id, "mid" + id, message, "*", "*", sound, sound, group);
	}

	@Test
	public void notifyForeShowsTheUserAndTheSecondCallUpdatesIt() {
		// An empty user name shows the log-in prompt.
		notifier.notifyFore("");
		Notification fore = shadowOf(service).getLastForegroundNotification();
		assertEquals("Tjhxdlxx", title(fore));
		assertEquals("Please log in first", text(fore));

		notifier.notifyFore("ann");
		// The second call posts under the same id, so one notification stays and only its text
		// changes.
		assertEquals(1, nm.size());
		assertEquals("Current user: ann", text(nm.getNotification(FORE_ID)));
		assertEquals("Tjhxdlxx", title(nm.getNotification(FORE_ID)));
	}

	@Test
	public void messageTextFallsBackAndTheWildcardEntryOpensMainActivity() {
		// Four fallbacks: JSON with name and title shows them as title and text; JSON with only
		// content gets the default title; plain text loses its markup; an empty message gets the
		// default text.
		message(1, "{\"name\":\"Ann\",\"title\":\"T\",\"content\":\"C\",\"type\":\"news\",\"id\":\"7\"}", false, false);
		message(2, "{\"content\":\"C\"}", false, false);
		message(3, "plain <b>text</b>", false, false);
		message(4, "", false, false);
		assertEquals("Ann", title(nm.getNotification(1)));
		assertEquals("T", text(nm.getNotification(1)));
		assertEquals("New message", title(nm.getNotification(2)));
		assertEquals("C", text(nm.getNotification(2)));
		assertEquals("plain text", text(nm.getNotification(3)));
		assertEquals("You have a new message", text(nm.getNotification(4)));

		// The tap intent carries the helper's message id, the JSON's type and id, and the whole
		// message.
		Intent open = shadowOf(nm.getNotification(1).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("mid1", open.getStringExtra("B_N_MID"));
		assertEquals("news", open.getStringExtra("B_N_TYPE"));
		assertEquals("7", open.getStringExtra("B_N_MSGID"));
		assertTrue(open.getStringExtra("B_N_MSG").contains("\"Ann\""));
	}

	@Test
	public void groupedMessagesReplaceEachOther() {
		message(1, "first", false, true);
		message(2, "second", false, true);
		// Grouped messages share one slot, so the later one replaces the earlier.
		assertEquals(1, nm.size());
		assertEquals("second", text(nm.getAllNotifications().get(0)));
	}

	@Test
	public void soundAndVibrateWaitForTheGap() {
		message(1, "first", true, false);
		message(2, "second", true, false);
		// Both messages ask for sound, but only the first gets the default sound and vibrate bits;
		// the second, posted right after it, falls inside the gap and gets neither.
		int both = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		assertEquals(both, nm.getNotification(1).defaults & both);
		assertEquals(0, nm.getNotification(2).defaults & both);
	}

	@Test
	public void clearCancelsTheLastMessage() {
		message(1, "first", false, false);
		message(2, "second", false, false);
		// Only the most recent message, id 2, is cancelled.
		notifier.clear();
		assertNotNull(nm.getNotification(1));
		assertNull(nm.getNotification(2));
	}

	@Test
	public void clearUpCancelsAllAndLeavesTheForeground() {
		notifier.notifyFore("");
		message(1, "first", false, false);
		notifier.clearUp();
		assertEquals(0, nm.size());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void enforeOffLeavesTheForegroundAndOnBringsItBack() {
		// The push service's binder for the receiving that each start of Push begins.
		shadowOf(service.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(service, "com.sina.push.service.SinaPushService"),
				new Messenger(new Handler(Looper.getMainLooper())).getBinder());
		notifier.notifyFore("");
		notifier.enfore(false);
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(0, nm.size());

		// Clears the list so that the next started service read is the one enfore(true) sends.
		shadowOf(service.getApplication()).clearStartedServices();
		notifier.enfore(true);
		Intent hello = shadowOf(service.getApplication()).getNextStartedService();
		assertEquals(Push.class.getName(), hello.getComponent().getClassName());
		// Delivers that start to the service as Android would, which brings the foreground back
		// with the logged-out text.
		controller.withIntent(hello).startCommand(0, 1);
		assertFalse(shadowOf(service).isForegroundStopped());
		assertEquals("Please log in first", text(nm.getNotification(FORE_ID)));
	}
}
