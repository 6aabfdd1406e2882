// Stand-in written for this project for the chart library com.github.mikephil.charting (MPAndroidChart), which Maven does not serve.
package com.github.mikephil.charting.data;

import java.util.Collections;

public class PieData extends ChartData {
    public PieData(PieDataSet dataSet) { super(Collections.singletonList(dataSet)); }
    public PieDataSet getDataSet() { return (PieDataSet) mDataSets.get(0); }
}
