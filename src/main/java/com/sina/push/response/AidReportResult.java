package com.sina.push.response;

/**
 * The answer to an aid report {"result":..}; "0" means the aid was taken.
 */
public class AidReportResult {

	/**
	 * Kept as text: compare it with the string "0", not a number.
	 */
	private final String result;

	public AidReportResult(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "AidReportResult [result=" + result + "]";
	}
}
