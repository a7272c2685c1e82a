/*
 * Dialog click listener that ignores every click, so the dialog only closes.
 */
package de.synevia.emotion_m25;

import android.content.DialogInterface;

/**
 * do nothing on OK click
 */
class NoOpClickListener implements DialogInterface.OnClickListener {
	private final M25MainActivity mainActivity;

	NoOpClickListener(M25MainActivity activity) {
        this.mainActivity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int sel) {
	}
}
