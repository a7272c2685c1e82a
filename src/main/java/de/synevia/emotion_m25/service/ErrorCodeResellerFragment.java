/*
 * Shows the user's favourite vendor, read from ServiceFeatures each time the view is created. With
 * no favourite, only a notice text appears. Otherwise the address is shown as HTML, and the call
 * and website buttons are shown only when the vendor has a phone number or a URL.
 */
package de.synevia.emotion_m25.service;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.synevia.emotion_m25.R;

/**
 * Fragment zeigt den bevorzugten Haendler mit Adresse, Telefon und Webseite.
 */
public class ErrorCodeResellerFragment extends BaseFragment {

    private Vendor mVendor;
    private TextView mAddress;
    private Button mCallButton, mWebSiteButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_error_code_reseller, container, false);
        mAddress = view.findViewById(R.id.address);
        mCallButton = view.findViewById(R.id.callButton);
        mWebSiteButton = view.findViewById(R.id.websiteButton);

        // check for currently selected vendor
        mVendor = ServiceFeatures.getFavoriteVendor(getActivity());

        // Runs after the three views are found, because it writes to all of them.
        updateUI();

        return view;
    }

    private void updateUI() {
        // In this branch the buttons keep whatever visibility the layout gives them.
        if (mVendor == null) {
            // show notice that no favourite vendor is selected
            mAddress.setText(getString(R.string.noFavVendor));
        } else {
            // show address
            mAddress.setText(Html.fromHtml(formatVendorAddress()));


            // show call button, if he offers his phone
            if (mVendor.hasPhone()) {
                // The listener reads mVendor when clicked, so it dials the number of the vendor
                // loaded for this view.
                mCallButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ServiceFeatures.dialNumber(getActivity(), mVendor.getPhone());
                    }
                });
                mCallButton.setVisibility(View.VISIBLE);
            } else {
                // Hidden with GONE, so the button takes no space in the layout.
                mCallButton.setVisibility(View.GONE);
            }

            // show website button, if he offers one
            if (mVendor.hasUrl()) {
                // Shown only when the vendor has a URL, mirroring the call button.
                mWebSiteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ServiceFeatures.openUrl(getActivity(), mVendor.getUrl());
                    }
                });
                mWebSiteButton.setVisibility(View.VISIBLE);
            } else {
                mWebSiteButton.setVisibility(View.GONE);
            }
        }

    }

    private String formatVendorAddress() {
        // Company name in bold, then a line break, then the address, e.g. "<b>A</b><br />B"
        // renders the name above the address.
        String formattedAddress =   "<b>" + mVendor.getCompanyName() + "</b><br />" +
                mVendor.getAddress();
        return formattedAddress;
    }
}
