// Stand-in written for this project for the chart library com.github.mikephil.charting (MPAndroidChart), which Maven does not serve.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

/** A line across the chart at one axis value. */
public class LimitLine {
    private final float mLimit;
    private int mLineColor = Color.RED;
    private DashPathEffect mDashPathEffect;

    public LimitLine(float limit) { mLimit = limit; }
    public float getLimit() { return mLimit; }
    public int getLineColor() { return mLineColor; }
    public void setLineColor(int color) { mLineColor = color; }
    public DashPathEffect getDashPathEffect() { return mDashPathEffect; }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        mDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }
}
