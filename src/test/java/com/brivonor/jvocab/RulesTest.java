/*
 * Checks the model rules under the screens, with no activity: how a session scores and times
 * answers, how QuizDatabase maps stored rows onto cards and upgrades an older table, how
 * QuizSettings falls back from values it does not allow, and how romaji becomes kana. Each
 * database test loads the first built-in lesson itself and edits jvocab.db with raw SQLite next to
 * the class under test.
 */
package com.brivonor.jvocab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.brivonor.jvocab.database.QuizDatabase;
import com.brivonor.jvocab.model.QuizSettings;
import com.brivonor.jvocab.model.StudySession;
import com.brivonor.jvocab.model.TestManager;
import com.brivonor.jvocab.model.VocabTest;
import com.brivonor.jvocab.model.WordPair;
import com.brivonor.jvocab.romaji.RomajiConverter;
import com.brivonor.jvocab.romaji.Strings;

import java.util.List;

import org.junit.Test;

/** The rules that the quiz, its saved progress, its settings and the card search rest on. */
public class RulesTest extends AppTest {
	@Test
	public void sessionScoresEachCardOnceWithClampedTime() {
		TestManager manager = TestManager.getInstance(app);
		manager.selectTest(app, "EVERYDAY");
		StudySession session = manager.getSession(false);
		session.nextCard();
		WordPair first = session.getCurrent();
		idle(100);
		// Only the first answer to a card counts; a second answer returns false and leaves the
		// card as it was.
		assertTrue(session.answer(first.getQuestionCode()));
		assertFalse(session.answer(first.getQuestionCode()));
		assertTrue(session.isLastCorrect());
		assertEquals(1, first.getLevel());
		// The stored time is clamped: 100 ms of looper time is saved as 250, and 45000 later is
		// cut to 30000.
		assertEquals(250, first.getTime());

		session.nextCard();
		WordPair second = session.getCurrent();
		// Takes whichever of the first two history entries is not the current card, so its code
		// makes a wrong answer.
		WordPair other = session.getHistory().get(session.getHistory().get(0) == second ? 1 : 0);
		idle(45000);
		assertTrue(session.answer(other.getQuestionCode()));
		assertFalse(session.isLastCorrect());
		assertEquals(0, second.getLevel());
		assertEquals(1, second.getWrongCount());
		assertEquals(30000, second.getTime());
		assertEquals(1, session.getCorrectCount());
		assertEquals(1, session.getWrongCount());
		// 250 + 30000 = 30250 ms over two answers, which averages 15125.
		assertEquals(30250, session.getTotalTime());
		assertEquals(15125, session.getAverageTime());
		manager.close();
	}

