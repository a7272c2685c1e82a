/*
 * Small stand-in replacement for MPAndroidChart's Legend, written for this project because the
 * library is not served here. Implements only what the app calls: LineChart draws a colour box and
 * the label of each labelled data set below the chart, wrapping lines when word wrap is on.
 */
package com.github.mikephil.charting.components;

public class Legend {

    private boolean enabled = true;
    private float textSize = 10f;
    private boolean wordWrap = false;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Text size in dp. */
    public void setTextSize(float size) {
        this.textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setWordWrapEnabled(boolean enabled) {
        this.wordWrap = enabled;
    }

    public boolean isWordWrapEnabled() {
        return wordWrap;
    }
}
