/*
 * Puts itself in place of the billing manager's client so tests can offer articles and complete
 * purchases without a store connection. open builds the full product ids from the article names,
 * writes the store into the manager's fields and must run before the manager queries details or
 * launches a flow. querySkuDetailsAsync answers only offered ids that the query asks for;
 * launchBillingFlow records the id and then calls the manager's onPurchasesUpdated with a purchase
 * for it. Both answers are posted to the main looper, so they arrive only once the test idles it;
 * buy instead calls the manager at once.
 */
package de.synevia.emotion_m25.iap;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The store, played by a test in place of the real client of the app's billing manager: it
 * answers the articles it offers and completes each purchase flow through the manager's
 * purchase listener, the path the real client takes, and like it answers later on the main thread.
 */
public class FakeStore extends BillingClient {
    /**
     * Joined to each article name here and cut off again for the details title, so tests name
     * articles without it.
     */
    public static final String PREFIX = "de.synevia.emotion_m25.article_";
    /**
     * Every product id a flow was launched for, in launch order, for tests to assert on.
     */
    public final List<String> launched = new ArrayList<>();
    private final BillingManager manager;
    private final List<String> offered;

    private FakeStore(BillingManager manager, List<String> offered) {
        this.manager = manager;
        this.offered = offered;
    }

    /** Puts the store in front of the manager; articles are given without the prefix. */
    public static FakeStore open(BillingProvider provider, String... articles) {
        BillingManager manager = provider.getBillingManager();
        List<String> offered = new ArrayList<>();
        for (String article : articles)
            offered.add(PREFIX + article);
        FakeStore store = new FakeStore(manager, offered);
        // ReflectionHelpers sets private fields by name, so these names must match the manager's
        // fields; a renamed field fails only when a test runs.
        ReflectionHelpers.setField(manager, "mBillingClient", store);
        ReflectionHelpers.setField(manager, "mBillingClientResponseCode", BillingResponseCode.OK);
        return store;
    }

    /** Hands the manager paid purchases as the store's purchase listener would. */
    public static void buy(BillingProvider provider, String... articles) {
        List<Purchase> purchases = new ArrayList<>();
        for (String article : articles)
            purchases.add(purchase(PREFIX + article));
        // Runs on the caller's thread at once, unlike the posted answer of launchBillingFlow.
        provider.getBillingManager().onPurchasesUpdated(ok(), purchases);
    }

    private static Purchase purchase(String sku) {
        try {
            // Every purchase is already acknowledged; the Purchase constructor parses the JSON and
            // may throw a checked exception, which is rethrown unchecked.
            return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"t\",\"acknowledged\":true}", "");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : offered) {
                // Requested ids the store does not offer are left out, and offered ids not
                // requested too; no overlap answers an empty list.
                if (params.getSkusList().contains(sku))
                    details.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"title\":\""
                            + sku.substring(PREFIX.length()) + " (M25)\",\"price\":\"1,99 €\",\"description\":\"d\"}"));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The answer is not visible before this call returns; it runs when the test idles the main
        // looper.
        new Handler(Looper.getMainLooper()).post(() -> listener.onSkuDetailsResponse(ok(), details));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Only the first product of the flow parameters is used.
        String sku = params.zzj().get(0).getSku();
        launched.add(sku);
        new Handler(Looper.getMainLooper()).post(() ->
                manager.onPurchasesUpdated(ok(), Collections.singletonList(purchase(sku))));
        // The flow reports OK right away; the purchase itself follows on the main looper.
        return ok();
    }

    /**
     * The client always reports itself connected and ready, and every feature as supported.
     */
    @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
    @Override public boolean isReady() { return true; }
    @Override public BillingResult isFeatureSupported(String feature) { return ok(); }
    @Override public Purchase.PurchasesResult queryPurchases(String skuType) { return null; }
    @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { }
    @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { }
    @Override public void endConnection() { }
    @Override public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { }
    @Override public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener l) { }
    @Override public void queryPurchasesAsync(String skuType, PurchasesResponseListener l) { }
    @Override public void startConnection(BillingClientStateListener l) { }
}
