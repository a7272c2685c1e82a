/*
 * Handles the yes/no answer to the warning shown when the remote module is entered or left while
 * cruising. Yes keeps the new module: the title is set from the active module, cruise disabling is
 * flagged as pending, and the remote warning is shown. No goes back to prevModule and closes the
 * yes/no dialog.
 */
package de.synevia.emotion_m25;

import android.content.DialogInterface;

import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.helpers.YesNoDialog;

/**
 * Warnings if the user tries to leave/enter some modules while cruising
 */
class RemoteWarningClickListener implements DialogInterface.OnClickListener {
	private final M25MainActivity mainActivity;
    /**
     * Module that was active before the switch; the negative button returns to it.
     */
    private final M25Application.MainModules prevModule;

	RemoteWarningClickListener(M25MainActivity activity, M25Application.MainModules prevModule) {
        this.mainActivity = activity;
		this.prevModule = prevModule;
	}

	@Override
	public void onClick(DialogInterface dialog, int sel) {
		switch (sel) {
		case DialogInterface.BUTTON_POSITIVE:
			// menuItems is indexed by the enum ordinal, so it needs one entry per MainModules
			// value in enum order; for example, the module with ordinal 2 shows menuItems[2] in
			// upper case.
			mainActivity.setTitle(mainActivity.menuItems[mainActivity.mActiveModule.ordinal()].toUpperCase());
			M25Communication.getInstance().setDisableCruisePending();
			mainActivity.showRemoteWarning();
			break;

		case DialogInterface.BUTTON_NEGATIVE:
			mainActivity.selectModule(prevModule);
			YesNoDialog.dismissYesNoDialog();
			break;
		}
	}
}
