/*
 * Runs the service's HTTP API jobs end to end under Robolectric. Each test builds a fresh
 * SinaPushService and registers a client Messenger for app 20001. It then sends command intents
 * and checks the stub server's received requests, the stored preferences, alarms, logs and started
 * services. The sinapush.server property lists an unreachable socket address first and the stub's
 * URL second. Replies to the app are queued in toApp and picked out by what code. Work runs on
 * background threads, so results are polled for with await, and after each test an open channel is
 * closed with command 1.
 */
package com.sina.push.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.sina.push.connection.AidReport;
import com.sina.push.connection.PushSessionTest;
import com.sina.push.datacenter.Const;
import com.sina.push.datacenter.ProviderUtil;
import com.sina.push.exception.PushApiException;
import com.sina.push.model.Command;
import com.sina.push.service.PushAlarmManager;
import com.sina.push.service.SinaPushService;
import com.sina.push.service.message.PushDataServiceMsg;
import com.sina.push.service.message.SimpleServiceMsg;
import com.sina.push.stub.HttpApiStub;
import com.sina.push.utils.PreferenceUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/** The HTTP API jobs, run by SinaPushService (started by command intents) against HttpApiStub. */
@RunWith(RobolectricTestRunner.class)
public class HttpApiJobsTest {
	/**
	 * Started once for the whole class; its received requests build up across tests, so the
	 * helpers read the newest one.
	 */
	private static HttpApiStub api;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Copies of every message the service sends to the registered client, in arrival order.
	 */
	private final LinkedBlockingQueue<Message> toApp = new LinkedBlockingQueue<>();
	private ServiceController<SinaPushService> service;
	private PreferenceUtil pref;

	@BeforeClass
	public static void startApi() throws Exception {
		api = new HttpApiStub(0);
		// No push server listens on port 1: the socket task fails and backs off.
		System.setProperty("sinapush.server", "127.0.0.1:1," + api.getUrl());
	}

	@AfterClass
	public static void stopApi() {
		api.stop();
		System.clearProperty("sinapush.server");
	}

