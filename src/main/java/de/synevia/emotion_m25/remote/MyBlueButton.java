/*
 * A round touch button that stacks a background image and a coloured ring, both sized from a
 * required radius attribute. onSizeChanged centres them with top/left margins and attaches a
 * MyButtonOnTouchListener. That listener reports ACTION_DOWN as onTouch(-1, -1), ACTION_MOVE as
 * onTouch with the offset from the centre, and ACTION_UP or ACTION_CANCEL as onReleasedEvent to
 * myButtonListener. The first onDraw sets the ring to blue and swaps in fresh layout params that
 * centre by gravity. setCircleColor swaps the ring image between green and blue.
 */
package de.synevia.emotion_m25.remote;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.synevia.emotion_m25.R;

public class MyBlueButton extends FrameLayout  {
	public static final byte X_Y_Axis_ON = 0;
	public static final byte YAXIS_OFF = 1;
	public static final byte XAXIS_OFF = 2;

	protected byte mAxisSate = 0;

	/**
	 * Set in onSizeChanged; the touch listener subtracts half of each from touch coordinates to
	 * get offsets from the centre.
	 */
	protected int mFrameWidth;
	protected int mFrameHeight;

	/**
	 * Read directly by the touch listener; while it is null, all touch events are dropped.
	 */
	protected ButtonListener myButtonListener = null;

	// surrounding circle
	float mBackgroundCircleRadius; // in px
	
	///////////////////////////////////////////////////
	private Bitmap mBackgroundBitmap;
	private ImageView mBackgroundCircle;

	private ImageView mColouredRingCircle;
	private Bitmap mCircleBitmap;
	
	/**
	 * Limits the ring colouring and layout reset in onDraw to the first draw.
	 */
	private boolean firstcall = true;
	///////////////////////////////////////////////////

	///////////////////////////////////////////////////
	public interface ButtonListener {
		/**
		 * On ACTION_MOVE, x and y are offsets from the centre. A 300×300 frame touched at (200,
		 * 120) gives (50, -30). ACTION_DOWN sends -1, -1.
		 */
		public void onTouch(MyBlueButton v, int x, int y);
		public void onSizeChanged(int maxRadius);
		/**
		 * Called with this button on ACTION_UP and ACTION_CANCEL.
		 */
		public void onReleasedEvent(View v);
	}
	///////////////////////////////////////////////////


	public MyBlueButton(Context context, AttributeSet attrs) throws IllegalArgumentException {

		super(context, attrs);

		// Needed so onDraw runs on this FrameLayout and the first-draw setup takes place.
		setWillNotDraw(false);
		
		// index 0 = background circle radius
		TypedArray a =  this.getContext().obtainStyledAttributes(attrs, R.styleable.joystick);
		// -1 means the attribute is missing, which makes the check below throw.
		mBackgroundCircleRadius = a.getDimension(0, -1);
        
		a.recycle();

		/*
		 * View Attirbutes - exception: These must be defined.
		 */
		if (mBackgroundCircleRadius == -1) {
			throw new IllegalArgumentException("Binary XML file: You must supply a background_circle_radius for the Joystick Element");
		} 

		//Joystick Hintergrundkreis erzeugen
		mBackgroundCircle = new ImageView(context);
		if (mBackgroundBitmap != null) mBackgroundBitmap.recycle();
		mBackgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.item_button);
		mBackgroundCircle.setAdjustViewBounds(true);
		mBackgroundCircle.setMaxHeight((int)mBackgroundCircleRadius * 2);
		mBackgroundCircle.setMaxWidth((int)mBackgroundCircleRadius * 2);
		// Centred by gravity at first. onSizeChanged later switches to TOP|LEFT with computed
		// margins.
		mBackgroundCircle.setLayoutParams(new FrameLayout.LayoutParams((int)mBackgroundCircleRadius * 2, (int)mBackgroundCircleRadius * 2, Gravity.CENTER));
		mBackgroundCircle.setImageBitmap(mBackgroundBitmap);
		
