/*
 * Holds one wheel error entry, an error code byte and the time it happened, and renders it as a
 * line of history text.
 */
package de.synevia.emotion_m25.parameters;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.service.ErrorCodeContainer;

import org.joda.time.DateTime;

public class WheelError {

	private byte errorCode;
	private DateTime occurance;
	
	public WheelError(byte errorCode, DateTime occurance) {
		this.errorCode = errorCode;
		this.occurance = occurance;
	}
	
	@Override
	public String toString() {
		// Looks up the code in the application's error catalogue and prefixes its history message
		// with the time as day.month.year - hour:minute. Any exception during lookup or formatting
		// yields an empty string.
		try {
			ErrorCodeContainer.ErrorCode errorCodeObj = M25Application.getApplication().getErrorCodeById(this.errorCode);
			return this.occurance.toString("dd.MM.yy - HH:mm - ") + errorCodeObj.getHistoryMessage();
		} catch (Exception e) {
			return "";
		}
		
	}

	// ///////////////////////////////////////
	//
	// Getters and Setters:
	//
	// ///////////////////////////////////////
	/**
	 * @return the errorCode
	 */
	public byte getErrorCode() {
		return errorCode;
	}

	/**
	 * @param errorCode the errorCode to set
	 */
	public void setErrorCode(byte errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * @return the occurance
	 */
	public DateTime getOccurance() {
		return occurance;
	}

	/**
	 * @param occurance the occurance to set
	 */
	public void setOccurance(DateTime occurance) {
		this.occurance = occurance;
	}
	
}
