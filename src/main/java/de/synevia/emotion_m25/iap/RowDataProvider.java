package de.synevia.emotion_m25.iap;

/**
 * Lets the catalog fetch a row by index.
 */
public interface RowDataProvider {

    /**
     * Returns data for a row and its type in the catalog
     */
    SkuRowData getData(int row);
}
