// Stand-in written for this project for the chart library com.github.mikephil.charting (MPAndroidChart), which Maven does not serve.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.Arrays;
import java.util.List;

public class BarData extends ChartData {
    private float mBarWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) { super(dataSets); }
    public BarData(IBarDataSet... dataSets) { super(Arrays.asList(dataSets)); }
    public float getBarWidth() { return mBarWidth; }
    public void setBarWidth(float width) { mBarWidth = width; }

    /**
     * Moves the entries so the sets stand side by side: entry j of every set goes into group j, which
     * starts at fromX + j * groupWidth; groupWidth = sets * (barWidth + barSpace) + groupSpace.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        int sets = mDataSets.size();
        float groupWidth = sets * (mBarWidth + barSpace) + groupSpace;
        for (int k = 0; k < sets; k++) {
            DataSet<?> set = mDataSets.get(k);
            for (int j = 0; j < set.getEntryCount(); j++) {
                set.getEntryForIndex(j).setX(fromX + j * groupWidth + groupSpace / 2
                        + k * (mBarWidth + barSpace) + (mBarWidth + barSpace) / 2);
            }
        }
    }
}
