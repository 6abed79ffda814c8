/*
 * Drives SinaPushService's socket session end to end. Tests send start commands, a PushServerStub
 * answers the push protocol and records what it receives, and a raw ServerSocket reads the request
 * lines of HTTP API calls. setUp clears the PreferenceUtil singleton, lists the :remote process as
 * running, creates the service and registers a client Messenger whose handler collects every
 * message sent to the app. The session runs on its own threads, so tests poll the stub's records,
 * the collected messages, the alarm manager and the log, each with a timeout. tearDown closes any
 * channel, destroys the service, closes both sockets and stops leftover gdid register threads.
 */
package com.sina.push.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.sina.push.model.ClickFeedBean;
import com.sina.push.model.Command;
import com.sina.push.mps.MPSChannel;
import com.sina.push.service.SinaPushService;
import com.sina.push.service.message.ActionRltServiceMsg;
import com.sina.push.service.message.AidServiceMsg;
import com.sina.push.service.message.ControlInfoServiceMsg;
import com.sina.push.service.message.PushDataServiceMsg;
import com.sina.push.service.message.SimpleServiceMsg;
import com.sina.push.stub.PushServerStub;
import com.sina.push.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The socket session jobs, run through SinaPushService against the push server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushSessionTest {
	private PushServerStub server;
	private ServerSocket api;
	private ServiceController<SinaPushService> controller;
	/**
	 * Copies of messages the service sent to the registered client, filled on the main looper and
	 * read and trimmed by toApp(int).
	 */
	private final List<Message> toApp = new CopyOnWriteArrayList<Message>();

	@Before
	public void setUp() throws Exception {
		server = new PushServerStub(0);
		api = new ServerSocket(0);
		System.setProperty("sinapush.server", "127.0.0.1:" + server.getPort() + ",http://127.0.0.1:" + api.getLocalPort());
		// Nulling the static obj makes the next getInstance build a fresh PreferenceUtil. Without
		// this, state from an earlier test would carry over, such as a stored gdid or appid.
		Field single = PreferenceUtil.class.getDeclaredField("obj");
		single.setAccessible(true);
		single.set(null, null);
		Context ctx = RuntimeEnvironment.getApplication();
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.pid = android.os.Process.myPid();
		running.process = ctx.getPackageName() + ":remote";
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		// create() runs only onCreate; nothing connects until a test sends command 2.
		controller = Robolectric.buildService(SinaPushService.class).create();
		// the app registers its client messenger (what 1) as PushServiceReceiver does
		SimpleServiceMsg sm = new SimpleServiceMsg();
		sm.setAppId("20001");
		sm.setType(1);
		Message register = Message.obtain(null, 1);
		register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain(msg) keeps a copy because the Looper recycles the original after
				// handleMessage returns.
				toApp.add(Message.obtain(msg));
			}
		});
		register.setData(sm.getParams());
		new Messenger(controller.get().onBind(null)).send(register);
		// Idling lets the queued registration be handled before any test command, so replies to
		// the app have a target.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() throws Exception {
		if (controller.get().getChannelManager().getChannel() != null) {
			controller.get().getChannelManager().closeChannel();
		}
		controller.destroy();
		server.close();
		api.close();
		System.clearProperty("sinapush.server");
		// Register threads can outlive the service and keep retrying; stopping them keeps them
		// from reaching a later test's ports.
		endGdidRegisterRetries();
	}

	/** Ends the gdid register retries a test started, so none reaches a later test's stand-in or the real API. */
	public static void endGdidRegisterRetries() throws InterruptedException {
		// Threads are matched by name. Each is interrupted and then joined for at most 30 s; join
		// returns after that time even if the thread is still alive.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("RegisterGdid thread")) {
				t.interrupt();
				t.join(30000);
			}
		}
	}

	private void command(int cmd, String param, String... params) {
		// Builds the same intent shape PushManager sends: a command code, an optional single
		// string param and a string-array of params.
		Intent it = new Intent("sina.push.action.service.20001").putExtra(Command.KEY_COMMAND, cmd)
				.putExtra(Command.KEY_COMMAND_PARAM, param).putExtra(Command.KEY_COMMAND_PARAMS, params);
		controller.withIntent(it).startCommand(0, 1);
	}

	/** The next message the service sends the app with this what, waiting up to 10 s. */
	private Bundle toApp(int what) throws InterruptedException {
		// Waits 200 rounds of 50 ms, about 10 s. Each round first idles the main looper so the
		// collecting handler can run, then takes the first message with that what. After all
		// rounds it returns null.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Message m : toApp) {
				if (m.what == what) {
					toApp.remove(m);
					return m.getData();
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	private PreferenceUtil pref() {
		return PreferenceUtil.getInstance(controller.get());
	}

	private PushTaskManager tasks() {
		// The cast assumes the channel is an MPSChannel, and it exists only after command 2 has
		// opened one.
		return ((MPSChannel) controller.get().getChannelManager().getChannel()).getPushTaskManager();
	}

	/** Opens the channel (command 2, appid, wm, from) and waits for the data state; returns the aid. */
	private String open() throws Exception {
		command(2, null, "20001", "wm", "from");
		String aid = (String) server.take("login", 10000).fields.get("aid");
		// the data state has begun once it arms the heartbeat alarm
		for (int i = 0; i < 100 && !controller.get().getPushAlarmManager().containAlarm(2); i++) {
			Thread.sleep(50);
		}
		assertTrue("data state reached", controller.get().getPushAlarmManager().containAlarm(2));
		return aid;
	}

	private static String requestLine(ServerSocket api) throws Exception {
		try (Socket s = api.accept()) {
			// Only the request line is read. try-with-resources closes the socket, so the client
			// gets no response.
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		}
	}

	/** Whether an HTTP poll (sc_get_msgs) reaches the API within ms; other requests are skipped. */
	private boolean pollWithin(long ms) throws Exception {
		// end is fixed once, and left is recomputed on every pass, so each accept waits only for
		// the time remaining. For example, with ms 2000 and a register request at 500 ms, the loop
		// goes around and waits about 1500 ms more.
		for (long end = System.currentTimeMillis() + ms, left; (left = end - System.currentTimeMillis()) > 0;) {
			api.setSoTimeout((int) left);
			try {
				// Only a POST to sc_get_msgs counts as a poll; any other request line, such as
				// register, starts another pass.
				if (requestLine(api).startsWith("POST /2/push/sc_get_msgs ")) {
					return true;
				}
			} catch (SocketTimeoutException e) {
				return false;
			}
		}
		return false;
	}

	/** How many back-offs the socket runner has begun; it logs one after each failed attempt. */
	private static long backOffs() {
		// String.valueOf guards against log items whose msg is null. The count grows with every
		// back-off logged so far in the test.
		return ShadowLog.getLogs().stream().filter(l -> String.valueOf(l.msg).startsWith("socket will retry after")).count();
	}

	@Test
	public void openChannelRunsConnectAuthLoginAndHandsTheAidToTheApp() throws Exception {
		command(2, null, "20001", "wm", "from");
		ActionRltServiceMsg action = new ActionRltServiceMsg();
		// The first reply to the app (what 1) is the action result for command 2, and code 1 marks
		// success.
		action.parserFromBundle(toApp(1));
		assertEquals(1, action.getResult().getResultCode());
		assertNotNull(server.take("connect", 10000));
		assertNotNull(server.take("auth", 10000));
		// The stub records connect, auth and login as separate entries, and each take waits for
		// its own type.
		PushServerStub.Received login = server.take("login", 10000);
		AidServiceMsg aid = new AidServiceMsg();
		aid.parserFromBundle(toApp(1005));
		// The aid the app receives (what 1005) must match the one the session logged in with, and
		// it must also be stored in preferences.
		assertEquals(login.fields.get("aid"), aid.getAid());
		assertEquals(aid.getAid(), pref().getAid());
	}

	@Test
	public void openChannelWithTwoParamsFailsAndStartsNoSession() throws Exception {
		pref().setAppid("20001"); // stored by an earlier openChannel, so the result finds the app
		// With only appid and wm, command 2 must report result code 0, and no connect may reach
		// the stub within 1 s.
		command(2, null, "20001", "wm");
		ActionRltServiceMsg action = new ActionRltServiceMsg();
		action.parserFromBundle(toApp(1));
		assertEquals(0, action.getResult().getResultCode());
		assertNull(server.take("connect", 1000));
	}

	@Test
	public void heartbeatAlarmSendsHeartBeatTakesTheIntervalAndTimesOut() throws Exception {
		open();
		// The stub will answer heartbeats with a 120 s interval. The task keeps it in
		// milliseconds, so 120 × 1000 = 120000 is expected.
		server.setHeartBeatSecs(120);
		// Idling moves the main-looper clock 5 minutes on before command 103 asks for a heartbeat.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		command(103, null);
		assertNotNull(server.take("heartbeat", 5000));
		// The interval is set on the session thread after the answer arrives, so this polls for up
		// to about 5 s.
		for (int i = 0; i < 100 && tasks().getSocketPushTask().getHeartBeatActiveInteval() != 120000; i++) {
			Thread.sleep(50);
		}
		assertEquals(120000, tasks().getSocketPushTask().getHeartBeatActiveInteval());
		// Once heartbeats go unanswered, the heartbeat sent after 103 must be followed by the stub
		// recording a close within 15 s.
		server.setAnswerHeartBeats(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		command(103, null);
		assertNotNull(server.take("heartbeat", 5000));
		assertNotNull(server.take("closed", 15000));
	}

	private static String pushData(String text) {
		return "{\"appid\":\"20001\",\"handle_by_app\":1,\"mps\":{\"content\":\"" + text + "\"}}";
	}

	@Test
	public void pushGoesToTheAppOnceWithFeedbackOnlyWhenAsked() throws Exception {
		String aid = open();
		// The third argument is the feedback flag. m1 with flag 1 reaches the app and draws a
		// pushFeedback for m1.
		server.push(aid, "m1", 1, pushData("one"));
		assertNotNull(toApp(1002));
		assertEquals("m1", server.take("pushFeedback", 5000).fields.get("msgId"));
		// Sending m1 again with flag 0 is a duplicate and is dropped, so the next push the app
		// receives is m2. m3 has flag 1 and gets feedback.
		server.push(aid, "m1", 0, pushData("one again"));
		server.push(aid, "m2", 0, pushData("two"));
		server.push(aid, "m3", 1, pushData("three"));
		PushDataServiceMsg push = new PushDataServiceMsg();
		push.parserFromBundle(toApp(1002));
		assertEquals("m2", push.getPayload().getMsgID());
		assertEquals("m3", server.take("pushFeedback", 5000).fields.get("msgId"));
	}

	@Test
	public void uploadCommandReachesTheServerWithTheDeviceIds() throws Exception {
		// The gdid is set before the channel opens, so the upload carries g1 along with the aid
		// and the stored uid.
		pref().setGdid("g1");
		String aid = open();
		command(7, "hello");
		PushServerStub.Received upload = server.take("upload", 5000);
		assertEquals("hello", upload.fields.get("data"));
		assertEquals(aid, upload.fields.get("aid"));
		assertEquals("g1", upload.fields.get("gdid"));
		assertEquals(pref().getUid(), upload.fields.get("uid"));
	}

	@Test
	public void actionPacketsSetTheLogFlagOrGoToTheApp() throws Exception {
		String aid = open();
		// Action type 1 with value 0 is handled inside the service. It draws an actionFeedback
		// with actionResult 0 and stores 0 as the command loggable flag.
		server.action(aid, 1, 0);
		PushServerStub.Received feedback = server.take("actionFeedback", 5000);
		assertEquals(1, feedback.fields.get("type"));
		assertEquals(0, feedback.fields.get("value"));
		assertEquals(0, feedback.fields.get("actionResult"));
		assertEquals(0, pref().getCommandLoggableFlag());
		// Type 101 is not handled that way. It goes to the app as what 1004 with its type and
		// value.
		server.action(aid, 101, 7);
		ControlInfoServiceMsg control = new ControlInfoServiceMsg();
		control.parserFromBundle(toApp(1004));
		assertEquals(101, control.getControlInfo().getType());
		assertEquals(7, control.getControlInfo().getValue());
	}

	@Test
	public void disconnectPacketClosesAndReconnects() throws Exception {
		String aid = open();
		// A timeout of 0 consumes the connect record from opening, so the later take has to wait
		// for a new connect.
		server.take("connect", 0);
		// After the disconnect packet, the stub must record the close within 5 s and then a fresh
		// connect within 15 s.
		server.disconnect(aid, "maintenance", 0, 1);
		assertNotNull(server.take("closed", 5000));
		assertNotNull(server.take("connect", 15000));
	}

	@Test
	public void clickFeedbackIsSentResentOnResultOneAndForgottenOnZero() throws Exception {
		String aid = open();
		// The click action and the extra key both end in the appid, and the extra is a
		// ClickFeedBean for m9.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.sina.notification.click.action.20001")
				.putExtra("key.notification.click.packet20001", new ClickFeedBean("m9")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("m9", server.take("clickFeedback", 5000).fields.get("msgId"));
		// Click result 1 makes the session send the click feedback for m9 again. Result 0 removes
		// m9 from the socket task's pending click map.
		server.clickResult(aid, "m9", 1);
		assertEquals("m9", server.take("clickFeedback", 5000).fields.get("msgId"));
		server.clickResult(aid, "m9", 0);
		// The map is cleared on the session thread, so this polls for up to about 5 s.
		for (int i = 0; i < 100 && !tasks().getSocketPushTask().getClickFeedBackMessageHashMaps().isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertTrue(tasks().getSocketPushTask().getClickFeedBackMessageHashMaps().isEmpty());
	}

	@Test
	public void authResultSeventeenClearsTheGdidAndRegistersAgain() throws Exception {
		pref().setGdid("g-revoked");
		// The stub rejects g-revoked at auth. The session must then clear the stored gdid and send
		// POST /2/push/register to the API.
		server.revokeGdid("g-revoked");
		command(2, null, "20001", "wm", "from");
		// accept gives up after 10 s instead of blocking the test forever.
		api.setSoTimeout(10000);
		assertTrue(requestLine(api).startsWith("POST /2/push/register "));
		assertEquals("", pref().getGdid());
	}

	@Test
	public void unreachableServerBacksOffAndAsksHttpFromTheSecondAttempt() throws Exception {
		server.close();
		command(2, null, "20001", "wm", "from");
		// not woken: the first back-off (under 5 s) ends by itself, and a late wake would skip the next
		for (int i = 0; i < 300 && backOffs() < 2; i++) {
			Thread.sleep(50);
		}
		assertEquals("the second attempt failed", 2, backOffs());
		// For 2 s after the second failure, no sc_get_msgs poll may arrive.
		assertFalse("HTTP asked for after the first attempt", pollWithin(2000));
		// Waking the socket runner ends its back-off early, after which a poll must arrive within
		// 5 s.
		tasks().interrupteSocketRunner();
		assertTrue("no HTTP fallback after the second attempt", pollWithin(5000));
	}

	@Test
	public void authAnsweredWithADisconnectBacksOffAndTriesAgain() throws Exception {
		// The stub answers each auth with a disconnect, so after the first back-off the session
		// must send auth a second time within 15 s.
		server.setAuthDisconnect("maintenance");
		command(2, null, "20001", "wm", "from");
		assertNotNull(server.take("auth", 10000));
		// the first back-off is under 5 s
		assertNotNull("no second try", server.take("auth", 15000));
	}

	@Test
	public void stopThenStartAtOnceLeavesOneRunnerLoggedIn() throws Exception {
		open();
		// Consumes the login from opening, so the take after the restart waits for a new login.
		server.take("login", 0);
		// The current runner thread is captured before the stop, so the test can later check that
		// it ended.
		Thread old = runner();
		tasks().stopSocketPush();
		tasks().startSocketPush();
		assertNotNull(server.take("login", 10000));
		// Waits up to 3 s for the old runner to end; isAlive then tells whether it did.
		old.join(3000);
		assertFalse("the stopped runner still loops", old.isAlive());
		assertTrue(runner().isAlive());
		assertTrue(tasks().isSocketPushTaskRunnerRunning());
	}

	/** The socket task's current runner thread. */
	private Thread runner() throws Exception {
		// Reads the private mPushTaskRunner field of the socket task, then that object's runner
		// field, by reflection.
		Field f = SocketPushTask.class.getDeclaredField("mPushTaskRunner");
		f.setAccessible(true);
		Object r = f.get(tasks().getSocketPushTask());
		Field t = r.getClass().getDeclaredField("runner");
		t.setAccessible(true);
		return (Thread) t.get(r);
	}
}
