package com.brivonor.jvocab.adapters;

import android.widget.Filter;

import com.brivonor.jvocab.model.WordGroup;
import com.brivonor.jvocab.romaji.RomajiConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * Filter For The Card List Of The Filterable Adapter
 */
final class CardsFilter extends Filter {
	/**
	 * Adapter whose lists this filter reads and replaces.
	 */
	final CardsAdapter adapter;

	/* Constructor */
	CardsFilter(CardsAdapter adapter) {
		super();
		this.adapter = adapter;
	}
	
	/*##### Override This Method To Perform Filtering On A Worker Thread #####*/
	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		// The first pass stores the adapter's list as the full list. Every later pass searches
		// that full list, not the previous result.
		FilterResults results = new FilterResults();
		
		// Keep The Unfiltered List If Not Stored Yet
		if(adapter.unfiltered == null)
			adapter.unfiltered = adapter.cards;
		
		// Set To Empty Strings If Null Constraint 
		String constraintString = (constraint != null) ? (constraint.toString()) : ("");
		
		// Trim & Convert To All Lowercase
		constraintString = constraintString.trim().toLowerCase();
		
		// Show Original List If:    Empty Constraint,      	Unfiltered List is Null,             Unfiltered List is Empty
		if((constraintString.length() == 0) || (adapter.unfiltered == null) || (adapter.unfiltered.size() == 0)) {
			// An empty query returns the full list, so clearing the search brings back every card.
			results.values = adapter.unfiltered;
			results.count = (adapter.unfiltered != null) ? (adapter.unfiltered.size()) : (0);
			return results;
		}
		
		// Convert Constraint Into Hiragana & Katakana
		String hira = RomajiConverter.toHiragana(constraintString);
		String kata = RomajiConverter.toKatakana(constraintString);
		
		// When both conversions give the same text, the second search would repeat the first, so
		// it is dropped.
		if((hira != null) && (kata != null) && hira.equals(kata))
			kata = null;
		
		// Iterate Through Each Word Group
		ArrayList<WordGroup> accepted = new ArrayList<WordGroup>();
		Iterator<WordGroup> iter = adapter.unfiltered.iterator();
		while(iter.hasNext()) {
			WordGroup current = iter.next();
			if(current == null)
				continue;
			
			String[] words = current.getWords();
			if(words == null)
				continue;
			
			boolean match = false;
	      	// Case-insensitive substring match against the query and its kana forms. The loop
	      	// stops at the first matching word.
	      	for(int i = 0; (!match) && (i < words.length); i++) {
	      		String word = words[i];
	      		if(word == null)
	      			continue;
	      		
	      		word = word.toLowerCase();
	      		if(word.indexOf(constraintString) >= 0)
	      			match = true;
	      		else if((hira != null) && (word.indexOf(hira) >= 0))
	      			match = true;
	      		else if((kata != null) && (word.indexOf(kata) >= 0))
	      			match = true;
	      	}
	      	
	      	if(match)
	      		accepted.add(current);
		}
		
		// Return Value & Count Of Filtered List 
		results.values = accepted;
		results.count = accepted.size();
		return results;
	}
	
	/*##### Override This Method To Publish The Results Of The Filtering #####*/
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		// With no matches the shown list becomes null, so getCount gives 0. The full list stays in
		// `unfiltered`.
		if((results == null) || (results.count <= 0)) {
			adapter.cards = null;
			adapter.notifyDataSetInvalidated();
		} else {
			adapter.cards = (List<WordGroup>) results.values;
			adapter.notifyDataSetChanged();
		}
	}
}
