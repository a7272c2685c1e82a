/*
 * Small stand-in replacement for MPAndroidChart's Entry, written for this project because the
 * library is not served here. Implements only what the app calls: one (x, y) point of a data set.
 */
package com.github.mikephil.charting.data;

public class Entry {

    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
