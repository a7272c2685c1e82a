/*
 * Handles the yes/no answer to the warning shown when the travel-functions module is entered or
 * left while cruising. Yes sets the title from the active module, flags cruise disabling as
 * pending, and shows the travel functions fragment. No goes back to prevModule and closes the
 * yes/no dialog. Any other button value is ignored.
 */
package de.synevia.emotion_m25;

import android.content.DialogInterface;

import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.helpers.YesNoDialog;

/**
 * Warnings shown if the user tries to leave/enter modules while cruising
 */
class TravelWarningClickListener implements DialogInterface.OnClickListener {
	private final M25MainActivity mainActivity;
	private final M25Application.MainModules prevModule;

	TravelWarningClickListener(M25MainActivity activity, M25Application.MainModules prevModule) {
        this.mainActivity = activity;
		this.prevModule = prevModule;
	}

	@Override
	public void onClick(DialogInterface dialog, int sel) {
		switch (sel) {
		case DialogInterface.BUTTON_POSITIVE:
			// The title comes from menuItems at the active module's ordinal, so the array needs an
			// entry for every module in enum order.
			mainActivity.setTitle(mainActivity.menuItems[mainActivity.mActiveModule.ordinal()].toUpperCase());
			M25Communication.getInstance().setDisableCruisePending();
			mainActivity.showFragment(M25MainActivity.FragmentIndex.TRAVEL_FUNCTIONS_FRAGMENT, false);
			break;

		case DialogInterface.BUTTON_NEGATIVE:
			mainActivity.selectModule(prevModule);
			YesNoDialog.dismissYesNoDialog();
			break;
		}
	}
}
