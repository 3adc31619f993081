/*
 * Lesson menu that lists every VocabTest from the TestManager with its progress. Each onStart
 * takes a fresh manager, reloads progress, shows a toast summarising the last finished quiz
 * session, ends that session and then rebuilds the list adapter. A tap selects the test and either
 * offers a ResetDialog when the test is already complete or starts JVQuiz. A long press opens
 * StatsDialog, and the options menu opens options, an external web page or the about screen.
 * onStop saves the scroll position and closes the manager.
 */
package com.brivonor.jvocab.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivonor.jvocab.R;
import com.brivonor.jvocab.adapters.MainAdapter;
import com.brivonor.jvocab.dialogs.ResetDialog;
import com.brivonor.jvocab.dialogs.StatsDialog;
import com.brivonor.jvocab.model.StudySession;
import com.brivonor.jvocab.model.TestManager;
import com.brivonor.jvocab.model.VocabTest;
import com.brivonor.jvocab.romaji.Strings;

/*
 * Activity - Lesson Selection Menu
 */
public class JVMain extends FragmentActivity implements AdapterView.OnItemClickListener, 
		AdapterView.OnItemLongClickListener {
	/**
	 * Bundle keys for the scroll state, shared by onCreate and onSaveInstanceState.
	 */
	private final String positionKey = "position";
	private final String offsetKey = "offset";
	/**
	 * First visible row and its top offset. onStop captures them and onStart restores them.
	 */
	private int listPosition = 0;
	private int listOffset = 0;
	/**
	 * Replaced in each onStart. refresh works on whichever adapter is current.
	 */
	private MainAdapter lessonAdapter;
	private TestManager manager;

	/* Private Methods */
	/*
	 * Show Summary Statistics of Selected Quiz Session
	 */
	private void showQuizResult(StudySession result) {
		// No toast appears when the session has no answers, for example a quiz left before the
		// first answer.
		if((result == null) || (result.getTotalAnswered() < 1))
			return;
		
		LayoutInflater inflater = getLayoutInflater();
		if(inflater == null)
			return;
		
		// Custom toast layout; the text views below are filled from the session.
		View toast = inflater.inflate(R.layout.quiz_result, 
				(ViewGroup) findViewById(R.id.toast));
		if(toast == null)
			return;
		
		Toast t = new Toast(this);
		Resources r = getResources();
		TextView tv = null;
		
		tv = (TextView) toast.findViewById(R.id.correct);
		if (tv != null) {
			tv.setText(Integer.toString(result.getCorrectCount()));
			// A count gets a color only when it is above zero, so a 0 keeps the layout's own
			// color.
			if ((r != null) && (result.getCorrectCount() > 0))
				tv.setTextColor(r.getColor(R.color.color_green));
		}
		
		tv = (TextView) toast.findViewById(R.id.incorrect);
		if (tv != null) {
			tv.setText(Integer.toString(result.getWrongCount()));
			if ((r != null) && (result.getWrongCount() > 0))
				tv.setTextColor(r.getColor(R.color.color_red));
		}
		
		tv = (TextView) toast.findViewById(R.id.answers);
		if (tv != null) 
			tv.setText(Integer.toString(result.getTotalAnswered()));
		
		// Total time is shown in minutes and the average in seconds, each converted by Strings and
		// put into its format string.
		tv = (TextView) toast.findViewById(R.id.totalTime);
		if (tv != null)
			tv.setText(getString(R.string.fmtMin, 
					Strings.millisToMinutes(result.getTotalTime())));
		
		tv = (TextView) toast.findViewById(R.id.averageTime);
		if (tv != null)
			tv.setText(getString(R.string.fmtSec, 
					Strings.millisToSeconds(result.getAverageTime())));
		
		t.setView(toast);
		// Centered both ways with the long duration.
		t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
		t.setDuration(Toast.LENGTH_LONG);
		t.show();
	}
	
	/* Public Methods */
	/*
	 * Refresh List
	 */
	public void refresh() {
		// Redraws rows from the same test objects. It does nothing before the first onStart builds
		// the adapter.
		if(lessonAdapter != null)
			lessonAdapter.notifyDataSetChanged();
	}
	
	/* Protected Methods (Activity) */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Saved scroll state replaces the zero defaults and is applied in onStart.
		if(savedInstanceState != null) {
			listPosition = savedInstanceState.getInt(positionKey);
			listOffset = savedInstanceState.getInt(offsetKey);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (inflater != null)
			inflater.inflate(R.menu.main, menu);
		// Always true, so the inflated menu is shown.
		return true;
	}

	@Override
	public void onItemClick(AdapterView av, View v, int index, long id) {
		if(av == null)
			return;

		// Determine Vocab Test Selected
		Object object = av.getItemAtPosition(index);
		if(object == null)
			return;

		// The item is the VocabTest that MainAdapter.getLesson returns for the row.
		VocabTest test = (VocabTest) object;

		// Launch Quiz Activity on a Valid Test
		if ((manager != null) && (manager.selectTest(this, test.getId()))) {
			// selectTest must succeed first, so the quiz and the reset dialog both work on this
			// test as the current one. A test complete at the current repeat setting gets the
			// reset offer instead of a quiz.
			if(test.isComplete(manager.getRepeats()))
				new ResetDialog(true).show(getSupportFragmentManager(), null);
			else
				startActivity(new Intent(this, JVQuiz.class));
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView av, View v, int index, long id) {
		if(av == null)
			return false;
		
		Object object = av.getItemAtPosition(index);
		if(object == null)
			return false;
		
		VocabTest test = (VocabTest) object;
		
		// The dialog gets the test id. Returning true consumes the long press, so no click
		// follows.
		StatsDialog dialog = new StatsDialog(test.getId());
		dialog.show(getSupportFragmentManager(), null);
		
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Options, PDF download and about are handled; any other item goes to the superclass.
		switch(item.getItemId()) {
			case R.id.options:
				startActivity(new Intent(this, JVOptions.class));
				return true;
			case R.id.downloadPdf:
				// Opens a web page in whatever app handles ACTION_VIEW.
				startActivity(new Intent(Intent.ACTION_VIEW, 
					Uri.parse("http://www.studyapp.example#pdf")));
				return true;
			case R.id.about:
				startActivity(new Intent(this, JVAbout.class));
				return true;
		}
		
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		ListView lv = null;
		
		lv = (ListView) findViewById(R.id.list);
		if((lv == null) || (savedInstanceState == null))
			return;
		
		// Stores the values from the last onStop or onCreate, not the live list position.
		savedInstanceState.putInt(positionKey, listPosition);
		savedInstanceState.putInt(offsetKey, listOffset);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ListView lv = null;

		// A new manager reference on each start. Progress is reloaded before the list is built, so the rows
		// read current values.
		manager = TestManager.getInstance(this);
		if (manager != null)
			manager.reloadProgress(this);

		// Show Summary of Last Finished Quiz, If Applicable
		if((manager != null) && manager.hasActiveSession(true)) {
			// The summary is read before endSession is called on the manager.
			showQuizResult(manager.getSession(true));
			manager.endSession();
		}
		
		// Without a manager, no adapter or click listeners are set.
		if(manager == null)
			return;

		// Listeners are set before the adapter. The adapter is a new MainAdapter over getTests.
		lv = (ListView) findViewById(R.id.list);
		if(lv != null) {
			lv.setOnItemClickListener(this);
			lv.setOnItemLongClickListener(this);
			// The adapter is rebuilt on every start from the manager's tests.
			lessonAdapter = new MainAdapter(this, manager, manager.getTests());
			lv.setAdapter(lessonAdapter);
			// Reapplies the saved scroll position to the new adapter.
			lv.setSelectionFromTop(listPosition, listOffset);
		}
	}
	
	@Override
	protected void onStop() {
		ListView lv = (ListView) findViewById(R.id.list);
		if(lv != null) {
			listPosition = lv.getFirstVisiblePosition();
			View view = lv.getChildAt(0);
			// Position and offset of the first visible row; 0 when the list has no child views.
			listOffset = (view == null) ? (0) : (view.getTop());
		}
		
		if(manager != null) {
			// Nulled so that callbacks before the next onStart see no manager.
			manager.close();
			manager = null;
		}
		
		super.onStop();
	}
}
