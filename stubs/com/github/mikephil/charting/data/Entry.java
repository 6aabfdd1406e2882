// Stand-in written for this project for the chart library com.github.mikephil.charting (MPAndroidChart), which Maven does not serve.
package com.github.mikephil.charting.data;

public class Entry {
    private float mX;
    private final float mY;

    public Entry(float x, float y) { mX = x; mY = y; }
    public float getX() { return mX; }
    public float getY() { return mY; }
    void setX(float x) { mX = x; }
}
