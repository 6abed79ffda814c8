package com.sina.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.SinaPushUtil;

/**
 * Configuration-change listener of the push service: keeps the stored language in step with the
 * device's current language.
 */
public class LangChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only a configuration change rewrites the language; other actions reaching this receiver
		// are ignored.
		if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
			PreferenceUtil.getInstance(context).setLang(SinaPushUtil.getLangue(context));
		}
	}
}
