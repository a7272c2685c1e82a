package de.synevia.emotion_m25.iap;

/**
 * Answers which shop functions are purchased. Nothing is purchased yet: every check is false
 * until the billing results are joined in.
 */
public class M25LicManager {

    private static M25LicManager mInstance;

    public static M25LicManager getInstance() {
        if (mInstance == null) {
            mInstance = new M25LicManager();
        }
        return mInstance;
    }

    public boolean isPushCounterPurchased() {
        return false;
    }

    /**
     * True when the package of all functions is purchased.
     */
    public boolean isPackagePurchased() {
        return false;
    }

    /**
     * True when at least one single function is purchased.
     */
    public boolean isOneFeaturePurchased() {
        return false;
    }
}
