package com.brivonor.jvocab.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.brivonor.jvocab.R;

/*
 * Activity - About Application
 */
public class JVAbout extends Activity implements View.OnClickListener {
	/* Public Methods */
	@Override
	public void onClick(View v) {
		// Any tap on the content closes the screen.
		finish();
	}
	
	/* Protected Methods (Activity) */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		TextView tv = null;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		// Set OnClickListener for Content View
		View view = findViewById(android.R.id.content);
		if(view != null)
			view.setOnClickListener(this);
		
		// Replace placeholder with version name
		tv = (TextView) findViewById(R.id.version);
		if (tv != null)
			tv.setText(getString(R.string.fmtVersion,tv.getText()));

		// Enable hyperlinks
		tv = (TextView) findViewById(R.id.author);
		if (tv != null)
			tv.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
