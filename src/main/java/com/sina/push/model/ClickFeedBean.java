/*
 * A Parcelable wrapper around one msgid, put as an extra on the click broadcast so that the
 * receiver learns which push was tapped.
 */
package com.sina.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Payload of the notification-click broadcast: the msgid of the tapped push.
 */
public class ClickFeedBean implements Parcelable {
	private String msgId;

	public ClickFeedBean(String msgId) {
		this.msgId = msgId;
	}

	public String getMsgId() {
		return msgId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the msgid is written, and createFromParcel passes it back through the constructor;
		// a null msgid stays null.
		dest.writeString(msgId);
	}

	public static final Parcelable.Creator<ClickFeedBean> CREATOR = new Parcelable.Creator<ClickFeedBean>() {
		@Override
		public ClickFeedBean createFromParcel(Parcel source) {
			return new ClickFeedBean(source.readString());
		}

		@Override
		public ClickFeedBean[] newArray(int size) {
			return new ClickFeedBean[size];
		}
	};
}
