/*
 * Asks whether to reset the current test's progress and clears it on confirmation. onCreate
 * fetches the current test from TestManager and dismisses if there is none. onCreateDialog builds
 * an alert whose positive button is handled by onClick here and whose negative button is handled
 * by CancelListener. A confirmed reset clears progress and finishes the session. It then refreshes
 * the host if it is JVMain and, in open mode, starts the quiz activity. openMode is kept in the
 * saved bundle across recreation.
 */
package com.brivonor.jvocab.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.brivonor.jvocab.R;
import com.brivonor.jvocab.activities.JVMain;
import com.brivonor.jvocab.activities.JVQuiz;
import com.brivonor.jvocab.model.TestManager;
import com.brivonor.jvocab.model.VocabTest;

public class ResetDialog extends DialogFragment implements DialogInterface.OnClickListener {

	private VocabTest quiz;
	
	/**
	 * When true, a confirmed reset goes straight on to the quiz screen.
	 */
	private boolean openMode;
	
	private final String bundleKey = "openMode";

	public ResetDialog() {
		super();
	}
	
	public ResetDialog(boolean openMode) {
		super();
		this.openMode = openMode;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.JVocabDialog);

		if (savedInstanceState != null)
			openMode = savedInstanceState.getBoolean(bundleKey);

		TestManager manager = TestManager.getInstance(getActivity());
		if (manager != null) {
			quiz = manager.getCurrentTest();
			manager.close();
		}
		
		if (quiz == null)
			dismiss();		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.stats)
		.setPositiveButton(R.string.reset, this)
		.setNegativeButton(R.string.cancel, new CancelListener(this))
		.setMessage(R.string.resetQuestion)
		.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null)
			outState.putBoolean(bundleKey, openMode);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		//RESET BUTTON PRESSED
		TestManager manager = TestManager.getInstance(getActivity());
		if (manager != null) {
			// With no current test, only the session is finished.
			if (quiz != null)
				quiz.resetProgress();
			manager.finishSession();

			FragmentActivity activity = getActivity();
			// Only a JVMain host is refreshed; other hosts are left as they are.
			if (activity != null && activity instanceof JVMain)
				((JVMain)activity).refresh();

			// The quiz is started before the manager is closed and the dialog dismissed.
			if (openMode)
				startActivity(new Intent(getActivity(), JVQuiz.class));
			manager.close();
		}

		dismiss();
	}
}
