package com.sina.push.model;

/**
 * Timings of one connection step for the event log: step name, bytes up, bytes down, time in ms.
 */
public class EventRecord {
	private String name;
	private int updata;
	private int downdata;
	/**
	 * A plain holder: the name is null and the numbers are 0 until set.
	 */
	private long time;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getUpdata() {
		return updata;
	}

	public void setUpdata(int updata) {
		this.updata = updata;
	}

	public int getDowndata() {
		return downdata;
	}

	public void setDowndata(int downdata) {
		this.downdata = downdata;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
