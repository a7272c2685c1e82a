/*
 * An image view that zooms into rectangular zoomable areas when tapped and zooms back out on the
 * next tap. onTouchEvent keeps a copy of the last ACTION_UP event, and onClick uses it with
 * findZoomableArea to pick the area under the finger by comparing screen coordinates. zoom runs a
 * translate-plus-scale animation built from the pixel rectangle that getZoomAreaRect derives from
 * the area's fractional dimensions. mLastZoomedArea is the shared state: non-null while zoomed in,
 * and it decides whether the next click zooms in or out.
 */
package de.synevia.emotion_m25.service;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

public class DetailImageView extends AppCompatImageView implements View.OnClickListener {

    private Context mContext;
    /**
     * Reused two-element buffer that getLocationOnScreen fills with the view's screen x and y, so
     * a tap allocates no new array.
     */
    private int[] mLocationOnScreen;
    /**
     * Copy of the most recent ACTION_UP event; set back to null on each ACTION_DOWN so a click
     * only uses the release of the current gesture.
     */
    private MotionEvent mLastTouchEvent;
    private ContentBean.ZoomableArea[] mZooms;
    /**
     * Non-null exactly while the view is zoomed in; zoomOut replays the animation for this area.
     */
    private ContentBean.ZoomableArea mLastZoomedArea;

    public DetailImageView(Context context) {
        this(context, (AttributeSet) null);
    }

    public DetailImageView(Context context, ContentBean.ZoomableArea[] areas) {
        this(context, (AttributeSet) null);
        setZoomableAreas(areas);
    }

    public DetailImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here; registering the view as its own click listener is what makes a
     * tap toggle the zoom.
     */
    public DetailImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mLocationOnScreen = new int[2];
        setClickable(true);
        setOnClickListener(this);
    }

    public DetailImageView setZoomableAreas(ContentBean.ZoomableArea[] areas) {
        mZooms = areas;
        return this;
    }

    public DetailImageView zoom(ContentBean.ZoomableArea areaToZoom, boolean zoomIn) {
        if (areaToZoom != null) {
            Rect r = getZoomAreaRect(areaToZoom);
            float x = r.left;
            float y = r.top;
            // Scale factor that stretches the area's width to the view's width, e.g. a 500 px wide
            // area in a 1000 px view gives s = 2.
            float s = getWidth() / (float) r.width();

            // The set shares one interpolator, and the composed transform maps the area's top-left
            // corner to the view origin before scaling, so the area fills the view's width.
            AnimationSet set = new AnimationSet(true);
            Animation translate = new TranslateAnimation(
                                        Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -x, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -y);
            Animation scale = new ScaleAnimation(1.0f, s, 1.0f, s, 0, 0);
            set.addAnimation(translate);
            set.addAnimation(scale);
            set.setDuration(200);
            set.setFillEnabled(true);
            // Keeps the final transform after the 200 ms run, so the view stays zoomed instead of
            // snapping back.
            set.setFillAfter(true);
            if (zoomIn) {
                mLastZoomedArea = areaToZoom;
            } else {
                mLastZoomedArea = null;
                // Maps progress 0 to 1 and 1 to 0, so a zoom-out starts from the zoomed transform
                // and ends at the identity, which fillAfter then keeps.
                Interpolator interpol = new Interpolator() {
                    @Override
                    public float getInterpolation(float imput) {
                        return Math.abs(imput - 1f); // plays the zoom animation backwards
                    }
                };
                set.setInterpolator(interpol);
            }
            startAnimation(set);
        }
        return this;
    }

    public DetailImageView zoomIn(ContentBean.ZoomableArea areaToZoom) {
        return zoom(areaToZoom, true);
    }

    /**
     * With no area zoomed, mLastZoomedArea is null and zoom does nothing.
     */
    public DetailImageView zoomOut() {
        return zoom(mLastZoomedArea, false);
    }

    public boolean isZoomedToArea() {
        return mLastZoomedArea != null;
    }

    private ContentBean.ZoomableArea findZoomableArea(MotionEvent event2) {
        if (mZooms == null || mZooms.length == 0) {
            return null;
        }
        // Touch positions are raw screen coordinates, so each area's view-relative rectangle is
        // shifted by the view's own screen position before comparing.
        getLocationOnScreen(mLocationOnScreen);
        float rawX = event2.getRawX();
        float rawY = event2.getRawY();

        float x0 = mLocationOnScreen[0];
        float y0 = mLocationOnScreen[1];
        for (int i = 0; i < mZooms.length; i++) {
            ContentBean.ZoomableArea currentZoomableArea = mZooms[i];
            Rect r = getZoomAreaRect(currentZoomableArea);
            float x1 = r.left + x0;
            float x2 = r.right + x0;
            float y1 = r.top + y0;
            float y2 = r.bottom + y0;
            // Bounds are inclusive and the first matching area in array order wins when areas
            // overlap.
            if (x1 <= rawX && x2 >= rawX && y1 <= rawY && y2 >= rawY) {
                return currentZoomableArea;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            mLastTouchEvent = null;
            break;
        case MotionEvent.ACTION_UP:
            // The framework reuses the event object it passes in, so a copy is taken; the click
            // callback runs after this release and reads the copy.
            mLastTouchEvent = MotionEvent.obtain(event);
            break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        if (isZoomedToArea()) {
            zoomOut();
        } else if (mLastTouchEvent != null) {
            // A tap outside every area passes null, which zoom ignores.
            zoomIn(findZoomableArea(mLastTouchEvent));
        }
    }

    /**
     * Converts fractions to pixels, treating the picture as spanning the full view width with
     * height width / aspect, centred vertically. Example: view 1000x500, aspect 1.6, x 0.2, y 0.4,
     * w 0.5, h 0.2 gives aspectHeight 625, lostY 62, and Rect(200, 188, 700, 313).
     */
    private Rect getZoomAreaRect(ContentBean.ZoomableArea area) {
        float x, y, w, h, screenWidth, screenHeight, aspectHeight, lostY;
        int left, top, right, bottom;
        ContentBean.ZoomableArea.ScaleDimensions d = area.getScaleDimensions();
        screenWidth = getWidth();
        w = (int) (screenWidth * d.w); // width
        screenHeight = getHeight();
        aspectHeight = (int) (screenWidth / d.aspect);
        // Half of the height that overflows the view, subtracted from every top offset; it is
        // negative when the picture is shorter than the view.
        lostY = (int) ((aspectHeight - screenHeight) / 2f);
        h = (int) (aspectHeight * d.h); // height
        x = (int) (screenWidth * d.x); // left offset
        y = (int) (aspectHeight * d.y) - lostY; // top offset
        left = (int) x;
        top = (int) y;
        right = (int) (w + x);
        bottom = (int) (h + y);
        return new Rect(left, top, right, bottom);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mZooms != null && mZooms.length > 0) {
            // Posted so it runs after the current layout pass; the parent must be a FrameLayout or
            // the cast throws.
            post(new Runnable() {
                @Override
                public void run() {
                    FrameLayout fl = (FrameLayout) getParent();
                    for (int i = 0; i < mZooms.length; i++) {
                        addZoomAreaHelper(mZooms[i], fl);
                    }
                }
            });
        }
    }

    private void addZoomAreaHelper(ContentBean.ZoomableArea area, FrameLayout parent) {
    }
}
