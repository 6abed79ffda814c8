/*
 * Checks that QosManager turns a message type into a local broadcast only while it holds a
 * non-null context. A receiver listens on the QoS filter, the manager is given the app and then
 * null, type 1 is sent and dropped, the app is given back, and type 5 is sent. The test also
 * checks that the sample interval equals QosReporter's play interval.
 */
package com.pili.pldroid.player.qos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.qiniu.pili.droid.report.core.QosReporter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * QosManager's job: QoS message types reach local receivers only while it holds a context.
 */
@RunWith(RobolectricTestRunner.class)
public class QosManagerTest {
	@Test
	public void sendMessageTypeReachesLocalReceiverOnlyAfterInit() {
		Context app = RuntimeEnvironment.getApplication();
		final List<Intent> got = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter("pldroid-qos-filter"));
		QosManager qos = QosManager.getInstance();
		qos.init(app);
		// init(null) replaces the held context, so the send of type 1 on the next line must not
		// reach the receiver. The size-1 assertion below depends on this.
		qos.init(null);
		qos.sendMessageType(1);
		qos.init(app);
		qos.sendMessageType(5);
		// LocalBroadcastManager hands broadcasts to receivers through the main looper, so until it
		// is idled the list stays empty.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, got.size());
		// The -1 default makes a missing extra fail the check rather than pass it.
		assertEquals(5, got.get(0).getIntExtra("pldroid-qos-msg-type", -1));
		assertEquals(QosReporter.getSampleIntervalPlay(), qos.getSampleInterval());
	}
}
