// Stand-in written for this project for the chart library com.github.mikephil.charting (MPAndroidChart), which Maven does not serve.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }
    public enum YAxisLabelPosition { OUTSIDE_CHART }
    private final AxisDependency mAxisDependency;

    public YAxis(AxisDependency dependency) { mAxisDependency = dependency; }
    public AxisDependency getAxisDependency() { return mAxisDependency; }

    /** Labels are always drawn outside the chart here. */
    public void setPosition(YAxisLabelPosition position) {}
}
