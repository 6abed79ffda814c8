/*
 * Stores appid 20001 and makes Robolectric report an active Wi-Fi connection. It then sends
 * connectivity and boot broadcasts and reads the service start that follows each one. Connectivity
 * must set the network status to WIFI and start the push service with command 6. Boot must start
 * it with command 5. Once the push service is disabled, boot must start nothing.
 */
package com.sina.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sina.push.datacenter.PushProviderTest;
import com.sina.push.net.NetworkState;
import com.sina.push.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/** Connectivity and boot broadcasts start the push service after the random delay. */
@RunWith(RobolectricTestRunner.class)
public class PushSDKReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Sends the broadcast and answers the command of the service start it leads to, or null. */
	private Intent startAfter(String action) {
		// Running the main looper's clock forward 3 s lets a start that the receiver posted with a
		// delay run before the check. The result is null when no service was started.
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void connectivityAndBootStartServiceWhileEnabled() throws Exception {
		PushProviderTest.newPreferenceUtil(app).setAppid("20001");
		PreferenceUtil pref = PushProviderTest.newPreferenceUtil(app);
		// Resetting the shared static to UNKNOW means the WIFI check below can only pass if the
		// connectivity broadcast updated it.
		NetworkState.netStatus = NetworkState.NetStatus.UNKNOW;
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		Intent started = startAfter(ConnectivityManager.CONNECTIVITY_ACTION);
		assertEquals(NetworkState.NetStatus.WIFI, NetworkState.netStatus);
		assertEquals("sina.push.action.service.20001", started.getAction());
		assertEquals(6, started.getIntExtra("key.command", 0));
		assertEquals(5, startAfter(Intent.ACTION_BOOT_COMPLETED).getIntExtra("key.command", 0));

		// The flag is written through a second PreferenceUtil made after the appid was stored. The
		// boot receiver must read it and skip the start.
		pref.setPushServiceEnabled(false);
		assertNull(startAfter(Intent.ACTION_BOOT_COMPLETED));
	}
}
