/*
 * Carries an upload data block with its logid, uid, gdid and aid, either as a socket message or
 * across processes as a Parcelable. getBinMessage writes the five fields to a type 0x19 message in
 * a fixed order, with uid as long data. writeToParcel and CREATOR must write and read the same
 * fields in the same order. The default constructor plus the setters exist so that CREATOR can
 * rebuild an instance field by field.
 */
package com.sina.push.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;

import java.util.Arrays;

public class UploadMessage implements Parcelable {

	private static final byte MSGTYPE = 0x19;

	/** 数据块 */
	private byte[] data;
	/** 信息id */
	private String logid;
	/** 用户id */
	private long uid;
	/** 设备id */
	private String gdid;
	/** 应用id */
	private String aid;

	public UploadMessage() {

	}

	public UploadMessage(byte[] data, String logid, long uid, String gdid, String aid) {
		super();
		this.data = data;
		this.logid = logid;
		this.uid = uid;
		this.gdid = gdid;
		this.aid = aid;
	}

	/**
	 * Each call takes a fresh serial from the shared SocketManager counter, so building the
	 * message twice yields two different serials.
	 */
	public BinMessage getBinMessage() {
		BinMessage.Builder builder = new BinMessage.Builder(SocketManager.flag, MSGTYPE,
				(byte) SocketManager.serial++);
		builder.addData(data).addData(logid).addLongData(uid).addData(gdid).addData(aid);
		return builder.create();
	}

	@Override
	public String toString() {
		return "UploadMessage [ block=" + Arrays.toString(data) + ", logid=" + logid + ", uid=" + uid + ", gdid="
				+ gdid + ", aid=" + aid + " ]";
	}

	public byte[] getData() {
		return data;
	}

	public String getLogid() {
		return logid;
	}

	public long getUid() {
		return uid;
	}

	public String getGdid() {
		return gdid;
	}

	public String getAid() {
		return aid;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setLogid(String logid) {
		this.logid = logid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public void setGdid(String gdid) {
		this.gdid = gdid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// data must be non-null here because its length is read first; createFromParcel uses that
		// leading int to size the array that readByteArray then fills.
		dest.writeInt(data.length);
		dest.writeByteArray(data);
		dest.writeString(logid);
		dest.writeLong(uid);
		dest.writeString(gdid);
		dest.writeString(aid);
	}

	public static final Parcelable.Creator<UploadMessage> CREATOR = new Parcelable.Creator<UploadMessage>() {
		@Override
		public UploadMessage createFromParcel(Parcel source) {
			// Reads mirror writeToParcel exactly: length, bytes, logid, uid, gdid, aid. Reordering
			// either side shifts every later field.
			UploadMessage msg = new UploadMessage();
			byte[] data = new byte[source.readInt()];
			source.readByteArray(data);
			msg.setData(data);
			msg.setLogid(source.readString());
			msg.setUid(source.readLong());
			msg.setGdid(source.readString());
			msg.setAid(source.readString());
			return msg;
		}

		@Override
		public UploadMessage[] newArray(int size) {
			return new UploadMessage[size];
		}
	};
}
