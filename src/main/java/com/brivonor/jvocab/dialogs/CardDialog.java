/*
 * Shows the words of one word group as a card that closes on any tap. onCreate looks the group up
 * by id through TestManager and dismisses when none is found. onCreateView renders the words,
 * joined by newlines, through MarkupFormatter. The group id is kept across recreation in the
 * saved-instance bundle.
 */
package com.brivonor.jvocab.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivonor.jvocab.R;
import com.brivonor.jvocab.model.TestManager;
import com.brivonor.jvocab.model.WordGroup;
import com.brivonor.jvocab.romaji.MarkupFormatter;

public class CardDialog extends DialogFragment implements View.OnClickListener {

	private int groupId;
	private WordGroup group;
	
	/**
	 * Key under which groupId is saved in onSaveInstanceState and read back in onCreate.
	 */
	private final String bundleKey = "id";
	
	public CardDialog() {
		super();
	}
	
	public CardDialog(int groupId) {
		super();
		this.groupId = groupId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = null;
	
		Dialog dialog = getDialog();
		if (dialog != null)
			dialog.setCanceledOnTouchOutside(true);
		
		result = inflater.inflate(R.layout.card, null);
		
		if (result != null) {
						
			// group is null when onCreate found no match; the card is then inflated without answer
			// text.
			if (group != null) {
				TextView answer = (TextView)result.findViewById(R.id.answer);
				if (answer != null)
					answer.setText(MarkupFormatter.format(
							getActivity(), group.joinWords("\n"), 
							false ));
			}

			// A tap anywhere on the card reaches onClick, which dismisses.
			result.setOnClickListener(this);
		}
		
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_TITLE, R.style.JVocabDialog);

		if (savedInstanceState != null)
			groupId = savedInstanceState.getInt(bundleKey);

		TestManager manager = TestManager.getInstance(getActivity());
		if (manager != null) {
			// The manager is closed right after the lookup; only the found group is kept.
			group = manager.findSection(groupId);
			manager.close();
		}

		if (group == null)
			dismiss();		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null)
			outState.putInt(bundleKey, groupId);
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}
}
