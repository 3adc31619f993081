/*
 * Runs a multiple-choice vocabulary quiz screen. onStart gets the shared test manager and its
 * active session, then shows the current card in the question view and up to six answer buttons.
 * Tapping the content area flips every text between front and back. Tapping a button records the
 * answer with the session, tints that button, disables all buttons and posts this activity as a
 * delayed Runnable, so run then moves to the next card or finishes. showingBack survives
 * recreation through the saved bundle, while hasReading is built up from the shown texts and
 * controls the page indicator.
 */
package com.brivonor.jvocab.activities;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.brivonor.jvocab.R;
import com.brivonor.jvocab.model.StudySession;
import com.brivonor.jvocab.model.TestManager;
import com.brivonor.jvocab.model.WordGroup;
import com.brivonor.jvocab.model.WordPair;
import com.brivonor.jvocab.romaji.MarkupFormatter;
import com.brivonor.jvocab.romaji.Strings;

import java.util.List;

public class JVQuiz extends Activity implements OnClickListener, Runnable {
	private TestManager dataSource;
	private StudySession session;
	private boolean showingBack;
	private boolean hasReading;
	/**
	 * Pixel sizes read from dimension resources in onCreate; they stay 0 when resources are
	 * unavailable, which turns off size fitting.
	 */
	private float questionSize, questionSizeBigger, questionSizeBiggest;
	private float buttonSize, buttonSizeBigger, buttonSizeBiggest;

	private final String questionBackKey = "questionBack";
	/**
	 * Code-point thresholds: a text of 4 or fewer code points gets the biggest size, 5 to 15 gets
	 * the bigger size, and 16 or more gets the base size. For example, a 10-code-point answer
	 * falls in the middle band.
	 */
	public final int mediumLength = 15;
	public final int shortLength = 4;
	/**
	 * Milliseconds the green or red button stays visible before run loads the next card.
	 */
	public final int flashDelay = 200;
	/**
	 * History index i is shown on buttonIds[i], so history entries past the sixth get no button.
	 */
	private final int[] buttonIds = new int[] {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
			R.id.button6};
	private final Handler handler = new Handler();

	/**
	 * page1 is selected on the front side and page2 on the back. The pages container is made
	 * invisible, still holding its space, when no shown text has a reading.
	 */
	private void updatePages() {
		View v = findViewById(R.id.page1);
		if (v != null) {
			v.setSelected(!showingBack);
		}
		if ((v = findViewById(R.id.page2)) != null) {
			v.setSelected(showingBack);
		}
		if ((v = findViewById(R.id.pages)) != null) {
			v.setVisibility(hasReading ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Font size changes only when all three button sizes are positive; otherwise the button keeps
	 * its current size and only the text is set.
	 */
	private void setButtonText(Button button, CharSequence value) {
		if ((button == null) || (value == null)) {
			return;
		}

		if ((buttonSize > 0) && (buttonSizeBigger > 0) && (buttonSizeBiggest > 0)) {
			final int length = Strings.codePointLength(value.toString());
			if (length <= shortLength) {
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSizeBiggest);
			} else if (length <= mediumLength) {
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSizeBigger);
			} else {
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonSize);
			}
		}

		button.setText(value);
	}

