// Stand-in written for this project for the chart library com.github.mikephil.charting (MPAndroidChart), which Maven does not serve.
package com.github.mikephil.charting.interfaces.datasets;

/** Marker for line data sets; implemented only by com.github.mikephil.charting.data.LineDataSet. */
public interface ILineDataSet {
}
