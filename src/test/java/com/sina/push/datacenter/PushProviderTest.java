/*
 * Checks that settings written through PreferenceUtil survive a simulated process restart, and
 * that old sinapush.db databases are carried over when the provider starts. A restart is simulated
 * by clearing PreferenceUtil's static obj field by reflection, so the next getInstance call cannot
 * return the cached instance. The upgrade tests build the old table, fill it and set its version
 * before PushProvider is registered. They then read every value back through a fresh
 * PreferenceUtil or through ProviderUtil.
 */
package com.sina.push.datacenter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.sina.push.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Settings provider and the upgrade of old settings databases, read back as a new process would. */
@RunWith(RobolectricTestRunner.class)
public class PushProviderTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/** A PreferenceUtil as a newly started process gets it. */
	public static PreferenceUtil newPreferenceUtil(Context ctx) throws Exception {
		// Resetting the static singleton field to null is what makes the next getInstance act like
		// a new process; the test depends on the field being named obj.
		Field obj = PreferenceUtil.class.getDeclaredField("obj");
		obj.setAccessible(true);
		obj.set(null, null);
		return PreferenceUtil.getInstance(ctx);
	}

	@Test
	public void settingsWrittenThroughProviderReadBackInNewProcess() throws Exception {
		PreferenceUtil pref = newPreferenceUtil(ctx);
		assertEquals("", pref.getAppid());
		pref.setAppid("20001");
		pref.setGdid("gd-1");
		pref = newPreferenceUtil(ctx);
		assertEquals("20001", pref.getAppid());
		assertEquals("gd-1", pref.getGdid());
		// The GX gdid URI is still empty after setGdid, so the plain gdid and the GX gdid are
		// stored apart.
		assertEquals("", new ProviderUtil(ctx).getProviderValue(Const.get_URI_GX_GDID(ctx)));
	}

	@Test
	public void gdidIsReadFromTheProviderOfTheStoredChannel() throws Exception {
		PreferenceUtil pref = newPreferenceUtil(ctx);
		new ProviderUtil(ctx).setProviderValue(Const.get_URI_GX_GDID(ctx), "gx-1");
		pref.setGdid("gd-1");
		// Once the channel is CHANNELID_GEXIN, a fresh getGdid returns the value under the GX gdid
		// URI ("gx-1"), not the "gd-1" set just before.
		pref.setChannelId(Configration.CHANNELID_GEXIN);
		assertEquals("gx-1", newPreferenceUtil(ctx).getGdid());
	}

	/** Old database of the given version with key/value rows, then the app starts (provider first). */
	private PreferenceUtil startOnOldDatabase(int version, String... keyValues) throws Exception {
		// The database is built by hand before the provider exists, with only the key/value table,
		// so it looks like one left by an older version of the app.
		SQLiteDatabase db = ctx.openOrCreateDatabase("sinapush.db", 0, null);
		db.execSQL("create table sinapush_preference(key text, value text)");
		// keyValues alternates key then value, so an odd-length array would run past its end at
		// keyValues[i + 1].
		for (int i = 0; i < keyValues.length; i += 2) {
			db.execSQL("insert into sinapush_preference values(?,?)", new Object[] { keyValues[i], keyValues[i + 1] });
		}
		db.setVersion(version);
		db.close();
		// The provider is registered only after the old database is written; the PreferenceUtil is
		// created after it.
		Robolectric.setupContentProvider(PushProvider.class, Const.get_Authority(ctx));
		return newPreferenceUtil(ctx);
	}

	@Test
	public void upgradeFromVersion3MovesKeyValueRows() throws Exception {
		PreferenceUtil pref = startOnOldDatabase(3, "key.appid", "20001", "key.gdid", "gd-3", "key.gx.gdid", "gx-3",
				"key.aid", "aid-3", "key.gsid", "gsid-3", "key.uid", "42");
		assertEquals("20001", pref.getAppid());
		assertEquals("gd-3", pref.getGdid());
		assertEquals("gx-3", new ProviderUtil(ctx).getProviderValue(Const.get_URI_GX_GDID(ctx)));
		assertEquals("aid-3", pref.getAid());
		assertEquals("gsid-3", pref.getGsid());
		// The uid row is stored as the text "42" but must read back as the long 42.
		assertEquals(42L, pref.getUid());
	}

	@Test
	public void upgradeFromVersion2MovesPreferences() throws Exception {
		// For version 2, the appid, gdid and uid live in SharedPreferences while the aid sits in
		// the database table, so both sources must end up in the new store.
		SharedPreferences sp = ctx.getSharedPreferences(Configration.PREFERENCES_NAME, Context.MODE_PRIVATE);
		sp.edit().putString("key.appid", "20001").putString("key.gdid", "gd-2").putLong("key.uid", 7L).commit();
		PreferenceUtil pref = startOnOldDatabase(2, "key.aid", "aid-2");
		assertEquals("20001", pref.getAppid());
		assertEquals("gd-2", pref.getGdid());
		assertEquals("aid-2", pref.getAid());
		assertEquals(7L, pref.getUid());
		// The gwid is expected to equal the gdid carried over from the version 2 preferences.
		assertEquals("gd-2", pref.getGwid());
	}
}
