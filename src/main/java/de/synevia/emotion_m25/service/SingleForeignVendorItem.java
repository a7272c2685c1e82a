/*
 * A compound list row that inflates its layout into itself, shows a vendor's name and location,
 * and reports taps to a listener. A tap is forwarded only once both setVendor and setListener have
 * supplied non-null values.
 */
package de.synevia.emotion_m25.service;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.synevia.emotion_m25.R;

public class SingleForeignVendorItem extends LinearLayout
{
	private View mRootview;
	private Vendor mVendor;
	private OnForeignVendorSelectedListener mListener;
	private TextView tvName;
	private TextView tvCountry;

	public SingleForeignVendorItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Because this view is passed as the root, the layout is attached to it, and inflate
		// returns this view itself.
		mRootview = inflate(context, R.layout.single_foreign_vendor_item, this);
		tvName = mRootview.findViewById(R.id.tvVendorName);
		tvCountry = mRootview.findViewById(R.id.tvVendorCountry);

		mRootview.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (mVendor != null && mListener != null)
					mListener.onVendorSelected(mVendor);
			}
		});
	}

	public View getView()
	{
		return mRootview;
	}

	/**
	 * vendor must not be null, because its name is read immediately.
	 */
	public void setVendor(Vendor vendor)
	{
		mVendor = vendor;
		tvName.setText(vendor.getName());
		// A non-empty state is preferred over the region. If neither is set, the text is
		// cleared, which matters when views are reused.
		if (mVendor.getState() != null&&!mVendor.getState().isEmpty())
			tvCountry.setText(mVendor.getState());
		else if (mVendor.getRegion() != null)
			tvCountry.setText(mVendor.getRegion());
		else
			tvCountry.setText("");
	}

	public Vendor getVendor()
	{
		// Returns the vendor last passed to setVendor, or null before any call.
		return mVendor;
	}

	public void setListener(OnForeignVendorSelectedListener listener)
	{
		this.mListener = listener;
	}


}
