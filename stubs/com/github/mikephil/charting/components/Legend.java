// Stand-in written for this project for the chart library com.github.mikephil.charting (MPAndroidChart), which Maven does not serve.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Colour keys with labels: the custom ones when set, otherwise the ones the chart computes from its data.
 * Sizes (text size, offsets, mNeededWidth/mNeededHeight) are in dp.
 */
public class Legend {
    public enum LegendOrientation { HORIZONTAL, VERTICAL }
    public enum LegendHorizontalAlignment { LEFT, CENTER }
    public enum LegendVerticalAlignment { TOP, BOTTOM }
    public enum LegendForm { SQUARE, CIRCLE }
    public enum LegendPosition { ABOVE_CHART_CENTER, BELOW_CHART_CENTER }
    private static final float FORM_SIZE = 8f, FORM_TO_TEXT = 4f, X_ENTRY_SPACE = 8f, Y_ENTRY_SPACE = 2f;
    public float mNeededWidth, mNeededHeight;
    private boolean mEnabled = true, mWordWrap;
    private Typeface mTypeface;
    private float mTextSize = 9f, mYOffset = 3f;
    private LegendOrientation mOrientation = LegendOrientation.HORIZONTAL;
    private LegendHorizontalAlignment mHorizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendVerticalAlignment mVerticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendForm mForm = LegendForm.SQUARE;
    private int[] mColors = new int[0], mCustomColors;
    private String[] mLabels = new String[0], mCustomLabels;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public boolean isEnabled() { return mEnabled; }
    public void setEnabled(boolean enabled) { mEnabled = enabled; }
    public void setTypeface(Typeface typeface) { mTypeface = typeface; measure(); }
    public void setTextSize(float size) { mTextSize = size; measure(); }
    public void setWordWrapEnabled(boolean enabled) { mWordWrap = enabled; }
    public void setOrientation(LegendOrientation orientation) { mOrientation = orientation; measure(); }
    public void setForm(LegendForm form) { mForm = form; }
    public float getYOffset() { return mYOffset; }
    public void setYOffset(float offset) { mYOffset = offset; }
    public float getYEntrySpace() { return Y_ENTRY_SPACE; }
    public LegendHorizontalAlignment getHorizontalAlignment() { return mHorizontalAlignment; }
    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) { mHorizontalAlignment = alignment; }
    public LegendVerticalAlignment getVerticalAlignment() { return mVerticalAlignment; }
    public void setVerticalAlignment(LegendVerticalAlignment alignment) { mVerticalAlignment = alignment; }

    public void setPosition(LegendPosition position) {
        mHorizontalAlignment = LegendHorizontalAlignment.CENTER;
        mVerticalAlignment = position == LegendPosition.ABOVE_CHART_CENTER ? LegendVerticalAlignment.TOP : LegendVerticalAlignment.BOTTOM;
    }

    /** colors[i] is shown beside labels[i]; these replace the entries computed from the data. */
    public void setCustom(int[] colors, String[] labels) { mCustomColors = colors; mCustomLabels = labels; measure(); }

    /** Called by the chart when its data changes. */
    public void setComputedEntries(int[] colors, String[] labels) { mColors = colors; mLabels = labels; measure(); }
    /**
     * Measuring uses density 1 and unbounded width, so word-wrapped lines are not counted until
     * layout runs with a real width. MPAndroidChart measures against the chart's width.
     */
    private void measure() { layout(null, 0f, 0f, Float.MAX_VALUE, 1f); }

    /**
     * Lays the entries out from (left, top) within maxWidth (pixels, density d) and sets mNeededWidth and
     * mNeededHeight in dp; draws them as well when canvas is not null.
     */
    public void layout(Canvas canvas, float left, float top, float maxWidth, float d) {
        int[] colors = mCustomColors != null ? mCustomColors : mColors;
        String[] labels = mCustomLabels != null ? mCustomLabels : mLabels;
        mPaint.setTextSize(mTextSize * d);
        mPaint.setTypeface(mTypeface);
        float form = FORM_SIZE * d, line = Math.max(form, mTextSize * 1.25f * d);
        float x = 0f, y = 0f, width = 0f;
        int n = Math.min(colors.length, labels.length);
        for (int i = 0; i < n; i++) {
            String label = labels[i] != null ? labels[i] : "";
            float w = form + FORM_TO_TEXT * d + mPaint.measureText(label);
            if (i > 0) {
                boolean newLine = mOrientation == LegendOrientation.VERTICAL || (mWordWrap && x + X_ENTRY_SPACE * d + w > maxWidth);
                y += newLine ? line + Y_ENTRY_SPACE * d : 0f;
                x = newLine ? 0f : x + X_ENTRY_SPACE * d;
            }
            if (canvas != null) {
                float cy = top + y + line / 2;
                mPaint.setColor(colors[i]);
                if (mForm == LegendForm.CIRCLE) canvas.drawCircle(left + x + form / 2, cy, form / 2, mPaint);
                else canvas.drawRect(left + x, cy - form / 2, left + x + form, cy + form / 2, mPaint);
                // Labels are always drawn black here. MPAndroidChart's Legend uses its
                // configurable text colour, which only defaults to black.
                mPaint.setColor(0xff000000);
                canvas.drawText(label, left + x + form + FORM_TO_TEXT * d, cy - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
            }
            x += w;
            width = Math.max(width, x);
        }
        mNeededWidth = width / d;
        mNeededHeight = n == 0 ? 0f : (y + line) / d;
    }
}
