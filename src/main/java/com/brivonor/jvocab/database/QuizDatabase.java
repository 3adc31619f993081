package com.brivonor.jvocab.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brivonor.jvocab.model.VocabTest;
import com.brivonor.jvocab.model.WordPair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * One SQLite table per VocabTest, named by getId(), with one row per pair keyed by its question
 * code.
 */
public class QuizDatabase {
	private SQLiteDatabase database;
	private final VocabOpenHelper helper;

	public QuizDatabase(Context context, Collection<VocabTest> tables) {
		this.helper = new VocabOpenHelper(context, tables);
	}

	/**
	 * Deletes the given IDs inside one transaction; an empty list does nothing.
	 */
	private void deleteRows(VocabTest table, List<Long> rows) {
		if ((table == null) || (rows == null) || (database == null)) {
			return;
		}

		// nothing to delete
		if (rows.size() < 1) {
			return;
		}

		try {
			database.beginTransaction();

			final String tableName = table.getId();
			for (Long row : rows) {
				database.delete(tableName, "ID = ?", new String[] {row.toString()});
			}
		} catch (Exception ex) {
			Log.e("db", ex.toString());
		} finally {
			database.setTransactionSuccessful();
			database.endTransaction();
		}
	}

	public boolean open() {
		try {
			database = helper.getWritableDatabase();
		} catch (Exception ex) {
			return false;
		}
		return database != null;
	}

	/**
	 * Writes only pairs flagged changed and clears each flag once its row is written, so an
	 * unchanged second call writes nothing. updateFlag selects replace over plain insert.
	 * Exceptions are logged and the method still returns true.
	 */
	public boolean saveStats(VocabTest table, boolean updateFlag) {
		if (table == null || database == null || database.isReadOnly()) {
			return false;
		}

		// iterate pairs
		final Map<Long, WordPair> pairs = table.getByQuestionCode();
		if (pairs == null) {
			return false;
		}

		final DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(database, table.getId());
		final int hashIndex = inserter.getColumnIndex("HASH");
		final int idIndex = inserter.getColumnIndex("ID");
		final int correctIndex = inserter.getColumnIndex("CORRECT");
		final int incorrectIndex = inserter.getColumnIndex("INCORRECT");
		final int timeIndex = inserter.getColumnIndex("TIME");

		try {
			database.beginTransaction();

			for (WordPair pair : pairs.values()) {
				if (pair == null || !pair.isChanged()) {
					continue;
				}

				if (updateFlag) {
					inserter.prepareForReplace();
				} else {
					inserter.prepareForInsert();
				}

				// Column mapping must match the read order in applyRecords: ID question code, HASH
				// answer code, CORRECT level, INCORRECT wrong count, TIME time.
				inserter.bind(idIndex, pair.getQuestionCode());
				inserter.bind(hashIndex, pair.getAnswerCode());
				inserter.bind(correctIndex, pair.getLevel());
				inserter.bind(incorrectIndex, pair.getWrongCount());
				inserter.bind(timeIndex, pair.getTime());

				inserter.execute();
				pair.setChanged(false);
			}
		} catch (Exception ex) {
			Log.e("db", ex.toString());
		} finally {
			inserter.close();
			database.setTransactionSuccessful();
			database.endTransaction();
		}

		return true;
	}

