package com.sina.push.event;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.sina.push.response.ACTS;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.LogUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the actions (ACTS) of the pushes that the SDK shows itself: each push's ACTS are kept under
 * its msgid until the service is asked to handle that key (Messenger what 7), then run once.
 */
public class PushEventManager {

	/** Filled from the dispatch thread, read on the service's main thread. */
	private static final Map<String, ACTS> sEvents = new ConcurrentHashMap<String, ACTS>();
	private final SinaPushService mService;

	public PushEventManager(SinaPushService service) {
		mService = service;
	}

	/** Keeps the ACTS of a shown push until its key is handled. */
	public static void addEvent(String key, ACTS acts) {
		sEvents.put(key, acts);
	}

	public void handleEvent(String key) {
		// remove runs each event at most once. A null key is never looked up, because
		// ConcurrentHashMap rejects null keys.
		ACTS acts = key == null ? null : sEvents.remove(key);
		if (acts == null) {
			LogUtil.warning("No actions for event: " + key);
			return;
		}
		String fun = acts.getFunName();
		// An action without args uses "", which for market gives a details URI with an empty id.
		String arg = acts.getArgs().isEmpty() ? "" : acts.getArgs().get(0);
		Intent intent;
		if (ACTS.ACT_TYPE_MARKET.equals(fun)) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + arg));
		} else if (ACTS.ACT_TYPE_SPEC.equals(fun)) {
			// Opens this app at its launcher activity.
			intent = mService.getPackageManager().getLaunchIntentForPackage(mService.getPackageName());
		} else if (ACTS.ACT_TYPE_HTML.equals(fun) || ACTS.ACT_TYPE_SCHEME.equals(fun)
				|| ACTS.ACT_TYPE_DOWLOAD.equals(fun)) {
			// A page, an app scheme or a file to download: the URI in the first arg is viewed.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arg));
		} else {
			// Unknown action types are logged below and dropped.
			intent = null;
		}
		// The launch intent is null too when the package has no launcher activity.
		if (intent == null) {
			LogUtil.warning("Action not run: " + acts);
			return;
		}
		// Needed because the activity is started from a service, outside any task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// If no app handles the URI, the error is logged rather than thrown, so the service keeps
		// running.
		try {
			mService.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			LogUtil.error("No activity for " + acts);
		}
	}
}
