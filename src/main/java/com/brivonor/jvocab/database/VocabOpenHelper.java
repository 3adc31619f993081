/*
 * Creates and maintains the SQLite file that holds per-test statistics. Each VocabTest gets one
 * table named by its id, with integer columns ID (the primary key), HASH, CORRECT, INCORRECT and
 * TIME, each defaulting to 0. The table collection given to the constructor is used when the file
 * is created and again on every open, so a table missing from the file is created without a
 * version change. On an upgrade, missing tables are created and HASH is added to any table that
 * lacks it.
 */
package com.brivonor.jvocab.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivonor.jvocab.model.VocabTest;

import java.util.Collection;

public class VocabOpenHelper extends SQLiteOpenHelper {
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade for files made at a lower version.
	 */
	public final static int DATABASE_VERSION = 27;
	public final static String DATABASE_FILE = "jvocab.db";
	public final static String DATABASE_INTEGERS = "INTEGER";

	public final static String DATABASE_ID = "ID";
	public final static String DATABASE_MATCH = "HASH";
	public final static String DATABASE_LEARNED = "CORRECT";
	public final static String DATABASE_WRONG = "INCORRECT";
	public final static String DATABASE_TIME = "TIME";

	private final Collection<VocabTest> tables;

	public VocabOpenHelper(Context context, Collection<VocabTest> tables) {
		super(context, DATABASE_FILE, null, DATABASE_VERSION);
		this.tables = tables;
	}

	/**
	 * Reads the column names from a LIMIT 1 query, which reports them even for an empty table, and
	 * compares them ignoring case. The given ALTER statement runs only when the column is absent.
	 * Returns false only for null arguments.
	 */
	private boolean addColumnIfMissing(SQLiteDatabase db, String table, String name, String query) {
		// validate input data
		if ((db == null) || (table == null) || (name == null) || (query == null)) {
			return false;
		}

		// read one record and read field names
		final Cursor cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 1", null);
		final String[] fields = cursor.getColumnNames();
		cursor.close();
		if (fields == null) {
			return true;
		}

		// iterate fields until match is found or array is depleted
		for (String field : fields) {
			if ((field != null) && field.equalsIgnoreCase(name)) {
				return true;
			}
		}

		// attempt to create the missing field
		db.execSQL(query);
		return true;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if ((db == null) || (tables == null)) {
			return;
		}

		// create required tables
		for (VocabTest table : tables) {
			// IF NOT EXISTS lets the same statement run over existing tables without error.
			final String query = String.format("CREATE TABLE IF NOT EXISTS %s " + "(" + DATABASE_ID + "   " + DATABASE_INTEGERS + " DEFAULT 0 PRIMARY KEY, "
					+ DATABASE_MATCH + " " + DATABASE_INTEGERS + " DEFAULT 0 NOT NULL, " + DATABASE_LEARNED + " " + DATABASE_INTEGERS + " DEFAULT 0 NOT NULL, "
					+ DATABASE_WRONG + " " + DATABASE_INTEGERS + " DEFAULT 0 NOT NULL, " + DATABASE_TIME + " " + DATABASE_INTEGERS
					+ " DEFAULT 0 NOT NULL);", table.getId());
			db.execSQL(query);
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		if ((db == null) || (tables == null)) {
			return;
		}

		// create required tables
		for (VocabTest table : tables) {
			// Repeats the create statement on every open, so tests whose tables are not yet in the
			// file get them.
			final String query = String.format("CREATE TABLE IF NOT EXISTS %s " + "(" + DATABASE_ID + "   " + DATABASE_INTEGERS + " DEFAULT 0 PRIMARY KEY, "
					+ DATABASE_MATCH + " " + DATABASE_INTEGERS + " DEFAULT 0 NOT NULL, " + DATABASE_LEARNED + " " + DATABASE_INTEGERS + " DEFAULT 0 NOT NULL, "
					+ DATABASE_WRONG + " " + DATABASE_INTEGERS + " DEFAULT 0 NOT NULL, " + DATABASE_TIME + " " + DATABASE_INTEGERS
					+ " DEFAULT 0 NOT NULL);", table.getId());
			db.execSQL(query);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (db == null) {
			return;
		}
		// Tables are ensured first; after that only HASH is checked, and the other columns are
		// assumed present.
		onCreate(db);

		// if some tables were missing columns, add them as needed...
		if (tables != null) {
			for (VocabTest table : tables) {
				final String tableName = table.getId();
				addColumnIfMissing(db, tableName, DATABASE_MATCH, "ALTER TABLE " + tableName + " ADD COLUMN " + DATABASE_MATCH + " " + DATABASE_INTEGERS
						+ " DEFAULT 0 NOT NULL");
			}
		}
	}
}
