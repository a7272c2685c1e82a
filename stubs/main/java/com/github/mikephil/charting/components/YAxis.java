/*
 * Small stand-in replacement for MPAndroidChart's YAxis, written for this project because the
 * library is not served here. Implements only what the app calls (all of it is in AxisBase).
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
