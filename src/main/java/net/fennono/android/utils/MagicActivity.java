/*
 * Wraps one Activity with UI helpers (toasts, alert and confirm dialogs, a progress dialog,
 * keyboard hiding, opening system settings and a WebView download handler), many of them exposed
 * to JavaScript through @JavascriptInterface. Every helper acts through the activity passed to the
 * constructor. The progress dialog kept in loadingDialog is shared across calls, and the loading
 * methods replace or dismiss it only inside runnables run on the UI thread.
 */
package net.fennono.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.util.Locale;

public class MagicActivity {

	/**
	 * alert, confirm, toast and releaseIMM check for a null activity and then do nothing; exit,
	 * openSetting, loading and the download listener require it non-null.
	 */
	public MagicActivity(Activity activity) {
		this.activity = activity;
	}

	private Activity activity = null;
	/**
	 * Currently tracked progress dialog or null, read and written only inside runOnUiThread
	 * runnables.
	 */
	private ProgressDialog loadingDialog;
	private SharedPreferences settings;

	@JavascriptInterface
	public void exit() {
		activity.finish();
	}

	public void releaseIMM() {
		// The keyboard is hidden only when some view has focus and is attached to a window,
		// because hideSoftInputFromWindow needs that window token.
		if (activity != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	// -------downloads-----------
	public class CommonDownloadListener implements DownloadListener {
		/**
		 * User agent, disposition, MIME type and length are ignored; the URL goes to whichever app
		 * handles ACTION_VIEW for it.
		 */
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(intent);
		}
	};

	public DownloadListener getDownloadListener() {
		return new CommonDownloadListener();
	}

	// -------alert-----------
	public void alert(String title, String msg, int icon, String btnOK, DialogInterface.OnClickListener okClick) {
		if (activity != null) {
			new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setIcon(icon)
					.setPositiveButton(btnOK, okClick).show();
		}
	}

	@JavascriptInterface
	public void openSetting(String option) {
		try {
			// A null or empty option opens the main settings screen; any other value is used as
			// the intent action, such as Settings.ACTION_WIFI_SETTINGS, and an action with no
			// handler throws and ends in the toast.
			activity.startActivityForResult(new Intent(TextUtils.isEmpty(option) ? android.provider.Settings.ACTION_SETTINGS : option),
					0);
		} catch (Exception ex) {
			toast("Can't open Setting on this device.", false);
			ex.printStackTrace();
		}
	}

	@JavascriptInterface
	public void openSetting() {
		openSetting(null);
	}

	@JavascriptInterface
	public void openOptionsMenu() {
		activity.openOptionsMenu();
	}

	@JavascriptInterface
	public void loading() {
		// The no-argument overload dismisses a showing dialog; a failing dismiss is ignored, and
		// finally still clears the reference.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					try {
						loadingDialog.dismiss();
					} catch (Exception ex) {

					} finally {
						loadingDialog = null;
					}

				}
			}
		});
	}

	@JavascriptInterface
	public void loading(final String title, final String content) {
		loading(title, content, false);
	}

	@JavascriptInterface
	public void loading(final String title, final String content, final boolean cancelable) {
		// Both runnables pass through runOnUiThread in this order, so the old dialog is closed
		// before the new one replaces loadingDialog and at most one stays tracked.
		loading();
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				loadingDialog = ProgressDialog.show(activity, title, content, cancelable);
			}
		});
	}

	public void alert(String title, String msg, int icon, String btnOK) {
		// The empty listener still closes the dialog, since AlertDialog buttons dismiss it after
		// their handler runs.
		alert(title, msg, icon, btnOK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
	}

	@JavascriptInterface
	public String getLocaleCountry() {
		return Locale.getDefault().getCountry();
	}

	@JavascriptInterface
	public void println(String out) {
		System.out.println(out);
	}

	public AlertDialog confirm(String title, String msg, int icon, String btnOK, DialogInterface.OnClickListener okClick,
			String btnNO, DialogInterface.OnClickListener noClick) {
		AlertDialog alert = null;
		// Returns null without showing anything when no activity is set, otherwise the shown
		// dialog so callers can dismiss it.
		if (activity != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title).setMessage(msg).setIcon(icon).setPositiveButton(btnOK, okClick)
					.setNegativeButton(btnNO, noClick);
			alert = builder.create();
			alert.show();
		}
		return alert;
	}

	public AlertDialog confirm(String title, String msg, int icon, String btnOK, DialogInterface.OnClickListener okClick,
			String btnNO) {
		return confirm(title, msg, icon, btnOK, okClick, btnNO, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}

		});
	}

	@JavascriptInterface
	public void toast(String msg) {
		toast(msg, false);
	}

	@JavascriptInterface
	public void toast(String msg, boolean isLong) {
		if (activity != null) {
			Toast.makeText(activity, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Bit flags that can be ORed together, with the same values as MagicContext's flags of the
	 * same names.
	 */
	public static int CONNECT_WIFI = 0x01;
	public static int CONNECT_MOBI = 0x02;
	public static int CONNECT_ETHERNET = 0x04;

	public static void main(String[] args) {
	}
}
