/*
 * Adapter for the card list of one test. getView inflates cards_item rows, caches their child
 * views in a CardsViewHolder tag and fills in an icon, the numbered first word and a progress line
 * that depends on the manager's repeat setting. getFilter lazily creates a CardsFilter, which
 * swaps `cards` for a filtered list. resetUpTo marks groups as learned across the full list.
 */
package com.brivonor.jvocab.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivonor.jvocab.R;
import com.brivonor.jvocab.model.TestManager;
import com.brivonor.jvocab.model.WordGroup;
import com.brivonor.jvocab.romaji.MarkupFormatter;

import java.util.List;

/**
 * Lists word groups for one test. `cards` is the list shown and is replaced by the filter;
 * `unfiltered` keeps the full list from the first filter pass on.
 */
public class CardsAdapter extends BaseAdapter implements Filterable {
	private final Context context;
	private final TestManager manager;
	List<WordGroup> cards;
	List<WordGroup> unfiltered;
	/**
	 * Created on the first getFilter call and reused afterwards.
	 */
	private Filter filter;
	
	/* Public Methods */
	public CardsAdapter(Context c, TestManager s, List<WordGroup> wordGroups) {
		context = c;
		manager = s;
		cards = wordGroups;
	}
	
	public WordGroup getCard(int index) {
		// Out-of-range indexes give null, as does any index once a search with no matches has set
		// cards to null.
		if((cards == null) || (index < 0) || (index >= cards.size()))
			return null;
		
		return cards.get(index);
	}
	
	/*
	 * Skip Every Card Of The Unfiltered List Up To And Including The Selected One
	 */
	public void resetUpTo(WordGroup selected) {
		if(selected == null)
			return;
		
		// The full list is preferred so a skip also reaches cards hidden by the filter. Before any
		// filtering, cards is the full list.
		List<WordGroup> list = (unfiltered != null) ? (unfiltered) : (cards);
		if(list == null)
			return;
		
		// Marks every group up to and including selected, matched by identity. When selected is
		// not in the list, every group is marked.
		for(int i = 0; i < list.size(); i++) {
			WordGroup current = list.get(i);
			if(current != null)
				current.markAllLearned();
			
			if(current == selected)
				break;
		}
		
		// Redraws rows so their icons and stats show the new levels.
		notifyDataSetChanged();
	}
	
	/* Overridden Methods (BaseAdapter) */
	@Override
	public int getCount() { return (cards != null) ? (cards.size()) : (0); }

	@Override
	public Filter getFilter() {
		if(filter == null)
			filter = new CardsFilter(this);
		
		return filter;
	}
	
	@Override
	public Object getItem(int index) { return getCard(index); }

	@Override
	public long getItemId(int index) { return index; }

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		View view = null;
		CardsViewHolder holder = null;
		WordGroup current = null;
		// One repeat is used when there is no manager.
		int repeats = 1;
				
		// New rows are inflated and their child views cached in the holder. Recycled rows take the
		// holder from their tag.
		if(convertView == null) {
			if(context == null)
				return view;
			
			holder = new CardsViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(inflater == null)
				return view;
			view = inflater.inflate(R.layout.cards_item, parent, false);
			
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.stat = (TextView) view.findViewById(R.id.stat);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (CardsViewHolder) view.getTag();
			if(holder == null)
				return null;
		}
		
		current = getCard(index);
		if(current == null)
			return null;

		if(manager != null)
			repeats = manager.getRepeats();
		
		if(holder.icon != null) {
			// Later checks override earlier ones: passed beats error, error beats progress, and
			// progress beats none. A group with wrong answers that has every pair at the repeat
			// level shows passed.
			int icon = (current.sumCappedLevels(false,repeats) > 0) ? (R.drawable.icon_progress) : (R.drawable.icon_none);
			icon = (current.sumWrongCounts(false) > 0) ? (R.drawable.icon_error) : (icon);
			icon = (current.allAtLeastLevel(repeats)) ? (R.drawable.icon_passed) : (icon);
			holder.icon.setImageResource(icon);
		}
		
		if(holder.name != null)
			holder.name.setText(MarkupFormatter.format(context, String.format("%d: %s", 
					current.getSequence(), current.getFirstWord()),false));
		
		// Shows the capped level sum over the scaled pair count, with the percentage rounded to
		// whole numbers, for example "6 / 10 (60 %)".
		if(holder.stat != null)
			holder.stat.setText(String.format("%d / %d (%.0f %%)", 
					current.sumCappedLevels(false,repeats),
					current.countPairsScaled(repeats),
					current.percentCorrect(repeats)));
		
		
		return view;
	}

}
