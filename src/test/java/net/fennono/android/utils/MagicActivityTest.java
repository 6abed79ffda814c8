/*
 * Runs MagicActivity's helpers against a fully set-up Robolectric activity and checks what they
 * did through shadows: the latest alert or progress dialog, the next started activity, the latest
 * toast and the finishing flag. The field initializers build a fresh activity and wrapper for each
 * test, so no dialog or intent carries over between tests.
 */
package net.fennono.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * MagicActivity's jobs on a running activity: dialogs, toasts, settings, downloads and exit.
 */
@RunWith(RobolectricTestRunner.class)
public class MagicActivityTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final MagicActivity magic = new MagicActivity(activity);

	@Test
	public void alertAndConfirmShowTheirButtons() {
		magic.alert("Title", "Message", 0, "OK");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Message", shadowOf(alert).getMessage().toString());
		assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// The null argument between the two labels is not checked; only the positive and negative
		// buttons are.
		AlertDialog confirm = magic.confirm("Sure?", "Delete it", 0, "Yes", null, "No");
		assertTrue(confirm.isShowing());
		assertEquals("Yes", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("No", confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void loadingShowsThenDismissesProgress() {
		magic.loading("Wait", "Loading data");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		assertTrue(dialog.isShowing());
		// Calling loading() with no arguments must dismiss the progress dialog shown before.
		magic.loading();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void openSettingOpensSettingsOrToastsForUnknownAction() {
		ResolveInfo settings = new ResolveInfo();
		settings.activityInfo = new ActivityInfo();
		settings.activityInfo.packageName = "com.android.settings";
		settings.activityInfo.name = "com.android.settings.Settings";
		// Only ACTION_SETTINGS resolves, and checkActivities(true) makes starting an unresolved
		// intent throw, so the unknown action can only end in the toast.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), settings);
		shadowOf(activity.getApplication()).checkActivities(true);

		// A null action must open the general settings screen.
		magic.openSetting(null);
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		magic.openSetting("org.example.NO_SUCH_SETTING");
		assertEquals("Can't open Setting on this device.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadListenerViewsTheUrl() {
		// The download must be handed off as an ACTION_VIEW intent on the URL itself.
		magic.getDownloadListener().onDownloadStart("http://127.0.0.1/app.apk", "agent", null, "application/zip", 10);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://127.0.0.1/app.apk"), view.getData());
	}

	@Test
	public void exitFinishesActivity() {
		magic.exit();
		assertTrue(activity.isFinishing());
	}
}
