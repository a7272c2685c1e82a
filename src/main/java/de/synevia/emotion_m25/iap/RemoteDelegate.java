/*
 * Drives the catalog row of the remote in-app item. The base fills in price and description, then
 * this row sets its own icon, text and an owned-or-buy label. Clicks reach the purchase flow only
 * while the item is not owned.
 */
package de.synevia.emotion_m25.iap;

import com.android.billingclient.api.BillingClient;

import de.synevia.emotion_m25.R;

public class RemoteDelegate extends UiManagingDelegate {
    public static final String SKU_ID = "de.synevia.emotion_m25.article_remote";

    public RemoteDelegate(BillingProvider billingProvider) {
        super(billingProvider);
    }

    @Override
    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        super.onBindViewHolder(data, holder);
        holder.button.setText(mBillingProvider.isRemotePurchased() ? R.string.owned : R.string.buy);
        holder.skuIcon.setImageResource(R.drawable.iap_icon_remote);
        holder.description.setText(R.string.expl_article_remote);
    }

    @Override
    public void onButtonClicked(SkuRowData data) {
        // A null row still goes to the base flow, while an owned item only gets a toast.
        if (data == null || !mBillingProvider.isRemotePurchased())
            super.onButtonClicked(data);
        else
            showAlreadyPurchasedToast();
    }

    @Override
    public String getType() {
        return BillingClient.SkuType.INAPP;
    }
}
