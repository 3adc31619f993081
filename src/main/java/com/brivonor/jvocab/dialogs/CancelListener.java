/*
 * Negative-button handler that only dismisses the ResetDialog it was built with, whichever button
 * fired.
 */
package com.brivonor.jvocab.dialogs;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {

	final ResetDialog dialog;
	
	CancelListener(ResetDialog dlg) {
		dialog = dlg;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.dialog.dismiss();
	}
}
