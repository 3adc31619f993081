package com.brivonor.jvocab.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.brivonor.jvocab.R;

/*
 * Activity - Quiz Options, stored in the default shared preferences that QuizSettings reads
 */
public class JVOptions extends PreferenceActivity {
	/* Protected Methods (Activity) */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.options);
	}
}
