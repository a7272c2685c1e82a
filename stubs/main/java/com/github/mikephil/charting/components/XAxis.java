/*
 * Small stand-in replacement for MPAndroidChart's XAxis, written for this project because the
 * library is not served here. Implements only what the app calls: AxisBase plus the label position.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
