package de.synevia.emotion_m25.service;

import android.content.Context;
import android.content.Intent;

public abstract class JSONIntent extends Intent {
	

	/**
	 * The Activity which is to be called via this JSONIntent
	 */
	private Class activityToCall;

	/**
	 * The calling Context
	 */
	public Context callingContext;

	/**
	 * Calls the two abstract hooks from the constructor, so subclass fields are not yet
	 * initialised when they run; the hooks may use only constants or static data.
	 */
	public JSONIntent() {
		super();
		this.setActivityToCall(this.defineCallingActivity());
		this.definePutExtras();
	}

	/**
	 * @return the activityToCall
	 */
	public Class getActivityToCall() {
		return activityToCall;
	}

	/**
	 * @param activityToCall
	 *            the activityToCall to set
	 */
	public void setActivityToCall(Class activityToCall) {
		this.activityToCall = activityToCall;
	}

	/**
	 * Put the activity name together here
	 */
	public abstract Class defineCallingActivity();

	/**
	 * Add all your fields with their 'putExtra' calls for the intent here.
	 * 
	 */
	public abstract void definePutExtras();


}
