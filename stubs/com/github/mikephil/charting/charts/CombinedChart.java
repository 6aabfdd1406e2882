// Stand-in written for this project for the chart library com.github.mikephil.charting (MPAndroidChart), which Maven does not serve.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.CombinedData;

import java.util.Arrays;

public class CombinedChart extends BarLineChartBase<CombinedData> {
    public enum DrawOrder { BAR, LINE }

    public CombinedChart(Context context, AttributeSet attrs) { super(context, attrs); }

    /** Bars are drawn before lines unless LINE comes before BAR in the order. */
    public void setDrawOrder(DrawOrder[] order) {
        int bar = Arrays.asList(order).indexOf(DrawOrder.BAR), line = Arrays.asList(order).indexOf(DrawOrder.LINE);
        mBarsFirst = line < 0 || (bar >= 0 && bar < line);
    }

    // Accepted without effect: no shadows or touch highlighting here.
    public void setDrawBarShadow(boolean enabled) {}
    public void setHighlightFullBarEnabled(boolean enabled) {}

    @Override
    protected float getBarWidth() { return mData.getBarData() != null ? mData.getBarData().getBarWidth() : 0f; }
}
