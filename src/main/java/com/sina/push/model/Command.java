/*
 * Holds one command for a push channel: a channel code, a command code, a single string parameter,
 * a string array and an optional Parcelable extra. It is filled either through the setters or from
 * an Intent's extras stored under the KEY_COMMAND_* constants. MPSChannel.operate reads the
 * channel code to accept or drop the command and switches on the command code.
 */
package com.sina.push.model;

import android.content.Intent;
import android.os.Parcelable;

import com.sina.push.utils.SinaPushUtil;

public class Command {
	public static final String KEY_COMMAND_CHANNEL = "key.command.channel";
	public static final String KEY_COMMAND = "key.command";
	public static final String KEY_COMMAND_PARAM = "key.command.param";
	public static final String KEY_COMMAND_PARAMS = "key.command.params";
	public static final String KEY_COMMAND_EXTRA = "key.command.extra";

	/**
	 * Zero is both the default and the value used when an Intent lacks the extra; MPSChannel
	 * accepts only channel code 0.
	 */
	private int channelCode = 0;
	private int cmdCode = 0;
	private String param = null;
	private String[] params = null;
	private Parcelable extra = null;

	public Command() {

	}

	/**
	 * A null Intent leaves every field at its default. Missing int extras become 0, and missing
	 * string, array or Parcelable extras become null.
	 */
	public Command(Intent intent) {
		if (intent != null) {
			this.channelCode = intent.getIntExtra(KEY_COMMAND_CHANNEL, 0);
			this.cmdCode = intent.getIntExtra(KEY_COMMAND, 0);
			this.param = intent.getStringExtra(KEY_COMMAND_PARAM);
			this.params = intent.getStringArrayExtra(KEY_COMMAND_PARAMS);
			this.extra = intent.getParcelableExtra(KEY_COMMAND_EXTRA);
		}
	}

	/**
	 * @return the channelCode
	 */
	public int getChannelCode() {
		return channelCode;
	}

	/**
	 * @param channelCode
	 *            the channelCode to set
	 */
	public void setChannelCode(int channelCode) {
		this.channelCode = channelCode;
	}

	/**
	 * @return the cmdCode
	 */
	public int getCmdCode() {
		return cmdCode;
	}

	/**
	 * @param cmdCode
	 *            the cmdCode to set
	 */
	public void setCmdCode(int cmdCode) {
		this.cmdCode = cmdCode;
	}

	public String[] getParams() {
		return params;
	}

	public void setParams(String[] params) {
		this.params = params;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public Parcelable getExtra() {
		return extra;
	}

	public void setExtra(Parcelable extra) {
		this.extra = extra;
	}

	@Override
	public String toString() {
		// Only channelCode, cmdCode, params and a non-null extra are printed; the single param
		// never appears in the output.
		StringBuffer buf = new StringBuffer("Command: ");
		buf.append("[channelCode=");
		buf.append(channelCode);
		buf.append(", cmdCode=");
		buf.append(cmdCode);
		buf.append(", params=");
		buf.append(SinaPushUtil.getFormatStrings(params));
		if (extra != null) {
			buf.append(", extra=");
			buf.append(extra.toString());
		}
		buf.append("]");
		return buf.toString();
	}

}
