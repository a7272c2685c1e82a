/*
 * Runs when the wheel connection drops, and turns the disconnect into one dialog for the user. It
 * first closes any connection, connection-failed or PIN dialog that is still open. The
 * inFlightMode flag picks the dialog: a plain hint, or a yes/no question asking whether to
 * reconnect. Both dialogs share the activity's showingDisconnectedDialog flag, so a second
 * disconnect cannot stack another dialog, and both leave modules that need a connection for the
 * cockpit. Choosing yes reconnects to the last two wheel MACs, either by asking for Bluetooth to
 * be enabled or by restarting communication and auto-connecting after a short delay.
 */
package de.synevia.emotion_m25;

import android.content.DialogInterface;

import de.synevia.bluetoothclassic.BluetoothClassic;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25PairingManager;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.fragments.RemoteFragment;
import de.synevia.emotion_m25.helpers.HintDialog;
import de.synevia.emotion_m25.helpers.YesNoDialog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runnable to instantiate a dialog to ask the user what he wants to do upon disconnection
 */
class DisconnectedRunnable implements Runnable {
	private final M25MainActivity mainActivity;
	/**
	 * Fixed at construction; true selects the flight-mode hint, false selects the reconnect
	 * question.
	 */
	private final boolean inFlightMode;

	DisconnectedRunnable(M25MainActivity activity, boolean inFlightMode) {
        this.mainActivity = activity;
        this.inFlightMode = inFlightMode;
	}

	@Override
	public void run() {
		if (mainActivity.manageConnectionDialog != null)
			mainActivity.manageConnectionDialog.dismiss();
		if (mainActivity.connectingFailedDialog != null)
			mainActivity.connectingFailedDialog.dismiss();
		// The PIN dialog is closed on a best-effort basis; any exception from the fragment lookup
		// or the dismiss is swallowed, so the other dialogs still get handled.
		try {
			RemoteFragment.getInstance().dismissPinDialog();
		} catch (Exception ignored) {
		}

		if (inFlightMode) {
			// Set here and cleared only in the click handler, so only one disconnected dialog is
			// open at a time until the user answers it.
			if (!mainActivity.showingDisconnectedDialog) {
				mainActivity.showingDisconnectedDialog = true;
				mainActivity.disconnectedDialog = HintDialog.show(mainActivity.mMainActivity,
						mainActivity.getString(R.string.flightModeWasActivated),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mainActivity.showingDisconnectedDialog = false;
								// Modules in this list are left for the cockpit; any other module
								// is left only while the ECS fragment is showing, otherwise the
								// user stays where they are.
								switch (mainActivity.mActiveModule) {
									case MODULE_SIGNALS:
									case MODULE_REMOTE:
									case MODULE_CRUISE:
									case MODULE_SPEED:
									case MODULE_DEALER:
									case MODULE_TRAVEL:
										mainActivity.selectModule(M25Application.MainModules.MODULE_COCKPIT);
										break;
									default:
										if (mainActivity.mActiveFragment == M25MainActivity.FragmentIndex.ECS_FRAGMENT)
											mainActivity.selectModule(M25Application.MainModules.MODULE_COCKPIT);
										break;
								}
							}
						});
			}
		} else {
			String msg = mainActivity.getString(R.string.reconnect_question);
			// When a wheel is discharging to its target SOC, the question is prefixed with the
			// discharge-abort text and a blank line.
			if (M25Wheelchair.getInstance().isAtLeastOneWheelDischargingToTargetSOC()){
				msg = mainActivity.getString(R.string.discharging_bt_abort)
						+ "\n\n" + mainActivity.getString(R.string.reconnect_question);
			}

			if (!mainActivity.showingDisconnectedDialog) {
			mainActivity.showingDisconnectedDialog = true;
			mainActivity.disconnectedDialog = YesNoDialog.show(
					mainActivity.mMainActivity,
					mainActivity.getString(R.string.disconnected),
					msg,
					(dialog, which) -> {
                        mainActivity.showingDisconnectedDialog = false;
                        // Any pairing in progress is cancelled on either button, before the module
                        // switch and the button handling.
                        M25PairingManager.getInstance().cancel();
                        switch (mainActivity.mActiveModule) {
                            case MODULE_SIGNALS:
                            case MODULE_REMOTE:
                            case MODULE_CRUISE:
                            case MODULE_SPEED:
                            case MODULE_DEALER:
                            case MODULE_TRAVEL:
                                mainActivity.selectModule(M25Application.MainModules.MODULE_COCKPIT);
                                break;
                            default:
                                if (mainActivity.mActiveFragment == M25MainActivity.FragmentIndex.ECS_FRAGMENT)
                                    mainActivity.selectModule(M25Application.MainModules.MODULE_COCKPIT);
                                break;
                        }

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                mainActivity.blockOnResumeAutoConnect = false;
                                // "MAC" is the default that SplashActivity reads when no address
                                // was stored, so a reconnect is tried only when both wheel
                                // addresses are known.
                                if (!mainActivity.mLastConnectedMACLW.equals("MAC") && !mainActivity.mLastConnectedMACRW.equals("MAC")) {
                                    // If either wheel is still connected, the reconnect is
                                    // skipped.
                                    if (M25Application.isAtLeastOneWheelConnected(mainActivity.mLastConnectedMACLW, mainActivity.mLastConnectedMACRW))
                                        return;
                                    // don't initiate on every resume
                                    if (mainActivity.blockOnResumeAutoConnect) {
                                        return;
                                    }

                                    // When Bluetooth is off, an enable request is made with
                                    // request code 2 instead of connecting; if that request
                                    // throws, the method gives up silently.
                                    if (!BluetoothClassic.isEnabled()) {
                                        try {
                                            BluetoothClassic.requestEnable(mainActivity.mMainActivity, 2);
                                        } catch (Exception e) {
                                            return;
                                        }
                                    } else {
                                        // Communication is stopped first, and the connect attempt
                                        // waits 500 ms on a Timer so it starts after the stop.
                                        M25Communication.getInstance().stopCommunication();
                                        Timer timer = new Timer();
                                        timer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                // The timer is cancelled inside its own single run,
                                                // which ends the Timer's background thread; the code
                                                // below runs on that thread, not on the UI thread.
                                                timer.cancel();
                                                M25Application.getApplication().tryToAutoConnectM25Wheels(
                                                        mainActivity.mMainActivity,
                                                        mainActivity.mLastConnectedMACLW,
                                                        mainActivity.mLastConnectedMACRW);
                                                mainActivity.showIndeterminateProgressDialog(
                                                        mainActivity.getString(R.string.bt_connecting),
                                                        mainActivity.getString(R.string.please_wait));
                                                // Set after the connect attempt has started, so
                                                // later checks of this flag skip another automatic
                                                // connect.
                                                mainActivity.blockOnResumeAutoConnect = true;
                                            }
                                        }, 500);
                                    }
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    });
			}

		}
	}
}
