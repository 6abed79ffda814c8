/*
 * A Parcelable action record made of a function name plus an ordered list of string arguments.
 * writeToParcel writes the name and then the list, and CREATOR reads them back in that same order
 * into a fresh object, so the two must change together.
 */
package com.sina.push.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.sina.push.utils.SinaPushUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * ACTS对象，此对象中封装了APP需要执行的动作
 *
 */
public class ACTS implements Parcelable{

	public static final String ACT_TYPE_HTML = "4" ; 
	public static final String ACT_TYPE_SPEC = "2" ; 
	public static final String ACT_TYPE_SCHEME = "5" ; 
	public static final String ACT_TYPE_MARKET = "3" ; 
	public static final String ACT_TYPE_DOWLOAD = "6" ; 
	
	private String funName;
	/**
	 * Never null, since it is only assigned here; getArgs hands out this same list, so callers'
	 * edits change this object.
	 */
	private List<String> args = new ArrayList<String>();
	
	/**
	 * 添加单个参数
	 * @param arg
	 */
	public void addArg(String arg){
        args.add(arg);
    }
	
	/**
	 * 添加多个参数
	 * @param args
	 */
	public void addAllArgs(List<String> args){
        this.args.addAll(args);
    }
	
	/**
	 * 获取参数列表
	 */
	public List<String> getArgs(){
        return args;
    }

	public String getFunName() {
		return funName;
	}

	public void setFunName(String funName) {
		this.funName = funName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(funName);
		dest.writeList(args);				
	}
	
	public static final Parcelable.Creator<ACTS> CREATOR = new Parcelable.Creator<ACTS>(){

		@Override
		public ACTS createFromParcel(Parcel source) {
			ACTS acts = new ACTS();
			acts.setFunName(source.readString());
			// readArrayList rebuilds the list that writeList wrote, and its String elements need
			// no app class loader; the result is appended to the new object's empty list.
			acts.addAllArgs(source.readArrayList(ArrayList.class.getClassLoader()));
			return acts;
		}

		@Override
		public ACTS[] newArray(int size) {
			return new ACTS[size];
		}
	};
	
	@Override
	public String toString() {
		return "ACTS:[funName=" + funName + ",args=" + 
				SinaPushUtil.getFormaStrings(args) + "]";
	}
}
