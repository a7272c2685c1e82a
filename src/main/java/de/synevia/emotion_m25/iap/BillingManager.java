package de.synevia.emotion_m25.iap;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the BillingClient: connects it, asks for the owned purchases and the articles' details and
 * starts the purchase flow. Every purchase it learns of sets what M25LicManager answers. Without
 * the store the client reports billing unavailable and nothing is purchased.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    /**
     * The response code until the client's setup has finished
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    /**
     * Told of the purchases made in the purchase flow
     */
    public interface BillingUpdatesListener {
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private final BillingClient mBillingClient;
    private final List<Purchase> mPurchases = new ArrayList<>();
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<>();
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());
                mBillingClientResponseCode = billingResult.getResponseCode();
                if (mBillingClientResponseCode == BillingClient.BillingResponseCode.OK)
                    queryPurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "Billing service disconnected");
            }
        });
    }

    public Activity getActivity() {
        return mActivity;
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * Asks the store for the articles' details; the client answers the listener also when it is
     * not connected. The details are kept for the purchase flow.
     */
    public void querySkuDetailsAsync(String itemType, List<String> skuList, final SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
        mBillingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (skuDetailsList != null) {
                for (SkuDetails details : skuDetailsList)
                    mSkuDetails.put(details.getSku(), details);
            }
            listener.onSkuDetailsResponse(billingResult, skuDetailsList);
        });
    }

    /**
     * Starts the store's purchase flow for an article whose details the store has answered
     */
    public void initiatePurchaseFlow(String skuId, String billingType) {
        SkuDetails details = mSkuDetails.get(skuId);
        if (details == null) {
            Log.w(TAG, "No details of " + billingType + " sku " + skuId);
            return;
        }
        mBillingClient.launchBillingFlow(mActivity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
    }

    /**
     * The purchase flow's answer
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases)
                handlePurchase(purchase);
            updateLicences();
            mBillingUpdatesListener.onPurchasesUpdated(purchases);
        } else {
            Log.w(TAG, "onPurchasesUpdated() got response code: " + billingResult.getResponseCode());
        }
    }

    private void queryPurchases() {
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.w(TAG, "queryPurchases() got response code: " + billingResult.getResponseCode());
                return;
            }
            mPurchases.clear();
            for (Purchase purchase : purchases)
                handlePurchase(purchase);
            updateLicences();
        });
    }

    /**
     * Only a paid purchase counts (a pending one does not); the store takes back purchases that
     * are not acknowledged.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
            return;
        mPurchases.add(purchase);
        if (!purchase.isAcknowledged()) {
            mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken()).build(),
                    billingResult -> Log.d(TAG, "Acknowledged: " + billingResult.getResponseCode()));
        }
    }

    private void updateLicences() {
        Set<String> skus = new HashSet<>();
        for (Purchase purchase : mPurchases)
            skus.addAll(purchase.getSkus());
        M25LicManager.getInstance().setPurchasedSkus(skus);
    }

    public void destroy() {
        mBillingClient.endConnection();
    }
}
