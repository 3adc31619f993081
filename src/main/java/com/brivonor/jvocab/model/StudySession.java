package com.brivonor.jvocab.model;

import android.os.SystemClock;

import com.brivonor.jvocab.romaji.NonRepeatingRandom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Orders WordGroups for the pending list; it implements Comparator so the constructor can pass
 * itself to Collections.sort.
 */
public class StudySession implements Comparator<WordGroup> {

	private WordPair current;
	private final List<WordGroup> activeItems;
	private final Set<WordGroup> exhausted;
	private final NonRepeatingRandom random;
	private final NonRepeatingRandom insertRandom;
	private final List<Integer> candidates;

	private final List<WordGroup> pending = new LinkedList<WordGroup>();

	private final List<WordPair> history;

	/**
	 * Zero means the timer is paused; a running timer holds the SystemClock.elapsedRealtime()
	 * value at which it was resumed.
	 */
	private long timerStart = 0L;

	private long elapsedMs = 0L;

	private boolean answered = false;
	private WordPair lastAnswered;
	private boolean lastCorrect;

	private final TestManager manager;
	private final Set<WordGroup> tried;

	private long totalTime;
	private int correctCount;
	private int wrongCount;
	private final Set<String> usedKeys;
	private final Set<String> usedValues;

	/**
	 * Items with progress come first, then ascending sequence; an item with progress and sequence
	 * 9 sorts before one without progress and sequence 1.
	 */
	public int compareItems(WordGroup a1, WordGroup a2) {

		// show cards with progress first
		int c1 = a1.hasProgress() ? 0 : 1;
		int c2 = a2.hasProgress() ? 0 : 1;
		if (c1 > c2)
			return 1;
		if (c1 < c2)
			return -1;

		// then sort by sequence
		c1 = a1.getSequence();
		c2 = a2.getSequence();
		if (c1 > c2)
			return 1;
		if (c1 < c2)
			return -1;
		return 0;
	}

	/**
	 * Returns the first history entry with the given question code, or null when none matches.
	 */
	protected WordPair findInHistory(long itemCode) {
		for (WordPair w : history)
			if (w != null && w.getQuestionCode() == itemCode)
				return w;
		return null;
	}

	// counts the active items whose pair at the given position has a question
	// and an answer not used by an earlier item
	private int countUniqueAt(int which) {
		WordPair pair;
		usedKeys.clear();
		usedValues.clear();
		for (WordGroup item : activeItems) {
			if (item == null)
				continue;
			pair = item.getPair(which);
			if (pair == null || pair.getQuestion() == null
					|| pair.getAnswer() == null)
				continue;
			if (!usedKeys.contains(pair.getQuestion())
					&& !usedValues.contains(pair.getAnswer())) {
				usedKeys.add(pair.getQuestion());
				usedValues.add(pair.getAnswer());
			}
		}
		// A pair is counted only if neither its question nor its answer was seen before; pairs
		// (A,x), (B,x), (C,y) give 2.
		return usedKeys.size();
	}

	/**
	 * An answer is right if its code is the current question's code, or if the history pair with
	 * that code has the same question text, or else the same answer text, as the current pair.
	 */
	private boolean matchesCurrent(long itemCode) {
		if (current == null)
			return false;
		if (current.getQuestionCode() == itemCode)
			return true;
		WordPair history = findInHistory(itemCode);
		if (history != null)
			if (history.getQuestion() != null
					&& current.getQuestion() != null
					&& history.getQuestion().equals(current.getQuestion()))
				return true;
			else if (history.getAnswer() != null && current.getAnswer() != null
					&& history.getAnswer().equals(current.getAnswer()))
				return true;
		return false;
	}

