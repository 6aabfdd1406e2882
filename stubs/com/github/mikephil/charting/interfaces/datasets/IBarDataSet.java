// Stand-in written for this project for the chart library com.github.mikephil.charting (MPAndroidChart), which Maven does not serve.
package com.github.mikephil.charting.interfaces.datasets;

/** Marker for bar data sets; implemented only by com.github.mikephil.charting.data.BarDataSet. */
public interface IBarDataSet {
}
