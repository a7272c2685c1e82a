package de.synevia.emotion_m25.remote;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches into knob offsets from the centre, clamped to mMaxRadius.
 */
class JoystickOnTouchListener implements View.OnTouchListener {

	private Joystick mJoystick;

	public JoystickOnTouchListener(Joystick joystickView) {
		mJoystick=joystickView;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		//Coordinates of joystick axis
		double joystickXAxis;
		double joystickYAxis;
		
		// getAction is compared unmasked, so pointer-indexed actions go to the move branch.
		if (event.getAction() == MotionEvent.ACTION_UP) {
		
			//Back to the origin
			mJoystick.setCirclePosition(0, 0);
			
			//Send event to user implemented listener
			if (mJoystick.mJoystickListener != null) {
				mJoystick.mJoystickListener.onReleasedEvent(mJoystick);
			}			
		}
		
		else {	
			//Coordinates onTouch
			joystickXAxis = event.getX();
			joystickYAxis = event.getY();
	        
	        // Cancel reports a release and then puts the position at the centre, so the code below
	        // yields (0, 0).
	        if (event.getAction() == MotionEvent.ACTION_CANCEL){
	        	//Send event to user implemented listener
				if (mJoystick.mJoystickListener != null) mJoystick.mJoystickListener.onReleasedEvent(v);
				
				//Origin
				joystickXAxis = mJoystick.mFrameWidth / 2;
				joystickYAxis = mJoystick.mFrameHeight / 2; 
	        }

	        //"joystickXAxis" und "joystickYAxis" enthalten nun Koordinaten relativ zum Nullpunkt
			joystickXAxis = joystickXAxis - (mJoystick.mFrameWidth / 2);
			joystickYAxis = joystickYAxis - (mJoystick.mFrameHeight / 2);

			double radius = Math.hypot(joystickXAxis, joystickYAxis);
			// Example: mMaxRadius 100 and an offset of (300, 400), which has radius 500, becomes
			// (60, 80) in the same direction.
			if(mJoystick.mMaxRadius < radius) {
				// clamp to the maximum radius, keeping the direction
				double slope 	= Math.atan2(joystickYAxis, joystickXAxis);
				joystickXAxis 	= (mJoystick.mMaxRadius * Math.cos(slope));
				joystickYAxis 	= (mJoystick.mMaxRadius * Math.sin(slope));
			}

	    	// Axes are zeroed after clamping, so the remaining axis can be shorter than
	    	// mMaxRadius.
	    	if(mJoystick.mAxisSate == Joystick.XAXIS_OFF) {
	    		joystickXAxis = 0; 	
	    	}
	    	
	    	else if (mJoystick.mAxisSate == Joystick.YAXIS_OFF) {
	    		joystickYAxis = 0;
			}
	    	
			mJoystick.setCirclePosition((int) joystickXAxis, (int) joystickYAxis);

			//Send event to user implemented listener
			if (mJoystick.mJoystickListener != null) {
				mJoystick.mJoystickListener.onMovedEvent((int) joystickXAxis, (int) joystickYAxis);
			}	
		}
        return true;      
	}

}
