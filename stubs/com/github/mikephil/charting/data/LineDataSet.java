// Stand-in written for this project for the chart library com.github.mikephil.charting (MPAndroidChart), which Maven does not serve.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    public enum Mode { LINEAR, CUBIC_BEZIER, HORIZONTAL_BEZIER }
    /**
     * These defaults are smaller than MPAndroidChart's, which uses a line width of 2.5, a circle
     * radius of 8 and a circle hole radius of 4.
     */
    private float mLineWidth = 1f, mCircleRadius = 4f, mCircleHoleRadius = 2f;
    private int mCircleColor = Color.rgb(100, 150, 220), mCircleHoleColor = Color.WHITE, mFillColor = Color.rgb(100, 150, 220);
    private boolean mDrawCircles = true, mDrawFilled;
    private Mode mMode = Mode.LINEAR;
    private DashPathEffect mDashPathEffect;

    public LineDataSet(List<Entry> entries, String label) { super(entries, label); }
    public float getLineWidth() { return mLineWidth; }
    public void setLineWidth(float width) { mLineWidth = width; }
    public int getCircleColor() { return mCircleColor; }
    public void setCircleColor(int color) { mCircleColor = color; }
    public float getCircleRadius() { return mCircleRadius; }
    public void setCircleRadius(float radius) { mCircleRadius = radius; }
    public int getCircleHoleColor() { return mCircleHoleColor; }
    public void setCircleColorHole(int color) { mCircleHoleColor = color; }
    public float getCircleHoleRadius() { return mCircleHoleRadius; }
    public void setCircleHoleRadius(float radius) { mCircleHoleRadius = radius; }
    public boolean isDrawCirclesEnabled() { return mDrawCircles; }
    public void setDrawCircles(boolean enabled) { mDrawCircles = enabled; }
    public Mode getMode() { return mMode; }
    public void setMode(Mode mode) { mMode = mode; }
    public DashPathEffect getDashPathEffect() { return mDashPathEffect; }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        mDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public boolean isDrawFilledEnabled() { return mDrawFilled; }
    public void setDrawFilled(boolean filled) { mDrawFilled = filled; }
    public int getFillColor() { return mFillColor; }
    public void setFillColor(int color) { mFillColor = color; }
}
