// Stand-in written for this project for the chart library com.github.mikephil.charting (MPAndroidChart), which Maven does not serve.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;

/** Formats a value as a percentage with one decimal, e.g. 12.5 gives "12.5 %". */
public class PercentFormatter implements AxisValueFormatter {
    private final DecimalFormat mFormat = new DecimalFormat("0.0");

    public PercentFormatter() {}

    @Override
    public String getFormattedValue(float value, AxisBase axis) { return mFormat.format(value) + " %"; }

    @Override
    public int getDecimalDigits() { return 1; }
}
