package com.sina.push.datacenter;

import android.content.Context;
import android.net.Uri;

import com.sina.push.utils.SinaPushUtil;

public class Const {

	/** 当前配置写在 preference 和 sql 中的 key 匹配*/
	public static final String TABLENAME_PREFERENCE = "sinapush_preference";
	public static final String TABLENAME_PUSHDATA = "pushdata";
	public static final String KEY_MSGID = "msgid";

	public static final String KEY_GDID = "gdid";
	public static final String KEY_GX_GDID = "gx_gdid";
	public static final String KEY_APPID = "appid";

	private static String authority_Prefix = "com.sina.push.pushprovider.";
	
	public static String get_Authority(Context context){
		// For example, an appid meta-data value of 1234 gives the authority
		// "com.sina.push.pushprovider.1234".
		int appid = SinaPushUtil.MetaDataUtil.getInt(context, "sinapush_appid");
		return authority_Prefix+appid;
	}

	public static Uri get_URI_GDID(Context context) {
		String authority = get_Authority(context);
		// The last path segment "gdid" equals KEY_GDID, which is the column name ProviderUtil
		// extracts when updating.
		return Uri.parse("content://" + authority + "/push/gdid");
	}

	public static Uri get_URI_GX_GDID(Context context) {
		String authority = get_Authority(context);
		return Uri.parse("content://" + authority + "/push/gx_gdid");
	}

	public static Uri get_URI_APPID(Context context) {
		String authority = get_Authority(context);
		return Uri.parse("content://" + authority + "/push/appid");
	}

	public static final String KEY_META_APPID = "sinapush_appid";

	/**
	 * There is one code for each URI helper above: gdid, gx_gdid and appid.
	 */
	public static final int CODE_GDID = 1;
	public static final int CODE_GX_GDID = 2;
	public static final int CODE_APPID = 3;
}
