/*
 * A circular joystick widget: it stacks a background circle, a coloured ring and a movable knob as
 * ImageViews, sized from two required XML dimensions. onSizeChanged centres all three with
 * top/left margins, works out the knob's travel limit and attaches a JoystickOnTouchListener. That
 * listener reads this class's package-visible fields (frame size, mMaxRadius, mAxisSate,
 * mJoystickListener) and moves the knob through setCirclePosition using offsets from the centre.
 * setCirclePosition needs onSizeChanged to have run first, because the knob's layout params are
 * only captured there.
 */
package de.synevia.emotion_m25.remote;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.helpers.ScreenFunctions;

public class Joystick extends FrameLayout {
	/**
	 * Values for mAxisSate: with XAXIS_OFF the touch listener sets the x offset to 0, with
	 * YAXIS_OFF it sets the y offset to 0, and any other value keeps both axes.
	 */
	public static final byte X_Y_Axis_ON 	= 0;
	public static final byte YAXIS_OFF 		= 1;
	public static final byte XAXIS_OFF 		= 2;

	// moving/centered circle
	protected byte mAxisSate = 0;

	/**
	 * Set in onSizeChanged; the touch listener halves them to find the centre that touch
	 * coordinates are measured from.
	 */
	protected int mFrameWidth;
	protected int mFrameHeight;

	/**
	 * The touch listener clamps the knob offset to this length, keeping its direction, and the
	 * value is passed to JoystickListener.onSizeChanged.
	 */
	protected int mMaxRadius;
	/**
	 * Half of the frame's shorter side, the base for mMaxRadius.
	 */
	private int mMaxSpace; //in Pixel

	/**
	 * Null means touch and size events are not reported.
	 */
	protected JoystickListener mJoystickListener = null;

	protected ImageView mJoystickCircle;
	float mJoystickCircleRadius;
	/**
	 * The knob's layout params, captured in onSizeChanged and reused by every setCirclePosition
	 * call; they stay null until then.
	 */
	protected FrameLayout.LayoutParams mJoyParamsMar;

	// surrounding circle
	float mBackgroundCircleRadius; // in px
	
	///////////////////////////////////////////////////
	private Bitmap mBackgroundBitmap;
	private ImageView mBackgroundCircle;

	private ImageView mColouredRingCircle;
	private Bitmap mCircleBitmap;

	private Bitmap mJoystickBitmap;
	
	/**
	 * Makes sure the knob is centred by the first onDraw call only.
	 */
	private boolean firstcall = true;
	///////////////////////////////////////////////////

	public interface JoystickListener {
		/**
		 * Receives the clamped, axis-filtered offset of the knob from the centre in pixels.
		 */
		public void onMovedEvent(int x, int y);
		public void onSizeChanged(int maxRadius);
		/**
		 * Called on ACTION_UP with this Joystick and on ACTION_CANCEL with the touched view.
		 */
		public void onReleasedEvent(View v);
	}
	///////////////////////////////////////////////////


	public Joystick(Context context, AttributeSet attrs) throws IllegalArgumentException {

		super(context, attrs);

		// FrameLayout skips onDraw by default, and without this the first-draw centring in onDraw
		// would never run.
		setWillNotDraw(false);

		// View attributes: index 0 = background circle radius, index 1 = joystick circle radius
		TypedArray a =  this.getContext().obtainStyledAttributes(attrs, R.styleable.joystick);
		// -1 marks a missing attribute, so either radius left out of the XML makes the constructor
		// throw.
		mBackgroundCircleRadius = a.getDimension(0, -1);
		mJoystickCircleRadius = a.getDimension(1, -1);
		a.recycle();

		/*
		 * View Attirbutes - exception: These must be defined.
		 */
		if (mBackgroundCircleRadius == -1) {
			throw new IllegalArgumentException("Binary XML file: You must supply a background_circle_radius for the Joystick Element");
		} 
		else if (mJoystickCircleRadius == -1) {
			throw new IllegalArgumentException("Binary XML file: You must supply a joystick_circle_radius for the Joystick Element");
		}

		//Joystick Hintergrundkreis erzeugen
		mBackgroundCircle = new ImageView(context);
		if (mBackgroundBitmap != null) mBackgroundBitmap.recycle();
		mBackgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.item_joystick);
		mBackgroundCircle.setAdjustViewBounds(true);
		// The cast happens before the doubling, so a radius of 100.6 px becomes 100 and then a 200
		// px box.
		mBackgroundCircle.setMaxHeight((int)mBackgroundCircleRadius * 2);
		mBackgroundCircle.setMaxWidth((int)mBackgroundCircleRadius * 2);
		mBackgroundCircle.setLayoutParams(new FrameLayout.LayoutParams((int)mBackgroundCircleRadius * 2, (int)mBackgroundCircleRadius * 2));
		mBackgroundCircle.setImageBitmap(mBackgroundBitmap);
		
