package com.sina.push.service.message;

import android.os.Bundle;

/**
 * A message between the push service and a client, carried as the Bundle of a Messenger Message:
 * getParams() writes appId, type and the subclass payload, parserFromBundle reads them back. The
 * retry count stays with this object in the service.
 */
public abstract class ServiceMsg {

	private static final String KEY_APPID = "key.msg.appid";
	private static final String KEY_TYPE = "key.msg.type";

	private String appId;
	private int type;
	/**
	 * Not written by getParams, so it starts again at 0 on the receiving side.
	 */
	private int retryCount;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void addRetryCount() {
		retryCount++;
	}

	public Bundle getParams() {
		Bundle b = new Bundle();
		b.putString(KEY_APPID, appId);
		b.putInt(KEY_TYPE, type);
		writePayload(b);
		return b;
	}

	public void parserFromBundle(Bundle b) {
		// Must come before any read. Otherwise Parcelable payloads are unparcelled with a loader
		// that does not know the SDK classes.
		b.setClassLoader(ServiceMsg.class.getClassLoader());
		appId = b.getString(KEY_APPID);
		// Keeps the type set by the subclass constructor when the key is absent.
		type = b.getInt(KEY_TYPE, type);
		readPayload(b);
	}

	/** Writes the subclass payload; none by default. */
	protected void writePayload(Bundle b) {
	}

	/** Reads the subclass payload; none by default. */
	protected void readPayload(Bundle b) {
	}
}
