// Stand-in written for this project for the chart library com.github.mikephil.charting (MPAndroidChart), which Maven does not serve.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData extends ChartData {
    public LineData() { super(new ArrayList<>()); }
    public LineData(List<ILineDataSet> dataSets) { super(dataSets); }
    public void addDataSet(ILineDataSet dataSet) { mDataSets.add((DataSet<?>) dataSet); }
}
