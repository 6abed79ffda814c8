package com.sina.push.response;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A parsed push message: its id, the appid it is for, whether the app shows it itself, the MPS to
 * show and the ACTS to run. It travels to the app inside PushDataServiceMsg Bundles.
 */
public class PushDataPacket implements Parcelable {

	private String msgID;
	private String appID;
	private boolean handleByApp;
	private MPS mps;
	private ACTS acts;

	public PushDataPacket(String msgID, String appID, boolean handleByApp, MPS mps, ACTS acts) {
		this.msgID = msgID;
		this.appID = appID;
		this.handleByApp = handleByApp;
		this.mps = mps;
		this.acts = acts;
	}

	public String getMsgID() {
		return msgID;
	}

	public String getAppID() {
		return appID;
	}

	public boolean isHandleByApp() {
		return handleByApp;
	}

	public MPS getMPS() {
		return mps;
	}

	/** Null when the message has no action. */
	public ACTS getACTS() {
		return acts;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(msgID);
		dest.writeString(appID);
		// Written as an int and read back as == 1.
		dest.writeInt(handleByApp ? 1 : 0);
		// CREATOR reads the fields in exactly this order; keep both in step. acts may be null,
		// which Parcel writes as a marker and reads back as null.
		dest.writeParcelable(mps, flags);
		dest.writeParcelable(acts, flags);
	}

	public static final Parcelable.Creator<PushDataPacket> CREATOR = new Parcelable.Creator<PushDataPacket>() {
		@Override
		public PushDataPacket createFromParcel(Parcel source) {
			// The SDK's own loader, so that MPS and ACTS classes can be found when unparcelling.
			ClassLoader loader = PushDataPacket.class.getClassLoader();
			return new PushDataPacket(source.readString(), source.readString(), source.readInt() == 1,
					source.<MPS>readParcelable(loader), source.<ACTS>readParcelable(loader));
		}

		@Override
		public PushDataPacket[] newArray(int size) {
			return new PushDataPacket[size];
		}
	};

	@Override
	public String toString() {
		return "PushDataPacket:[msgID=" + msgID + ", appID=" + appID + ", handleByApp=" + handleByApp + ", " + mps
				+ ", " + acts + "]";
	}
}