	/**
	 * Adds one distractor taken from the same pair position as the current card; returns false
	 * once every active item has been tried.
	 */
	private boolean addDistractor() {
		WordPair history;
		boolean dup;

		// The loop ends only when every active item is in tried, so tried must hold active items
		// only.
		while (tried.size() < activeItems.size()) {
			int which = NonRepeatingRandom.randomBelow(activeItems.size());
			WordGroup item = activeItems.get(which);
			if (tried.contains(item))
				continue;

			WordPair tested = item.getPair(current.getPosition());
			// The item is marked tried before its pair is checked, so each item is tested at most
			// once per card.
			tried.add(item);
			if (tested == null || tested.getQuestion() == null
					|| tested.getAnswer() == null)
				continue;

			// The current pair is compared directly because it joins history only after all
			// distractors are added.
			if (current.getQuestion() != null && current.getAnswer() != null) {
				if (current.getQuestion().equals(tested.getQuestion())
						|| current.getAnswer().equals(tested.getAnswer()))
					continue;
			}
			dup = false;
			for (Iterator<WordPair> i = this.history.iterator(); i.hasNext();) {
				history = i.next();
				if (history.getQuestion() == null
						|| history.getAnswer() == null)
					continue;
				if (history.getQuestion().equals(tested.getQuestion())
						|| history.getAnswer().equals(tested.getAnswer())) {
					dup = true;
					break;
				}
			}
			if (dup)
				continue;

			// Only pairs with a question and an answer that differ from the current pair and from
			// all earlier distractors get here.
			this.history.add(tested);
			return true;
		}
		return false;
	}

	/**
	 * Takes the next WordGroup from the pending list: the first one, or a
	 * random one when the first has no progress and random order is enabled.
	 * The item is removed from the pending list.
	 * 
	 * @return the selected WordGroup, or null if the list is empty
	 */
	private WordGroup pickNext() {
		if (pending.isEmpty())
			return null;

		int index = 0;
		WordGroup next = pending.get(0);

		// Random selection applies only when the first item has no progress
		if (!next.hasProgress() && manager != null && manager.isRandomOrder()) {
			// Pending is sorted progress-first, so if the head has no progress none do, and a
			// random pick never passes over an item with progress.
			index = NonRepeatingRandom.randomBelow(pending.size());
			next = pending.get(index);
		}

		pending.remove(index);
		return next;
	}

	/**
	 * The caller's list is copied before sorting, so it is left unchanged; the TreeSets use the
	 * natural ordering of WordGroup.
	 */
	public StudySession(TestManager manager, List<WordGroup> pending) {
		answered = false;
		lastAnswered = null;
		current = null;
		elapsedMs = 0L;

		activeItems = new ArrayList<WordGroup>();
		exhausted = new TreeSet<WordGroup>();
		tried = new TreeSet<WordGroup>();
		history = new ArrayList<WordPair>();

		random = new NonRepeatingRandom();
		insertRandom = new NonRepeatingRandom();
		candidates = new ArrayList<Integer>();

		usedKeys = new TreeSet<String>();
		usedValues = new TreeSet<String>();

		this.manager = manager;

		if (pending != null) {
			this.pending.addAll(pending);
			Collections.sort(this.pending, this);
		}
	}

