// Stand-in written for this project for the chart library com.github.mikephil.charting (MPAndroidChart), which Maven does not serve.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    /** The x range always includes the outer half bars here, so this is accepted without effect. */
    public void setFitBars(boolean enabled) {}

    @Override
    protected float getBarWidth() { return mData.getBarWidth(); }
}
