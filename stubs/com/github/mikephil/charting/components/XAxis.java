// Stand-in written for this project for the chart library com.github.mikephil.charting (MPAndroidChart), which Maven does not serve.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    /** The labels are always drawn below the chart here. */
    public void setPosition(XAxisPosition position) {}
}
