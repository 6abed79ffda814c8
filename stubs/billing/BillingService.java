// Stand-in for the billing service that the app's payment asks (the real one can't be had here):
// it reads the order and answers unpaid; only a test's own call to setPaid makes it answer paid.
package billing;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers a payment request given as form fields (order, subject, body, price).
 */
public class BillingService {
	public static final String PAID = "paid";
	public static final String CONFIRMING = "confirming";
	public static final String UNPAID = "unpaid";

	private static volatile boolean paid = false;

	/** For tests only: whether a well-formed order is answered as paid. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/**
	 * PAID for an order with a number, a subject and a positive price once a test has set paid;
	 * UNPAID otherwise.
	 */
	public static String pay(String orderInfo) {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : orderInfo.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(pair.substring(0, eq), Uri.decode(pair.substring(eq + 1)));
			}
		}
		double price;
		try {
			price = Double.parseDouble(fields.get("price"));
		} catch (RuntimeException e) {
			return UNPAID;
		}
		boolean wellFormed = price > 0 && !isEmpty(fields.get("order")) && !isEmpty(fields.get("subject"));
		return (wellFormed && paid) ? PAID : UNPAID;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
