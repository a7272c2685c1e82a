/*
 * Small stand-in replacement for ViewPagerIndicator's TitlePageIndicator, written for this project
 * because the served library is built on the old support-library ViewPager and cannot take the
 * app's androidx ViewPager. Implements only what the app calls: it shows the titles (from the
 * adapter's getPageTitle) of the previous, current (highlighted) and next page, follows the pager,
 * forwards the pager's page events to the listener set with setOnPageChangeListener, and a tap on
 * the left or right third of the view moves the pager one page back or forward.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class TitlePageIndicator extends View {

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private int mColorText = 0xAA000000;
    private int mColorSelected = 0xFF000000;
    private final TextPaint mPaintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFooter = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Registered on the pager: keeps the current page and forwards every event to mListener. */
    private final ViewPager.OnPageChangeListener mPagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mCurrentPage = positionOffset > 0.5f ? position + 1 : position;
            invalidate();
            if (mListener != null) mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            mCurrentPage = position;
            invalidate();
            if (mListener != null) mListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mListener != null) mListener.onPageScrollStateChanged(state);
        }
    };

    public TitlePageIndicator(Context context) {
        this(context, null);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaintText.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15,
                getResources().getDisplayMetrics()));
    }

    /** Colour of the current page's title and of the footer line. */
    public void setSelectedColor(int selectedColor) {
        mColorSelected = selectedColor;
        invalidate();
    }

    /** Listener that receives the bound pager's page events. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    /** Binds the indicator to a pager that already has its adapter. */
    public void setViewPager(ViewPager view) {
        if (mViewPager == view) return;
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        if (mViewPager != null) mViewPager.removeOnPageChangeListener(mPagerListener);
        mViewPager = view;
        mViewPager.addOnPageChangeListener(mPagerListener);
        mCurrentPage = mViewPager.getCurrentItem();
        invalidate();
    }

    /** Moves the bound pager to {@code item} (clamped by the pager). */
    public void setCurrentItem(int item) {
        if (mViewPager == null) throw new IllegalStateException("ViewPager has not been bound.");
        mViewPager.setCurrentItem(item);
        mCurrentPage = mViewPager.getCurrentItem();
        invalidate();
    }

    private int pageCount() {
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    private String title(int page, float maxWidth) {
        CharSequence t = mViewPager.getAdapter().getPageTitle(page);
        return TextUtils.ellipsize(t == null ? "" : t, mPaintText, maxWidth, TextUtils.TruncateAt.END).toString();
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            height = (int) Math.ceil(mPaintText.getFontSpacing() + dp(12f)) + getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        if (count == 0) return;
        int current = Math.max(0, Math.min(mCurrentPage, count - 1));
        float left = getPaddingLeft(), right = getWidth() - getPaddingRight();
        float third = (right - left) / 3f;
        float baseline = getPaddingTop() + dp(4f) - mPaintText.ascent();

        mPaintText.setFakeBoldText(false);
        mPaintText.setColor(mColorText);
        if (current > 0) {
            mPaintText.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(title(current - 1, third - dp(4f)), left, baseline, mPaintText);
        }
        if (current < count - 1) {
            mPaintText.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(title(current + 1, third - dp(4f)), right, baseline, mPaintText);
        }
        mPaintText.setFakeBoldText(true);
        mPaintText.setColor(mColorSelected);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        String currentTitle = title(current, third + dp(8f));
        float center = (left + right) / 2f;
        canvas.drawText(currentTitle, center, baseline, mPaintText);

        // Footer line across the view and a thicker bar under the current title.
        float bottom = getHeight() - getPaddingBottom();
        mPaintFooter.setColor(mColorSelected);
        canvas.drawRect(left, bottom - dp(1f), right, bottom, mPaintFooter);
        float half = mPaintText.measureText(currentTitle) / 2f + dp(4f);
        canvas.drawRect(center - half, bottom - dp(4f), center + half, bottom, mPaintFooter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || pageCount() == 0) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float third = getWidth() / 3f;
            int current = mViewPager.getCurrentItem();
            if (ev.getX() < third && current > 0) {
                setCurrentItem(current - 1);
            } else if (ev.getX() > 2 * third && current < pageCount() - 1) {
                setCurrentItem(current + 1);
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
