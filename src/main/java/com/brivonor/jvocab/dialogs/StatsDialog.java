/*
 * Shows the statistics of one test, looked up by its string id, with reset, cards and cancel
 * buttons. onCreate fetches the test through TestManager and dismisses if it is not found.
 * onCreateView fills the learned, wrong, answers and time fields, showing a nonzero learned count
 * in green and a nonzero wrong count in red. Reset and cards both first make this test current
 * through selectTest. Reset then opens a ResetDialog in non-open mode, and cards starts the cards
 * activity. Every click ends by dismissing this dialog, and each TestManager use is followed by
 * close().
 */
package com.brivonor.jvocab.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brivonor.jvocab.R;
import com.brivonor.jvocab.activities.JVCards;
import com.brivonor.jvocab.model.TestManager;
import com.brivonor.jvocab.model.VocabTest;
import com.brivonor.jvocab.romaji.Strings;

public class StatsDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Id of the test to show; it is restored from the bundle when the fragment is recreated.
	 */
	private String testId;
	private VocabTest stats;
	private final String bundleKey = "id";
	
	public StatsDialog() {
		super();
	}
	
	public StatsDialog(String testId) {
		super();
		this.testId = testId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = null;
	
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.setCanceledOnTouchOutside(true);
			// The title is set only when the test was found.
			if (stats != null)
				dialog.setTitle(stats.getName());
		}
		
		result = inflater.inflate(R.layout.stats, null);
		
		if (result != null) {
			if (stats != null) {
				
				Resources res = getResources();

				TextView text = (TextView)result.findViewById(R.id.correct);
				if (text != null) {
					TestManager manager = TestManager.getInstance(getActivity());
					// Without a positive total for the repeats setting only the learned count shows,
					// e.g. "7". Otherwise both show, e.g. "7 / 20".
					if (manager == null || stats.scaleTotal(manager.getRepeats()) <= 0)
						text.setText(Integer.toString(stats.getLearnedCount()));
					else
						text.setText(String.format("%d / %d", stats.getLearnedCount(), stats.scaleTotal(manager.getRepeats()) ));
					// Any learned pair turns the count green; zero keeps the layout's colour.
					if (res != null && stats.getLearnedCount() > 0)
						text.setTextColor(res.getColor(R.color.color_green));
					if (manager != null)
						manager.close();
				}
				text = (TextView)result.findViewById(R.id.incorrect);
				if (text != null) {
					text.setText(Integer.toString(stats.getWrongCount()));
					if (res != null && stats.getWrongCount() > 0)
						text.setTextColor(res.getColor(R.color.color_red));
				}
				text = (TextView)result.findViewById(R.id.answers);
				if (text != null)
					text.setText(Integer.toString(stats.getTotalWeight()));
				text = (TextView)result.findViewById(R.id.totalTime);
				// The total time goes through a millisecond-to-minute conversion and is shown
				// with the fmtMin string.
				if (text != null)					
					text.setText(getString(R.string.fmtMin, 
							Strings.millisToMinutes(stats.getTotalTime()) ));
				// Average time is converted from milliseconds and shown with the fmtSec string.
				text = (TextView)result.findViewById(R.id.averageTime);
				if (text != null)
					text.setText(getString(R.string.fmtSec, 
							Strings.millisToSeconds(stats.getAverageTime()) ));
			}

			// Buttons are wired even when the test is missing, so the dialog can still be closed
			// through them.
			Button reset = (Button)result.findViewById(R.id.reset);
			if (reset != null)
				reset.setOnClickListener(this);
			Button cards = (Button)result.findViewById(R.id.cards);
			if (cards != null)
				cards.setOnClickListener(this);
			Button cancel = (Button)result.findViewById(R.id.cancel);
			if (cancel != null)
				cancel.setOnClickListener(this);
		}
		
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NORMAL, R.style.JVocabDialog);

		if (savedInstanceState != null)
			testId = savedInstanceState.getString(bundleKey);

		TestManager manager = TestManager.getInstance(getActivity());
		if (manager != null) {
			stats = manager.getTestById(testId);
			manager.close();
		}

		if (stats == null)
			dismiss();		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null)
			if (testId != null)
				outState.putString(bundleKey, testId);
	}

	@Override
	public void onClick(View v) {
		// A null view only dismisses.
		if (v == null)
			dismiss();
		else {
			switch (v.getId()) {
			case R.id.reset:
				if (stats != null) {
					TestManager manager = TestManager.getInstance(getActivity());
					if (manager != null) {
						// selectTest makes this test current, which ResetDialog reads in its
						// onCreate; the reset dialog opens only if selection succeeded.
						if (manager.selectTest(getActivity(), stats.getId()))
							(new ResetDialog(false)).show(getFragmentManager(), null);
						manager.close();
					}
				}
					
				break;
			case R.id.cards:
				if (stats != null) {
					TestManager manager = TestManager.getInstance(getActivity());
					if (manager != null) {
						// The cards activity starts only if this test became the current one.
						if (manager.selectTest(getActivity(), stats.getId()))
							startActivity(new Intent(getActivity(), JVCards.class));
						manager.close();
					}
				}
				break;
			default:
				break;
			}
			// Every non-null click closes this dialog, including cancel and unknown ids, after any
			// follow-up dialog or activity has been launched.
			dismiss();
		}
	}
}
