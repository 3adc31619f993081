/*
 * Drives a CardsAdapter built over three hand-made word groups directly through its filter, with
 * no activity, and reads back the cards it then shows. The search helper waits for the filter's
 * result callback before reading the adapter. The tests check romaji, case and space handling.
 * They also check that Skip under a search reaches cards the search hides.
 */
package com.brivonor.jvocab;

import static org.junit.Assert.assertEquals;

import com.brivonor.jvocab.adapters.CardsAdapter;
import com.brivonor.jvocab.model.WordGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/** The card search and Skip under a search. */
public class CardsFilterTest extends AppTest {
	/**
	 * Each group uses its index for all three number arguments. It also gets its own ArrayList,
	 * rather than the fixed-size view that Arrays.asList returns.
	 */
	private static WordGroup group(int index, String... words) {
		return WordGroup.createAllPairs(index, index, index, new ArrayList<>(Arrays.asList(words)));
	}

	/**
	 * Group 3 carries braces markup and a capitalised meaning, so a match on it shows that the
	 * search ignores case.
	 */
	private final List<WordGroup> groups = Arrays.asList(group(1, "パン", "bread"), group(2, "みず", "water"),
			group(3, "{水|すい}", "Water"));
	private final CardsAdapter adapter = new CardsAdapter(null, null, groups);

	/** Filters as the search box does and returns the cards shown then. */
	private List<WordGroup> search(String query) throws InterruptedException {
		// The latch drops when the filter reports its count. The loop sleeps and drains the main
		// looper up to 500 times, about a second, and falls through without failing if that never
		// happens.
		CountDownLatch published = new CountDownLatch(1);
		adapter.getFilter().filter(query, count -> published.countDown());
		for (int i = 0; (i < 500) && (published.getCount() > 0); i++) {
			Thread.sleep(2);
			idle(0);
		}
		List<WordGroup> shown = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			shown.add(adapter.getCard(i));
		return shown;
	}

	@Test
	public void searchMatchesRomajiAsKanaAndResetsOnEmptyQuery() throws Exception {
		// "pan" becomes パン, and " Mizu " is trimmed and lowercased to match みず. "wat" hits both
		// water meanings, and an empty query brings back all three, even after a search with no
		// match.
		assertEquals(groups.subList(0, 1), search("pan"));
		assertEquals(groups.subList(1, 2), search(" Mizu "));
		assertEquals(groups.subList(1, 3), search("wat"));
		assertEquals(groups, search(""));
		assertEquals(0, search("tea").size());
		assertEquals(groups, search(""));
	}

	@Test
	public void skipUnderASearchMarksEveryCardUpToTheChosenOne() throws Exception {
		assertEquals(1, search("mizu").size());
		// Card 0 of the filtered list is group 2. Resetting up to it also marks group 1, which the
		// search hides, and leaves group 3 untouched.
		adapter.resetUpTo(adapter.getCard(0));
		assertEquals(Integer.MAX_VALUE, groups.get(0).getPair(0).getLevel());
		assertEquals(Integer.MAX_VALUE, groups.get(1).getPair(0).getLevel());
		assertEquals(0, groups.get(2).getPair(0).getLevel());
	}
}
