/*
 * Lists the word groups of the test the manager has selected as current, with a search box that
 * filters the list as the user types. Each onStart takes a fresh TestManager reference, builds a
 * CardsAdapter from the test's sections, restores the scroll position and reapplies the text
 * already in the search box. onStop records the scroll position and closes the manager. A tap
 * opens a CardDialog for the card, and the context menu's skip item marks cards as learned and
 * then finishes the manager's session.
 */
package com.brivonor.jvocab.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

import com.brivonor.jvocab.R;
import com.brivonor.jvocab.adapters.CardsAdapter;
import com.brivonor.jvocab.dialogs.CardDialog;
import com.brivonor.jvocab.model.TestManager;
import com.brivonor.jvocab.model.VocabTest;
import com.brivonor.jvocab.model.WordGroup;
import com.brivonor.jvocab.romaji.MarkupFormatter;

/*
 * Activity - Cards List
 */
public class JVCards extends FragmentActivity implements AdapterView.OnItemClickListener, 
		TextWatcher {
	/**
	 * Bundle keys for the scroll state. onCreate reads them and onSaveInstanceState writes them
	 * under the same names.
	 */
	private final String positionKey = "position";
	private final String offsetKey = "offset";
	/**
	 * First visible row and that row's pixel offset from the top of the list. onStop captures them
	 * and onStart restores them with setSelectionFromTop.
	 */
	private int listPosition = 0;
	private int listOffset = 0;
	/**
	 * Rebuilt in each onStart. It stays set after onStop, while manager is nulled there.
	 */
	private CardsAdapter adapter;
	private TestManager manager;
	
	/* Private Methods */
	private void skipCard(int index) {
		// manager is null before the first onStart and after every onStop, so a skip in that
		// window does nothing.
		if((adapter == null) || (manager == null))
			return;
		
		// index is a row in the shown list, which may be filtered, but resetUpTo walks the full
		// list up to that same object. For example, if the filter shows only cards 5 and 9,
		// skipping row 1 marks cards 1 through 9.
		WordGroup selected = adapter.getCard(index);
		adapter.resetUpTo(selected);
		// Runs even when getCard returned null and resetUpTo marked nothing.
		manager.finishSession();
	}
	
	/* Public Methods */
	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(item == null)
			return super.onContextItemSelected(item);
			
		// The cast relies on the menu coming from the ListView registered in onCreate.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if(menuInfo == null)
			return super.onContextItemSelected(item);
		
		// Only the skip item is handled here; any other id goes to the superclass.
		switch(item.getItemId()) {
			case R.id.skip:
				skipCard(menuInfo.position);
				return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	/* Protected Methods (Activity) */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cards);
		
		// Registering the list makes a long press call onCreateContextMenu with the row's
		// position.
		ListView lv = (ListView) findViewById(R.id.list);
		if(lv != null)
			registerForContextMenu(lv);
		
		EditText et = (EditText) findViewById(R.id.search);
		if(et != null)
			et.addTextChangedListener(this);
		
		// On re-creation the saved scroll state replaces the zero defaults. It is applied later,
		// in onStart.
		if(savedInstanceState != null) {
			listPosition = savedInstanceState.getInt(positionKey);
			listOffset = savedInstanceState.getInt(offsetKey);
		}
	}
	
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if((menu == null) || (menuInfo == null))
			return;
		
		MenuInflater inflater = getMenuInflater();
		if(inflater != null)
			inflater.inflate(R.menu.cards, menu);
		
		// The menu is already inflated at this point, so it still appears, without a header, when
		// no adapter exists yet.
		if(adapter == null)
			return;
		AdapterView.AdapterContextMenuInfo menuItem = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// The header uses a 1-based position, so row index 2 gives "3 : " followed by the
		// formatted first word.
		WordGroup current = adapter.getCard(menuItem.position);
		if(current != null)
			menu.setHeaderTitle(String.format("%d : %s", menuItem.position + 1, MarkupFormatter.format(this, current.getFirstWord(), false)));
	}

	@Override
	public void onItemClick(AdapterView av, View v, int index, long id) {
		if(av == null)
			return;

		Object object = av.getItemAtPosition(index);
		if(object == null)
			return;

		// The item comes from CardsAdapter.getItem. The dialog gets the group's own index rather
		// than the list position, so it stays correct under a filter.
		WordGroup wordGroup = (WordGroup) object;
		
		// Launch Word Definition Dialog Box
		CardDialog dialog = new CardDialog(wordGroup.getIndex());
		dialog.show(getSupportFragmentManager(), null);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		ListView lv = null;
		
		lv = (ListView) findViewById(R.id.list);
		if((lv == null) || (savedInstanceState == null))
			return;
		
		// Stores the values from the last onStop, or from onCreate, not the list's live scroll
		// position.
		savedInstanceState.putInt(positionKey, listPosition);
		savedInstanceState.putInt(offsetKey, listOffset);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ListView lv = null;
		EditText et = null;
		VocabTest test = null;
		// A manager reference is taken on each start and given back in onStop. The screen closes
		// when there is no manager or test.
		manager = TestManager.getInstance(this);
		if(manager == null) {
			finish();
			return;
		}
		
		test = manager.getCurrentTest();
		if(test == null) {
			finish();
			return;
		}
		
		lv = (ListView) findViewById(R.id.list);
		if(lv != null){
			adapter = new CardsAdapter(this, manager, test.getSections());
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(this);
			// Reapplies the position captured in onStop or restored in onCreate.
			lv.setSelectionFromTop(listPosition, listOffset);
		}
		
		// The new adapter starts with the full list, so the text still in the search box is
		// filtered again to match what the box shows.
		et = (EditText) findViewById(R.id.search);
		if((et != null) && (adapter != null)) {
			Filter filter = adapter.getFilter();
			if(filter != null)
				filter.filter(et.getText().toString());
		}
	}
	
	@Override
	protected void onStop() {
		ListView lv = (ListView) findViewById(R.id.list);
		if(lv != null) {
			listPosition = lv.getFirstVisiblePosition();
			View view = lv.getChildAt(0);
			// Row 12 scrolled up by 30 pixels gives position 12 and offset -30; an empty list
			// gives offset 0.
			listOffset = (view == null) ? (0) : (view.getTop());
		}
		
		if(manager != null) {
			// Nulled so that callbacks before the next onStart see no manager.
			manager.close();
			manager = null;
		}
		
		super.onStop();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Filter does its matching away from the UI thread and hands the result to
		// CardsFilter.publishResults.
		if(adapter != null) {
			Filter filter = adapter.getFilter();
			if(filter != null)
				filter.filter(s);
		}
	}
}
