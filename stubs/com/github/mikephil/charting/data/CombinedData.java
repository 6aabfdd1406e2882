// Stand-in written for this project for the chart library com.github.mikephil.charting (MPAndroidChart), which Maven does not serve.
package com.github.mikephil.charting.data;

import java.util.ArrayList;

/** Holds line and bar data together; its data sets are the line sets followed by the bar sets. */
public class CombinedData extends ChartData {
    private LineData mLineData;
    private BarData mBarData;

    public CombinedData() { super(new ArrayList<>()); }
    public void setData(LineData data) { mLineData = data; collect(); }
    public void setData(BarData data) { mBarData = data; collect(); }
    public LineData getLineData() { return mLineData; }
    public BarData getBarData() { return mBarData; }

    private void collect() {
        mDataSets.clear();
        if (mLineData != null) mDataSets.addAll(mLineData.mDataSets);
        if (mBarData != null) mDataSets.addAll(mBarData.mDataSets);
    }
}
