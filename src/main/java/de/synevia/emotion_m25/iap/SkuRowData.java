/*
 * Read-only value for one catalog row, built from Play billing SKU details, from a header title,
 * or from explicit fields; the row delegates read it through the getters.
 */
package de.synevia.emotion_m25.iap;

import com.android.billingclient.api.SkuDetails;

public class SkuRowData {

    private String sku;
    private String title;
    private String price;
    private String description;
    private String billingType;
    private int type;

    public SkuRowData(SkuDetails detail, int type, String billingType) {
        this.sku = detail.getSku();
        // Keeps only the text before the first '(', so the title "Speed (My App)" becomes "Speed "
        // with a trailing space, and a title without '(' is kept whole.
        this.title = detail.getTitle().split("\\(")[0];
        this.price = detail.getPrice();
        this.description = detail.getDescription();
        this.type = type;
        this.billingType = billingType;
    }

    /**
     * Header rows carry only a title and row type 0, and their sku, price, description and billing
     * type stay null.
     */
    public SkuRowData(String header) {
        this.title = header;
        this.type = 0;
    }

    public SkuRowData(String sku, String title, String price, String description, int type, String billingType) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.description = description;
        this.type = type;
        this.billingType = billingType;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    public int getRowType() {
        return type;
    }

    public String getSkuType() {
        return billingType;
    }
}
