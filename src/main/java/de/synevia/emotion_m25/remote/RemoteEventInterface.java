package de.synevia.emotion_m25.remote;

/**
 * Listener for events of the remote control.
 */
public interface RemoteEventInterface {
	/**
	 * Called if Remote has been enabled.
	 */
	public void onRemoteEnabled();
	
	/**
	 * Called if Remote has been disabled.
	 */
	public void onRemoteDisabled();
	
	/**
	 * Called if the charger has been plugged in.
	 */
	public void onRemoteChargerPlugged();
	
	/**
	 * Called if the safety switch has been turned off.
	 */
	public void onRemoteSafetySwitchOff();
	
	/**
	 * Called on a timeout.
	 */
	public void onTimeout();
}
