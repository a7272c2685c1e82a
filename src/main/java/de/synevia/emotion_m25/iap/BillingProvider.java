package de.synevia.emotion_m25.iap;

/**
 * What the shop and its row delegates need from the screen that holds the billing manager: the
 * manager itself and which articles are purchased.
 */
public interface BillingProvider {

    BillingManager getBillingManager();

    boolean isCruisePurchased();

    boolean isSpeedPurchased();

    boolean isRemotePurchased();

    boolean isECSPurchased();

    boolean isPushCounterPurchased();

    boolean isPackagePurchased();
}
