// Stand-in written for this project for the chart library com.github.mikephil.charting (MPAndroidChart), which Maven does not serve.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.AxisValueFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/** Settings shared by the x and y axes, plus the label positions and texts the charts draw. */
public class AxisBase {
    private boolean mEnabled = true, mDrawGridLines = true, mDrawAxisLine = true, mForceLabels;
    private Typeface mTypeface;
    private int mTextColor = Color.BLACK, mAxisLineColor = Color.GRAY, mLabelCount = 6;
    private float mGranularity, mMin = Float.NaN, mMax = Float.NaN;
    private AxisValueFormatter mValueFormatter;
    private final List<LimitLine> mLimitLines = new ArrayList<>();
    private final DecimalFormat mFormat = new DecimalFormat("0.###");

    public boolean isEnabled() { return mEnabled; }
    public void setEnabled(boolean enabled) { mEnabled = enabled; }
    public boolean isDrawGridLinesEnabled() { return mDrawGridLines; }
    public void setDrawGridLines(boolean enabled) { mDrawGridLines = enabled; }
    public boolean isDrawAxisLineEnabled() { return mDrawAxisLine; }
    public void setDrawAxisLine(boolean enabled) { mDrawAxisLine = enabled; }
    public Typeface getTypeface() { return mTypeface; }
    public void setTypeface(Typeface typeface) { mTypeface = typeface; }
    public int getTextColor() { return mTextColor; }
    public void setTextColor(int color) { mTextColor = color; }
    public int getAxisLineColor() { return mAxisLineColor; }
    public void setAxisLineColor(int color) { mAxisLineColor = color; }
    public void setLabelCount(int count, boolean force) { mLabelCount = count; mForceLabels = force; }
    public void setGranularity(float granularity) { mGranularity = granularity; }
    public void setValueFormatter(AxisValueFormatter formatter) { mValueFormatter = formatter; }
    public void setAxisMinValue(float min) { mMin = min; }
    public void setAxisMaxValue(float max) { mMax = max; }
    public List<LimitLine> getLimitLines() { return mLimitLines; }
    public void addLimitLine(LimitLine line) { mLimitLines.add(line); }
    public void removeAllLimitLines() { mLimitLines.clear(); }

    /** The shown range: the set minimum and maximum where given, otherwise lo and hi. */
    public float[] range(float lo, float hi) {
        // No extra space is added above or below these limits. MPAndroidChart's y axis pads the
        // range by a percentage at the top and bottom.
        if (!Float.isNaN(mMin)) lo = mMin;
        if (!Float.isNaN(mMax)) hi = mMax;
        if (hi <= lo) { lo -= 0.5f; hi = lo + 1f; }
        return new float[]{lo, hi};
    }

    /** About labelCount values on a round step (at least the granularity), or exactly labelCount when forced. */
    public float[] labelValues(float lo, float hi) {
        if (hi <= lo) return new float[]{lo};
        // Counts below 2 are raised to 2, but larger counts are kept. MPAndroidChart keeps the
        // label count between 2 and 25; here only the unforced case is capped, at 100 values.
        int count = Math.max(2, mLabelCount);
        double step = (hi - lo) / (mForceLabels ? count - 1 : count);
        if (!mForceLabels) {
            double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
            double r = step / magnitude;
            step = (r >= 7 ? 10 : r >= 3 ? 5 : r >= 1.5 ? 2 : 1) * magnitude;
            if (step < mGranularity) step = mGranularity;
        }
        double first = mForceLabels ? lo : Math.ceil(lo / step) * step;
        int n = mForceLabels ? count : Math.min(100, (int) Math.floor((hi - first) / step + 1e-6) + 1);
        float[] values = new float[Math.max(0, n)];
        for (int i = 0; i < values.length; i++) values[i] = (float) (first + i * step);
        return values;
    }

    public String getFormattedLabel(float value) {
        return mValueFormatter != null ? mValueFormatter.getFormattedValue(value, this) : mFormat.format(value);
    }
}
