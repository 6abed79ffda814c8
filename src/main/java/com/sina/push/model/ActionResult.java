/*
 * A Parcelable that carries the outcome of a channel action across processes. The service fills it
 * through setters, writeToParcel flattens its four fields, and CREATOR reads them back.
 */
package com.sina.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The result of a channel action (openChannel or switchChannel) that the service sends to the app.
 */
public class ActionResult implements Parcelable {

	private String action;
	/** the channel number as text */
	private String extra;
	/** 1 success, 0 failure */
	private int resultCode;
	private String reason;

	public ActionResult() {
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	@Override
	public String toString() {
		return "ActionResult:[action=" + action + ",extra=" + extra + ",resultCode=" + resultCode + ",reason="
				+ reason + "]";
	}

	/**
	 * 0 means no file descriptors are written.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order (action, extra, resultCode, reason) must match the read order in
		// createFromParcel, since a Parcel holds no field names.
		dest.writeString(action);
		dest.writeString(extra);
		dest.writeInt(resultCode);
		dest.writeString(reason);
	}

	public static final Parcelable.Creator<ActionResult> CREATOR = new Parcelable.Creator<ActionResult>() {
		@Override
		public ActionResult createFromParcel(Parcel source) {
			// Rebuilt through the setters in the order the fields were written; a null string
			// comes back as null.
			ActionResult ar = new ActionResult();
			ar.setAction(source.readString());
			ar.setExtra(source.readString());
			ar.setResultCode(source.readInt());
			ar.setReason(source.readString());
			return ar;
		}

		@Override
		public ActionResult[] newArray(int size) {
			return new ActionResult[size];
		}
	};
}
