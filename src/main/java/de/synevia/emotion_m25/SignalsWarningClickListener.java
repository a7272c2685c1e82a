/*
 * Handles the yes/no answer to the warning shown when the signals module is entered or left while
 * cruising. Yes sets the title from the active module, flags cruise disabling as pending, and
 * shows the signals fragment. No goes back to prevModule and closes the yes/no dialog. Any other
 * button value is ignored.
 */
package de.synevia.emotion_m25;

import android.content.DialogInterface;

import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.helpers.YesNoDialog;

/**
 * warning if the user tries to leave/enter some modules while cruising
 */
class SignalsWarningClickListener implements DialogInterface.OnClickListener {
	private final M25MainActivity mainActivity;
    private final M25Application.MainModules prevModule;

	SignalsWarningClickListener(M25MainActivity activity, M25Application.MainModules prevModule) {
        this.mainActivity = activity;
		this.prevModule = prevModule;
	}

	@Override
	public void onClick(DialogInterface dialog, int sel) {
		switch (sel) {
		case DialogInterface.BUTTON_POSITIVE:
			// This relies on menuItems having an entry at the active module's ordinal; the title
			// text is upper-cased.
			mainActivity.setTitle(mainActivity.menuItems[mainActivity.mActiveModule.ordinal()].toUpperCase());
			M25Communication.getInstance().setDisableCruisePending();
			mainActivity.showFragment(M25MainActivity.FragmentIndex.SIGNALSFRAGMENT, false);
			break;

		case DialogInterface.BUTTON_NEGATIVE:
			mainActivity.selectModule(prevModule);
			YesNoDialog.dismissYesNoDialog();
			break;
		}
	}
}
