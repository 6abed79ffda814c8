/*
 * Checks that MagicSQLite runs its setup SQL when it creates a database, and runs its cleanup SQL
 * then the setup SQL when the version changes. Both tests use the same SETUP and CLEANUP scripts.
 * The setup script is written unevenly, yet each test expects every statement in it to run.
 */
package net.fennono.android.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * MagicSQLite's jobs: the setup SQL builds a new database, a version change rebuilds it.
 */
@RunWith(RobolectricTestRunner.class)
public class MagicSQLiteTest {
	/**
	 * Holds an empty statement between semicolons and an INSERT right after a semicolon with no
	 * newline; both tables and the one row must still appear.
	 */
	private static final String SETUP = "CREATE TABLE note (txt TEXT);\n ; CREATE TABLE tag (name TEXT);"
			+ "INSERT INTO tag VALUES ('first');\n";
	private static final String CLEANUP = "DROP TABLE note; DROP TABLE tag;";

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Reads the first column of the first row, so the query must return a row, as a count(*) query
	 * does.
	 */
	private static long count(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		long n = c.getLong(0);
		c.close();
		return n;
	}

	@Test
	public void createRunsEachSetupStatement() {
		SQLiteDatabase db = new MagicSQLite(app, "create.db", 1, SETUP, CLEANUP).toSet();
		assertEquals(2, count(db, "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name IN ('note', 'tag')"));
		assertEquals(1, count(db, "SELECT count(*) FROM tag"));
	}

	@Test
	public void versionChangeRunsCleanupThenSetup() {
		MagicSQLite v1 = new MagicSQLite(app, "upgrade.db", 1, SETUP, CLEANUP);
		// A row added to note at version 1 shows the rebuild: at version 2, note is empty again
		// and tag holds only its setup row.
		v1.toSet().execSQL("INSERT INTO note VALUES (?)", new Object[] { "old" });
		v1.close();

		// Opening the same file with version 2 is what triggers the cleanup and setup.
		SQLiteDatabase db = new MagicSQLite(app, "upgrade.db", 2, SETUP, CLEANUP).toGet();
		assertEquals(0, count(db, "SELECT count(*) FROM note"));
		assertEquals(1, count(db, "SELECT count(*) FROM tag"));
		assertEquals(2, db.getVersion());
	}
}
