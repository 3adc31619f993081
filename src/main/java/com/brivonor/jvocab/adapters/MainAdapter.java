/*
 * Adapter for the lesson list. It shows one main_item row per VocabTest, with child views cached
 * in a MainViewHolder tag. Icon, percentage and learned count are computed from the test using the
 * manager's repeat setting, or 1 without a manager. An empty description or a zero total hides its
 * view.
 */
package com.brivonor.jvocab.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivonor.jvocab.R;
import com.brivonor.jvocab.model.TestManager;
import com.brivonor.jvocab.model.VocabTest;

import java.util.List;

public class MainAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * The list the caller passed in. Changes to it show only after notifyDataSetChanged.
	 */
	private final List<VocabTest> lessons;
	private final TestManager manager;
	
	/* Public Methods */
	public MainAdapter(Context c, TestManager s, List<VocabTest> l) {
		context = c;
		manager = s;
		lessons = l;
	}
	
	public VocabTest getLesson(int index) {
		// Out-of-range indexes give null, and getView then returns null for the row.
		if((lessons == null) || (index < 0) || (index >= lessons.size()))
			return null;
		
		return lessons.get(index);
	}
	
	/* Overridden Methods (List Adapter) */
	@Override
	public int getCount() { return (lessons != null) ? (lessons.size()) : (0); }

	@Override
	public Object getItem(int index) { return getLesson(index); }

	@Override
	public long getItemId(int index) { return index; }

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		View view = null;
		MainViewHolder holder = null;
		VocabTest current = null;
		// One repeat is used when there is no manager.
		int repeats = 1;
				
		// Inflates a new row and caches its five child views. Recycled rows reuse the holder from
		// their tag.
		if(convertView == null) {
			if(context == null)
				return view;
			
			holder = new MainViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(inflater == null)
				return view;
			view = inflater.inflate(R.layout.main_item, parent, false);
			
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.description = (TextView) view.findViewById(R.id.description);
			holder.stat = (TextView) view.findViewById(R.id.stat);
			holder.percent = (TextView) view.findViewById(R.id.percent);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (MainViewHolder) view.getTag();
			if(holder == null)
				return null;
		}
		
		current = getLesson(index);
		if(current == null)
			return null;

		if(manager != null)
			repeats = manager.getRepeats();
		
		if(holder.icon != null) {
			// Above 0 percent shows progress and 100 or more shows passed, so 0.5 shows progress
			// and 100.0 shows passed.
			int icon = (current.percentLearned(repeats) > 0) ? (R.drawable.icon_progress) : (R.drawable.icon_none);
			icon = (current.percentLearned(repeats) >= 100) ? (R.drawable.icon_passed) : (icon);
			holder.icon.setImageResource(icon);
		}
		
		if(holder.name != null)
			holder.name.setText(current.getName());
		
		if(holder.description != null) {
			String desc = current.getDescription();
			// Reused rows may have hidden this view earlier, so both branches set the visibility
			// explicitly.
			if((desc == null) || desc.equals("")) {
				holder.description.setVisibility(View.GONE);
			} else {
				holder.description.setVisibility(View.VISIBLE);
				holder.description.setText(desc);
			}
		}
		
		// Two decimals, for example "37.50 %".
		if(holder.percent != null)
			holder.percent.setText(String.format("%.2f %%", current.percentLearned(repeats)));
		
		if(holder.stat != null) {
			// Hidden when the total is zero or less. Otherwise it shows the learned count
			// over that total, e.g. "15 / 40". Only the total depends on the repeats setting.
			if((current.scaleTotal(repeats) > 0)) {
				holder.stat.setText(String.format("%d / %d", current.getLearnedCount(), current.scaleTotal(repeats)));
				// Set to visible again because a recycled row may have been hidden earlier.
				holder.stat.setVisibility(View.VISIBLE);
			} else {
				holder.stat.setVisibility(View.GONE);
			}
		}
		
		return view;
	}
}
