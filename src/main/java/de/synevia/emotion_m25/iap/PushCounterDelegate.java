/*
 * Fills the shop row of the push counter article and handles its button. The label reads owned or
 * buy depending on mBillingProvider.isPushCounterPurchased(). A click goes on to the base
 * delegate's handling unless the article is already owned, in which case
 * showAlreadyPurchasedToast() is called instead.
 */
package de.synevia.emotion_m25.iap;

import com.android.billingclient.api.BillingClient;

import de.synevia.emotion_m25.R;

/**
 * Catalog row delegate for the push counter article.
 */
public class PushCounterDelegate extends UiManagingDelegate {
    public static final String SKU_ID = "de.synevia.emotion_m25.article_push_count";

    public PushCounterDelegate(BillingProvider billingProvider) {
        super(billingProvider);
    }

    @Override
    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        super.onBindViewHolder(data, holder);
        holder.button.setText(mBillingProvider.isPushCounterPurchased() ? R.string.owned : R.string.buy);
        holder.skuIcon.setImageResource(R.drawable.iap_icon_push_counter);
        holder.description.setText(R.string.expl_article_push_count);
    }

    @Override
    public void onButtonClicked(SkuRowData data) {
        // A null row also goes to the base handling, so only a known row of an owned article is
        // stopped here.
        if (data == null || !mBillingProvider.isPushCounterPurchased())
            super.onButtonClicked(data);
        else
            showAlreadyPurchasedToast();
    }

    @Override
    public String getType() {
        // INAPP marks a one-time product in the Billing library, not a subscription.
        return BillingClient.SkuType.INAPP;
    }
}
