/*
 * Builds an SQLite database from SQL scripts given to the constructor. The setup script creates
 * the schema on first open; when opened with a higher version, the cleanup script runs and then
 * the setup script rebuilds it. Each script is split on semicolons, so no single statement may
 * contain one.
 */
package net.fennono.android.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MagicSQLite extends SQLiteOpenHelper {
    private String setupSQL = null;
    private String cleanupSQL = null;

    public MagicSQLite(Context context, String name, int version, String setup, String cleanup) {
        super(context, name, null, version);
        this.setupSQL = setup;
        this.cleanupSQL = cleanup;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        if (setupSQL != null) {
            // Blank pieces are skipped, so "CREATE TABLE t(x);;" runs one statement.
            String[] listSQL = this.setupSQL.split(";");

            for (int i = 0; i < listSQL.length; i++) {
                if (!listSQL[i].trim().equals("")) {
                    database.execSQL(listSQL[i]);
                }
            }
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (cleanupSQL != null && oldVersion != newVersion) {
            String[] listSQL = this.cleanupSQL.split(";");

            for (int i = 0; i < listSQL.length; i++) {
                if (!listSQL[i].trim().equals("")) {
                    database.execSQL(listSQL[i]);
                }
            }
            this.onCreate(database);
        }
    }

    /**
     * toGet and toSet open the database, which triggers onCreate or onUpgrade on first use.
     */
    public SQLiteDatabase toGet() {
        return getReadableDatabase();
    }

    public SQLiteDatabase toSet() {
        return getWritableDatabase();
    }
}
