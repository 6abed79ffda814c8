/*
 * Manages the on-device database sinapush.db. It holds a one-row preference table (gdid, gx_gdid,
 * appid) and a pushdata table of message ids. A fresh install creates both tables and seeds the
 * preference row with empty strings. An upgrade runs in one transaction: it drops pushdata,
 * renames the old preference table to _temp, recreates both tables, then lets transferData copy
 * values by old version into the new row and into SharedPreferences before _temp is dropped.
 */
package com.sina.push.datacenter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.sina.push.utils.LogUtil;

public class DataBaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "sinapush.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, with the
	 * stored version as oldVersion.
	 */
	private static final int VERSION = 7;

	/* 本次 DB version 的表 */
	private static final String create_table_sql_preference = "create table if not exists "
			+ Const.TABLENAME_PREFERENCE
			+ "("
			+ Const.KEY_GDID
			+ " text,"
			+ Const.KEY_GX_GDID
			+ " text," + Const.KEY_APPID + " text);";

	/* 推送消息 id 表 */
	private static final String create_table_push_data = "create table if not exists "
			+ Const.TABLENAME_PUSHDATA + "(" + Const.KEY_MSGID + " text);";

	/* 初始化数据 */
	private static final String initData = "insert into "
			+ Const.TABLENAME_PREFERENCE + "(" + Const.KEY_GDID + ","
			+ Const.KEY_GX_GDID + "," + Const.KEY_APPID + ") ";
	
	/**
	 * Kept only so transferData can open the SharedPreferences file during an upgrade.
	 */
	private Context context;

	public DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		/* 创建 preference 表 */
		db.execSQL(create_table_sql_preference);
		// initData has no VALUES clause, so each caller appends its own; here the table gets a
		// single row of empty strings from the start.
		db.execSQL(initData + "values('','','');");
		/* 创建 push_data 表 */
		db.execSQL(create_table_push_data);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// On upgrade, push data is dropped, not migrated.
		if (newVersion > oldVersion) {
			// If any statement throws, setTransactionSuccessful is skipped and endTransaction
			// rolls everything back, leaving the old tables in place; the error is logged and not
			// rethrown.
			try{
				db.beginTransaction();
				
				// 删除推送数据表
				db.execSQL("DROP TABLE IF EXISTS " + Const.TABLENAME_PUSHDATA);
				
				// 将 旧的 preference 设置为 temp 表，作数据转移使用。
				db.execSQL("ALTER TABLE " + Const.TABLENAME_PREFERENCE
						+ " RENAME TO _temp");

				// 新建 preference 表、 push_data 表
				db.execSQL(create_table_sql_preference);
				db.execSQL(create_table_push_data);
				
				// This must run after the new tables exist and before _temp is dropped, because it
				// reads from _temp and inserts into the new preference table.
				transferData(db, oldVersion, "_temp");
				
				db.execSQL("DROP TABLE IF EXISTS _temp");
				
				db.setTransactionSuccessful();
				
			}catch (SQLException se){
				LogUtil.error("DB.onUpdate "+se.getMessage());
			}catch (Exception e){
				LogUtil.error(e.getMessage());
			}finally{
				db.endTransaction();
				LogUtil.debug("DB update finish!");
			}
		}
	}

	@SuppressLint("CommitPrefEdits")
	private void transferData(SQLiteDatabase db, int oldVersion, String table) {
		LogUtil.info("DataBase update, transfer data from version: "+oldVersion);
		SharedPreferences sp = context.getSharedPreferences(
				Configration.PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		String aid = null;
		String gsid = null;
		String uid = null;
		
		// oldVersion decides where values come from. Version 2 reads appid and gdid from
		// SharedPreferences and only aid from the old table. Versions 3 to 6 read everything from
		// the old key/value rows. Any other version copies nothing, which leaves the new
		// preference table with no row.
		switch (oldVersion) {
		case 2:
			aid = getValueByKey(db, table, Configration.KEY_AID);
			if(!TextUtils.isEmpty(aid))
				sp.edit().putString(Configration.KEY_AID, aid).commit();
			
			String appid = sp.getString("key.appid", "");
			String gdid = sp.getString(Configration.KEY_GDID, "");
			
			// Version 2 stored uid as a long, so it is read as a long (0 if absent) and rewritten
			// as a string; gdid is also copied under KEY_GWID.
			uid = String.valueOf(sp.getLong(Configration.KEY_UID, 0));
			sp.edit().remove(Configration.KEY_UID).putString(Configration.KEY_UID, uid).putString(Configration.KEY_GWID, gdid).commit();
			
			// Inserts the single preference row with bound parameters: gdid, an empty gx_gdid, and
			// appid.
			String tmp = initData + "values(?,'',?);";
			db.execSQL(tmp, new Object[] { gdid, appid });

			break;
			
			case 3:
			case 4:
		case 5:
		case 6:
			// Old preference tables held key/value rows, so each value is fetched by its old key
			// string.
			appid = getValueByKey(db, table, "key.appid");
			gdid = getValueByKey(db, table, Configration.KEY_GDID);
			
			String gx_gdid = getValueByKey(db, table, "key.gx.gdid");
			
			aid = getValueByKey(db, table, Configration.KEY_AID);
			gsid = getValueByKey(db, table, Configration.KEY_GSID);
			uid = getValueByKey(db, table, Configration.KEY_UID);
			
			tmp = initData + "values(?,?,?);";
			db.execSQL(tmp, new Object[] { gdid, gx_gdid, appid });
			
			// Preferences are written only for non-empty values, so an existing entry is never
			// overwritten with an empty one.
			if(!TextUtils.isEmpty(aid))
				sp.edit().putString(Configration.KEY_AID, aid).commit();
			
			if(!TextUtils.isEmpty(gsid))
				sp.edit().putString(Configration.KEY_GSID, gsid).commit();
			
			if(!TextUtils.isEmpty(uid))
				sp.edit().putString(Configration.KEY_UID, uid).commit();
			
			if(!TextUtils.isEmpty(gdid)){
				sp.edit().putString(Configration.KEY_GWID, gdid).commit();
			}
			break;
		default:
			// do nothing; 只做数据转移，方便平稳升级。
		}
	}

	/**
	 * Returns the "value" column of the first row whose "key" column matches, or "" when there is
	 * no match or the query fails (for example, if the old table lacks these columns). The cursor
	 * is closed on every path.
	 */
	private String getValueByKey(SQLiteDatabase db, String table, String key) {
		String value = "";
		Cursor cursor = null;
		try {
			cursor = db
					.query(table, null, "key=?",
							new String[] { key }, null, null, null);
			if (cursor.getCount() == 0) {
				return value;
			}

			if (cursor.moveToFirst()) {
				int valueIndex = cursor.getColumnIndex("value");
				value = cursor.getString(valueIndex);
			}
		} catch (Exception e) {
			LogUtil.error("getValueByKey: " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		LogUtil.verbose("SinaPushDB->getValueByKey:[" + key + ", "
				+ value + "]");

		return value;
	}

}
