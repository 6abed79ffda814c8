package com.sina.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sina.push.datacenter.PushProviderTest;
import com.sina.push.service.SinaPushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The running push service stores the new language on a configuration change. */
@RunWith(RobolectricTestRunner.class)
public class LangChangeReceiverTest {

	@Test
	public void configurationChangeStoresNewLanguage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PushProviderTest.newPreferenceUtil(app);
		ServiceController<SinaPushService> service = Robolectric.buildService(SinaPushService.class).create();
		assertEquals("en_US", service.get().getPreferenceUtil().getLang());

		RuntimeEnvironment.setQualifiers("fr-rFR");
		app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("fr_FR", service.get().getPreferenceUtil().getLang());
		assertEquals("fr_FR", app.getSharedPreferences("sina_push_pref", 0).getString("key.lang", ""));
		service.destroy();
	}
}
