/*
 * Shows one foreign vendor's name, location line and contact buttons. setVendor must be called
 * before the view is created, because onCreateView binds the views and fills them at once through
 * setVendorAttributes. Without a vendor the views keep their layout defaults. Each contact button
 * appears only when the vendor has that detail, and it hands off to ServiceFeatures to open mail,
 * a web address or the dialer.
 */
package de.synevia.emotion_m25.service;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;

public class ForeignContactFragment extends Fragment{
	private TextView tvVendorName;
	private TextView tvVendorCountry;
	private Button btnMail;
	private Button btnCall;
	private Button btnWeb;
	private M25MainActivity mActivity = (M25MainActivity) getActivity();
	
	private Vendor mVendor;
	private View mRootView;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_foreign_contact, container, false);
		// Read again here because the hosting activity is attached by the time the view is
		// created.
		mActivity = (M25MainActivity) getActivity();
		
		btnCall = mRootView.findViewById(R.id.callVendorButton);
		btnMail = mRootView.findViewById(R.id.emailVendorButton);
		btnWeb = mRootView.findViewById(R.id.websiteVendorButton);
		tvVendorCountry = mRootView.findViewById(R.id.tvVendorCountry);
		tvVendorName = mRootView.findViewById(R.id.tvVendorName);
		
		setVendorAttributes();
		
		return mRootView;
	}
	
	public void setVendor(Vendor vendor) {
		mVendor = vendor;
	}
	
	@Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }
	
	private void setVendorAttributes() {
		// With no vendor set, nothing is filled in and every button keeps its layout visibility.
		if(mVendor == null) {
			return;
		}
		
		tvVendorName.setText(mVendor.getName());
		// The state wins, and the region is the fallback when the state is null or empty, the same
		// rule the list adapter uses.
		if(mVendor.getState() == null || mVendor.getState().equals("")) {
			tvVendorCountry.setText(mVendor.getRegion());
		} else {
			tvVendorCountry.setText(mVendor.getState());
		}
		
		// All buttons are hidden first so that only details the vendor actually has are shown,
		// even when the view is refilled.
		btnMail.setVisibility(View.GONE);
		btnCall.setVisibility(View.GONE);
		btnWeb.setVisibility(View.GONE);
		
		if(mVendor.hasEmail()) {
			btnMail.setVisibility(View.VISIBLE);
			btnMail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Listeners read mVendor when clicked, so they use whatever vendor is set at
					// that moment.
					ServiceFeatures.openMailClient(getActivity(), mVendor.getEmail(), "", "");
				}
			});
		}
		
		if(mVendor.hasUrl()) {
			btnWeb.setVisibility(View.VISIBLE);
			btnWeb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ServiceFeatures.openUrl(getActivity(), mVendor.getUrl());
				}
			});
		}
		
		if(mVendor.hasPhone()) {
			btnCall.setVisibility(View.VISIBLE);
			btnCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ServiceFeatures.dialNumber(getActivity(), mVendor.getPhone());	
				}
			});
		}
	}
}