	/**
	 * Uses the same length bands as setButtonText, but with the question sizes.
	 */
	private void setTextFitted(TextView text, CharSequence value) {
		if ((text == null) || (value == null)) {
			return;
		}

		if ((questionSize > 0) && (questionSizeBigger > 0) && (questionSizeBiggest > 0)) {
			final int length = Strings.codePointLength(value.toString());
			if (length <= shortLength) {
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, questionSizeBiggest);
			} else if (length <= mediumLength) {
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, questionSizeBigger);
			} else {
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, questionSize);
			}
		}

		text.setText(value);
	}

	/**
	 * Returns false when there is no manager, no session, no further card, no current card or an
	 * empty history, and callers then finish the activity. With answered false the same card is
	 * redrawn, as on a flip, unless it has no current card or it was already answered. showingBack
	 * and hasReading reset only when the card advances.
	 */
	private boolean loadNextQuestion(boolean answered) {
		if (dataSource == null) {
			return false;
		}

		if (session == null) {
			session = dataSource.getSession(false);
		}
		if (session == null) {
			return false;
		}

		// if question has been answered...
		WordPair pair = session.getCurrent();
		// Treats an already answered card as gone, so a restarted screen moves on instead of
		// showing a card that was already scored.
		if ((pair != null) && session.isAnswered()) {
			pair = null;
		}

		// ...move to next card
		if ((pair == null) || answered) {
			if (!session.nextCard()) {
				return false;
			}
			showingBack = false;
			hasReading = false;
		}

		// retrieve information about questions
		if ((pair = session.getCurrent()) == null) {
			return false;
		}

		// update question text
		TextView question = (TextView) findViewById(R.id.question);
		if (question != null) {
			CharSequence text = MarkupFormatter.format(this, pair.getQuestion(), showingBack);
			// OR-accumulates hasReading over the question and every answer, so one text with a
			// reading is enough to show the pages indicator.
			hasReading |= MarkupFormatter.hasReading(pair.getQuestion());
			setTextFitted(question, text);
		}

		// update buttons
		final List<WordPair> pairs = session.getHistory();
		if ((pairs == null) || (pairs.size() < 1)) {
			return false;
		}

		for (int i = 0; i < buttonIds.length; i++) {
			final Button button = (Button) findViewById(buttonIds[i]);
			if (button == null) {
				continue;
			}

			// Clears the green or red tint left by the previous answer.
			button.setBackgroundResource(R.drawable.button);
			pair = i < pairs.size() ? pairs.get(i) : null;
			if (pair == null) {
				button.setTag(null);
				button.setText("");
				button.setVisibility(View.GONE);
			} else {
				// The tag carries the question code that onClick passes to session.answer; empty
				// slots get a null tag, so clicks on them are ignored.
				button.setTag(Long.valueOf(pair.getQuestionCode()));
				button.setVisibility(View.VISIBLE);
				final CharSequence text = MarkupFormatter.format(this, pair.getAnswer(), showingBack);
				hasReading |= MarkupFormatter.hasReading(pair.getAnswer());
				setButtonText(button, text);
				button.setOnClickListener(this);
			}
		}

		findViewById(android.R.id.content).invalidate();
		setButtonsEnabled(true);
		return true;
	}

	/**
	 * Shows the last answered pair's group words joined with " - ", green if the last answer was
	 * correct and red if not. The view is hidden when there is no answered pair or the pair has no
	 * group.
	 */
	private void showAnswer() {
		// make sure we have data to work with
		if (session == null) {
			return;
		}

		final TextView answer = (TextView) findViewById(R.id.answer);
		if (answer == null) {
			return;
		}

		final WordPair pair = session.getLastAnswered();
		final WordGroup group;
		if ((pair == null) || ((group = pair.getGroup()) == null)) {
			answer.setVisibility(View.INVISIBLE);
			return;
		}

		final String text = group.joinWords(" - ");
		answer.setText(MarkupFormatter.format(null, text, showingBack));
		hasReading |= MarkupFormatter.hasReading(text);

		if (session.isLastCorrect()) {
			answer.setTextColor(getResources().getColor(R.color.color_green));
		} else {
			answer.setTextColor(getResources().getColor(R.color.color_red));
		}

		// show information about answer...
		answer.setVisibility(View.VISIBLE);
	}

	private void setButtonsEnabled(boolean value) {
		for (int id : buttonIds) {
			final Button button = (Button) findViewById(id);
			if (button != null) {
				button.setEnabled(value);
			}
		}
	}

	/**
	 * The content view toggles the side and redraws the same card; any other view is treated as an
	 * answer button and cast to Button.
	 */
	@Override
	public void onClick(View v) {
		if ((v == null) || (session == null)) {
			return;
		}

		if (v.getId() == android.R.id.content) {
			showingBack = !showingBack;
			loadNextQuestion(false);
			showAnswer();
			updatePages();
		} else {
			Button button = (Button) v;

			// make sure button's tag contains the answer's id
			final Object tag = v.getTag();
			if (tag == null) {
				return;
			}

			final long code = (Long) tag;

			// record answer
			if (!session.answer(code)) {
				return;
			}

			if (session.isLastCorrect()) {
				button.setBackgroundResource(R.drawable.button_green);
			} else {
				button.setBackgroundResource(R.drawable.button_red);
			}

			// disable all buttons until the next question loads
			setButtonsEnabled(false);
			handler.postDelayed(this, flashDelay);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quiz);

		// With no saved state, the quiz starts on the front side.
		this.showingBack = savedInstanceState != null && savedInstanceState.getBoolean(questionBackKey);

		final Resources res = getResources();
		if (res != null) {
			questionSize = res.getDimension(R.dimen.questionSize);
			questionSizeBigger = res.getDimension(R.dimen.questionSizeBigger);
			questionSizeBiggest = res.getDimension(R.dimen.questionSizeBiggest);
			buttonSize = res.getDimension(R.dimen.buttonSize);
			buttonSizeBigger = res.getDimension(R.dimen.buttonSizeBigger);
			buttonSizeBiggest = res.getDimension(R.dimen.buttonSizeBiggest);
		}
	}

	@Override
	protected void onPause() {
		if (dataSource != null) {
			dataSource.finishSession();
		}
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putBoolean(questionBackKey, showingBack);
		}
	}

	/**
	 * Order matters: get the manager, reload progress, require an active session, then load a
	 * card, which also sets session. If loading fails, the session is ended and finish is
	 * requested.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// get the test manager...
		dataSource = TestManager.getInstance(this);
		if (dataSource == null) {
			finish();
			return;
		}
		dataSource.reloadProgress(this);

		// load or create new quiz...
		if (!dataSource.hasActiveSession(false)) {
			finish();
			return;
		}

		// load first question...
		if (!loadNextQuestion(false)) {
			dataSource.endSession();
			finish();
		}

		if (session != null) {
			session.resumeTimer();
		}

		// setup event listeners
		View content = findViewById(android.R.id.content);
		if (content != null) {
			content.setOnClickListener(this);
		}
		showAnswer();
		updatePages();
	}

	/**
	 * Clearing dataSource makes a late run return early, and removing callbacks drops any pending
	 * flash.
	 */
	@Override
	protected void onStop() {
		if (dataSource != null) {
			dataSource.finishSession();
			dataSource.close();
			dataSource = null;
		}
		if (session != null) {
			session.pauseTimer();
		}

		handler.removeCallbacksAndMessages(null);
		super.onStop();
	}

	/**
	 * Advances only after a recorded answer and while the activity is started; it finishes the
	 * activity when no next card can be loaded.
	 */
	@Override
	public void run() {
		if ((dataSource == null) || (session == null) || !session.isAnswered()) {
			return;
		}

		if (!loadNextQuestion(true)) {
			finish();
		} else {
			showAnswer();
			updatePages();
		}
	}
}
