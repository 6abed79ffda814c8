/*
 * Pays an order by sending its four fields, each percent-encoded, as one query-style string to
 * BillingService.pay, then shows the answer's message in a long toast on the given activity.
 */
package com.evmelin.android.edu.tjhxdlxx.util;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import com.evmelin.android.edu.tjhxdlxx.R;

import billing.BillingService;

/**
 * Pays an order through the billing service and shows the outcome to the user.
 */
public class Alipay {
	private final Activity activity;

	public Alipay(Activity activity) {
		this.activity = activity;
	}

	public void pay(String order, String subject, String body, String price) {
		String orderInfo = "order=" + Uri.encode(order) + "&subject=" + Uri.encode(subject)
				+ "&body=" + Uri.encode(body) + "&price=" + Uri.encode(price);
		String answer = BillingService.pay(orderInfo);
		// Failed is the default, so any answer other than PAID or CONFIRMING shows the failed
		// message.
		int result = R.string.msg_result_failed;
		if (BillingService.PAID.equals(answer)) {
			result = R.string.msg_result_paid;
		} else if (BillingService.CONFIRMING.equals(answer)) {
			result = R.string.msg_result_confirming;
		}
		Toast.makeText(activity, activity.getString(result), Toast.LENGTH_LONG).show();
	}
}
