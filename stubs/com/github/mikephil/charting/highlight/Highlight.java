// Stand-in written for this project for the chart library com.github.mikephil.charting (MPAndroidChart), which Maven does not serve.
package com.github.mikephil.charting.highlight;

/** Marks the entry at x in the data set with the given index. */
public class Highlight {
    private final float mX;
    private final int mDataSetIndex;

    public Highlight(float x, int dataSetIndex) { mX = x; mDataSetIndex = dataSetIndex; }
    public float getX() { return mX; }
    public int getDataSetIndex() { return mDataSetIndex; }
}
