package de.synevia.emotion_m25.remote;

/**
 * Object representing the speed of the robot.
 * Contains leftWheel-Speed and rightWheel-Speed variables 
 * and the associated getters.
 */
public class RemoteSpeedValuePair  {
	// Short maximum: 32767
	private short leftWheelSpeed = 0;
    private short rightWheelSpeed = 0;
    
    /**
     * Initialise parameters
     * @param left Value left Wheel
     * @param right Value right Wheel
     */
    public RemoteSpeedValuePair (short left, short right){
    	// There are no setters, so a pair never changes after construction.
    	leftWheelSpeed = left;
    	rightWheelSpeed = right;
    }
   
    public short getLeftWheelSpeed() {
		return leftWheelSpeed;
	}

	public short getRightWheelSpeed() {
		return rightWheelSpeed;
	}
}
