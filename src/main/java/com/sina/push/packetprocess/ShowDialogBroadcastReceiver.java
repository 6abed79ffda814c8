package com.sina.push.packetprocess;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.WindowManager;

import com.sina.push.utils.LogUtil;

/**
 * Shows a dialog for the push service's "com.sina.showdialog.action.&lt;appid&gt;" broadcast: the
 * title and message extras with an OK button.
 */
public class ShowDialogBroadcastReceiver extends BroadcastReceiver {

	public static final String KEY_TITLE = "key.dialog.title";
	public static final String KEY_MESSAGE = "key.dialog.message";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra leaves the title or message null, and the dialog then shows it empty.
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(intent.getStringExtra(KEY_TITLE))
				.setMessage(intent.getStringExtra(KEY_MESSAGE))
				.setPositiveButton(android.R.string.ok, null)
				.create();
		// Shown from the service, outside any activity, so as an overlay window.
		dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		// Without overlay permission, show() throws BadTokenException. It is logged so that
		// onReceive returns normally instead of crashing the receiver.
		try {
			dialog.show();
		} catch (WindowManager.BadTokenException e) {
			LogUtil.error("Dialog not shown, overlays not allowed: " + e.getMessage());
		}
	}
}
