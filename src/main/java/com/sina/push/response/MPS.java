/*
 * A Parcelable notification message: a type code, title and content format templates each with its
 * own argument list, and display details such as description, body, tts, badge, sound, icon,
 * vibrate, launch image, display and action button. writeToParcel writes the scalar fields in a
 * fixed order and then the content and title lists, and CREATOR reads them back in exactly that
 * order. Adding or reordering a field therefore means changing both methods together.
 */
package com.sina.push.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.sina.push.utils.SinaPushUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * MPS对象，此对象中封装了下发消息中所有需要在通知栏展示和声音播放及震动等相关操作
 */
public class MPS implements Parcelable {

	// 接收消息的title格式模板
	public static final String TITLEFORMAT_TYPE_NORMAL = "normal";

	// 文本格式
	public static final int TYPE_TEXT_FORMAT = 10;

	// 带内容的格式
	public static final int TYPE_HTML = 1;

	// 图片格式的
	public static final int TYPE_IMAGE_URL = 21;
	/**
	 * The media codes pair by tens: each URL variant ends in 1 and its binary variant in 2, for
	 * example 21 and 22 for images.
	 */
	public static final int TYPE_IMAGE_BIN = 22;

	// 音频
	public static final int TYPE_AUDIO_URL = 31;
	public static final int TYPE_AUDIO_BIN = 32;
	public static final int TYPE_AUDIO_TTS = 33;

	// 视频
	public static final int TYPE_VIDEO_URL = 41;
	public static final int TYPE_VIDEO_BIN = 42;
	
	// 文件
	public static final int TYPE_FILE_URL = 51;
	public static final int TYPE_FILE_BIN = 52;

	// 普通纯文本
	public static final int TYPE_NORMAL = 0;

	/**
	 * Both lists are created here and never reassigned; the getters return them live, and
	 * createFromParcel relies on that to fill them in place.
	 */
	private List<String> titleArgs = new ArrayList<String>();
	private List<String> contentArgs = new ArrayList<String>();

	// 消息类型
	private int type;

	// 消息内容格式模板
	private String contentFormat;

	// 消息title格式模板
	private String titleFormat;

	// 消息描述
	private String desc;

	// 消息正文
	private String data;

	// 消息正文对应的音频，tts
	private String tts;

	// 消息标Badge
	private String badge;

	// 消息的提示音
	private String sound;

	// 消息通知栏icon
	private String icon;
	
	// 消息震动
	private int vibrate;
	
	// 启动图
	private String launchImage ;
	
	// 展示
	private String display ;

	//操作按钮
	private String actButton ;
		
	/**
	 * type holds one of the TYPE_ codes above, though setType accepts any int.
	 */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContentFormat() {
		return contentFormat;
	}

	public void addTitleArg(String arg) {
		titleArgs.add(arg);
	}

	public void addAllTitleArgs(List<String> args) {
		titleArgs.addAll(args);
	}

	public List<String> getTitleArgs() {
		return titleArgs;
	}

	public void addContentArg(String arg) {
		contentArgs.add(arg);
	}

	public void addAllContentArgs(List<String> args) {
		contentArgs.addAll(args);
	}

	public List<String> getContentArgs() {
		return contentArgs;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getTts() {
		return tts;
	}

	public void setTts(String tts) {
		this.tts = tts;
	}

	public String getBadge() {
		return badge;
	}

	public void setBadge(String badge) {
		this.badge = badge;
	}

	public String getSound() {
		return sound;
	}

	public void setSound(String sound) {
		this.sound = sound;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getVibrate() {
		return vibrate;
	}

	public void setVibrate(int vibrate) {
		this.vibrate = vibrate;
	}

	public String getLaunchImage() {
		return launchImage;
	}

	public void setLaunchImage(String launchImage) {
		this.launchImage = launchImage;
	}
	
	

	public String getDisplay() {
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}


	public String getTitleFormat() {
		return titleFormat;
	}

	public void setTitleFormat(String titleFormat) {
		this.titleFormat = titleFormat;
	}

	public void setContentFormat(String contentFormat) {
		this.contentFormat = contentFormat;
	}
	
	public String getActButton() {
		return actButton;
	}

	public void setActButton(String actButton) {
		this.actButton = actButton;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in this order: type first, then the templates and display fields, with vibrate
		// as an int among them, and the two lists last, contentArgs before titleArgs.
		dest.writeInt(type);
		dest.writeString(contentFormat);
		dest.writeString(titleFormat);
		dest.writeString(desc);
		dest.writeString(data);
		dest.writeString(tts);
		dest.writeString(badge);
		dest.writeString(sound);
		dest.writeString(icon);
		dest.writeInt(vibrate);
		dest.writeString(launchImage);
		dest.writeString(display);
		dest.writeString(actButton);
		
		dest.writeStringList(contentArgs);
		dest.writeStringList(titleArgs);
	}

	public static final Parcelable.Creator<MPS> CREATOR = new Parcelable.Creator<MPS>() {

		// Builds a fresh MPS and fills it field by field through the setters, mirroring the order
		// of writeToParcel.
		@Override
		public MPS createFromParcel(Parcel source) {
			MPS mps = new MPS();
			// Each read must match the write at the same position: readInt where writeInt was
			// used, readString everywhere else.
			mps.setType(source.readInt());
			mps.setContentFormat(source.readString());
			mps.setTitleFormat(source.readString());
			mps.setDesc(source.readString());
			mps.setData(source.readString());
			mps.setTts(source.readString());
			mps.setBadge(source.readString());
			mps.setSound(source.readString());
			mps.setIcon(source.readString());
			mps.setVibrate(source.readInt());
			mps.setLaunchImage(source.readString());
			mps.setDisplay(source.readString());
			mps.setActButton(source.readString());
			
			// readStringList fills the passed list in place; because a new MPS starts with empty
			// lists, each ends up holding exactly the parcelled strings, content first as written.
			source.readStringList(mps.getContentArgs());
			source.readStringList(mps.getTitleArgs());
			return mps;
		}

		@Override
		public MPS[] newArray(int size) {
			return new MPS[size];
		}
	};

	@Override
	public String toString() {
		// Each argument list is formatted by SinaPushUtil.getFormaStrings and printed right after
		// its template; null fields print as null.
		return "MPS:[type=" + type + ",title=" + titleFormat + "," + SinaPushUtil.getFormaStrings(titleArgs) + ",content="
				+ contentFormat + "," + SinaPushUtil.getFormaStrings(contentArgs) + ",desc=" + desc + ",data=" + data + ",tts=" + tts + ",badge=" + badge
				+ ",sound=" + sound + ",icon=" + icon + ",vibrate=" + vibrate + ",lounchImage=" + launchImage + ",display=" + display +   ",actButton=" + actButton  + "]";
	}

}