	private SQLiteDatabase database() {
		return SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("jvocab.db"), null);
	}

	/**
	 * Each row has its ID and HASH, plus fixed counts of 2 wrong answers and 700 ms, so it is easy
	 * to spot once applied.
	 */
	private static ContentValues row(long id, long hash, int correct) {
		ContentValues row = new ContentValues();
		row.put("ID", id);
		row.put("HASH", hash);
		row.put("CORRECT", correct);
		row.put("INCORRECT", 2);
		row.put("TIME", 700);
		return row;
	}

	@Test
	public void savedRowsFollowTheirAnswerCodeAndRowsOfGoneQuestionsAreDeleted() {
		List<VocabTest> tests = VocabTest.loadFromResource(app, R.xml.tests);
		VocabTest lesson = tests.get(0);
		lesson.load(app);
		QuizDatabase quizDatabase = new QuizDatabase(app, tests);
		quizDatabase.open();
		quizDatabase.applyRecords(lesson, 5);
		WordPair moved = lesson.getSections().get(0).getPair(0);

		SQLiteDatabase db = database();
		// Moves the first card's row to id 999 while keeping its answer hash, and adds row 998
		// with a hash that no card has. Applying again finds the moved row by its hash and gives
		// the card level 3, 2 wrong and 700 ms. The row is stored again under the question code,
		// and the stray row is deleted, leaving one row with correct answers.
		db.update("EVERYDAY", row(999, moved.getAnswerCode(), 3), "ID = ?",
				new String[] {Long.toString(moved.getQuestionCode())});
		db.insert("EVERYDAY", null, row(998, 12345, 4));
		assertTrue(quizDatabase.applyRecords(lesson, 5));
		assertEquals(3, moved.getLevel());
		assertEquals(2, moved.getWrongCount());
		assertEquals(700, moved.getTime());
		Cursor cursor = db.rawQuery("SELECT ID FROM EVERYDAY WHERE CORRECT > ?", new String[] {"0"});
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals(moved.getQuestionCode(), cursor.getLong(0));
		cursor.close();
		db.close();
		quizDatabase.close();

		// Answer codes keep all 32 bits of the answer hash.
		assertNotEquals(Strings.packInts(1, 0x10000000), Strings.packInts(1, 0));
		// The second int stays unsigned in the low 32 bits: 1 and -1 pack to 0x1FFFFFFFF, and the
		// bit 0x10000000 is kept.
		assertEquals(0x1FFFFFFFFL, Strings.packInts(1, -1));
	}

	@Test
	public void upgradeAddsHashColumnAndKeepsRows() {
		List<VocabTest> tests = VocabTest.loadFromResource(app, R.xml.tests);
		VocabTest lesson = tests.get(0);
		lesson.load(app);
		WordPair pair = lesson.getSections().get(1).getPair(1);
		SQLiteDatabase db = database();
		// Builds the table with no HASH column, marks the file as version 26 and stores a row with
		// 4 correct answers.
		db.execSQL("CREATE TABLE EVERYDAY (ID INTEGER DEFAULT 0 PRIMARY KEY, CORRECT INTEGER DEFAULT 0 NOT NULL, "
				+ "INCORRECT INTEGER DEFAULT 0 NOT NULL, TIME INTEGER DEFAULT 0 NOT NULL)");
		ContentValues old = row(pair.getQuestionCode(), 0, 4);
		old.remove("HASH");
		db.insert("EVERYDAY", null, old);
		db.setVersion(26);
		db.close();

		QuizDatabase quizDatabase = new QuizDatabase(app, tests);
		// Opening upgrades the table while keeping the row, so the card comes back at level 4 and
		// the HASH column can be queried.
		assertTrue(quizDatabase.open());
		assertTrue(quizDatabase.applyRecords(lesson, 5));
		assertEquals(4, pair.getLevel());
		quizDatabase.close();
		db = database();
		Cursor cursor = db.rawQuery("SELECT HASH FROM EVERYDAY WHERE CORRECT = ?", new String[] {"4"});
		assertTrue(cursor.moveToFirst());
		cursor.close();
		db.close();
	}

	@Test
	public void settingsFallBackToAllowedValues() {
		QuizSettings settings = new QuizSettings();
		// With nothing stored, reload returns false and the variant count is 6.
		assertFalse(settings.reload(app));
		assertEquals(6, settings.getVariants());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.optionVariants), "5")
				.putString(app.getString(R.string.optionRepeats), "none")
				.putString(app.getString(R.string.optionWindow), "3")
				.putBoolean(app.getString(R.string.optionRandom), true).commit();
		assertTrue(settings.reload(app));
		// Values outside the allowed sets fall back: variants 5 becomes 6, repeats "none" becomes
		// 1 and window 3 becomes 5. The random flag is taken as stored, and a later allowed
		// variant count of 4 is kept.
		assertEquals(6, settings.getVariants());
		assertEquals(1, settings.getRepeats());
		assertEquals(5, settings.getWindowSize());
		assertTrue(settings.isRandomOrder());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.optionVariants), "4")
				.commit();
		assertTrue(settings.reload(app));
		assertEquals(4, settings.getVariants());
	}

	@Test
	public void romajiTurnsIntoKanaByLongestMatch() {
		// An apostrophe closes n before y, while plain "konya" reads にゃ. A doubled consonant as in
		// kitte gives っ, and a dash in katakana gives ー. An unknown letter such as x is kept as it
		// is, and empty input gives null.
		assertEquals("きょうと", RomajiConverter.toHiragana("kyouto"));
		assertEquals("こんや", RomajiConverter.toHiragana("kon'ya"));
		assertEquals("こにゃ", RomajiConverter.toHiragana("konya"));
		assertEquals("こんにちわ", RomajiConverter.toHiragana("konnichiwa"));
		assertEquals("きって", RomajiConverter.toHiragana("kitte"));
		assertEquals("ラーメン", RomajiConverter.toKatakana("ra-men"));
		assertEquals("xみ", RomajiConverter.toHiragana("xmi"));
		assertNull(RomajiConverter.toHiragana(""));
	}
}
