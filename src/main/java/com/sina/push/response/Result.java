package com.sina.push.response;

/**
 * A plain HTTP API answer {"data":..}; for the register request the data is the gdid.
 */
public class Result {

	/**
	 * The "data" value in string form; non-string JSON arrives as its JSON text.
	 */
	private final String data;

	public Result(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}

	@Override
	public String toString() {
		return "Result [data=" + data + "]";
	}
}