	public void close() {
		if (database != null) {
			try {
				database.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			database = null;
		}
	}

	/**
	 * Counts are zeroed first so every early exit leaves zeros. CORRECT is capped per row: with
	 * max 5, rows of 3 and 9 add up to 8. The last column adds the capped CORRECT and
	 * INCORRECT only for rows whose TIME is at least 1.
	 */
	public boolean loadTotals(VocabTest table, int max) {
		// check for valid object and initialized database
		if (table == null) {
			return false;
		}
		table.setTotalCount(0);
		table.setLearnedCount(0);
		table.setWrongCount(0);
		table.setTotalTime(0);

		if (database == null) {
			return false;
		}

		// query totals over every question
		try {
			final Cursor cursor = database.query(table.getId(), new String[] {"COUNT(*)", "SUM(MIN(" + Integer.toString(max) + ",CORRECT))", "SUM(INCORRECT)",
					"SUM(TIME)", "SUM(MIN(TIME,1) * (MIN(" + Integer.toString(max) + ",CORRECT)+INCORRECT))"}, null, null, null, null, null);
			if (cursor == null) {
				return false;
			}

			if (cursor.moveToFirst()) {
				table.setTotalCount(cursor.getInt(0));
				table.setLearnedCount(cursor.getInt(1));
				table.setWrongCount(cursor.getInt(2));
				table.setTotalTime(cursor.getInt(3));
				table.setTotalWeight(cursor.getInt(4));
			}

			cursor.close();
			return true;
		} catch (Exception ex) {
			Log.e("db", ex.toString());
		}

		return false;
	}

	public boolean applyRecords(VocabTest table, int maxScore) {
		// check for valid object and initialized database
		if (table == null) {
			return false;
		}
		table.setTotalCount(0);
		table.setLearnedCount(0);
		table.setWrongCount(0);
		table.setTotalWeight(0);
		table.setTotalTime(0);

		if (database == null) {
			return false;
		}

		// iterate questions
		final Map<Long, WordPair> pairs = table.getByQuestionCode();
		final Map<Long, WordPair> byAnswerCode = table.getByAnswerCode();
		if ((pairs == null) || (byAnswerCode == null)) {
			return false;
		}

		// Every pair is reset and flagged changed. Pairs matched below clear the flag, so a
		// following saveStats rewrites only the rest.
		for (WordPair pair : pairs.values()) {
			if (pair != null) {
				pair.setLevel(0);
				pair.setWrongCount(0);
				pair.setTime(0);
				pair.setChanged(true);
			}
		}
		final List<Long> rows = new ArrayList<Long>();

		try {
			final Cursor cursor = database.query(table.getId(), new String[] {"ID", "HASH", "CORRECT", "INCORRECT", "TIME"}, null, null, null, null, null);
			if (cursor == null) {
				return false;
			}

			// query information about every question
			int totalCount = 0, learnedTotal = 0, wrongTotal = 0, totalTime = 0, totalWeight = 0;
			if (cursor.moveToFirst()) {
				do {
					// validate row against table...
					final long id = cursor.getLong(0), hash = cursor.getLong(1);
					final WordPair original = pairs.get(id);
					WordPair pair = original;
					// A HASH of 0 means no stored answer code, and the row is matched by ID alone.
					if (hash != 0) {
						if ((original != null) && (hash == original.getAnswerCode())) {
							original.setChanged(false);
						} else {
							// it appears that the answer has been changed, look up the pair by its answer
							final WordPair moved = byAnswerCode.get(hash);
							if (moved != null) {
								pair = moved;
								// The ID no longer exists, so the stats move to the pair with that
								// answer code. The old row is queued for deletion, and the moved
								// pair, still flagged, is saved under its own ID.
								if (original == null) {
									// don't keep the original ID
									rows.add(id);
								}
							}
						}
					}

					// rows without a matching question are deleted
					if (pair == null) {
						rows.add(id);
						continue;
					}

					// limit correct answers to the maximum score and sum the totals
					int n;
					pair.setLevel(n = Math.min(cursor.getInt(2), maxScore));
					learnedTotal += n;

					pair.setWrongCount(n = cursor.getInt(3));
					wrongTotal += n;

					pair.setTime(n = cursor.getInt(4));
					totalTime += n;

					++totalCount;

					// Same weight rule as in loadTotals.
					if (pair.getTime() > 0) {
						totalWeight += pair.getLevel() + pair.getWrongCount();
					}
				} while (cursor.moveToNext());
			}

			// store totals
			table.setTotalCount(totalCount);
			table.setLearnedCount(learnedTotal);
			table.setWrongCount(wrongTotal);
			table.setTotalTime(totalTime);
			table.setTotalWeight(totalWeight);

			if (table.hasChangedSection()) {
				table.recount(maxScore);
				// Replaces when the table already had rows and inserts into an empty one.
				saveStats(table, cursor.getCount() != 0);
			}

			cursor.close();
		} catch (Exception ex) {
			Log.e("db", ex.toString());
			return false;
		}

		// Deletion runs after the cursor is closed and the stats are saved.
		deleteRows(table, rows);
		return true;
	}
}
