package de.synevia.emotion_m25.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.synevia.emotion_m25.R;

/**
 * A SeekBar with a title above it and captions for its left end, middle and right end. The
 * content comes from R.layout.seekbar_with_captions and is inflated by init.
 */
public class SeekbarWithCaptions extends LinearLayout {

    private SeekBar mSeekBar;

    public SeekbarWithCaptions(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public SeekbarWithCaptions(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Sets the texts and the range 0..max. The tag goes on the inner SeekBar, so the change
     * listener can tell the seekbars apart; a click on this view reports this view, so the
     * click listener can switch on its id. Calling init again replaces the content.
     */
    public void init(int titleRes, int leftCaptionRes, int middleCaptionRes, int rightCaptionRes, int max,
                     SeekBar.OnSeekBarChangeListener changeListener, int tag, final View.OnClickListener clickListener) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.seekbar_with_captions, this, true);

        ((TextView) findViewById(R.id.tvTitleCaption)).setText(titleRes);
        ((TextView) findViewById(R.id.tvLeftCaption)).setText(leftCaptionRes);
        ((TextView) findViewById(R.id.tvMiddleCaption)).setText(middleCaptionRes);
        ((TextView) findViewById(R.id.tvRightCaption)).setText(rightCaptionRes);

        mSeekBar = findViewById(R.id.seekBar);
        mSeekBar.setMax(max);
        mSeekBar.setTag(tag);
        mSeekBar.setOnSeekBarChangeListener(changeListener);

        if (clickListener != null)
            setOnClickListener(v -> clickListener.onClick(SeekbarWithCaptions.this));
    }

    public void setProgress(int progress) {
        if (mSeekBar != null)
            mSeekBar.setProgress(progress);
    }

    public int getProgress() {
        return mSeekBar != null ? mSeekBar.getProgress() : 0;
    }

    /**
     * Replaces the text of one of the captions, e.g. R.id.tvMiddleCaption.
     */
    public void updateLabel(int viewId, CharSequence text) {
        TextView label = findViewById(viewId);
        if (label != null)
            label.setText(text);
    }
}