	/**
	 * Prepares the next card and returns true when history holds it; returns false when there is
	 * no manager, or when pending is empty and every active item is exhausted.
	 */
	public boolean nextCard() {
		WordPair pair;
		WordGroup item;
		int choice;
		boolean found;

		current = null;
		elapsedMs = 0L;
		answered = false;

		if (manager == null)
			return false;

		// tried is reset here and later gets the question's own item, so addDistractor never draws
		// from that item.
		history.clear();
		tried.clear();
		resumeTimer();

		// loop until 1) next item found, or 2) session completed
		while (pending.size() > 0 || activeItems.size() > 0) {

			// cycle: add new items as long as we have both space and new items
			while (pending.size() > 0
					&& (activeItems.size() < manager.getWindowSize() ||
					// if there are no available items, we append another word
					// regardless of limit
					exhausted.size() >= activeItems.size())) {
				// pickNext removes the item from pending, so an item skipped below is dropped for
				// the rest of the session.
				item = pickNext();
				if (item != null) {
					// skip items that already reached the repeats level
					// while more items remain than the limit allows
					if (pending.size() + activeItems.size()
							> manager.getWindowSize()
							&& item.allAtLeastLevel(manager.getRepeats()))
						continue;
					activeItems.add(item);
					// A newly added item makes the previously exhausted items eligible again.
					exhausted.clear();
				}
			}

			// when all items are finished, end the practice
			if (pending.size() < 1 && exhausted.size() >= activeItems.size())
				return false;

			// choose a random word from the active batch
			choice = random.nextUniqueHalf(activeItems.size());

			// take the next item from active list
			item = activeItems.get(choice);
			// drop empty entries
			if (item == null) {
				activeItems.remove(choice);
				continue;
			}

			// skip items already marked as exhausted
			if (exhausted.contains(item))
				continue;

			// collect the indexes of all pairs of the item
			candidates.clear();
			for (int i = 0; i < item.countPairs(false); i++)
				candidates.add(i);

			// take one random pair so we ensure different pairs are asked
			found = true;
			while (candidates.size() > 0) {
				int i = NonRepeatingRandom.randomBelow(candidates.size());
				pair = item.getPair(candidates.get(i));
				candidates.remove(i);
				if (pair == null)
					continue;

				// skip pairs whose level already reached the repeats setting
				if (pair.getLevel() >= manager.getRepeats())
					continue;

				// While items are still pending, a pair is asked only if at least getVariants() items
				// have distinct pairs at its position, so enough distractors exist; otherwise the
				// item is kept and marked exhausted.
				if (pending.size() > 0 && countUniqueAt(pair.getPosition())
						< manager.getVariants()) {
					found = false;
					continue;
				}

				current = pair;
				found = false;
				break;
			}

			// found stays true only if every pair was null or had reached the repeats level;
			// such an item is dropped while items are pending, and marked exhausted once pending
			// is empty.
			if (current == null) {
				if (found && pending.size() > 0) {
					activeItems.remove(choice);
				} else {
					// otherwise mark it as tried
					exhausted.add(item);
				}
				continue;
			}

			// keep track of items which are selected
			tried.add(item);

			// found an item, continue execution
			break;
		}

		// if we get here, it means we have picked an item, and must return it
		// push additional paired items into our history list
		if (current != null) {
			// additional words needed
			for (int i = 0; i < manager.getVariants() - 1; i++)
				if (!addDistractor())
					break;

			// total words = necessary_additional_words + 1 (original)
			// we insert the current word at a random position in the list
			// using the insert random generator
			history.add(insertRandom.nextUniqueHalf(history.size() + 1),
					current);
			// current has just been inserted at a random index, so this is true; up to getVariants()
			// - 1 distractors surround it, fewer if addDistractor ran out.
			return history.size() > 0;
		}
		return false;
	}

	public WordPair getCurrent() {
		return current;
	}

	/**
	 * Scores the current card only once; returns false when there is no card or it is already
	 * answered.
	 */
	public boolean answer(long itemCode) {
		if (current == null || answered) {
			return false;
		}

		pauseTimer();
		// Time is clamped to 250..30000 ms: 100 ms counts as 250, 45000 ms counts as 30000.
		int time = (int) Math.min(Math.max(elapsedMs, 250L), 30000L);
		totalTime += time;

		lastAnswered = current;
		if (matchesCurrent(itemCode)) {
			current.setLevel(current.getLevel() + 1);
			lastCorrect = true;
			correctCount++;
		} else {
			current.setWrongCount(current.getWrongCount() + 1);
			lastCorrect = false;
			wrongCount++;
		}
		// The clamped time is added to the pair's time on both outcomes.
		current.setTime(time + current.getTime());
		current.setChanged(true);
		answered = true;
		return true;
	}

	public WordPair getLastAnswered() {
		return lastAnswered;
	}

	@Override
	public int compare(WordGroup lhs, WordGroup rhs) {
		return compareItems(lhs, rhs);
	}

	public boolean isLastCorrect() {
		return lastCorrect;
	}

	public List<WordPair> getHistory() {
		return history;
	}

	public boolean isAnswered() {
		return answered;
	}

	/**
	 * Calling it again while paused has no effect, so elapsed time is never counted twice.
	 */
	public void pauseTimer() {
		if (timerStart > 0) {
			elapsedMs += SystemClock.elapsedRealtime() - timerStart;
			timerStart = 0;
		}
	}

	public void resumeTimer() {
		if (timerStart <= 0)
			timerStart = SystemClock.elapsedRealtime();
	}

	public long getTotalTime() {
		return totalTime;
	}

	public long getAverageTime() {
		if (getTotalAnswered() < 1)
			return 0L;
		// Integer division; returns 0 before any answer to avoid dividing by zero.
		return totalTime / getTotalAnswered();
	}

	public int getTotalAnswered() {
		return correctCount + wrongCount;
	}

	public int getCorrectCount() {
		return correctCount;
	}

	public int getWrongCount() {
		return wrongCount;
	}
}
