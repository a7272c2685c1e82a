/*
 * Drives the catalog row of the speed in-app item: after the base binding it sets the speed icon
 * and text and an owned-or-buy label.
 */
package de.synevia.emotion_m25.iap;

import com.android.billingclient.api.BillingClient;

import de.synevia.emotion_m25.R;

public class SpeedDelegate extends UiManagingDelegate {

    public SpeedDelegate(BillingProvider billingProvider) {
        super(billingProvider);
    }

    @Override
    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        super.onBindViewHolder(data, holder);
        holder.button.setText(mBillingProvider.isSpeedPurchased() ? R.string.owned : R.string.buy);
        holder.skuIcon.setImageResource(R.drawable.iap_icon_speed);
        holder.description.setText(R.string.expl_article_speed);
    }

    @Override
    public void onButtonClicked(SkuRowData data) {
        // A null row or an unowned item goes to the confirm-and-buy flow, and an owned one only
        // gets a toast.
        if (data == null || !mBillingProvider.isSpeedPurchased())
            super.onButtonClicked(data);
        else
            showAlreadyPurchasedToast();
    }

    @Override
    public String getType() {
        return BillingClient.SkuType.INAPP;
    }
}
