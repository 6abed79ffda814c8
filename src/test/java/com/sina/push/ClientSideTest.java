package com.sina.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sina.push.channel.MessageDispatcher;
import com.sina.push.model.ActionResult;
import com.sina.push.model.Command;
import com.sina.push.model.ControlInfo;
import com.sina.push.parser.PushDataParser;
import com.sina.push.receiver.DefaultPushClient;
import com.sina.push.receiver.ReceiverListener;
import com.sina.push.receiver.event.IEvent;
import com.sina.push.response.PushDataPacket;
import com.sina.push.service.SinaPushService;
import com.sina.push.service.message.ActionRltServiceMsg;
import com.sina.push.service.message.PushDataServiceMsg;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client side jobs (PushManager commands, delivery to the app, duplicates, alarms) with the app's
 * PushManager and DefaultPushClient, SinaPushService and the push server stand-in; the test plays
 * Android: it delivers started intents and binds, fires alarms and runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientSideTest {
	/**
	 * handle_by_app is 1, so the service hands this push to the app as event 1002 instead of
	 * showing it itself.
	 */
	private static final String PUSH = "{\"appid\":\"20001\",\"handle_by_app\":1,\"mps\":{\"title\":\"Hi\"}}";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Listener calls and await's remove can overlap; a copy-on-write list lets await remove while
	 * iterating over its snapshot.
	 */
	private final List<IEvent<?>> events = new CopyOnWriteArrayList<IEvent<?>>();
	private final ReceiverListener listener = new ReceiverListener() {
		public void onReceiveEvent(IEvent<?> event) {
			events.add(event);
		}

		public void onReceiveActionEvent(IEvent<?> event) {
			events.add(event);
		}
	};
	private PushServerStub server;
	private ServiceController<SinaPushService> service;

	@Before
	public void setUp() throws Exception {
		// Port 0 takes a free port; the SDK reads the server address from this property, which
		// tearDown clears.
		server = new PushServerStub(0);
		System.setProperty("sinapush.server", "127.0.0.1:" + server.getPort() + ",http://127.0.0.1:9");
		// These singletons are static and outlive a test, so each is cleared; otherwise one would
		// keep the previous test's Application and open state.
		reset(PreferenceUtil.class, "obj", null);
		reset(PushManager.class, "manager", null);
		reset(PushManager.class, "isInit", false);
		reset(DefaultPushClient.class, "sClient", null);
		// the push service runs in this app's :remote process
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.pid = android.os.Process.myPid();
		running.process = app.getPackageName() + ":remote";
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
	}

	@After
	public void tearDown() {
		DefaultPushClient.getNewInstance(app).stopReceive();
		// A test that closed the channel has already destroyed the service and set it to null.
		if (service != null && service.get().getChannelManager() != null) {
			service.get().getChannelManager().closeChannel();
			service.destroy();
		}
		server.close();
		System.clearProperty("sinapush.server");
	}

	@Test
	public void pushManagerOpensRefreshesAndClosesTheChannel() throws Exception {
		PushManager pm = PushManager.getInstance(app);
		pm.refreshConnection();
		// Before any openChannel, a refresh sends no command at all.
		assertNull(shadowOf(app).getNextStartedService());
		// The one-argument openChannel starts no service either.
		pm.openChannel("20001");
		assertNull(shadowOf(app).getNextStartedService());
		// marked open though no appid was taken: the refresh goes to the action suffixed "null"
		pm.refreshConnection();
		assertEquals("sina.push.action.service.null", nextCommand().getAction());

		pm.openChannel("20001", "wm", "from");
		Intent open = deliverCommand(2);
		assertArrayEquals(new String[] { "20001", "wm", "from" }, open.getStringArrayExtra(Command.KEY_COMMAND_PARAMS));
		// The login shows the session is up, so startReceive below binds a service that is already
		// running.
		assertNotNull(server.take("login", 10000));
		startReceive();

		pm.refreshConnection();
		// While the runner is running, command 105 only logs its status.
		deliverCommand(105);
		assertTrue(logged("Check PushTaskRunner. status: running"));

		pm.close();
		// The second close must send nothing: after command 1 is delivered, nextCommand finds no
		// other.
		pm.close();
		deliverCommand(1);
		assertNull(nextCommand());
		assertNotNull(server.take("closed", 10000));
		shadowOf(Looper.getMainLooper()).idle();
		// the bound app was told to let go (what 6): it unbound and its receive service was stopped
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals("sina.push.action.msgreceive.20001", shadowOf(app).getNextStoppedService().getAction());
		// One second of looper time lets the service's delayed stop run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// Destroyed and cleared here so tearDown does not close the channel a second time.
		service.destroy();
		service = null;
		// Close turns off the flag that PushSDKReceiverTest shows gates restarts on boot.
		assertFalse(PreferenceUtil.getInstance(app).isPushServiceEnabled());
		// The restart broadcast has to be the last one sent.
		Intent restart = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.sina.restart.action.20001", restart.getAction());
	}

	@Test
	public void eventsReachTheAppThroughItsClient() throws Exception {
		String aid = openChannel();
		// no client is bound yet: the app's receive service is started and the messages are retried
		assertEquals("sina.push.action.msgreceive.20001", nextStartedAction());
		startReceive();
		// The open's result (code 1) comes first, then event 1005 carrying the aid the session
		// logged in with.
		assertEquals(1, this.<ActionResult>await(1).getResultCode());
		assertEquals(aid, this.<String>await(1005));

		server.push(aid, "m1", 0, PUSH);
		PushDataPacket packet = await(1002);
		assertEquals("m1", packet.getMsgID());
		assertEquals("Hi", packet.getMPS().getTitleFormat());
		// Action type 101 is not one the service keeps, so it arrives as event 1004.
		server.action(aid, 101, 7);
		ControlInfo info = await(1004);
		assertEquals(101, info.getType());
		assertEquals(7, info.getValue());

		DefaultPushClient.getNewInstance(app).stopReceive();
		// A second stopReceive must not unbind again; exactly one connection is unbound.
		DefaultPushClient.getNewInstance(app).stopReceive();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		// unregistered: the next push starts the app's receive service again
		shadowOf(Looper.getMainLooper()).idle();
		// Cleared so the next started service seen is the one caused by push m2.
		shadowOf(app).clearStartedServices();
		server.push(aid, "m2", 0, PUSH);
		assertEquals("sina.push.action.msgreceive.20001", nextStartedAction());
	}

	@Test
	public void stopBeforeTheServiceConnectsStillUnbinds() {
		// Stopping before the looper has run, and so before the binding connects, still unbinds
		// exactly once.
		DefaultPushClient.getNewInstance(app).startReceive(app, listener);
		DefaultPushClient.getNewInstance(app).stopReceive();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void anActionResultForAChannelWithoutDispatcherKeepsTheCurrentOne() throws Exception {
		MessageDispatcher dispatcher = new MessageDispatcher(app);
		ActionResult result = new ActionResult();
		result.setExtra("1");
		ActionRltServiceMsg action = new ActionRltServiceMsg();
		action.setResult(result);
		// The extra "1" names a channel with no dispatcher; the push dispatched next must still
		// reach the listener.
		dispatcher.onDispatchMessage(1, action.getParams(), listener);
		PushDataServiceMsg push = new PushDataServiceMsg();
		push.setPayload(PushDataParser.parser("m1", PUSH));
		dispatcher.onDispatchMessage(1002, push.getParams(), listener);
		assertEquals("m1", this.<PushDataPacket>await(1002).getMsgID());
	}

	@Test
	public void aSeenMsgidIsDroppedAlsoAfterTheServiceRestarts() throws Exception {
		String aid = openChannel();
		startReceive();
		server.push(aid, "d1", 0, PUSH);
		assertEquals("d1", this.<PushDataPacket>await(1002).getMsgID());
		// await takes the first 1002 in arrival order, so a second delivery of d1 would come back
		// here instead of d2.
		server.push(aid, "d1", 0, PUSH);
		server.push(aid, "d2", 0, PUSH);
		assertEquals("d2", this.<PushDataPacket>await(1002).getMsgID());

		// The service is destroyed and recreated, so the seen msgids have to outlive the service
		// instance.
		closeChannel();
		DefaultPushClient.getNewInstance(app).stopReceive();
		aid = openChannel();
		startReceive();
		server.push(aid, "d1", 0, PUSH);
		server.push(aid, "d3", 0, PUSH);
		assertEquals("d3", this.<PushDataPacket>await(1002).getMsgID());
	}

	@Test
	public void alarmsReachTheChannelOnlyWithTheirToken() throws Exception {
		// the server is down at first, so the push-task (5) and HTTP-push (6) alarms stay set
		int port = server.getPort();
		// The port is kept because the SDK address was fixed in setUp; the new server must listen
		// on it again.
		server.close();
		PushManager.getInstance(app).openChannel("20001", "wm", "from");
		deliverCommand(2);
		for (String action : new String[] { "com.sina.heartbeat.action.20001",
				"com.sina.pushtask.isruning.action.20001", "com.sina.httppushtask.action.20001" }) {
			app.sendBroadcast(new Intent(action));
		}
		shadowOf(Looper.getMainLooper()).idle();
		// "cmdCode=10" is a prefix of 103, 104 and 105, so one check shows none of the plain
		// broadcasts reached the channel.
		assertFalse(logged("mpschannel.operate:cmdCode=10"));

		server = new PushServerStub(port);
		assertEquals(1, fireAlarm("com.sina.httppushtask.action.20001"));
		assertTrue(logged("mpschannel.operate:cmdCode=104"));
		assertEquals(1, fireAlarm("com.sina.pushtask.isruning.action.20001"));
		assertTrue(logged("mpschannel.operate:cmdCode=105"));
		// 105 woke the socket task: the session comes up and sets the heartbeat alarm (2)
		assertNotNull(server.take("login", 10000));
		// The heartbeat alarm is set from the session thread, so it is polled for up to 100 × 50
		// ms = 5 s.
		for (int i = 0; i < 100 && fireAlarm("com.sina.heartbeat.action.20001") == 0; i++) {
			Thread.sleep(50);
		}
		assertTrue(logged("mpschannel.operate:cmdCode=103"));
	}

	/** Android fires the alarms set for that action; returns their count. */
	private int fireAlarm(String action) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		int n = 0;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Alarms are told apart only by the action of the intent they were set with.
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarms.fireAlarm(alarm);
				n++;
			}
		}
		// Runs the receivers the fired alarms started.
		shadowOf(Looper.getMainLooper()).idle();
		return n;
	}

	private static void reset(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// The target is null because every field reset here is static.
		f.set(null, value);
	}

	/** The next command the app sent the push service; binds and starts of the app's receive service are passed over. */
	private Intent nextCommand() {
		for (Intent it = shadowOf(app).getNextStartedService(); it != null; it = shadowOf(app).getNextStartedService()) {
			// Only commands carry this extra; starts of the app's receive service do not.
			if (it.hasExtra(Command.KEY_COMMAND)) {
				return it;
			}
		}
		return null;
	}

	/** Android delivers the app's next command to the push service, creating the service if needed. */
	private Intent deliverCommand(int cmd) {
		Intent it = nextCommand();
		assertEquals("sina.push.action.service.20001", it.getAction());
		assertEquals(cmd, it.getIntExtra(Command.KEY_COMMAND, 0));
		// Created once only, so later commands reach the same instance, as a start of a running
		// service does on Android.
		if (service == null) {
			service = Robolectric.buildService(SinaPushService.class, it).create();
		}
		service.withIntent(it).startCommand(0, 1);
		return it;
	}

	/** The app opens the channel; returns the aid the session logged in with. */
	private String openChannel() throws Exception {
		PushManager.getInstance(app).openChannel("20001", "wm", "from");
		deliverCommand(2);
		return (String) server.take("login", 10000).fields.get("aid");
	}

	/** The app starts receiving; Android binds it to the running push service. */
	private void startReceive() {
		Intent bind = new Intent("sina.push.action.service.20001").setPackage(app.getPackageName());
		// Robolectric answers this bind intent with the service's own binder, so the client talks
		// to the real service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, SinaPushService.class), service.get().onBind(bind));
		DefaultPushClient.getNewInstance(app).startReceive(app, listener);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The payload of the next event of that type, running the main looper for up to 25 s. */
	@SuppressWarnings("unchecked")
	private <T> T await(int type) throws InterruptedException {
		// 250 rounds of 100 ms looper time make 25 s; the 20 ms sleep gives the session threads
		// real time to post events.
		for (int i = 0; i < 250; i++) {
			for (IEvent<?> e : events) {
				if (e.getType() == type) {
					// Removed so a later await for the same type finds the next event, not this
					// one again.
					events.remove(e);
					return (T) e.getPayload();
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		throw new AssertionError("no event of type " + type + " in " + events);
	}

	/** The action of the next service the app started, waiting up to 5 s. */
	private String nextStartedAction() throws InterruptedException {
		// 100 × 50 ms = 5 s; null when nothing was started.
		for (int i = 0; i < 100; i++) {
			Intent it = shadowOf(app).getNextStartedService();
			if (it != null) {
				return it.getAction();
			}
			Thread.sleep(50);
		}
		return null;
	}

	private void closeChannel() throws Exception {
		PushManager.getInstance(app).close();
		deliverCommand(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		service = null;
	}

	private boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
}