		//Joystick Ring erzeugen
		mColouredRingCircle = new ImageView(context);
		if (mCircleBitmap != null) mCircleBitmap.recycle();
		mCircleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.item_blue_circle);
		mColouredRingCircle.setAdjustViewBounds(true);
		mColouredRingCircle.setMaxHeight((int)mBackgroundCircleRadius * 2);
		mColouredRingCircle.setMaxWidth((int)mBackgroundCircleRadius * 2);
		mColouredRingCircle.setLayoutParams(new FrameLayout.LayoutParams((int)mBackgroundCircleRadius * 2, (int)mBackgroundCircleRadius * 2, Gravity.CENTER));
		mColouredRingCircle.setImageBitmap(mCircleBitmap);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// set up the circles on the first draw
		if (firstcall){
			
			// The ring always starts blue, whatever image was set before.
			setCircleColor(Color.BLUE);
			firstcall = false;
			
			// New params with Gravity.CENTER and no margins replace the margin-based ones from
			// onSizeChanged, so the circles stay centred by gravity from now on.
			FrameLayout.LayoutParams mBackgroundCircleParams = new FrameLayout.LayoutParams((int)mBackgroundCircleRadius * 2, (int)mBackgroundCircleRadius * 2, Gravity.CENTER);
			mBackgroundCircle.setLayoutParams(mBackgroundCircleParams);
			mBackgroundCircle.invalidate();
			
			FrameLayout.LayoutParams mColouredRingCircleParams = new FrameLayout.LayoutParams((int)mBackgroundCircleRadius * 2, (int)mBackgroundCircleRadius * 2, Gravity.CENTER);
			mColouredRingCircle.setLayoutParams(mColouredRingCircleParams);
			mColouredRingCircle.invalidate();
			
			// Requests another draw to show the new layout; firstcall is already false, so this
			// block does not run again.
			invalidate();
		}
		super.onDraw(canvas);
	}
	
	public void setCircleColor(int color){
		
		// Only Color.GREEN and Color.BLUE pick an image; any other colour leaves mCircleBitmap and
		// the ring as they are.
		switch (color) {
		case Color.GREEN:
			mCircleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.item_green_circle);
			break;
		case Color.BLUE:
			mCircleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.item_blue_circle);
			break;
		}
		// If decoding returns null, the ring keeps showing its previous image.
		if (mCircleBitmap != null) mColouredRingCircle.setImageBitmap(mCircleBitmap);
		
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		mFrameHeight = h;
		mFrameWidth = w;
		
		//Button Hintergrundkreis erzeugen
    	FrameLayout.LayoutParams backgroundCircleParams = (FrameLayout.LayoutParams) mBackgroundCircle.getLayoutParams();
		// A 300 px wide frame and a 100 px radius give a margin of (300 - 200) / 2 = 50.
		backgroundCircleParams.leftMargin = (int) ((mFrameWidth - mBackgroundCircleRadius * 2) / 2);
        backgroundCircleParams.topMargin = (int) ((mFrameHeight - mBackgroundCircleRadius * 2) / 2);
        backgroundCircleParams.gravity = Gravity.TOP | Gravity.LEFT;
        mBackgroundCircle.setLayoutParams(backgroundCircleParams);
        // On later size changes the child is already attached; the exception is ignored and only
        // the new params take effect.
        try {
        	addView(mBackgroundCircle);
		} catch (Exception e) {
		}
        
		//Button Ring erzeugen
		FrameLayout.LayoutParams mColouredRingCircleParams = (FrameLayout.LayoutParams) mColouredRingCircle.getLayoutParams();        
        mColouredRingCircleParams.leftMargin = (int) ((mFrameWidth - mBackgroundCircleRadius * 2) / 2);
        mColouredRingCircleParams.topMargin = (int) ((mFrameHeight - mBackgroundCircleRadius * 2) / 2);
        mColouredRingCircleParams.gravity = Gravity.TOP | Gravity.LEFT;
        mColouredRingCircle.setLayoutParams(mColouredRingCircleParams);
        try {
        	addView(mColouredRingCircle);
		} catch (Exception e) {
		}
        
		// Each size change installs a new touch listener in place of the previous one.
		setOnTouchListener(new MyButtonOnTouchListener(this));
	}
	
	public void setMyButtonListener(ButtonListener mListner) {
		myButtonListener = mListner;
	}
}
