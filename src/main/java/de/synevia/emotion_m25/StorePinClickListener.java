/*
 * Forwards the dialog click, whatever button was pressed, to the main activity's storePinDialog,
 * passing the swap flag captured when the listener was created.
 */
package de.synevia.emotion_m25;

import android.content.DialogInterface;

/**
 * maybe store pin if user wants 
 */
class StorePinClickListener implements DialogInterface.OnClickListener {
	private final M25MainActivity mainActivity;
	private final boolean swapNecessary;

	StorePinClickListener(M25MainActivity activity, boolean swapNecessary) {
        this.mainActivity = activity;
		this.swapNecessary = swapNecessary;
	}

	@Override
	public void onClick(DialogInterface dialog, int sel) {
		mainActivity.storePinDialog(swapNecessary);
	}
}
