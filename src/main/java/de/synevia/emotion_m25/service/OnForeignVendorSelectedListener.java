/*
 * Callback through which a chosen Vendor is reported to the listener.
 */
package de.synevia.emotion_m25.service;

public interface OnForeignVendorSelectedListener {
    public void onVendorSelected(Vendor v);
}
