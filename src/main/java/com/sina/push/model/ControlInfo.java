/*
 * Carries a control type and its value as a Parcelable: writeToParcel writes the two ints type
 * first, and CREATOR reads them back in that order.
 */
package com.sina.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A server control command (type over 100 and its value) passed on to the app.
 */
public class ControlInfo implements Parcelable {

	private int type;
	private int value;

	public ControlInfo() {
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeInt(value);
	}

	public static final Parcelable.Creator<ControlInfo> CREATOR = new Parcelable.Creator<ControlInfo>() {
		@Override
		public ControlInfo createFromParcel(Parcel source) {
			// Both are untagged ints, so reading value before type would silently swap them.
			ControlInfo ci = new ControlInfo();
			ci.setType(source.readInt());
			ci.setValue(source.readInt());
			return ci;
		}

		@Override
		public ControlInfo[] newArray(int size) {
			return new ControlInfo[size];
		}
	};
}
