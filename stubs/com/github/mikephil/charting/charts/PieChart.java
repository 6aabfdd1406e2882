// Stand-in written for this project for the chart library com.github.mikephil.charting (MPAndroidChart), which Maven does not serve.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

/** Draws the entries of the one data set as slices, clockwise from the rotation angle, with an optional hole and centre text. */
public class PieChart extends Chart<PieData> {
    private CharSequence mCenterText;
    private Typeface mCenterTextTypeface;
    private float mCenterTextSize = 12f, mHoleRadius = 50f, mTransparentCircleRadius = 55f, mRotationAngle = 270f;
    private boolean mUsePercentValues, mDrawHole = true, mDrawCenterText = true;
    private int mHoleColor = Color.WHITE, mTransparentCircleColor = Color.WHITE, mTransparentCircleAlpha = 100;

    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setCenterText(CharSequence text) { mCenterText = text; }
    public void setCenterTextTypeface(Typeface typeface) { mCenterTextTypeface = typeface; }
    public void setCenterTextSize(float size) { mCenterTextSize = size; }
    public void setDrawCenterText(boolean enabled) { mDrawCenterText = enabled; }
    public void setUsePercentValues(boolean enabled) { mUsePercentValues = enabled; }
    public void setDrawHoleEnabled(boolean enabled) { mDrawHole = enabled; }
    public void setHoleColor(int color) { mHoleColor = color; }
    public void setHoleRadius(float percent) { mHoleRadius = percent; }
    public void setTransparentCircleColor(int color) { mTransparentCircleColor = color; }
    public void setTransparentCircleAlpha(int alpha) { mTransparentCircleAlpha = alpha; }
    public void setTransparentCircleRadius(float percent) { mTransparentCircleRadius = percent; }
    public void setRotationAngle(float angle) { mRotationAngle = angle; }
    // Accepted without effect: no rotation gesture, and entry labels are not drawn (the legend names the slices).
    public void setRotationEnabled(boolean enabled) {}
    public void setDrawEntryLabels(boolean enabled) {}
    public void setEntryLabelColor(int color) {}

    /** One legend entry per slice. */
    @Override
    protected void collectLegendEntries(List<Integer> colors, List<String> labels) {
        PieDataSet set = mData.getDataSet();
        for (int j = 0; j < set.getEntryCount(); j++) {
            colors.add(set.getColor(j));
            labels.add(set.getEntryForIndex(j).getLabel());
        }
    }

    @Override
    protected void drawContent(Canvas canvas, RectF area) {
        PieDataSet set = mData.getDataSet();
        float radius = Math.min(area.width(), area.height()) / 2, cx = area.centerX(), cy = area.centerY(), total = 0f;
        if (radius <= 0) return;
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        for (int j = 0; j < set.getEntryCount(); j++) total += Math.abs(set.getEntryForIndex(j).getValue());
        float angle = mRotationAngle;
        for (int j = 0; total > 0 && j < set.getEntryCount(); j++) {
            float sweep = Math.abs(set.getEntryForIndex(j).getValue()) / total * 360f;
            mPaint.setColor(set.getColor(j));
            canvas.drawArc(oval, angle, sweep, true, mPaint);
            // The slice space is painted as a white outline of that width over each slice.
            // MPAndroidChart instead leaves an actual gap between neighbouring slices.
            if (set.getSliceSpace() > 0f) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(dp(set.getSliceSpace()));
                mPaint.setColor(Color.WHITE);
                canvas.drawArc(oval, angle, sweep, true, mPaint);
                mPaint.setStyle(Paint.Style.FILL);
            }
            angle += sweep;
        }
        if (mDrawHole) {
            mPaint.setColor(mTransparentCircleColor);
            mPaint.setAlpha(mTransparentCircleAlpha);
            canvas.drawCircle(cx, cy, radius * mTransparentCircleRadius / 100f, mPaint);
            mPaint.setColor(mHoleColor);
            canvas.drawCircle(cx, cy, radius * mHoleRadius / 100f, mPaint);
        }
        if (mDrawHole && mDrawCenterText && mCenterText != null && mCenterText.length() > 0) {
            mPaint.setColor(Color.BLACK);
            mPaint.setTextSize(dp(mCenterTextSize));
            mPaint.setTypeface(mCenterTextTypeface);
            mPaint.setTextAlign(Paint.Align.CENTER);
            // The centre text is broken only at newline characters. MPAndroidChart also wraps it
            // to fit the hole.
            String[] lines = mCenterText.toString().split("\n");
            float lineHeight = mPaint.descent() - mPaint.ascent(), y = cy - lineHeight * lines.length / 2 - mPaint.ascent();
            for (String line : lines) {
                canvas.drawText(line, cx, y, mPaint);
                y += lineHeight;
            }
        }
        float textRadius = mDrawHole ? radius * (1f + mHoleRadius / 100f) / 2 : radius * 0.65f;
        angle = mRotationAngle;
        for (int j = 0; total > 0 && set.isDrawValuesEnabled() && j < set.getEntryCount(); j++) {
            PieEntry e = set.getEntryForIndex(j);
            float sweep = Math.abs(e.getValue()) / total * 360f;
            double mid = Math.toRadians(angle + sweep / 2);
            String text = format(mUsePercentValues ? Math.abs(e.getValue()) / total * 100f : e.getValue());
            drawValue(canvas, set, text, cx + (float) Math.cos(mid) * textRadius, cy + (float) Math.sin(mid) * textRadius);
            angle += sweep;
        }
    }
}
