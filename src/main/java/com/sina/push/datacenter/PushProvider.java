/*
 * Maps three URI paths onto columns of the sinapush_preference table through a UriMatcher built in
 * onCreate. Query and update both find their column through column(uri), so an unmatched path
 * makes either throw IllegalArgumentException.
 */
package com.sina.push.datacenter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Settings provider at Const's authority: each path /push/&lt;column&gt; (gdid, gx_gdid, appid)
 * answers that column of the single sinapush_preference row on query and writes it on update.
 */
public class PushProvider extends ContentProvider {

	private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private DataBaseHelper mHelper;

	@Override
	public boolean onCreate() {
		String authority = Const.get_Authority(getContext());
		mMatcher.addURI(authority, "push/" + Const.KEY_GDID, Const.CODE_GDID);
		mMatcher.addURI(authority, "push/" + Const.KEY_GX_GDID, Const.CODE_GX_GDID);
		mMatcher.addURI(authority, "push/" + Const.KEY_APPID, Const.CODE_APPID);
		mHelper = new DataBaseHelper(getContext());
		// Opened at once, so that an upgrade moves the old settings before the SDK reads them.
		mHelper.getWritableDatabase();
		return true;
	}

	/**
	 * Turns a match code back into its column name, so the three addURI calls and this switch must
	 * stay in step.
	 */
	private String column(Uri uri) {
		switch (mMatcher.match(uri)) {
		case Const.CODE_GDID:
			return Const.KEY_GDID;
		case Const.CODE_GX_GDID:
			return Const.KEY_GX_GDID;
		case Const.CODE_APPID:
			return Const.KEY_APPID;
		}
		throw new IllegalArgumentException("Unknown uri: " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The caller's projection, selection and sort order are ignored: the cursor holds only the
		// path's column, one entry for each table row.
		return mHelper.getReadableDatabase().query(Const.TABLENAME_PREFERENCE, new String[] { column(uri) },
				null, null, null, null, null);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String column = column(uri);
		ContentValues row = new ContentValues();
		// Only the path's column is copied from values, so other keys are dropped, and a missing
		// key stores null.
		row.put(column, values.getAsString(column));
		// The null where clause updates every row of the table; the result is the number of rows
		// changed.
		return mHelper.getWritableDatabase().update(Const.TABLENAME_PREFERENCE, row, null, null);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("The settings row is only updated");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The settings row is only updated");
	}
}
