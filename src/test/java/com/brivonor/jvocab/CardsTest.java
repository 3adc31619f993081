/*
 * Exercises the lesson statistics dialog opened by a long press on the main list, the card list it
 * leads to, and the styled word text shown there. answerOnceRightOnceWrong writes progress through
 * TestManager before the main screen starts, so the dialog reads saved figures. The helpers press
 * rows and dialog buttons and then pump the main looper so posted work runs. The card list test
 * clears the singleton partway to check that a Skip is read back from the database.
 */
package com.brivonor.jvocab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivonor.jvocab.activities.JVCards;
import com.brivonor.jvocab.activities.JVMain;
import com.brivonor.jvocab.model.StudySession;
import com.brivonor.jvocab.model.TestManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 5, 6 and 11: lesson statistics, the card list and the word markup it shows. */
public class CardsTest extends AppTest {
	/** One right and one wrong answer in the first lesson, saved as leaving a quiz saves them. */
	private void answerOnceRightOnceWrong() {
		// Works through the manager as a quiz would: select the lesson, start a session, answer
		// one card with its own question code and the next with -1. It then ends the session and
		// closes the manager so both answers are stored.
		TestManager manager = TestManager.getInstance(app);
		manager.selectTest(app, "EVERYDAY");
		StudySession session = manager.getSession(false);
		session.nextCard();
		session.answer(session.getCurrent().getQuestionCode());
		session.nextCard();
		session.answer(-1);
		manager.endSession();
		manager.close();
	}

	private static Dialog longPressRow(ListView list, int row) {
		// Calls the long-click listener by hand, passing the row as both position and id, and
		// returns whichever dialog opened last.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
		idle(0);
		return ShadowDialog.getLatestDialog();
	}

	private static void click(Dialog dialog, int button) {
		dialog.findViewById(button).performClick();
		idle(0);
	}

	/**
	 * Waits on the visible count rather than a callback, so a search that never reaches the
	 * expected count fails only after about 5 seconds of polling.
	 */
	private static void search(JVCards cards, String text, int expected) throws InterruptedException {
		((EditText) cards.findViewById(R.id.search)).setText(text);
		// The filter runs on a worker thread and publishes on the main thread.
		for (int i = 0; (i < 500) && (list(cards).getCount() != expected); i++) {
			Thread.sleep(10);
			idle(0);
		}
		assertEquals(expected, list(cards).getCount());
	}

	private ActivityController<JVCards> openCards(ActivityController<JVMain> main) {
		// Long press on the first lesson, then its Cards button; open then picks up the intent
		// that button started.
		click(longPressRow(list(main.get()), 0), R.id.cards);
		return open(main, JVCards.class);
	}

	@Test
	public void statisticsShowFiguresAndLeadToResetAndCards() {
		answerOnceRightOnceWrong();
		ActivityController<JVMain> main = launchMain();
		ListView list = list(main.get());
		Dialog stats = longPressRow(list, 0);
		assertEquals("Everyday words", shadowOf(stats).getTitle().toString());
		TextView learned = stats.findViewById(R.id.correct);
		// One learned card out of 360, drawn in the green colour.
		assertEquals("1 / 360", learned.getText().toString());
		assertEquals(app.getColor(R.color.color_green), learned.getCurrentTextColor());
		View content = stats.findViewById(android.R.id.content);
		assertEquals("1", text(content, R.id.incorrect));
		assertEquals("2", text(content, R.id.answers));
		// These figures agree with two answers stored at 250 ms each, the time RulesTest expects
		// for a quick answer. 500 ms is under 0.05 min, and 0.25 s is shown as 0.3 s.
		assertEquals("0.0 min", text(content, R.id.totalTime));
		assertEquals("0.3 s", text(content, R.id.averageTime));
		click(stats, R.id.cancel);
		assertFalse(stats.isShowing());

		// Reset asks for confirmation first. Accepting closes the statistics dialog, and the row's
		// percentage drops to 0.00 %.
		click(longPressRow(list, 0), R.id.reset);
		AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
		reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertFalse(stats.isShowing());
		assertEquals("0.00 %", text(list.getChildAt(0), R.id.percent));
	}

	@Test
	public void cardListSearchesOpensCardsAndSkips() throws Exception {
		ActivityController<JVMain> main = launchMain();
		JVCards cards = openCards(main).get();
		ListView list = list(cards);
		// The first lesson shows 12 cards; the first reads 0 of 30 and carries no progress icon.
		assertEquals(12, list.getCount());
		assertEquals("1: 水", text(list.getChildAt(0), R.id.name));
		assertEquals("0 / 30 (0 %)", text(list.getChildAt(0), R.id.stat));
		assertEquals(R.drawable.icon_none, icon(list.getChildAt(0)));

		// Romaji "mizu" narrows the list to the 水 card. The empty queries check that all 12 come
		// back, including after a search that matches nothing.
		search(cards, "mizu", 1);
		assertEquals("1: 水", text(list.getChildAt(0), R.id.name));
		search(cards, "", 12);
		search(cards, "nothing like it", 0);
		search(cards, "", 12);

		// Tapping a card opens a dialog whose answer lists its words one per line.
		tapRow(list, 0);
		assertEquals("水\nみず\nwater", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.answer)).getText()
				.toString());

		// Opens the context menu on the third card and picks its first entry, the Skip. Every card
		// up to and including it gets the passed icon, and the third reads 30 / 30.
		list.showContextMenuForChild(list.getChildAt(2));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		menu.getListView().performItemClick(null, 0, 0);
		idle(0);
		for (int row = 0; row < 4; row++)
			assertEquals(row < 3 ? R.drawable.icon_passed : R.drawable.icon_none, icon(list.getChildAt(row)));
		assertEquals("30 / 30 (100 %)", text(list.getChildAt(2), R.id.stat));

		// With the singleton cleared, a fresh main screen and card list still show the third card
		// passed and the fourth not, so the skip came from the database.
		restartApp();
		list = list(openCards(launchMain()).get());
		assertEquals(R.drawable.icon_passed, icon(list.getChildAt(2)));
		assertEquals(R.drawable.icon_none, icon(list.getChildAt(3)));
	}

	private static Spanned name(ListView list, int row) {
		// Builds the row view anew through the adapter instead of reading a laid-out child, so any
		// position can be checked.
		return (Spanned) ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.name)).getText();
	}

	@Test
	public void cardsShowMarkupColoursStylesAndOkurigana() {
		ListView list = list(openCards(launchMain()).get());
		// Only the first span of each kind is checked: the underline on べ and the colour for row
		// 1, bold for row 3 and italic for row 10.
		Spanned eat = name(list, 1);
		assertEquals("2: 食べる", eat.toString());
		UnderlineSpan[] underline = eat.getSpans(0, eat.length(), UnderlineSpan.class);
		assertEquals("べ", eat.subSequence(eat.getSpanStart(underline[0]), eat.getSpanEnd(underline[0])).toString());
		ForegroundColorSpan[] colour = eat.getSpans(0, eat.length(), ForegroundColorSpan.class);
		assertEquals(app.getColor(R.color.color_2), colour[0].getForegroundColor());
		Spanned house = name(list, 3);
		assertEquals(android.graphics.Typeface.BOLD, house.getSpans(0, house.length(), StyleSpan.class)[0].getStyle());
		Spanned window = name(list, 10);
		assertEquals(android.graphics.Typeface.ITALIC, window.getSpans(0, window.length(), StyleSpan.class)[0].getStyle());
	}
}
