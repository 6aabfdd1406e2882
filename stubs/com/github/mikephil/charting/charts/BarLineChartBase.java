// Stand-in written for this project for the chart library com.github.mikephil.charting (MPAndroidChart), which Maven does not serve.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

/** Charts with an x axis (drawn at the bottom) and two y axes; bar sets are drawn as rectangles, line sets as paths. */
public abstract class BarLineChartBase<T extends ChartData> extends Chart<T> {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT), mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected boolean mBarsFirst = true;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mArea;
    private float[] mXRange, mLeftRange, mRightRange;

    public BarLineChartBase(Context context, AttributeSet attrs) { super(context, attrs); }
    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    // Accepted without effect: no grid background and no gestures here.
    public void setDrawGridBackground(boolean enabled) {}
    public void setDragEnabled(boolean enabled) {}
    public void setScaleEnabled(boolean enabled) {}
    public void setPinchZoom(boolean enabled) {}
    public void setDoubleTapToZoomEnabled(boolean enabled) {}
    public void setHighlightPerDragEnabled(boolean enabled) {}

    /** Width of a bar in x units; 0 when the chart has no bars. */
    protected float getBarWidth() { return 0f; }

    private float[] yRange(YAxis axis) {
        float min = mData.getYMin(axis.getAxisDependency()), max = mData.getYMax(axis.getAxisDependency());
        boolean bars = getBarWidth() > 0f;
        if (bars) { min = Math.min(min, 0f); max = Math.max(max, 0f); }
        float space = max > min ? (max - min) * 0.1f : 1f;
        return axis.range(bars && min >= 0f ? min : min - space, max + space);
    }

    private float px(float x) { return mArea.left + (x - mXRange[0]) / (mXRange[1] - mXRange[0]) * mArea.width(); }
    private float py(float y, float[] range) { return mArea.bottom - (y - range[0]) / (range[1] - range[0]) * mArea.height(); }
    private float py(float y, DataSet<?> set) { return py(y, set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? mRightRange : mLeftRange); }

    @Override
    protected void drawContent(Canvas canvas, RectF area) {
        mArea = area;
        float half = getBarWidth() / 2;
        mXRange = mXAxis.range(mData.getXMin() - half, mData.getXMax() + half);
        mLeftRange = yRange(mAxisLeft);
        mRightRange = yRange(mAxisRight);
        if (mAxisLeft.isEnabled()) area.left += drawYAxis(null, mAxisLeft, mLeftRange, true) + dp(4f);
        if (mAxisRight.isEnabled()) area.right -= drawYAxis(null, mAxisRight, mRightRange, false) + dp(4f);
        axisText(mXAxis.getTypeface(), mXAxis.getTextColor(), Paint.Align.CENTER);
        // The x axis always takes space below the area, because this code reads no position from
        // XAxis; MPAndroidChart draws the x axis at the top unless its position is changed.
        if (mXAxis.isEnabled()) area.bottom -= mPaint.descent() - mPaint.ascent() + dp(4f);
        if (area.width() <= 0 || area.height() <= 0) return;
        if (mAxisLeft.isEnabled()) drawYAxis(canvas, mAxisLeft, mLeftRange, true);
        if (mAxisRight.isEnabled()) drawYAxis(canvas, mAxisRight, mRightRange, false);
        if (mXAxis.isEnabled()) {
            axisText(mXAxis.getTypeface(), mXAxis.getTextColor(), Paint.Align.CENTER);
            float baseline = area.bottom + dp(4f) - mPaint.ascent();
            // Labels stay within the entries' x extent: the app's formatters index arrays with the value.
            for (float v : mXAxis.labelValues(Math.max(mXRange[0], mData.getXMin()), Math.min(mXRange[1], mData.getXMax()))) {
                String label = mXAxis.getFormattedLabel(v);
                float halfText = mPaint.measureText(label) / 2;
                canvas.drawText(label, Math.max(halfText, Math.min(getWidth() - halfText, px(v))), baseline, mPaint);
                // Grid lines are always light grey and 0.5 dp wide here, whereas MPAndroidChart
                // uses the axis's own grid colour and width.
                if (mXAxis.isDrawGridLinesEnabled()) line(canvas, Color.LTGRAY, 0.5f, null, px(v), area.top, px(v), area.bottom);
            }
            if (mXAxis.isDrawAxisLineEnabled()) line(canvas, mXAxis.getAxisLineColor(), 1f, null, area.left, area.bottom, area.right, area.bottom);
        }
        canvas.save();
        canvas.clipRect(area);
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < mData.getDataSetCount(); i++) {
                DataSet<?> set = mData.getDataSetByIndex(i);
                if ((pass == 0) == mBarsFirst && set instanceof BarDataSet) drawBars(canvas, (BarDataSet) set, i);
                if ((pass == 0) != mBarsFirst && set instanceof LineDataSet) drawLine(canvas, (LineDataSet) set);
            }
        }
        for (LimitLine l : mXAxis.getLimitLines()) {
            // The stroke is fixed at 1.5 dp and no label text is drawn; MPAndroidChart uses the
            // limit line's own width (2 dp by default) and draws its label.
            line(canvas, l.getLineColor(), 1.5f, l.getDashPathEffect(), px(l.getLimit()), area.top, px(l.getLimit()), area.bottom);
        }
        canvas.restore();
        // Values are still drawn when the entry count equals the limit, whereas MPAndroidChart
        // draws them only when the count is below the limit times the zoom scale.
        if (mData.getEntryCount() > mMaxVisibleCount) return;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            DataSet<?> set = mData.getDataSetByIndex(i);
            for (int j = 0; set.isDrawValuesEnabled() && j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float y = py(e.getY(), set) + (e.getY() >= 0 ? -dp(4f) : dp(set.getValueTextSize() + 2f));
                drawValue(canvas, set, format(e.getY()), px(e.getX()), y);
            }
        }
    }

    private void axisText(Typeface typeface, int color, Paint.Align align) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(dp(10f));
        mPaint.setTypeface(typeface);
        mPaint.setColor(color);
        mPaint.setTextAlign(align);
    }

    /** Draws labels, grid lines and axis line; with a null canvas only measures. Returns the widest label. */
    private float drawYAxis(Canvas canvas, YAxis axis, float[] range, boolean left) {
        axisText(axis.getTypeface(), axis.getTextColor(), left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float x = left ? mArea.left - dp(4f) : mArea.right + dp(4f), width = 0f;
        for (float v : axis.labelValues(range[0], range[1])) {
            String label = axis.getFormattedLabel(v);
            width = Math.max(width, mPaint.measureText(label));
            if (canvas == null) continue;
            float y = py(v, range);
            canvas.drawText(label, x, y - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
            if (axis.isDrawGridLinesEnabled()) line(canvas, Color.LTGRAY, 0.5f, null, mArea.left, y, mArea.right, y);
        }
        float lineX = left ? mArea.left : mArea.right;
        if (canvas != null && axis.isDrawAxisLineEnabled()) line(canvas, axis.getAxisLineColor(), 1f, null, lineX, mArea.top, lineX, mArea.bottom);
        return width;
    }

    private void line(Canvas canvas, int color, float width, DashPathEffect effect, float x1, float y1, float x2, float y2) {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        stroke(canvas, path, color, width, effect);
    }

    private void stroke(Canvas canvas, Path path, int color, float width, DashPathEffect effect) {
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(color);
        mLinePaint.setStrokeWidth(dp(width));
        mLinePaint.setPathEffect(effect);
        canvas.drawPath(path, mLinePaint);
    }

    private void drawBars(Canvas canvas, BarDataSet set, int index) {
        float half = getBarWidth() / 2;
        for (int j = 0; j < set.getEntryCount(); j++) {
            Entry e = set.getEntryForIndex(j);
            RectF bar = new RectF(px(e.getX() - half), py(Math.max(e.getY(), 0f), set), px(e.getX() + half), py(Math.min(e.getY(), 0f), set));
            mPaint.setColor(set.getColor(j));
            canvas.drawRect(bar, mPaint);
            if (mHighlight != null && mData.isHighlightEnabled() && mHighlight.getDataSetIndex() == index && mHighlight.getX() == e.getX()) {
                mPaint.setColor((set.getHighLightColor() & 0x00ffffff) | 0x78000000);
                canvas.drawRect(bar, mPaint);
            }
        }
    }

    private void drawLine(Canvas canvas, LineDataSet set) {
        int n = set.getEntryCount();
        if (n == 0) return;
        Path path = new Path();
        float prevX = 0f, prevY = 0f;
        for (int j = 0; j < n; j++) {
            Entry e = set.getEntryForIndex(j);
            float x = px(e.getX()), y = py(e.getY(), set);
            if (j == 0) path.moveTo(x, y);
            else if (set.getMode() == LineDataSet.Mode.LINEAR) path.lineTo(x, y);
            else path.cubicTo((prevX + x) / 2, prevY, (prevX + x) / 2, y, x, y);
            prevX = x;
            prevY = y;
        }
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(path);
            fill.lineTo(prevX, mArea.bottom);
            fill.lineTo(px(set.getEntryForIndex(0).getX()), mArea.bottom);
            mPaint.setColor((set.getFillColor() & 0x00ffffff) | 0x55000000);
            canvas.drawPath(fill, mPaint);
        }
        stroke(canvas, path, set.getColor(), set.getLineWidth(), set.getDashPathEffect());
        for (int j = 0; set.isDrawCirclesEnabled() && j < n; j++) {
            Entry e = set.getEntryForIndex(j);
            float x = px(e.getX()), y = py(e.getY(), set);
            mPaint.setColor(set.getCircleColor());
            canvas.drawCircle(x, y, dp(set.getCircleRadius()), mPaint);
            if (set.getCircleHoleRadius() > 0f && set.getCircleHoleRadius() < set.getCircleRadius()) {
                mPaint.setColor(set.getCircleHoleColor());
                canvas.drawCircle(x, y, dp(set.getCircleHoleRadius()), mPaint);
            }
        }
    }
}
