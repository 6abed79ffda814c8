/*
 * Launches PaymentActivity with or without order extras, reads its text views and taps its pay
 * buttons, checking the toast each tap shows. BillingService's static paid flag decides the
 * answer, so a test sets it before launch and tearDown resets it.
 */
package com.evmelin.android.edu.tjhxdlxx;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import billing.BillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** PaymentActivity shows the order and its buttons pay it through util.Alipay. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

	@After
	public void tearDown() {
		// The flag is static and outlives the test; resetting it keeps unpaid the default for the
		// next test.
		BillingService.setPaid(false);
	}

	private PaymentActivity launch(boolean extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class);
		if (extras) {
			intent.putExtra("PAYMENT_ORDER", "A-1").putExtra("PAYMENT_SUBJECT", "Course")
					.putExtra("PAYMENT_BODY", "Ten lessons").putExtra("PAYMENT_PRICE", "9.90");
		}
		// setup() takes the activity through create, start and resume, so its views are filled in
		// before the asserts.
		return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
	}

	private static String text(PaymentActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the layout's button at index 3 (alipay) or 4 (wxpay). */
	private static void tap(PaymentActivity activity, int index) {
		((ViewGroup) activity.findViewById(R.id.product_subject).getParent()).getChildAt(index).performClick();
	}

	@Test
	public void showsTheOrderFromItsExtrasAndTheLayoutTextWithout() {
		PaymentActivity paying = launch(true);
		assertEquals("Course", text(paying, R.id.product_subject));
		assertEquals("9.90", text(paying, R.id.product_price));
		assertEquals("Ten lessons", text(paying, R.id.product_body));
		// Without extras the fields keep the layout's own text.
		assertEquals("Subject", text(launch(false), R.id.product_subject));
	}

	@Test
	public void aTapShowsFailedWhileTheServiceAnswersUnpaid() {
		// Index 4 is the wxpay button; with the flag left unpaid, the tap fails.
		tap(launch(true), 4);
		assertEquals("Payment failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTapShowsPaidOnceTheServiceAnswersPaid() {
		BillingService.setPaid(true);
		tap(launch(true), 3);
		assertEquals("Payment succeeded", ShadowToast.getTextOfLatestToast());
	}
}
