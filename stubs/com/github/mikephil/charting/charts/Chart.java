// Stand-in written for this project for the chart library com.github.mikephil.charting (MPAndroidChart), which Maven does not serve.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/** Holds the data and settings; draws legend and description and leaves the rest to drawContent. No gestures, no animation. */
public abstract class Chart<T extends ChartData> extends View {
    protected T mData;
    protected Highlight mHighlight;
    protected OnChartValueSelectedListener mSelectionListener;
    protected int mMaxVisibleCount = 100;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private final Legend mLegend = new Legend();
    /**
     * Without a formatter, values are shown with up to three decimals and no digit grouping.
     * MPAndroidChart's default formatter groups thousands and picks the number of decimals from
     * the data's range.
     */
    private final DecimalFormat mFormat = new DecimalFormat("0.###");
    private String mDescription = "";
    private final float[] mExtraOffsets = new float[4];

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
    }

    public T getData() { return mData; }

    public void setData(T data) {
        mData = data;
        mHighlight = null;
        List<Integer> colors = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (data != null) collectLegendEntries(colors, labels);
        int[] colorArray = new int[colors.size()];
        for (int i = 0; i < colorArray.length; i++) colorArray[i] = colors.get(i);
        mLegend.setComputedEntries(colorArray, labels.toArray(new String[0]));
        invalidate();
    }

    /** One legend entry per data set with a label. */
    protected void collectLegendEntries(List<Integer> colors, List<String> labels) {
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            DataSet<?> set = mData.getDataSetByIndex(i);
            if (set.getLabel() == null || set.getLabel().isEmpty()) continue;
            colors.add(set.getColor());
            labels.add(set.getLabel());
        }
    }

    public Legend getLegend() { return mLegend; }
    public void setDescription(String description) { mDescription = description; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) { mSelectionListener = listener; }

    /** Values are drawn only while the chart has no more entries than this. */
    public void setMaxVisibleValueCount(int count) { mMaxVisibleCount = count; }
    public void setExtraBottomOffset(float offset) { mExtraOffsets[3] = offset; }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraOffsets[0] = left; mExtraOffsets[1] = top; mExtraOffsets[2] = right; mExtraOffsets[3] = bottom;
    }

    /** Only this one-argument form exists, so that highlightValue(null) clears the highlight. */
    public void highlightValue(Highlight highlight) { mHighlight = highlight; invalidate(); }
    public void animateX(int durationMillis) { invalidate(); }
    public void animateY(int durationMillis, Easing.EasingOption easing) { invalidate(); }
    public void animateXY(int durationMillisX, int durationMillisY) { invalidate(); }
    // Accepted without effect: this stand-in has no touch handling.
    public void setTouchEnabled(boolean enabled) {}
    public void setHighlightPerTapEnabled(boolean enabled) {}
    public void setDragDecelerationFrictionCoef(float coefficient) {}
    public void setDrawMarkerViews(boolean enabled) {}
    protected float dp(float value) { return value * mDensity; }

    protected String format(float value) {
        return mData.getValueFormatter() != null ? mData.getValueFormatter().getFormattedValue(value, null) : mFormat.format(value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTypeface(null);
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextSize(dp(mData == null ? 12f : 8f));
        mPaint.setTextAlign(mData == null ? Paint.Align.CENTER : Paint.Align.RIGHT);
        if (mData == null) {
            // This text is fixed here; in MPAndroidChart the default is "No chart data available."
            // and it can be changed.
            canvas.drawText("No chart data", getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        RectF area = new RectF(getPaddingLeft() + dp(mExtraOffsets[0] + 4f), getPaddingTop() + dp(mExtraOffsets[1] + 4f),
                getWidth() - getPaddingRight() - dp(mExtraOffsets[2] + 4f), getHeight() - getPaddingBottom() - dp(mExtraOffsets[3] + 4f));
        if (!mDescription.isEmpty()) canvas.drawText(mDescription, area.right, area.bottom, mPaint);
        mLegend.layout(null, 0f, 0f, area.width(), mDensity);
        if (mLegend.isEnabled() && mLegend.mNeededHeight > 0) {
            float w = dp(mLegend.mNeededWidth), h = dp(mLegend.mNeededHeight), offset = dp(mLegend.getYOffset());
            float left = area.left + (mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.CENTER ? Math.max(0f, (area.width() - w) / 2) : 0f);
            boolean atTop = mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
            float top = atTop ? area.top + offset : area.bottom - offset - h;
            if (atTop) area.top = top + h + dp(4f);
            else area.bottom = top - dp(4f);
            mLegend.layout(canvas, left, top, area.width(), mDensity);
        }
        mPaint.setTextAlign(Paint.Align.LEFT);
        drawContent(canvas, area);
    }

    /** Draws the data into area, the space left by padding, offsets and legend. */
    protected abstract void drawContent(Canvas canvas, RectF area);

    /** Draws centred value text in the data set's value colour, size and typeface. */
    protected void drawValue(Canvas canvas, DataSet<?> set, String text, float x, float y) {
        mPaint.setColor(set.getValueTextColor());
        mPaint.setTextSize(dp(set.getValueTextSize()));
        mPaint.setTypeface(set.getValueTypeface());
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, x, y, mPaint);
        mPaint.setTextAlign(Paint.Align.LEFT);
    }
}
