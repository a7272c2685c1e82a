package de.synevia.emotion_m25.parameters;

import java.util.Objects;

/**
 * LED and StepBeep buzzer settings of one wheel profile.
 */
public class SignalsProfile {
	
	/**
	 * The default profile uses this value, while factory defaults set volume 2, so the two
	 * disagree on volume and normal LEDs.
	 */
	public static final int MAX_VOLUME = 1;
	
	private boolean ledsWhileCharging;
	private boolean ledsNormal;
	private Integer volume; // StepBeep volume
	private boolean buzzerOn; // StepBeep on or off
	
	public SignalsProfile(boolean ledsWhileCharging, boolean ledsNormal, int volume, boolean buzzerOn) {
		this.ledsWhileCharging = ledsWhileCharging;
		this.ledsNormal = ledsNormal;
		this.volume = volume;
		this.buzzerOn = buzzerOn;
	}
	
	// default profile
	public static SignalsProfile defaultProfile() {
		return new SignalsProfile(true, false, SignalsProfile.MAX_VOLUME, true);
	}
	
	/**
	 * sets this signals profile to the factory defaults
	 */
	public void toFactoryDefaults() {
		ledsWhileCharging = true;
		ledsNormal = true;
		volume = 2; 
		buzzerOn = true;
	}
	
	/**
	 * @return the ledsWhileCharging
	 */
	public boolean getLedsWhileCharging() {
		return ledsWhileCharging;
	}

	/**
	 * @param ledsWhileCharging the ledsWhileCharging to set
	 */
	public void setLedsWhileCharging(boolean ledsWhileCharging) {
		this.ledsWhileCharging = ledsWhileCharging;
	}
	

	/**
	 * @return the ledsNormal
	 */
	public boolean getLedsNormal() {
		return ledsNormal;
	}

	/**
	 * @param ledsNormal the ledsNormal to set
	 */
	public void setLedsNormal(boolean ledsNormal) {
		this.ledsNormal = ledsNormal;
	}

	/**
	 * @return the StepBeep volume
	 */
	public Integer getVolume() {
		return volume;
	}

	/**
	 * @param volume the volume to set
	 */
	public void setVolume(Integer volume) {
		this.volume = volume;
	}

	/**
	 * @return the buzzerOn
	 */
	public boolean isBuzzerOn() {
		return buzzerOn;
	}

	/**
	 * @param buzzerOn the buzzerOn to set
	 */
	public void setBuzzerOn(boolean buzzerOn) {
		this.buzzerOn = buzzerOn;
	}
	
	@Override
	public boolean equals(Object other) {
		SignalsProfile otherSignalsProfile = null;
		boolean isOtherSignalsProfile = false;
		if(other != null && other instanceof SignalsProfile) {
			otherSignalsProfile = (SignalsProfile) other;
			isOtherSignalsProfile = true;
		}

		// Volume is part of equality, and hashCode is consistent with equals.
		return isOtherSignalsProfile &&
				otherSignalsProfile.isBuzzerOn() == this.buzzerOn &&
				otherSignalsProfile.getLedsNormal() == this.ledsNormal &&
				this.ledsWhileCharging == otherSignalsProfile.getLedsWhileCharging() &&
				Objects.equals(this.volume, otherSignalsProfile.getVolume());
	}
	
	@Override
	public int hashCode() {
		return Objects.hash(ledsWhileCharging, ledsNormal, volume, buzzerOn);
	}
	
	@Override
	public SignalsProfile clone() {
		// A copy through the constructor; a null volume throws on unboxing.
		return new SignalsProfile(this.ledsWhileCharging, this.ledsNormal, this.volume, this.buzzerOn);
	}
}
