/*
 * Writes lesson files into the jvocab folder of external storage before the main screen starts,
 * then checks how they are listed, named and studied. One test uses a CSV with # header lines and
 * an index.xml that points to a second CSV. Both appear after the two built-in lessons, and one
 * answer in each lands in its own table. The other test calls VocabTest.loadFromStorage directly
 * for a plain file in place of the folder, a file with no name, and two files sharing an id.
 */
package com.brivonor.jvocab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;

import com.brivonor.jvocab.activities.JVMain;
import com.brivonor.jvocab.activities.JVQuiz;
import com.brivonor.jvocab.model.VocabTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Job 10: lessons that the user puts in the jvocab folder of external storage. */
public class OwnLessonsTest extends AppTest {
	/**
	 * A header row and six words in braces markup, each with reading and meaning, separated by
	 * semicolons.
	 */
	private static final String ROWS = "Word;Reading;Meaning\n{見(る)|みる#o 3};みる;to see\n{行(く)|いく#o 3};いく;to go\n"
			+ "{来(る)|くる#o 3};くる;to come\n{書(く)|かく#o 3};かく;to write\n{読(む)|よむ#o 3};よむ;to read\n"
			+ "{話(す)|はなす#o 3};はなす;to speak\n";

	/**
	 * Creates parent folders as needed, so a file can go under words/, and overwrites any earlier
	 * file of that name.
	 */
	private static File write(String name, String text) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), "jvocab/" + name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	private static int row(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(((VocabTest) list.getItemAtPosition(i)).getName()))
				return i;
		// Storage lessons have no fixed position in the list, so rows are found by name.
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void csvLessonAndXmlIndexAreListedAndStudied() throws Exception {
		write("verbs.csv", "#name:My verbs\n#id:verbs\n#description:From my notebook\n#separator:;\n" + ROWS);
		write("index.xml", "<tests><test name=\"Colours\" id=\"colours\" path=\"words/colours.csv\" /></tests>");
		write("words/colours.csv", ROWS.replace("to ", "I "));
		ActivityController<JVMain> main = launchMain();
		ListView list = list(main.get());
		assertEquals(4, list.getCount());
		int verbs = row(list, "My verbs");
		assertTrue(verbs >= 2);
		// Storage ids get the sdcard_ prefix and are upper-cased, so verbs becomes sdcard_VERBS.
		// The same names are the tables that the sums read.
		assertEquals("sdcard_VERBS", ((VocabTest) list.getItemAtPosition(verbs)).getId());
		assertEquals("From my notebook", text(list.getChildAt(verbs), R.id.description));
		int colours = row(list, "Colours");
		assertEquals("sdcard_COLOURS", ((VocabTest) list.getItemAtPosition(colours)).getId());

		// For each lesson: open its quiz, tap the first button whatever it holds, wait 200 ms,
		// then go back, which saves the answer.
		for (int lesson : new int[] {verbs, colours}) {
			tapRow(list, lesson);
			ActivityController<JVQuiz> quiz = open(main, JVQuiz.class);
			Button first = quiz.get().findViewById(R.id.button1);
			assertTrue(first.getText().length() > 0);
			first.performClick();
			idle(200);
			back(quiz, main);
		}
		// Whether that tap was right or wrong, each table holds exactly one answer.
		assertEquals(1, sum("sdcard_VERBS", "CORRECT + INCORRECT"));
		assertEquals(1, sum("sdcard_COLOURS", "CORRECT + INCORRECT"));
	}

	@Test
	public void fileWithoutNameIsLeftOutAndFirstListedIdWins() throws Exception {
		// A plain file named jvocab standing where the folder should be makes loadFromStorage
		// return null.
		File plain = new File(Environment.getExternalStorageDirectory(), "jvocab");
		plain.createNewFile();
		assertNull(VocabTest.loadFromStorage("jvocab"));
		plain.delete();
		File folder = write("a.csv", "#name:First\n#id:same\n" + ROWS).getParentFile();
		write("b.csv", "#name:Second\n#id:same\n" + ROWS);
		// c.csv has no #name line, so it is left out. a.csv and b.csv share the id same, so only
		// one of them is kept.
		write("c.csv", "#id:nameless\n#description\n" + ROWS);
		List<?> lessons = VocabTest.loadFromStorage("jvocab");
		assertEquals(1, lessons.size());
		// File.list has no set order, so the expected name is worked out from it. For example,
		// a.csv,c.csv,b.csv becomes "a.csvb.csv", which starts with a, so First wins.
		String firstListed = String.join(",", folder.list()).replace("c.csv", "").replace(",", "");
		assertEquals(firstListed.startsWith("a") ? "First" : "Second", ((VocabTest) lessons.get(0)).getName());
	}
}
