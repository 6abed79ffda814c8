package com.evmelin.android.edu.tjhxdlxx;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.sina.push.stub.HttpApiStub;
import com.sina.push.stub.PushServerStub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The README's start: the app run with Robolectric as its host against the push server and HTTP
 * API stand-ins on loopback. It launches MainActivity and plays Android's part for the services
 * the code starts, binds and stops and the alarms it sets; each line of standard input is pushed
 * to the app, and each notification the app posts is printed as "title: text". It ends at the end
 * of input. Run from main; `mvn test` does not pick it up, and run otherwise it returns at once.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	/**
	 * The system property that main sets; without it, run() returns at once.
	 */
	private static final String RUN = "apphost.run";

	public static void main(String[] args) {
		// The property is set before JUnit starts, so the test does its work only when launched
		// from main.
		System.setProperty(RUN, "true");
		Result result = new JUnitCore().run(AppHost.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Exit status is 0 only when the run passed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<ComponentName, IBinder> binders = new HashMap<>();
	private final Set<ComponentName> started = new HashSet<>();
	private final Map<ServiceConnection, ComponentName> connections = new IdentityHashMap<>();
	private final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
	private final Set<Notification> printed = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());
	private int unbinds;
	private int startId;
	private int messages;

	@Test
	public void run() throws Exception {
		if (!Boolean.getBoolean(RUN)) {
			return;
		}
		final PushServerStub pushServer = new PushServerStub(0);
		HttpApiStub api = new HttpApiStub(0);
		System.setProperty("sinapush.server", "127.0.0.1:" + pushServer.getPort() + "," + api.getUrl());
		System.err.println("push server stand-in on 127.0.0.1:" + pushServer.getPort() + ", HTTP API stand-in on "
				+ api.getUrl() + "; each line typed is pushed to the app");

		// Alarms fire as idleFor moves the looper clock past their times.
		ShadowAlarmManager.setAutoSchedule(true);
		// bindService calls onServiceConnected inside the call. An intent that no filter below
		// matches gets ServiceBinder(null), a dead binder.
		shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);
		shadowApp.setComponentNameAndServiceForBindService(null, new ServiceBinder(null));
		for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_SERVICES).services) {
			ComponentName cn = new ComponentName(info.packageName, info.name);
			for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForService(cn)) {
				// Every action of every service filter, limited to this package, binds to that
				// service. The null check covers a filter with no actions.
				for (Iterator<String> it = filter.actionsIterator(); it != null && it.hasNext();) {
					shadowApp.setComponentNameAndServiceForBindServiceForIntent(
							new Intent(it.next()).setPackage(app.getPackageName()), cn, new ServiceBinder(cn));
				}
			}
		}

		final AtomicInteger pushed = new AtomicInteger();
		final Thread input = new Thread("stdin") {
			@Override
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
					String line;
					while ((line = in.readLine()) != null) {
						// A line typed before the app has a session waits for it.
						for (int i = 0; i < 600 && pushServer.getSessionAids().isEmpty(); i++) {
							Thread.sleep(100);
						}
						// Only lines that reached a session are counted. The end of the run waits
						// for those alone.
						if (pushServer.pushText(line) > 0) {
							pushed.incrementAndGet();
						} else {
							System.err.println("no session with the app; not pushed: " + line);
						}
					}
				} catch (Exception e) {
					System.err.println("stdin: " + e);
				}
			}
		};
		// Daemon thread, so a readLine still blocked does not keep the JVM alive.
		input.setDaemon(true);
		input.start();

		Robolectric.buildActivity(MainActivity.class).setup();
		long last = System.currentTimeMillis();
		long end = 0;
		// Runs until input ends. After that it runs until every counted push has shown an
		// auto-cancel notification, or for 15 s.
		while (end == 0 || (messages < pushed.get() && System.currentTimeMillis() < end)) {
			playAndroid();
			long now = System.currentTimeMillis();
			// The main looper's clock moves by the real time that has passed, so delays and alarms
			// fire on their schedule.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			printNotifications();
			if (end == 0 && !input.isAlive()) {
				// At the end of input, wait up to 15 s for the last pushes to be shown.
				end = now + 15000;
			}
			Thread.sleep(20);
		}
		pushServer.close();
		api.stop();
	}

	/** Android's part: started and stopped services, services stopping themselves, unbinds. */
	private void playAndroid() throws Exception {
		List<Intent> starts = shadowApp.getAllStartedServices();
		// The list is cleared, so each start is handled only once.
		shadowApp.clearStartedServices();
		for (Intent intent : starts) {
			ComponentName cn = resolve(intent);
			// Robolectric lists binds with the starts; a bind is not a start.
			if (!bindIntents.remove(intent) && cn != null) {
				started.add(cn);
				// startId rises with each start; the first one is 1.
				service(cn, intent).withIntent(intent).startCommand(0, ++startId);
			}
		}
		for (Intent stop; (stop = shadowApp.getNextStoppedService()) != null;) {
			destroy(resolve(stop));
		}
		// Iterates over a copy, because destroy removes entries from services.
		for (ComponentName cn : new ArrayList<>(services.keySet())) {
			if (shadowOf(services.get(cn).get()).isStoppedBySelf()) {
				destroy(cn);
			}
		}
		List<ServiceConnection> unbound = shadowApp.getUnboundServiceConnections();
		// The shadow's list keeps every unbind made. unbinds counts the entries already handled.
		for (; unbinds < unbound.size(); unbinds++) {
			ComponentName cn = connections.remove(unbound.get(unbinds));
			// A service is unbound only when no other connection holds it. A started service
			// outlives its last unbind.
			if (cn != null && !connections.containsValue(cn) && services.containsKey(cn)) {
				services.get(cn).unbind();
				if (!started.contains(cn)) {
					destroy(cn);
				}
			}
		}
	}

	private ComponentName resolve(Intent intent) {
		if (intent.getComponent() != null) {
			return intent.getComponent();
		}
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
	}

	/** The running service, created on first use and listed as running to ActivityManager. */
	private ServiceController<? extends Service> service(ComponentName cn, Intent intent) throws Exception {
		ServiceController<? extends Service> controller = services.get(cn);
		if (controller == null) {
			controller = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), intent);
			services.put(cn, controller);
			controller.create();
			// This keeps ActivityManager's running list in step with services.
			listRunning();
		}
		return controller;
	}

	private void destroy(ComponentName cn) throws Exception {
		// A null cn, or a service not running, does nothing.
		ServiceController<? extends Service> controller = cn == null ? null : services.remove(cn);
		if (controller != null) {
			started.remove(cn);
			binders.remove(cn);
			controller.destroy();
			listRunning();
		}
	}

	private void listRunning() throws Exception {
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		for (ComponentName cn : services.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = cn;
			info.pid = Process.myPid();
			info.process = app.getPackageManager().getServiceInfo(cn, 0).processName;
			info.started = started.contains(cn);
			running.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
	}

	/** Prints each notification posted since; id 0 is left out, as Android shows none for it. */
	private void printNotifications() {
		for (StatusBarNotification posted : ((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
			Notification n = posted.getNotification();
			// The identity set prints a notification once while it stays active. Only auto-cancel
			// notifications count toward messages.
			if (posted.getId() != 0 && printed.add(n)) {
				System.out.println(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
						+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
				if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
					messages++;
				}
			}
		}
	}

	/**
	 * What a bind gets: the bound service's binder from onBind, the service created on first use;
	 * for an intent no service answers (cn null) a dead binder. Robolectric calls the connection
	 * back inside bindService, so the newest connection and listed intent are this bind's.
	 */
	private class ServiceBinder extends Binder {
		private final ComponentName cn;

		ServiceBinder(ComponentName cn) {
			this.cn = cn;
		}

		@Override
		public IInterface queryLocalInterface(String descriptor) {
			try {
				List<ServiceConnection> bound = shadowApp.getBoundServiceConnections();
				// The connection is called back inside bindService, so the newest bound connection
				// is this bind's.
				ServiceConnection connection = bound.get(bound.size() - 1);
				// This method can run more than once for one connection; only the first call
				// records the connection and its intent.
				if (!connections.containsKey(connection)) {
					connections.put(connection, cn);
					List<Intent> listed = shadowApp.getAllStartedServices();
					// This bind's intent is listed among the starts. It is recorded so playAndroid
					// does not take it for a start.
					bindIntents.add(listed.get(listed.size() - 1));
				}
				if (cn == null) {
					// A null interface sends a caller to transact, and onTransact then throws
					// DeadObjectException.
					return null;
				}
				// onBind runs once per service. Later binds reuse its binder until destroy drops
				// it.
				IBinder binder = binders.get(cn);
				if (binder == null) {
					Intent intent = new Intent().setComponent(cn);
					binder = service(cn, intent).get().onBind(intent);
					binders.put(cn, binder);
				}
				return binder.queryLocalInterface(descriptor);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws DeadObjectException {
			throw new DeadObjectException();
		}
	}
}
