package de.synevia.emotion_m25.remote;

/**
 * Calculation of Speed Values for left and right wheel.
 * Variables of the Joystick have to be transformed to speed
 * values.
 */

public class RemoteSpeedCalculation {
	//Koordinatensystem des joystick
	public static final double MAX_R = 1000;
	
	/**
	 * Inputs are expected within ±MAX_R. The axes are swapped and x is negated before mixing.
	 * Example: (0, 1000) with speed 100 gives v = 2000 and w = 0, so left = -100 and right = 100.
	 */
	public static RemoteSpeedValuePair calcSpeeds (double xAxis, double yAxis, double speed) {
		
		double y = -xAxis;
		double x = yAxis;
		
		//Geometrisches Modell
		double v = (MAX_R - Math.abs(y)) * (x / MAX_R) + x;
		double w = (MAX_R - Math.abs(x)) * (y / MAX_R) + y;
		
		double factor = speed / MAX_R;
		// The left value is negated, so the two wheels have opposite signs for the same travel.
		// The casts truncate, and results beyond the short range wrap.
		short leftSpeed = (short) ((v - w) / 2 * factor * -1); //Value for Left wheel
		short rightSpeed = (short) ((v + w) / 2 * factor); //Value for Right wheel
		
		//Create new remote speed pair (left and right wheel speed value)
		RemoteSpeedValuePair speedPair = new RemoteSpeedValuePair(leftSpeed, rightSpeed);
		return speedPair;
	}
}
