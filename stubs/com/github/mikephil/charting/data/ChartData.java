// Stand-in written for this project for the chart library com.github.mikephil.charting (MPAndroidChart), which Maven does not serve.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.AxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

/** The data sets of one chart. Extremes are computed over the sets held at the time of the call. */
public class ChartData {
    protected final List<DataSet<?>> mDataSets = new ArrayList<>();
    private AxisValueFormatter mValueFormatter;
    private boolean mHighlightEnabled = true;

    /** Every element must be one of this package's data sets (the I*DataSet interfaces are only markers). */
    protected ChartData(List<?> dataSets) {
        for (Object set : dataSets) mDataSets.add((DataSet<?>) set);
    }

    public int getDataSetCount() { return mDataSets.size(); }
    public DataSet<?> getDataSetByIndex(int index) { return mDataSets.get(index); }

    public int getEntryCount() {
        int count = 0;
        for (DataSet<?> set : mDataSets) count += set.getEntryCount();
        return count;
    }

    public float getYMin() { return extreme(true, false, null); }
    public float getYMax() { return extreme(true, true, null); }
    public float getXMin() { return extreme(false, false, null); }
    public float getXMax() { return extreme(false, true, null); }
    public float getYMin(YAxis.AxisDependency axis) { return extreme(true, false, axis); }
    public float getYMax(YAxis.AxisDependency axis) { return extreme(true, true, axis); }

    /** Without entries on the given axis the other axis answers; without any entries, 0. */
    private float extreme(boolean y, boolean max, YAxis.AxisDependency axis) {
        float result = max ? -Float.MAX_VALUE : Float.MAX_VALUE;
        boolean found = false;
        for (DataSet<?> set : mDataSets) {
            if (axis != null && set.getAxisDependency() != axis) continue;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float v = y ? e.getY() : e.getX();
                result = max ? Math.max(result, v) : Math.min(result, v);
                found = true;
            }
        }
        if (!found) return axis != null ? extreme(y, max, null) : 0f;
        return result;
    }

    public void setValueTextSize(float size) { for (DataSet<?> set : mDataSets) set.setValueTextSize(size); }
    public void setValueTextColor(int color) { for (DataSet<?> set : mDataSets) set.setValueTextColor(color); }
    public void setValueTypeface(Typeface typeface) { for (DataSet<?> set : mDataSets) set.setValueTypeface(typeface); }
    public AxisValueFormatter getValueFormatter() { return mValueFormatter; }
    public void setValueFormatter(AxisValueFormatter formatter) { mValueFormatter = formatter; }
    public boolean isHighlightEnabled() { return mHighlightEnabled; }
    public void setHighlightEnabled(boolean enabled) { mHighlightEnabled = enabled; }
}
