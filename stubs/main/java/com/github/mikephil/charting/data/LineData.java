/*
 * Small stand-in replacement for MPAndroidChart's LineData, written for this project because the
 * library is not served here. Implements only what the app calls: the list of data sets of a chart.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {

    private final List<LineDataSet> dataSets = new ArrayList<>();

    public LineData() {
    }

    public void addDataSet(LineDataSet set) {
        if (set != null) {
            dataSets.add(set);
        }
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    /** Switches value labels on or off for every data set already added. */
    public void setDrawValues(boolean enabled) {
        for (LineDataSet set : dataSets) {
            set.setDrawValues(enabled);
        }
    }
}
