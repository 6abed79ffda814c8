/*
 * Reads and writes single string values through the app's ContentResolver, using URIs such as
 * those built by Const. getProviderValue returns the first column of the first row, and
 * setProviderValue updates the column named by the URI's path.
 */
package com.sina.push.datacenter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.sina.push.utils.LogUtil;

public class ProviderUtil {
	
	private ContentResolver resolver;

	public ProviderUtil(Context context) {
		this.resolver = context.getContentResolver();
	}
	
	public String getProviderValue(Uri key){
		String value = "";
		try{
			// Query failures are logged and "" is returned, so callers cannot tell a missing value
			// from an error.
			Cursor cursor = resolver.query(key, null, null, null, null);
			if(cursor != null){
				try{
					if(cursor.moveToNext()){
						value = cursor.getString(0);
					}
				}finally{
					cursor.close();
				}
			}
		}catch(Exception e){
			LogUtil.error("getProviderValue: "+key+", excep:"+e.getMessage());
		}
		LogUtil.verbose("getProviderValue:["+key+","+value+"]");
		return value;
	}

	public void setProviderValue(Uri key, String value){
		LogUtil.verbose("setProviderValue:["+key+","+value+"]");
		// Null or empty values are ignored, so this method cannot clear a stored value.
		if(TextUtils.isEmpty(value)){
			return;
		}
		try{
			if (key != null) {
				// For example, the path "/push/gdid" splits into ["", "push", "gdid"], and index 2
				// gives the column "gdid"; a shorter path throws, and the exception is caught and
				// logged.
				String name = key.getPath().split("/")[2];
				ContentValues values = new ContentValues();
				values.put(name, value);
				// No selection is passed, so which rows change is left to the provider.
				resolver.update(key, values, null, null);
			}						
		}catch(Exception e){
			LogUtil.error("setProviderValue: "+key+", excep:"+e.getMessage());
		}
	}
}
