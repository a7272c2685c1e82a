package de.synevia.emotion_m25.iap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each sku to the delegate that draws its row and handles its button.
 */
public class UiDelegatesFactory {

    private final Map<String, UiManagingDelegate> uiDelegates = new HashMap<>();

    /**
     * Returns the skus whose delegates handle the given purchase item type
     */
    public final List<String> getSkuList(String type) {
        // HashMap order is not fixed, so the returned skus come in no set order.
        List<String> skuList = new ArrayList<>();
        for (String sku : uiDelegates.keySet()) {
            if (uiDelegates.get(sku).getType().equals(type))
                skuList.add(sku);
        }
        return skuList;
    }

    /**
     * Populates UI rows with data
     */
    public void onBindViewHolder(SkuRowData row, RowViewHolder holder) {
        // A sku with no registered delegate, including a header row's null sku, leaves delegate
        // null and the next line throws.
        UiManagingDelegate delegate = uiDelegates.get(row.getSku());
        delegate.onBindViewHolder(row, holder);
    }

    /**
     * Will be called on button click for each row and passes the click on to the
     * delegate of the row's sku
     */
    public void onButtonClicked(SkuRowData row) {
        // Same lookup as binding: an unregistered sku makes the call throw.
        UiManagingDelegate delegate = uiDelegates.get(row.getSku());
        delegate.onButtonClicked(row);

    }

    public UiDelegatesFactory(BillingProvider billingProvider) {
        // Each sku must match the store product id exactly, or its rows cannot be bound or
        // clicked.
        uiDelegates.put("de.synevia.emotion_m25.test_month", new TestMonthDelegate(billingProvider));
        uiDelegates.put("de.synevia.emotion_m25.article_cruise", new CruiseDelegate(billingProvider));
        uiDelegates.put("de.synevia.emotion_m25.article_speed", new SpeedDelegate(billingProvider));
        uiDelegates.put(RemoteDelegate.SKU_ID, new RemoteDelegate(billingProvider));
        uiDelegates.put("de.synevia.emotion_m25.article_ecs", new ECSDelegate(billingProvider));
        uiDelegates.put("de.synevia.emotion_m25.article_push_count", new PushCounterDelegate(billingProvider));
        uiDelegates.put("de.synevia.emotion_m25.article_package", new MPPDelegate(billingProvider));
    }
}
