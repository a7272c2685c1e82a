package de.synevia.emotion_m25.iap;

import java.util.Collections;
import java.util.Set;

/**
 * Answers which shop functions are purchased, from the purchases the billing manager reported.
 * Called from timer and Bluetooth threads: the skus are swapped as a whole, never waited for.
 */
public class M25LicManager {

    private static final String SKU_PUSH_COUNT = "de.synevia.emotion_m25.article_push_count";
    private static final String SKU_PACKAGE = "de.synevia.emotion_m25.article_package";

    private static M25LicManager mInstance;

    private volatile Set<String> mPurchasedSkus = Collections.emptySet();

    public static M25LicManager getInstance() {
        if (mInstance == null) {
            mInstance = new M25LicManager();
        }
        return mInstance;
    }

    /**
     * The skus of all paid purchases the billing manager knows of
     */
    public void setPurchasedSkus(Set<String> skus) {
        mPurchasedSkus = Collections.unmodifiableSet(skus);
    }

    public boolean isPurchased(String sku) {
        return mPurchasedSkus.contains(sku);
    }

    /**
     * The push counter, alone or as part of the package of all functions
     */
    public boolean isPushCounterPurchased() {
        return isPurchased(SKU_PUSH_COUNT) || isPackagePurchased();
    }

    /**
     * True when the package of all functions is purchased.
     */
    public boolean isPackagePurchased() {
        return isPurchased(SKU_PACKAGE);
    }

    /**
     * True when at least one single function is purchased.
     */
    public boolean isOneFeaturePurchased() {
        Set<String> skus = mPurchasedSkus;
        return skus.size() > (skus.contains(SKU_PACKAGE) ? 1 : 0);
    }
}
