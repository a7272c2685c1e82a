/*
 * A form row that pairs a label and a text field, found among its children by the ids title and
 * input, which the inflating layout must supply. Every setter stores its value and applies it at
 * once if the field exists. Before attachment the values wait in fields until onAttachedToWindow
 * runs setViews, which looks up the views once and replays them. Focus changes and clicks on the
 * field are forwarded to one listener.
 */
package de.synevia.emotion_m25.helpers;

import android.content.Context;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.synevia.emotion_m25.R;

public class FormItemLayout extends RelativeLayout implements View.OnFocusChangeListener, View.OnClickListener
{
    private static final String allowedChars = "[0-9 ]+";
    private TextView mTitleView;
    private EditText mInputView;
    private String mTitle;
    private String mHint;
    private String mFieldValue;
    private int mInputType = InputType.TYPE_CLASS_TEXT;
    private int mRawInputType;
    private int mImeOptions;
    private InputFilter.LengthFilter mLengthFilter;
    private InputFilter mCharacterFilter;
    /**
     * Receives the field's focus events, not the layout's own, because setOnFocusChangeListener
     * below stores the listener here instead of registering it on this view.
     */
    private OnFocusChangeListener mFocusChangeListener;

    public FormItemLayout(Context context) {
        this(context, null, 0);
    }

    public FormItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FormItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        setViews();
    }

    private void setViews()
    {
        // mTitleView doubles as a done flag, so reattaching the view neither looks up the children
        // nor replays the values again.
        if(mTitleView == null)
        {
            mTitleView = findViewById(R.id.title);

            setTitle(mTitle);

            mInputView = findViewById(R.id.input);
            mInputView.setOnFocusChangeListener(this);
            mInputView.setOnClickListener(this);

            if(mHint != null)
                setHint(mHint);
            setInputType(mInputType);

            if(mRawInputType != 0)
                setRawInputType(mRawInputType);

            // A length filter is only applied together with a character filter. When both exist,
            // setTwoFilters replaces the single filter set just before.
            if(mCharacterFilter != null)
                setTextFilter(mCharacterFilter);

            if(mLengthFilter != null && mCharacterFilter != null)
                setTwoFilters(mCharacterFilter, mLengthFilter);

            setImeOptions(mImeOptions);

            setFieldValue(mFieldValue);
        }
    }

    public FormItemLayout setTitle(String title)
    {
        mTitle = title;
        if(mTitleView != null) mTitleView.setText(mTitle);

        return this;
    }

    /**
     * The hint is wrapped in <small> and parsed as HTML, so markup characters in it are
     * interpreted rather than shown.
     */
    public FormItemLayout setHint(String hint)
    {
        mHint = hint;

        if(mInputView != null)
            mInputView.setHint(Html.fromHtml("<small>"+mHint+"</small>"));

        return this;
    }

    public FormItemLayout setTextFilter(InputFilter characterFilter)
    {
        mCharacterFilter = characterFilter;

        if(mInputView != null)
        {
            mInputView.setFilters(new InputFilter[]{mCharacterFilter});
        }

        return this;
    }

    public FormItemLayout setTwoFilters(InputFilter characterFilter, InputFilter.LengthFilter lengthFilter)
    {
        mCharacterFilter = characterFilter;
        mLengthFilter = lengthFilter;

        if(mInputView != null)
            mInputView.setFilters(new InputFilter[]{mCharacterFilter, mLengthFilter});

        return this;
    }

    public FormItemLayout setInputType(int type)
    {
        mInputType = type;

        if(mInputView != null)
            mInputView.setInputType(mInputType);

        return this;
    }

    public FormItemLayout setRawInputType(int type)
    {
        mRawInputType = type;

        if(mInputView != null)
            mInputView.setRawInputType(mRawInputType);

        return this;
    }

    public FormItemLayout setImeOptions(int imeOptions)
    {
        mImeOptions = imeOptions;

        if(mInputView != null)
            mInputView.setImeOptions(imeOptions);

        return this;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l)
    {
        mFocusChangeListener = l;
    }

    /**
     * Reads the field directly rather than mFieldValue, so the result reflects typing. Before the
     * first attach mInputView is null, and this throws NullPointerException.
     */
    public String getFieldValue()
    {
        return mInputView.getText().toString();
    }

    public void setFieldValue(String value)
    {
        mFieldValue = value;

        if(mInputView != null)
            mInputView.setText(mFieldValue);
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if(mFocusChangeListener != null) mFocusChangeListener.onFocusChange(view, b);
    }

    /**
     * A click is reported as focus gained, so the listener also hears taps on a field that already
     * has focus.
     */
    @Override
    public void onClick(View view) {
        onFocusChange(view, true);
    }
}
