/*
 * A compound row that inflates large_tour_value_element into itself and keeps references to its
 * digits, unit, description and icon views, which the setters fill. Because inflate attaches to
 * this layout, mRootview is this view itself. The child lookups depend on those ids existing in
 * that layout.
 */
package de.synevia.emotion_m25.helpers;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.synevia.emotion_m25.R;

/**
 * Compound component
 *
 */

public class LargeTourValueItem extends LinearLayout
{
    private View mRootview;
    private TextView tvTourDetailDigits;
    private TextView tvUnit;
    private TextView tvDescription;
    private ImageView ivSymbol;

    /**
     * Only the XML constructor exists, so the item is created from layout files or with an
     * explicit AttributeSet.
     */
    public LargeTourValueItem(final Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootview = mInflater.inflate(
                R.layout.large_tour_value_element, this, true);


        tvTourDetailDigits = mRootview.findViewById(R.id.tvTourDetailDigits);
        tvUnit = mRootview.findViewById(R.id.tvTourDetailUnit);
        tvDescription = mRootview.findViewById(R.id.tvDescription);

        ivSymbol = mRootview.findViewById(R.id.ivTourDetailIcon);

    }

    public void setUnitText(String myText)
    {
        tvUnit.setText(myText);
    }

    public void setDescriptionText(String myText)
    {
        tvDescription.setText(myText);
    }

    public void setDigitsText(SpannableString myText)
    {
        tvTourDetailDigits.setText(myText);
    }

    /**
     * resource is a drawable id, resolved through this view's resources without a theme.
     */
    public void setSymbol(int resource)
    {
        ivSymbol.setImageDrawable(getResources().getDrawable(resource));
    }


}
