package de.synevia.emotion_m25.remote;

import android.view.MotionEvent;
import android.view.View;

/**
 * Maps button touches to ButtonListener calls, with offsets relative to the frame centre.
 */
public class MyButtonOnTouchListener implements View.OnTouchListener {

	private MyBlueButton myBlueButton;
    
    public MyButtonOnTouchListener(MyBlueButton myBlueButton) {
    	//This View
    	this.myBlueButton = myBlueButton;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
         
        //Coordinates of joystick axis
		double joystickXAxis;
		double joystickYAxis;
		
     //Coordinates onTouch
     joystickXAxis = event.getX();
     joystickYAxis = event.getY();
	
	//"joystickXAxis" und "joystickYAxis" enthalten nun Koordinaten relativ zum Nullpunkt
     joystickXAxis = joystickXAxis - (myBlueButton.mFrameWidth / 2);
     joystickYAxis = joystickYAxis - (myBlueButton.mFrameHeight / 2);
		
		// Uses masked actions, so secondary pointers are seen as POINTER_DOWN.
		switch (event.getActionMasked()){

        case MotionEvent.ACTION_UP:
		//Send event to user implemented listener
		if (myBlueButton.myButtonListener != null) {
			myBlueButton.myButtonListener.onReleasedEvent(myBlueButton);
		}
        	break;
        	
        case MotionEvent.ACTION_DOWN:
        	//Send event to user implemented listener
		if (myBlueButton.myButtonListener != null) {
			// Down reports (-1, -1) instead of the offset. Only MOVE passes real offsets.
			myBlueButton.myButtonListener.onTouch(myBlueButton, -1, -1);
		}
        	
        	break;
                
        // A second finger going down is ignored.
        case MotionEvent.ACTION_POINTER_DOWN:
        	
        	break;
        	
        case MotionEvent.ACTION_CANCEL:        	
        	//Send event to user implemented listener
		if (myBlueButton.myButtonListener != null) {
			myBlueButton.myButtonListener.onReleasedEvent(myBlueButton);
		}
        	
        	break;
     
        case MotionEvent.ACTION_MOVE:
        	
        	//Send event to user implemented listener
		if (myBlueButton.myButtonListener != null) {
			myBlueButton.myButtonListener.onTouch(myBlueButton, (int) joystickXAxis, (int) joystickYAxis);
		}
		
        	break;
		}
		// Consuming every event keeps the following move and up events coming to this listener.
		return true;     
	}
}
