// Stand-in written for this project for the chart library com.github.mikephil.charting (MPAndroidChart), which Maven does not serve.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) { super(x, y); }

    /** The extra data object is accepted and not used. */
    public BarEntry(float x, float y, Object data) { super(x, y); }
}
