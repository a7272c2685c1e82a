/*
 * Small stand-in replacement for MPAndroidChart's AxisBase, written for this project because the
 * library is not served here. Implements only what the app calls on XAxis/YAxis: visibility, grid
 * lines, axis line, labels and a fixed range (otherwise LineChart takes the range from the data).
 */
package com.github.mikephil.charting.components;

public abstract class AxisBase {

    private boolean enabled = true;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean drawLabels = true;
    private float axisLineWidth = 1f;
    private Float axisMinimum;
    private Float axisMaximum;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    /** Width of the axis line in dp. */
    public void setAxisLineWidth(float width) {
        this.axisLineWidth = width;
    }

    public float getAxisLineWidth() {
        return axisLineWidth;
    }

    public void setAxisMinimum(float min) {
        this.axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        this.axisMaximum = max;
    }

    /** The minimum set with setAxisMinimum, or null when the chart computes it from the data. */
    public Float getAxisMinimum() {
        return axisMinimum;
    }

    /** The maximum set with setAxisMaximum, or null when the chart computes it from the data. */
    public Float getAxisMaximum() {
        return axisMaximum;
    }
}
