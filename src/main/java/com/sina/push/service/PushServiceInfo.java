/*
 * Holds one app's push service record and carries it between processes as a Parcelable. Equality
 * and hashing use only appId and package name, so a changed state, action or creation time does
 * not make it a different entry in a set or map. writeToParcel and CREATOR must keep the same
 * field order.
 */
package com.sina.push.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describes one app's push service for the master/slave election: appid, package, service action,
 * state and creation time. Two infos are equal when appid and package are.
 */
public class PushServiceInfo implements Parcelable {

	private SinaPushService.ServiceState state;
	private String appId;
	private String appPackageName;
	private String action;
	private long createTime;

	public PushServiceInfo() {
	}

	public SinaPushService.ServiceState getState() {
		return state;
	}

	public void setState(SinaPushService.ServiceState state) {
		this.state = state;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppPackageName() {
		return appPackageName;
	}

	public void setAppPackageName(String appPackageName) {
		this.appPackageName = appPackageName;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PushServiceInfo)) {
			return false;
		}
		PushServiceInfo other = (PushServiceInfo) o;
		// Objects.equals treats two nulls as equal, so two infos with both fields null are equal.
		return java.util.Objects.equals(appId, other.appId)
				&& java.util.Objects.equals(appPackageName, other.appPackageName);
	}

	@Override
	public int hashCode() {
		// This uses the same two fields as equals, so equal infos hash alike in HashMap and
		// HashSet.
		return java.util.Objects.hash(appId, appPackageName);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The enum goes by its name, and an unset state is written as a null string so it reads
		// back as null.
		dest.writeString(state == null ? null : state.name());
		dest.writeString(appId);
		dest.writeString(appPackageName);
		dest.writeString(action);
		dest.writeLong(createTime);
	}

	public static final Parcelable.Creator<PushServiceInfo> CREATOR = new Parcelable.Creator<PushServiceInfo>() {
		@Override
		public PushServiceInfo createFromParcel(Parcel source) {
			PushServiceInfo info = new PushServiceInfo();
			// Reads must follow the write order: state, appId, package, action, createTime.
			String state = source.readString();
			// valueOf throws IllegalArgumentException when the name matches no ServiceState
			// constant.
			info.setState(state == null ? null : SinaPushService.ServiceState.valueOf(state));
			info.setAppId(source.readString());
			info.setAppPackageName(source.readString());
			info.setAction(source.readString());
			info.setCreateTime(source.readLong());
			return info;
		}

		@Override
		public PushServiceInfo[] newArray(int size) {
			return new PushServiceInfo[size];
		}
	};
}
