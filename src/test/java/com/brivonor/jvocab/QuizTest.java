/*
 * Plays the first lesson through the quiz screen and checks button colours, the shown answer, the
 * reading flip, the summary toast, progress kept after a restart and the dialog for a finished
 * lesson. session() fetches the live session through TestManager. answer() uses it to find the
 * visible button whose tag equals the current card's question code, or one whose tag differs.
 * Timing rides on the main looper: idle(200) lets the quiz move on after a tap, and longer idles
 * add answer time.
 */
package com.brivonor.jvocab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brivonor.jvocab.activities.JVMain;
import com.brivonor.jvocab.activities.JVQuiz;
import com.brivonor.jvocab.model.StudySession;
import com.brivonor.jvocab.model.TestManager;
import com.brivonor.jvocab.model.WordGroup;
import com.brivonor.jvocab.model.WordPair;
import com.brivonor.jvocab.romaji.MarkupFormatter;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3 and 4: the quiz, its summary, kept progress and a finished lesson. */
public class QuizTest extends AppTest {
	private StudySession session() {
		TestManager manager = TestManager.getInstance(app);
		// The manager is closed straight away; the returned session is still used afterwards to
		// read the current card.
		StudySession session = manager.getSession(true);
		manager.close();
		return session;
	}

	/** Taps the right answer, or a wrong one, and returns the button tapped. */
	private Button answer(JVQuiz quiz, boolean right) {
		long code = session().getCurrent().getQuestionCode();
		for (int id : BUTTONS) {
			Button button = quiz.findViewById(id);
			// Hidden buttons are skipped, since fewer variants leave some of them gone.
			if ((button.getVisibility() == View.VISIBLE) && (right == (code == (Long) button.getTag()))) {
				button.performClick();
				return button;
			}
		}
		throw new AssertionError("no such button");
	}

	private static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void quizColoursAnswersFlipsAndSavesOnLeaving() {
		ActivityController<JVMain> main = launchMain();
		tapRow(list(main.get()), 0);
		ActivityController<JVQuiz> controller = open(main, JVQuiz.class);
		JVQuiz quiz = controller.get();
		TextView question = quiz.findViewById(R.id.question);
		TextView answer = quiz.findViewById(R.id.answer);
		assertTrue(question.getText().length() > 0);
		assertEquals(View.INVISIBLE, answer.getVisibility());

		WordPair asked = session().getCurrent();
		Button right = answer(quiz, true);
		// Straight after the tap the button is green. After 200 ms a new card is showing, the
		// button has its plain background, and the previous card's words, joined with " - ", show
		// in green.
		assertEquals(R.drawable.button_green, background(right));
		idle(200);
		assertNotEquals(asked, session().getCurrent());
		assertEquals(R.drawable.button, background(right));
		assertEquals(View.VISIBLE, answer.getVisibility());
		assertEquals(app.getColor(R.color.color_green), answer.getCurrentTextColor());
		assertEquals(MarkupFormatter.format(null, asked.getGroup().joinWords(" - "), false).toString(),
				answer.getText().toString());

		// A wrong tap turns the button red, and the shown answer then appears in red.
		Button wrong = answer(quiz, false);
		assertEquals(R.drawable.button_red, background(wrong));
		idle(200);
		assertEquals(app.getColor(R.color.color_red), answer.getCurrentTextColor());

		// Answer right until a card with a reading shows, then flip it to the reading and back.
		while (quiz.findViewById(R.id.pages).getVisibility() != View.VISIBLE) {
			answer(quiz, true);
			idle(200);
		}
		String front = question.getText().toString();
		View content = quiz.findViewById(android.R.id.content);
		// A tap flips to page 2, which shows the question formatted with the reading flag; a
		// second tap returns to page 1 and the original text.
		content.performClick();
		assertTrue(quiz.findViewById(R.id.page2).isSelected());
		assertEquals(MarkupFormatter.format(quiz, session().getCurrent().getQuestion(), true).toString(),
				question.getText().toString());
		content.performClick();
		assertTrue(quiz.findViewById(R.id.page1).isSelected());
		assertEquals(front, question.getText().toString());

		// Pausing the quiz writes the answers, so the wrong count goes from 0 to 1. Correct is at
		// least 1 because the loop may have added more.
		assertEquals(0, sum("EVERYDAY", "INCORRECT"));
		controller.pause();
		assertEquals(1, sum("EVERYDAY", "INCORRECT"));
		assertTrue(sum("EVERYDAY", "CORRECT") >= 1);
	}

	@Test
	public void summaryShowsAndProgressIsKeptAfterRestart() throws Exception {
		ActivityController<JVMain> main = launchMain();
		tapRow(list(main.get()), 0);
		ActivityController<JVQuiz> quiz = open(main, JVQuiz.class);
		// Kept so the same card can be looked up after the restart.
		long rightCode = session().getCurrent().getQuestionCode();
		answer(quiz.get(), true);
		// The long wait falls between the two answers, so it supplies nearly all the time: about 6
		// s in total shows as 0.1 min, and about 3 s on average.
		idle(6000);
		answer(quiz.get(), false);
		idle(200);
		back(quiz, main);

		// Going back shows the summary as a toast with its own view.
		View toast = ShadowToast.getLatestToast().getView();
		assertEquals("1", text(toast, R.id.correct));
		assertEquals("1", text(toast, R.id.incorrect));
		assertEquals("2", text(toast, R.id.answers));
		assertEquals("0.1 min", text(toast, R.id.totalTime));
		assertEquals("3.0 s", text(toast, R.id.averageTime));
		View row = list(main.get()).getChildAt(0);
		String percent = text(row, R.id.percent);
		String stat = text(row, R.id.stat);
		assertNotEquals("0.00 %", percent);
		assertTrue(stat, stat.startsWith("1 / "));
		// The main screen is torn down and the singleton cleared, as in a new process. The
		// database keeps the rows, so the figures and the card's level of 1 come back from disk.
		main.pause().stop().destroy();

		restartApp();
		ActivityController<JVMain> again = launchMain();
		row = list(again.get()).getChildAt(0);
		assertEquals(percent, text(row, R.id.percent));
		assertEquals(stat, text(row, R.id.stat));
		tapRow(list(again.get()), 0);
		TestManager manager = TestManager.getInstance(app);
		assertEquals(1, manager.getCurrentTest().getByQuestionCode().get(rightCode).getLevel());
		manager.close();
	}

	@Test
	public void finishedLessonAsksBeforeResetting() {
		// Marks every card learned through the manager and saves it with endSession before any
		// screen starts.
		TestManager manager = TestManager.getInstance(app);
		manager.selectTest(app, "EVERYDAY");
		for (WordGroup group : manager.getCurrentTest().getSections())
			group.markAllLearned();
		manager.endSession();
		manager.close();

		ActivityController<JVMain> main = launchMain();
		ListView list = list(main.get());
		assertEquals("100.00 %", text(list.getChildAt(0), R.id.percent));
		tapRow(list, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A finished lesson asks before starting. The negative button keeps 100 % and starts no
		// quiz.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertTrue(!dialog.isShowing());
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		assertEquals("100.00 %", text(list.getChildAt(0), R.id.percent));

		tapRow(list, 0);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button clears every correct count to 0 and then opens the quiz.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("0.00 %", text(list.getChildAt(0), R.id.percent));
		assertEquals(0, sum("EVERYDAY", "CORRECT"));
		assertNotNull(open(main, JVQuiz.class).get().findViewById(R.id.question));
	}
}