	@Before
	public void startService() throws Exception {
		// A new service process: its singletons start empty.
		for (Field f : new Field[] { PreferenceUtil.class.getDeclaredField("obj"),
				AidReport.class.getDeclaredField("instance") }) {
			f.setAccessible(true);
			f.set(null, null);
		}
		service = Robolectric.buildService(SinaPushService.class).create();
		pref = PreferenceUtil.getInstance(app);
		// The app's client registers with the service (ServiceConnMgr what 1).
		HandlerThread t = new HandlerThread("app");
		t.start();
		SimpleServiceMsg reg = new SimpleServiceMsg();
		reg.setAppId("20001");
		Message m = Message.obtain(null, 1);
		m.setData(reg.getParams());
		m.replyTo = new Messenger(new Handler(t.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The Looper recycles a Message once handleMessage returns, so a copy is queued
				// instead of the original.
				toApp.add(Message.obtain(msg));
			}
		});
		new Messenger(service.get().onBind(new Intent())).send(m);
		// Idling the main looper lets the service handle the registration before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void stopChannel() throws InterruptedException {
		// Command 1 is sent only when a channel exists, so tests that never opened one skip it.
		if (service.get().getChannelManager().getChannel() != null) {
			command(1, null);
		}
		PushSessionTest.endGdidRegisterRetries();
	}

	/** Opens the channel (command 2) and lists the service as running, as the device would. */
	private void openChannel(String aid, String gdid) {
		command(2, null, "20001", "wm", "from");
		// A fake running-service entry with this process's pid and a process name of the package
		// plus ":remote".
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.pid = android.os.Process.myPid();
		info.process = app.getPackageName() + ":remote";
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(info));
		pref.setAid(aid);
		pref.setGdid(gdid);
	}

	private void command(int cmd, String param, String... params) {
		Intent it = new Intent("sina.push.action.service.20001");
		it.putExtra(Command.KEY_COMMAND, cmd);
		it.putExtra(Command.KEY_COMMAND_PARAM, param);
		// The string-array extra is added only when params are given, so commands without them
		// carry no KEY_COMMAND_PARAMS extra at all.
		if (params.length > 0) {
			it.putExtra(Command.KEY_COMMAND_PARAMS, params);
		}
		// startCommand calls onStartCommand directly; idling the main looper then runs whatever it
		// posted.
		service.withIntent(it).startCommand(0, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T> T await(Callable<T> value) throws Exception {
		// Tries up to 100 times, 100 ms apart, so about 10 s before failing; both null and
		// Boolean.FALSE mean not ready, so a Callable can return either a value or a condition.
		for (int i = 0; i < 100; i++) {
			T v = value.call();
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	private Message nextToApp(int what) throws InterruptedException {
		// Messages with other what codes are dropped while searching; the 10 s limit applies to
		// each wait, so it fails only after 10 s with no message at all.
		for (Message m; (m = toApp.poll(10, TimeUnit.SECONDS)) != null;) {
			if (m.what == what) {
				return m;
			}
		}
		throw new AssertionError("no message " + what + " for the app");
	}

	private static Set<Thread> pollThreads() {
		// Picks out live threads by their name, so the test can check that poll threads end after
		// their request.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("HttpPush-task")).collect(Collectors.toSet());
	}

	private static Map<String, String> last(String path) throws Exception {
		return await(() -> {
			List<Map<String, String>> l = api.received(path);
			// Returns the form of the newest request to path, or null so that await keeps waiting
			// while none has arrived.
			return l.isEmpty() ? null : l.get(l.size() - 1);
		});
	}

	@Test
	public void registerStoresTheGdidAndTellsTheApp() throws Exception {
		openChannel("aid-reg", "");
		command(4, null);
		// Drains started-service intents until one carries command 3; if the queue runs dry it
		// returns null and await tries again, and the intent found is then handed back to the
		// service.
		Intent gdid = await(() -> {
			Intent it;
			while ((it = shadowOf(app).getNextStartedService()) != null && it.getIntExtra(Command.KEY_COMMAND, 0) != 3) {
			}
			return it;
		});
		service.withIntent(gdid).startCommand(0, 0);

		assertTrue(api.received(HttpApiStub.REGISTER).stream().anyMatch(f -> "aid-reg".equals(f.get("device_key"))));
		// The gdid the service put in the intent must equal the value now stored under the gdid
		// URI.
		assertEquals(gdid.getStringExtra(Command.KEY_COMMAND_PARAM),
				new ProviderUtil(app).getProviderValue(Const.get_URI_GDID(app)));
		// The client must then receive a message with what 1001.
		nextToApp(1001);
	}

	@Test
	public void registerErrorIsLoggedAndRetried() throws Exception {
		// No channel opened yet: the request has no app_id and the API answers an error.
		pref.setAid("aid-early");
		command(4, null);
		// Scans all log items for one whose throwable is a PushApiException, which carries the
		// API's error.
		ShadowLog.LogItem logged = await(() -> {
			for (ShadowLog.LogItem l : ShadowLog.getLogs()) {
				if (l.throwable instanceof PushApiException) {
					return l;
				}
			}
			return null;
		});
		assertEquals("10016", ((PushApiException) logged.throwable).getErrMessage().getErrno());
		// The runner sleeps before its next try.
		await(() -> Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().equals("RegisterGdid thread") && t.getState() == Thread.State.TIMED_WAITING));
	}

	@Test
	public void httpPollDeliversMessagesAndSwitchesTasks() throws Exception {
		// Poll threads already alive from earlier tests are recorded, so only threads started here
		// have to end.
		Set<Thread> earlier = pollThreads();
		openChannel("aid-poll", "gdid-poll");
		String msgid = api.addMessage("aid-poll", "{\"appid\":\"20001\",\"handle_by_app\":1,\"mps\":{\"title\":\"hi\"}}");
		// Makes later poll answers carry connect type 2 and the 600 s wait checked below.
		api.setConnectType(2, 600);
		command(104, null);
		PushDataServiceMsg got = new PushDataServiceMsg();
		// Message 1002 carries the pushed data; its msg id must match the one the stub queued.
		got.parserFromBundle(nextToApp(1002).getData());
		assertEquals(msgid, got.getPayload().getMsgID());
		// 600 s is 600000 ms, so the window of 540000 to 660000 ms checked for alarm type 6 is
		// that value plus or minus 60000.
		PushAlarmManager alarms = service.get().getPushAlarmManager();
		// The 600 s wait answered, give or take a minute, re-arms the poll alarm.
		await(() -> alarms.getIntervalByType(6) >= 540000 && alarms.getIntervalByType(6) < 660000);

		// Connect type 1 on the next poll must remove alarm type 6 and store connection type 1.
		api.setConnectType(1, 600);
		command(104, null);
		await(() -> !alarms.containAlarm(6));
		assertEquals(1, pref.getConnectionType());
		// each poll's thread ends once its request is done
		await(() -> earlier.containsAll(pollThreads()));
	}

	@Test
	public void invalidAidIsReportedAndPolledAgain() throws Exception {
		// The test itself never changes the aid, so a different aid in preferences can only come
		// from the service after the poll.
		openChannel("aid-stale", "gdid-inv");
		command(104, null);
		String newAid = await(() -> pref.getAid().equals("aid-stale") ? null : pref.getAid());
		// The new aid must be the device_key of the last aid report, and a later poll must carry
		// it as aid.
		assertEquals(newAid, last(HttpApiStub.AID_REPORT).get("device_key"));
		await(() -> newAid.equals(last(HttpApiStub.POLL).get("aid")));
	}

	@Test
	public void anAidRefusedAgainIsNotPolledAgainAtOnce() throws Exception {
		AtomicInteger polls = new AtomicInteger();
		// A local server on a free port replaces the stub for this test and answers every request
		// with result 1 and aid-refused.
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		refusing.createContext("/", ex -> {
			// only this device's polls of command 104 (type 4) count, not the socket task's fallback (type 5)
			String form = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			// The regexes match type=4 and aid=aid-refused only as whole form fields at the start,
			// middle or end of the body.
			if (HttpApiStub.POLL.equals(ex.getRequestURI().getPath()) && form.matches("(.*&)?type=4(&.*)?")
					&& form.matches("(.*&)?aid=aid-refused(&.*)?")) {
				polls.incrementAndGet();
			}
			byte[] body = "{\"result\":1,\"aid\":\"aid-refused\"}".getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		refusing.start();
		// Points the HTTP address at this server and keeps the unreachable socket address first.
		System.setProperty("sinapush.server", "127.0.0.1:1,http://127.0.0.1:" + refusing.getAddress().getPort());
		try {
			openChannel("aid-refused", "gdid-refused");
			// Aid reporting is switched off, so the refused aid is not reported again.
			pref.setNeedReportAid(AidReport.FLAG_NOT_NEED_REPORT_AID);
			command(104, null);
			await(() -> polls.get() > 0);
			// After the first poll, one more second must pass without a second type-4 poll for
			// this aid.
			Thread.sleep(1000);
			assertEquals(1, polls.get());
		} finally {
			refusing.stop(0);
			// Restored in finally, so later tests use the shared stub even if this one fails.
			System.setProperty("sinapush.server", "127.0.0.1:1," + api.getUrl());
		}
	}

	@Test
	public void messageForAnAppWithoutServiceIsReportedUnregistered() throws Exception {
		openChannel("aid-other", "gdid-other");
		// No service was registered for app 30001, so the message must be reported on the
		// unregister path with that app id and this device's gdid.
		api.addMessage("aid-other", "{\"appid\":\"30001\",\"mps\":{\"title\":\"x\"}}");
		command(104, null);
		Map<String, String> report = last(HttpApiStub.UNREGISTER);
		assertEquals("30001", report.get("app_id"));
		assertEquals("gdid-other", report.get("device_id"));
	}

	@Test
	public void messageForAnotherAppStartsItsPushService() throws Exception {
		ComponentName other = new ComponentName("com.example.other", SinaPushService.class.getName());
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// A service for com.example.other gets an intent filter for app 30002's action, so the
		// service's intent for that app resolves to it.
		pm.addServiceIfNotPresent(other);
		pm.addIntentFilterForService(other, new IntentFilter("sina.push.action.service.30002"));
		openChannel("aid-slave", "gdid-slave");
		api.addMessage("aid-slave", "{\"appid\":\"30002\",\"mps\":{\"title\":\"x\"}}");
		command(104, null);
		Intent started = await(() -> {
			Intent it;
			while ((it = shadowOf(app).getNextStartedService()) != null && !"sina.push.action.service.30002".equals(it.getAction())) {
			}
			return it;
		});
		assertEquals(other, started.getComponent());
	}
}