		//Joystick Ring erzeugen
		mColouredRingCircle = new ImageView(context);
		if (mCircleBitmap != null) mCircleBitmap.recycle();
		mCircleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.item_blue_circle);
		mColouredRingCircle.setAdjustViewBounds(true);
		mColouredRingCircle.setMaxHeight((int)mBackgroundCircleRadius * 2);
		mColouredRingCircle.setMaxWidth((int)mBackgroundCircleRadius * 2);
		mColouredRingCircle.setLayoutParams(new FrameLayout.LayoutParams((int)mBackgroundCircleRadius * 2, (int)mBackgroundCircleRadius * 2));
		mColouredRingCircle.setImageBitmap(mCircleBitmap);
	
		//Joystick Circle erzeugen  
		mJoystickCircle = new ImageView(context);
		if (mJoystickBitmap != null) mJoystickBitmap.recycle();
		mJoystickBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.item_joystick_solo);
		mJoystickCircle.setAdjustViewBounds(true);
		mJoystickCircle.setMaxHeight((int)mJoystickCircleRadius * 2);
		mJoystickCircle.setMaxWidth((int)mJoystickCircleRadius * 2);
		FrameLayout.LayoutParams joystickCircleParams = new FrameLayout.LayoutParams((int)mJoystickCircleRadius * 2, (int)mJoystickCircleRadius * 2);
		mJoystickCircle.setLayoutParams(joystickCircleParams);
		mJoystickCircle.setImageBitmap(mJoystickBitmap);
	}
	

	@Override
	protected void onDraw(Canvas canvas) {
		// center the joystick circle on the first draw
		if (firstcall){
			// onSizeChanged runs during layout, before the first draw, so mJoyParamsMar is already
			// set when this centres the knob.
			setCirclePosition(0, 0);
			firstcall = false;
		}
		super.onDraw(canvas);
	}

	/**
	 * Event handler for changes in the size of the view. Recalculation of 
	 * the joystick's boundaries is done here.
	 * @param w: Current width of the view.
	 * @param h: Current height of the view.
	 * @param oldw: Old width of the view. (before change)
	 * @param oldh: Old height of the view. (before change)
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		mFrameHeight = h;
		mFrameWidth = w;
		
		// For example, a 600×800 frame gives mMaxSpace = 300.
		if (w <= h) mMaxSpace = (mFrameWidth/2); //Pixel
		else mMaxSpace = (mFrameHeight/2); //Pixel
		
		// The factor is density*160/480. At density 3 that is 1.0, so 300 px goes into DpFromPx
		// unchanged.
		mMaxRadius = ScreenFunctions.DpFromPx((int)((getResources().getDisplayMetrics().density * 160f) / 480f * mMaxSpace), getResources().getDisplayMetrics());
		
		//Recieve LayoutParams from View
        FrameLayout.LayoutParams backgroundCircleParams = (FrameLayout.LayoutParams) mBackgroundCircle.getLayoutParams();
 
        // Centres the circle. A 600 px wide frame and a 200 px radius give (600 - 400) / 2 = 100.
        backgroundCircleParams.leftMargin = (int) ((mFrameWidth - mBackgroundCircleRadius * 2) / 2);
        backgroundCircleParams.topMargin = (int) ((mFrameHeight - mBackgroundCircleRadius * 2) / 2);
        backgroundCircleParams.gravity = Gravity.TOP | Gravity.LEFT;
 
        //Apply the new parameters
        mBackgroundCircle.setLayoutParams(backgroundCircleParams);
        // A repeat size change finds the child already attached; the exception is ignored, and the
        // child keeps the updated params applied just above.
        try {
        	addView(mBackgroundCircle);
		} catch (Exception e) {
		}
		
        //Recieve LayoutParams from View
        FrameLayout.LayoutParams mColouredRingCircleParams = (FrameLayout.LayoutParams) mColouredRingCircle.getLayoutParams();
 
        mColouredRingCircleParams.leftMargin = (int) ((mFrameWidth - mBackgroundCircleRadius * 2) / 2);
        mColouredRingCircleParams.topMargin = (int) ((mFrameHeight - mBackgroundCircleRadius * 2) / 2);
        mColouredRingCircleParams.gravity = Gravity.TOP | Gravity.LEFT;
 
        //Apply the new parameters
        mColouredRingCircle.setLayoutParams(mColouredRingCircleParams);
        try {
        	addView(mColouredRingCircle);
		} catch (Exception e) {
		}
        
		mJoyParamsMar = (FrameLayout.LayoutParams) mJoystickCircle.getLayoutParams();

        mJoyParamsMar.leftMargin = (int) ((mFrameWidth - mJoystickCircleRadius * 2) / 2);
        mJoyParamsMar.topMargin = (int) ((mFrameHeight - mJoystickCircleRadius * 2) / 2);
        mJoyParamsMar.gravity = Gravity.TOP | Gravity.LEFT;

        mJoystickCircle.setLayoutParams(mJoyParamsMar);
        try {
        	addView(mJoystickCircle);
		} catch (Exception e) {
		}
        
		// A new touch listener replaces the old one on every size change.
		setOnTouchListener(new JoystickOnTouchListener(this));
        
		if (mJoystickListener !=null) {
			mJoystickListener.onSizeChanged(mMaxRadius);			
		}
	}
	////////////////////////////////////////////////////////////////
    public byte getAxisState() {
		return mAxisSate;
	}

	public void setAxisState(byte axisState) {
		mAxisSate = axisState;
	}

	public void setJoystickListener(JoystickListener mListner) {
		mJoystickListener = mListner;
	}
	
	public void removeJoystickListener(){
		mJoystickListener = null;
	}
	
	public boolean isJoystickListenerSet(){
		return mJoystickListener != null;
	}

	public float getBackgroundCircleRadius() {
		return mBackgroundCircleRadius;
	}

	public void setBackgroundCircleRadius(float backgroundCircleRadius) {
		// Only the field changes. The ImageView sizes set in the constructor stay as they were,
		// and the next onSizeChanged uses the new value for the margins.
		mBackgroundCircleRadius = backgroundCircleRadius;
	}
	
	public int getMaxRadius(){
		return mMaxRadius;
	}
	
	
	/**
	 * Offsets are added to the centred margin. With a 600 px frame and a 50 px knob radius, the
	 * base is (600 - 100) / 2 = 250, and x = 40 gives 290.
	 */
	public void setCirclePosition(int xPosition, int yPosition){
		mJoyParamsMar.leftMargin = (int) ((mFrameWidth - mJoystickCircleRadius * 2) / 2) 	+ xPosition;
		mJoyParamsMar.topMargin = (int) ((mFrameHeight - mJoystickCircleRadius * 2) / 2) 	+ yPosition;
		
		mJoystickCircle.setLayoutParams(mJoyParamsMar);
		mJoystickCircle.invalidate();
	}
	
	@Override
	public void finalize(){
	}
}
