/*
 * Returns to the cockpit module whenever the dialog it is attached to is clicked, whatever button
 * was pressed.
 */
package de.synevia.emotion_m25;

import android.content.DialogInterface;

/**
 * back to cockpit when dialog clicked
 */
class CockpitClickListener implements DialogInterface.OnClickListener {
	private final M25MainActivity mainActivity;

	CockpitClickListener(M25MainActivity activity) {
        this.mainActivity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int sel) {
		mainActivity.selectModule(M25Application.MainModules.MODULE_COCKPIT);
	}
}
